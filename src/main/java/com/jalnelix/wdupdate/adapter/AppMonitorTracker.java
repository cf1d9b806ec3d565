/*
 * Forwards each event's map to AppMonitorAgaent under the fixed tag WdUpdate, and prints any
 * exception instead of passing it on.
 */
package com.jalnelix.wdupdate.adapter;

import java.util.Map;

public class AppMonitorTracker implements com.jalnelix.wdupdate.adaptee.EventTracker{
    private final String tag= "WdUpdate";
    @Override
    public void track(Map<String, String> params) {
        try {
            com.fenvolin.lib.monitor.AppMonitorAgaent.trackEvent(tag,params);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
