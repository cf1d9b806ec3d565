// Stand-in for the WDDownload library: the events of one file download.
package com.jalnelix.android.lib.protocol.download;

import java.io.File;

public interface WDSingleDownloadCallback {
    void onSuccess(File file, long downloadTime);

    void onFail(Throwable e);

    void onDownloadProgress(long current, long total, float downloadSpeed, long downloadTime);
}
