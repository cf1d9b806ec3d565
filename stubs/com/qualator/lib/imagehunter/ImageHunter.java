// Stand-in for the ImageHunter library: loads an image URL into a view, fetching and decoding it
// through the WdImage stand-in.
package com.qualator.lib.imagehunter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.qualator.wdimage.imagelib.fetch.WdFetcherBuilder;
import com.qualator.wdimage.imagelib.request.callback.WdImageFetchListener;

/**
 * load keeps the URL that into fetches; only a successful fetch changes the view.
 */
public class ImageHunter {
    private String url;

    public static ImageHunter with(Context context) {
        return new ImageHunter();
    }

    public ImageHunter load(String url) {
        this.url = url;
        return this;
    }

    public void into(final ImageView view) {
        WdFetcherBuilder.newBuilderWithString(url).setCallBack(new WdImageFetchListener() {
            @Override
            public void onFetchSuccess(String url, Bitmap bitmap) {
                view.setImageBitmap(bitmap);
            }

            @Override
            public void onFetchFailed(String url) {
            }

            @Override
            public void onCanceled(String url) {
            }
        }).build().performFetch();
    }
}
