/*
 * Wraps one fixed-size thread pool and a main-thread Handler behind a lazily created singleton.
 * Work can be fired without tracking through runInBackgroud, or submitted through submit, which
 * returns an integer id. Passing that id to remove cancels the task and forgets it.
 * postToMainThread hands results back to the UI thread. The id map is static and touched only
 * inside the synchronized submit and remove.
 */
package com.miui.contentextension.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ExtensionThreadPool {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * One thread more than the processor count, e.g. 8 cores give 9 threads.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static ExtensionThreadPool sManager;
    /**
     * Numbers pool threads as they are created, starting at ExtensionTask #1.
     */
    private static AtomicInteger idAtomicInteger = new AtomicInteger(1);
    /**
     * Maps ids to futures. An entry leaves only through remove, so finished tasks stay until their
     * id is removed.
     */
    private static SparseArray<Future> taskList = new SparseArray<>();
    /**
     * Task ids start at 1 and rise by one per submit.
     */
    private static AtomicInteger taskIdAtomicInteger = new AtomicInteger(1);
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService pool = Executors.newFixedThreadPool(CORE_POOL_SIZE, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "ExtensionTask #" + idAtomicInteger.getAndIncrement());
        }
    });

    private ExtensionThreadPool() {
    }

    public synchronized static ExtensionThreadPool getInstance() {
        if (sManager == null) {
            sManager = new ExtensionThreadPool();
        }
        return sManager;
    }

    /**
     * The task is not recorded, so it cannot be cancelled later.
     */
    public void runInBackgroud(Runnable r) {
        pool.execute(r);
    }

    /**
     * Runs the task on the pool and returns an id that remove takes to cancel it.
     */
    public synchronized int submit(Runnable r) {
        int id = taskIdAtomicInteger.getAndIncrement();
        taskList.put(id, pool.submit(r));
        return id;
    }

    /**
     * Cancelling with true interrupts the task if it is running. Unknown or already-removed ids
     * are ignored.
     */
    public synchronized void remove(int id) {
        Future future = taskList.get(id);
        if (future != null) {
            future.cancel(true);
            taskList.remove(id);
        }
    }

    public void postToMainThread(Runnable r) {
        if (mainHandler != null) {
            mainHandler.post(r);
        }
    }
}
