// Stand-in for the host's logger: writes to the Android log.
package com.fenvolin.lib.log;

import android.util.Log;

public class Logger {
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void d(String msg) {
        Log.d(tag, msg);
    }

    public void e(String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
