/*
 * Forwards image loading, with the view and URL unchanged, to the image loader that the WdUpdate
 * singleton's adaptee manager supplies.
 */
package com.jalnelix.wdupdate.lib.util;

import android.widget.ImageView;

import com.jalnelix.wdupdate.lib.WdUpdate;

public class ImageLoader {
    public static void loadImage(ImageView imageView,String url) {
        WdUpdate.getInstance().getAdapteeManager().getImageLoader().loadImage(imageView,url);
    }
}
