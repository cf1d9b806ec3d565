// Stand-in for the swipe-back library: a swipe that starts at the left edge and ends past a third
// of the window's width finishes the activity, when supportSlideBack() is true.
package com.jalnelix.swipeback.util;

import android.app.Activity;
import android.view.MotionEvent;

import com.jalnelix.swipeback.ISwipeBack;

public class SwipeWindowHelper {
    private static final int EDGE_DP = 24;
    private Activity activity;
    private final ISwipeBack swipeBack;
    private boolean swiping;
    private float startX;

    public SwipeWindowHelper(Activity activity, ISwipeBack swipeBack) {
        this.activity = activity;
        this.swipeBack = swipeBack;
    }

    /**
     * Returns true for the events of a swipe, which then go no further.
     */
    public boolean processTouchEvent(MotionEvent ev) {
        if (activity == null || !swipeBack.supportSlideBack()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getRawX();
                swiping = startX < EDGE_DP * activity.getResources().getDisplayMetrics().density;
                return swiping;
            case MotionEvent.ACTION_MOVE:
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping) {
                    return false;
                }
                swiping = false;
                int width = activity.getWindow().getDecorView().getWidth();
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getRawX() - startX > width / 3f) {
                    activity.finish();
                }
                return true;
            default:
                return swiping;
        }
    }

    public void destroy() {
        activity = null;
    }
}
