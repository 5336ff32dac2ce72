package com.example.demo;

import com.google.common.eventbus.Subscribe;
import com.velsavan.annotation.Crontab;
import com.velsavan.interfaces.IEvent;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the reports it is given; the console can give it a cron.
 */
@Crontab("0 0 3 * * ?")
public class ReportEvent implements IEvent<ReportModel> {
    private static final Logger log = LoggerFactory.getLogger(ReportEvent.class);
    static final AtomicInteger runs = new AtomicInteger();

    @Subscribe
    @Override
    public void execute(ReportModel model) {
        log.info("report {} ({})", runs.incrementAndGet(), model.getNote());
    }
}
