/*
 * Holds one scheduled job: its name, cron expression, event declaration, runnable and the
 * ScheduledFuture it was scheduled with. Lombok generates the accessors.
 */
package com.velsavan.task;

import com.velsavan.h.event.EventDeclare;

import java.util.concurrent.ScheduledFuture;

import lombok.Data;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class Task {

    private static final Logger log = LoggerFactory.getLogger(Task.class);

    private String name;
    private Runnable task;
    private ScheduledFuture<?> future;
    private CronExpression cronExpression;
    private volatile boolean isRunning = true;
    private EventDeclare eventDeclare;

    public Task(String name, CronExpression cronExpression, EventDeclare eventDeclare) {
        this.name = name;
        this.cronExpression = cronExpression;
        this.eventDeclare = eventDeclare;
    }

    /**
     * 取消scheduledTask执行
     * <br/><br/>
     * 取消后未来所有的执行都将被取消<br/>
     * {@link #task} 无法复用<br/>
     * 如果需要使用{@link #task}的任务，你需要重新创建一个相同的{@link #task}
     *
     * @return true->取消成功
     */
    public boolean cancel() {
        // Cancelling is idempotent: once the volatile flag is cleared, later calls from any thread
        // return true without touching the future. The future must be set before the first call.
        if (!isRunning) {
            return true;
        }
        isRunning = false;
        return future.cancel(true);
    }
}
