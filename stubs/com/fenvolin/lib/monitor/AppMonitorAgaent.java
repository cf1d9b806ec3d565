// Stand-in for the host's monitoring agent: logs each event under the tag "AppMonitor".
package com.fenvolin.lib.monitor;

import android.util.Log;

import java.util.Map;

public class AppMonitorAgaent {
    public static void trackEvent(String tag, Map<String, String> params) {
        Log.i("AppMonitor", tag + " " + params);
    }
}
