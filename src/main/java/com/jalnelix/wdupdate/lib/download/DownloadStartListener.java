/*
 * Declares a single no-argument callback, onStart, for the moment a download begins.
 */
package com.jalnelix.wdupdate.lib.download;

public interface DownloadStartListener {
    void onStart();
}
