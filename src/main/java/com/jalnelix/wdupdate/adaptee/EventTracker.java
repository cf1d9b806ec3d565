/*
 * Contract for sending one analytics event described by a string map.
 */
package com.jalnelix.wdupdate.adaptee;

import java.util.Map;

public interface EventTracker {
    void track(Map<String, String> params);
}
