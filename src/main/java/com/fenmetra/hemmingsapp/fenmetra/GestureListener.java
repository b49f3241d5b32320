package com.fenmetra.hemmingsapp.fenmetra;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Reports only a tap as handled, so a touch opens a detail screen on a tap but not when it
 * starts a scroll or a fling.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
