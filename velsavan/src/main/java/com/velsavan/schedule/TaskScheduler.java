package com.velsavan.schedule;

import com.velsavan.task.Task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 * 任务调度器
 *
 */
public interface TaskScheduler extends ExecutorService {
    /**
     * 调度任务
     *
     * @param task 任务
     * @return 任务执行结果
     */
    ScheduledFuture<?> scheduleTask(Task task);
}
