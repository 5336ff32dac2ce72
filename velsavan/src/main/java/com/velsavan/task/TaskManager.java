/*
 * Static registry of tasks keyed by name and guarded by a read-write lock, alongside a single
 * scheduler set once through init. Nothing here schedules a task; getExecutor exposes the pool,
 * and cancelTask looks a task up by name and cancels it.
 */
package com.velsavan.task;

import com.velsavan.schedule.TaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * scheduledTask管理器
 * <p>
 * 当不需要再执行的scheduledTask时，你应该调用{@link #cancelTask(String)}<br/>
 * 否则，scheduledTask将一直执行下去
 *
 */
public final class TaskManager {

    private static final Logger log = LoggerFactory.getLogger(TaskManager.class);

    /**
     * 用来管理所有scheduledTask
     */
    private static final Map<String, Task> tasks = new HashMap<>(8);

    /**
     * HashMap is not thread-safe, so additions take the write lock, while lookups and snapshots
     * share the read lock.
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private static final Lock readLock = lock.readLock();
    private static final Lock writeLock = lock.writeLock();

    public static void init(TaskScheduler pool) {
        // init may run only once and a second call throws. The shutdown hook then shuts the pool
        // down when the JVM exits.
        if (null != executor) {
            throw new RuntimeException("Don't re-initialize the task thread pool.");
        }
        executor = pool;
        // 在虚拟机关闭前完成该任务
        Runtime.getRuntime().addShutdownHook(new Thread(pool::shutdown));
    }

    public static TaskScheduler getExecutor() {
        return executor;
    }

    /**
     * 定时任务线程池，该线程池仅用来执行任务，不负责创建和维护任务
     */
    private static TaskScheduler executor;

    /**
     * 添加新scheduledTask
     */
    public static void addTask(Task task) {
        writeLock.lock();
        try {
            // A task under an existing name replaces the earlier entry without cancelling it.
            tasks.put(task.getName(), task);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 返回所有scheduledTask
     *
     * @return scheduledTask列表
     */
    public static List<Task> getAllTasks() {
        readLock.lock();
        try {
            // Returns a copy, so callers can iterate without holding the lock while tasks are
            // added.
            return new ArrayList<>(Optional.ofNullable(tasks.values()).orElse(Collections.emptyList()));
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 通过名称返回scheduledTask
     *
     * @param name scheduledTask名称
     * @return scheduledTask
     */
    public static Task getTask(String name) {
        readLock.lock();
        try {
            return tasks.get(name);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 通过名称取消scheduledTask
     *
     * @param name scheduledTask名称
     * @return true->任务取消
     */
    public static boolean cancelTask(String name) {
        Task scheduledTask;
        // Only the lookup is locked; cancel runs outside the lock. An unknown name returns false.
        readLock.lock();
        try {
            scheduledTask = tasks.get(name);
        } finally {
            readLock.unlock();
        }
        return scheduledTask == null ? false : scheduledTask.cancel();
    }

    /**
     * 禁止外部实例化该对象
     */
    private TaskManager() {

    }

}
