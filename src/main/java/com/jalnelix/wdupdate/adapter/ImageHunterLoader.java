/*
 * Loads a URL into an ImageView with ImageHunter, using the view's context, and prints exceptions
 * instead of throwing them. The static block touches ImageHunter at class load, so a missing
 * dependency fails early with a message naming it.
 */
package com.jalnelix.wdupdate.adapter;

import android.widget.ImageView;

import com.qualator.lib.imagehunter.ImageHunter;

public class ImageHunterLoader implements com.jalnelix.wdupdate.adaptee.ImageLoader{
    static {
        try {
            Class clazz = ImageHunter.class;
        }catch (NoClassDefFoundError e){
            throw new NoClassDefFoundError("please compile('com.qualator.lib.imagehunter:imagehunter:${latest_version}')");
        }
    }

    @Override
    public void loadImage(ImageView view, String url) {
        try {
            ImageHunter.with(view.getContext()).load(url).into(view);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
