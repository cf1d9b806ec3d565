package com.jalnelix.wdupdate.lib.download;

public interface DownloadListener {

    void onStart();

    void onProgress(int progress);

    void onError(int code, String msg);
}
