/*
 * Runs a cron task that fires every second on a one-thread executor and waits until it has fired
 * twice.
 */
package com.velsavan.schedule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavan.task.NamedThreadFactory;
import com.velsavan.task.Task;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.quartz.CronExpression;

class CronExecutorTest {

    @Test
    void cronTaskRunsOnAPoolOfOneThread() throws Exception {
        CronExecutor executor = new CronExecutor(1, new NamedThreadFactory("test@"));
        try {
            // Two counts show that the task is scheduled again after its first run, not run only
            // once.
            CountDownLatch runs = new CountDownLatch(2);
            Task task = new Task("everySecond", new CronExpression("* * * * * ?"), null);
            task.setTask(runs::countDown);
            task.setFuture(executor.scheduleTask(task));
            // Five seconds leaves room for two one-second firings.
            assertTrue(runs.await(5, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally ends the pool thread even when the wait fails.
            executor.shutdownNow();
        }
    }
}
