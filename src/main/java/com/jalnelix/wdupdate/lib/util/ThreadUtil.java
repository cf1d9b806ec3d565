/*
 * Supplies a lazily built shared pool for background update work, and a way to run code on the
 * main thread. getThreadPool builds the pool on its first call and returns the same instance
 * afterwards. postToMain hands a runnable to the main looper.
 */
package com.jalnelix.wdupdate.lib.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.jalnelix.android.lib.instrument.thread.ShadowThread;
import com.jalnelix.android.lib.instrument.thread.ShadowThreadPoolExecutor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtil {
    /**
     * Numbers worker thread names; it is read and incremented only inside the pool's thread
     * factory.
     */
    private static int threadCounter = 0;
    private static ThreadPoolExecutor threadPool;

    public static ThreadPoolExecutor getThreadPool() {
        if (threadPool == null) {
            ThreadFactory threadFactory = new ThreadFactory() {
                @Override
                public Thread newThread(@NonNull Runnable r) {
                    return ShadowThread.newThread(r,
                            String.format("update-pool-%1d", threadCounter++),
                            "\u200bcom.jalnelix.wdupdate.lib.util.ThreadUtil$1");
                }
            };

            // Core size 2, maximum 5, keep-alive 0 ms and a queue bounded at 100. Once the pool is
            // saturated, DiscardPolicy drops new tasks without throwing, so a submitted task may
            // silently never run.
            threadPool = ShadowThreadPoolExecutor.newOptimizedThreadPoolExecutor(
                    2, 5, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(100), threadFactory, new ThreadPoolExecutor.DiscardPolicy(),
                    "\u200bcom.jalnelix.wdupdate.lib.util.ThreadUtil");
        }
        return threadPool;
    }

    public static void postToMain(Runnable runnable) {
        // A new main-looper Handler is made per call; the runnable runs later even if the caller
        // is already on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }
}
