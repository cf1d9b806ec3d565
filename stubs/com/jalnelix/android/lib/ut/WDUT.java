// Stand-in for the tracking library (WDUT): logs each committed event under the tag "WDUT".
package com.jalnelix.android.lib.ut;

import android.util.Log;

import com.jalnelix.android.lib.ut.bean.TraceInfo;

public class WDUT {
    public static void commitEvent(TraceInfo.TraceBuilder builder) {
        Log.i("WDUT", builder.toString());
    }
}
