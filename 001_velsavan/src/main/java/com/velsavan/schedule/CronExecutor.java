package com.velsavan.schedule;

import com.velsavan.task.Task;

import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.quartz.CronExpression;

/**
 * Cron执行器
 *
 */
public class CronExecutor extends ScheduledThreadPoolExecutor implements TaskScheduler {
    /**
     * 构造方法
     *
     * @param corePoolSize 线程池坑位数量
     * @param threadFactory 线程工厂
     */
    public CronExecutor(int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
    }

    @Override
    public ScheduledFuture<?> scheduleTask(Task task) {
        if (task == null) {
            throw new NullPointerException();
        }
        CronExpression cronExpression = task.getCronExpression();
        // 基于cron的调度
        return schedule(new Runnable() {
            private Date executionTime = new Date();

            // Each run schedules only the next fire time and returns, so no pool thread is held
            // between fire times. The fired task schedules the one after it, and the chain ends
            // when the cron expression has no next time (null) or task.isRunning() turns false.
            @Override
            public void run() {
                Date now = new Date();
                // The next time is taken after the later of now and the last fire time, so the
                // same fire time is never scheduled twice.
                executionTime = cronExpression.getNextValidTimeAfter(now.after(executionTime) ? now : executionTime);
                try {
                    if (executionTime != null && task.isRunning()) {
                        // 期望的下次执行时间
                        schedule(() -> {
                            if (task.isRunning()) {
                                try {
                                    task.getTask().run();
                                } finally {
                                    run();
                                }
                            }
                        }, executionTime.getTime() - now.getTime(), TimeUnit.MILLISECONDS);
                    }
                } catch (RejectedExecutionException | CancellationException ignored) {
                    // 线程池已关闭 或者 任务被取消
                }
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

}
