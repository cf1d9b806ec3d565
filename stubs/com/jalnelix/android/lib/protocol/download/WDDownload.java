// Stand-in for the WDDownload library: downloads a URL to a file on a background thread with
// OkHttp, reporting progress (bytes, total, bytes per second, elapsed ms) as it goes.
package com.jalnelix.android.lib.protocol.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WDDownload {
    private static final WDDownload instance = new WDDownload();
    private final OkHttpClient client = new OkHttpClient();

    public static WDDownload getInstance() {
        return instance;
    }

    public void singleDownloadAsync(String url, File file, WDSingleDownloadCallback callback) {
        new Thread(() -> download(url, file, callback), "wd-download").start();
    }

    private void download(String url, File file, WDSingleDownloadCallback callback) {
        long start = System.currentTimeMillis();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            long total = response.body().contentLength();
            long current = 0;
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    long elapsed = Math.max(1, System.currentTimeMillis() - start);
                    callback.onDownloadProgress(current, total, current * 1000f / elapsed, elapsed);
                }
            }
            callback.onSuccess(file, System.currentTimeMillis() - start);
        } catch (Exception e) {
            file.delete();
            callback.onFail(e);
        }
    }
}
