// Stand-in for the thread-instrumentation library: a plain named thread.
package com.jalnelix.android.lib.instrument.thread;

public class ShadowThread {
    /**
     * The prefix names the class that asked for the thread; the plain thread does not use it.
     */
    public static Thread newThread(Runnable runnable, String name, String prefix) {
        return new Thread(runnable, name);
    }
}
