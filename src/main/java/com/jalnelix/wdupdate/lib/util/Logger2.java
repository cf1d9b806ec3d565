/*
 * Static logging helpers that write to the Android log only while the WdUpdate singleton reports
 * debug mode, and that drop calls whose tag or message is empty. The one-argument forms use the
 * fixed tag. Exception and time logging go through the error and info paths, so they obey the same
 * debug gate.
 */
package com.jalnelix.wdupdate.lib.util;

import android.text.TextUtils;
import android.util.Log;

import com.jalnelix.wdupdate.lib.WdUpdate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger2 {
    private static final String TAG = "WdUpdate";

    public static void logInfo(String tag, String msg) {
        if (!WdUpdate.getInstance().isDebug() || TextUtils.isEmpty(tag) || TextUtils.isEmpty(msg))
            return;
        Log.i(tag, msg);
    }

    public static void logInfo(String msg) {
        logInfo(TAG, msg);
    }

    public static void logError(String tag, String msg) {
        if (!WdUpdate.getInstance().isDebug() || TextUtils.isEmpty(tag) || TextUtils.isEmpty(msg))
            return;
        Log.e(tag, msg);
    }

    public static void logError(String msg) {
        logError(TAG, msg);
    }

    public static void logException(Exception e) {
        // An exception without a message is skipped here, since logError would drop the empty
        // string anyway.
        if (e == null || TextUtils.isEmpty(e.getMessage())) return;
        logError(e.getMessage());
    }

    public static void logTime(String from) {
        // The formatter is built on each call, so no SimpleDateFormat, which is not thread-safe,
        // is shared between threads.
        final DateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date();//这样便可以获取系统当前时间
        String nowTime = sdf.format(date);
        Logger2.logInfo(String.format("message %s current time is %s",from, nowTime));
    }
}
