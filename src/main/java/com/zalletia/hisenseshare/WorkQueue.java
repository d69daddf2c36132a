package com.zalletia.hisenseshare;

import java.util.Stack;

/**
 * Fixed pool of worker threads, all started in the constructor, that run submitted Runnables from
 * one shared Stack. Because it is a stack, the most recently submitted task runs first. close only
 * sets a flag: a worker checks it before waiting for its next task, so a worker already blocked in
 * wait stays there until another execute wakes it.
 */
public class WorkQueue {

    private final PoolWorker[] threads;
    private final Stack<Runnable> queue = new Stack<Runnable>();
    private volatile boolean isClose;

    public WorkQueue(int nThreads) {
        threads = new PoolWorker[nThreads];

        for (int i = 0; i < nThreads; i++) {
            threads[i] = new PoolWorker();
            threads[i].start();
        }
    }

    public void removeAll() {
        synchronized (queue) {
            queue.clear();
        }
    }

    public void close() {
        isClose = true;
    }

    public void execute(Runnable r) {
        synchronized (queue) {
            queue.push(r);
            // notify wakes a single waiting worker for each pushed task.
            queue.notify();
        }
    }

    private class PoolWorker extends Thread {
        public void run() {
            while ( !isClose ) {
                Runnable r;

                synchronized (queue) {
                    // Loops rather than checking once, because another worker may pop the task
                    // first after a wake-up.
                    while (queue.isEmpty()) {
                        try {
                            queue.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }

                    r = queue.pop();
                }

                // If we don't catch RuntimeException,
                // the pool could leak threads
                try {
                    r.run();
                } catch (RuntimeException e) {
                    // You might want to log something here
                }
            }
        }
    }

}
