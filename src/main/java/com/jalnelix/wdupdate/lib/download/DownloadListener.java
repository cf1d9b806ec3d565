package com.jalnelix.wdupdate.lib.download;

public interface DownloadListener {

    void onStart();

    void onProgress(int progress);

    void onError(int code, String msg);

    /**
     * Called when a download ends: 200 on success, 500 on failure, with the update file's path.
     */
    void onComplete(int code, String path);
}
