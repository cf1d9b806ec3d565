/*
 * Holds one EventTracker and one ImageLoader through plain getters and setters; each stays null
 * until set, and subclasses can reach both fields directly.
 */
package com.jalnelix.wdupdate.adaptee;

public class AdapteeHolder {
    protected EventTracker tracker;
    protected ImageLoader imageLoader;

    public EventTracker getTracker() {
        return tracker;
    }

    public void setTracker(EventTracker tracker) {
        this.tracker = tracker;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }
}
