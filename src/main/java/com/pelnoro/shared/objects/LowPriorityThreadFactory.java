/*
 * Builds threads at the lowest Java priority for the background executors.
 */
package com.pelnoro.shared.objects;

import java.util.concurrent.ThreadFactory;

public class LowPriorityThreadFactory implements ThreadFactory {
    /**
     * Not read by newThread, which uses Thread.MIN_PRIORITY.
     */
    private final int THRAD_PRIORITY_IDLE = 19;

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);

        thread.setPriority(Thread.MIN_PRIORITY);

        return thread;
    }
}
