// Stand-in for the swipe-back library: an activity that may be closed by a swipe.
package com.jalnelix.swipeback;

public interface ISwipeBack {
    boolean supportSlideBack();
}
