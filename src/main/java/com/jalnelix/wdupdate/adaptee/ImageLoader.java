/*
 * Contract for showing the image at a URL in an ImageView.
 */
package com.jalnelix.wdupdate.adaptee;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView view, String url);
}
