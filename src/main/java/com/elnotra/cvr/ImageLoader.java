/*
 * Runs submitted image-load tasks on at most two worker threads, queueing the rest in submission
 * order.
 */
package com.elnotra.cvr;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs image load tasks on background threads, off the caller's thread.
 */
public class ImageLoader {
    /**
     * Daemon threads never keep the process alive. All the workers share one thread name.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "cvr-image-loader");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Returns at once. The task waits in the queue while both threads are busy, and no result or
     * error comes back to the caller.
     */
    public void enqueue(Runnable task) {
        executor.execute(task);
    }
}
