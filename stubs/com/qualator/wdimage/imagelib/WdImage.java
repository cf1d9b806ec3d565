// Stand-in for the WdImage library: fetches an image URL with OkHttp on a background thread,
// decodes it and hands the bitmap (or the failure) to the listener on the main thread.
package com.qualator.wdimage.imagelib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.qualator.wdimage.imagelib.request.callback.WdImageFetchListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WdImage {
    private static final OkHttpClient client = new OkHttpClient();
    private final String url;
    private final WdImageFetchListener listener;

    public WdImage(String url, WdImageFetchListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void performFetch() {
        new Thread(() -> {
            Bitmap bitmap = null;
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                if (response.isSuccessful()) {
                    byte[] bytes = response.body().bytes();
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            } catch (Exception e) {
                bitmap = null;
            }
            Bitmap result = bitmap;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result != null) {
                    listener.onFetchSuccess(url, result);
                } else {
                    listener.onFetchFailed(url);
                }
            });
        }, "wdimage-fetch").start();
    }
}
