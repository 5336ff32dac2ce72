/*
 * Creates threads named from a fixed prefix, then "thread-", then a counter that belongs to each
 * factory instance.
 */
package com.velsavan.task;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 命名scheduledTask线程工厂
 */
public class NamedThreadFactory implements ThreadFactory {
    /**
     * Used as given, with nothing inserted between it and "thread-".
     */
    private final String namePrefix;

    /**
     * Atomic, so concurrent newThread calls never reuse a number.
     */
    private final AtomicInteger threadCounter = new AtomicInteger();

    public NamedThreadFactory(String prefix) {
        namePrefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        // Numbering starts at 1 per factory, e.g. prefix "cron-" gives "cron-thread-1".
        return new Thread(r, namePrefix + "thread-" + threadCounter.incrementAndGet());
    }
}
