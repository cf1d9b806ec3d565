/*
 * Loads a URL into an ImageView through a WdImage fetch that delivers the bitmap by callback; on
 * failure or cancel the view stays as it was. The static block touches the library class at load
 * time, so a missing dependency fails at once with a message naming it. Exceptions while building
 * or starting the fetch are printed, not thrown.
 */
package com.jalnelix.wdupdate.adapter;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.qualator.wdimage.imagelib.WdImage;
import com.qualator.wdimage.imagelib.fetch.FetchImgForCallback;
import com.qualator.wdimage.imagelib.fetch.WdFetcherBuilder;
import com.qualator.wdimage.imagelib.request.callback.WdImageFetchListener;

public class WdImageLoader implements com.jalnelix.wdupdate.adaptee.ImageLoader{
    static {
        try {
            Class clazz = WdImage.class;
        }catch (NoClassDefFoundError e){
            throw new NoClassDefFoundError("please compile('com.qualator.android.lib.wdimagecenter:WdImageCenter:${latest_version}')");
        }
    }

    @Override
    public void loadImage(final ImageView imageView, String url) {
        try {
            WdFetcherBuilder
                    .newBuilderWithString(url)
                    .setFetchBehavior(new FetchImgForCallback())
                    .setCallBack(new WdImageFetchListener() {
                        public void onFetchSuccess(String url, Bitmap bitmap) {
                            // The view gets a copy with the same config and the mutable flag set
                            // to false, not the fetched bitmap itself.
                            Bitmap copyBitmap = bitmap.copy(bitmap.getConfig(), false);
                            imageView.setImageBitmap(copyBitmap);
                        }

                        public void onFetchFailed(String url) {

                        }

                        public void onCanceled(String url) {
                        }
                    })
                    .build()
                    .performFetch();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
