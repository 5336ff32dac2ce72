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
        return schedule(() -> {
            // The outer task runs once at once and then loops on this one pool thread while the
            // task is running, so each cron task keeps a worker thread busy for its whole life.
            // The pool grows by one thread for that time, so the fired tasks still find one.
            resize(1);
            Date now = new Date();
            Date executionTime = cronExpression.getNextValidTimeAfter(now);
            try {
                // The loop ends when the cron expression has no next time (null) or when
                // task.isRunning() turns false.
                while (executionTime != null && task.isRunning()) {
                    // 期望的下次执行时间
                    schedule(task.getTask(), executionTime.getTime() - now.getTime(), TimeUnit.MILLISECONDS);
                    // 等待任务实际执行
                    while (now.before(executionTime)) {
                        // Sleep is repeated until the fire time is reached. The next time is then
                        // taken from the time after waking, so the same fire time is never
                        // scheduled twice.
                        Thread.sleep(executionTime.getTime() - now.getTime());
                        now = new Date();
                    }
                    executionTime = cronExpression.getNextValidTimeAfter(now);
                }
            } catch (RejectedExecutionException | CancellationException ignored) {
                // 线程池已关闭 或者 任务被取消
            } catch (InterruptedException ignored) {
                // The interrupt flag is set again so the pool still sees the interruption after
                // the loop ends.
                Thread.currentThread().interrupt();
            } finally {
                resize(-1);
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    private synchronized void resize(int delta) {
        setCorePoolSize(getCorePoolSize() + delta);
    }

}
