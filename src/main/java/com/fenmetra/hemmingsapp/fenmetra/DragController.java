package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Drives a drag started by DynGridView: a floating copy of the cell follows the finger, and on
 * release the listener is told the drop point in screen pixels through onDropCompleted(x, y).
 */
public class DragController {

    public static final int DRAG_ACTION_MOVE = 0;

    private Context mContext;
    private DynGridView.DynGridViewListener mListener;
    private boolean mDragEnabled = false;
    private boolean mDragging = false;

    // Screen point of the last ACTION_DOWN, and where the finger sits inside the dragged image.
    private float mMotionDownX, mMotionDownY;
    private float mTouchOffsetX, mTouchOffsetY;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private ImageView mDragView;

    public DragController(Context context) {
        mContext = context;
    }

    public void setDragListener(DynGridView.DynGridViewListener listener) {
        mListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    /**
     * Shows the bitmap at the given screen position, sized textureWidth x textureHeight, and
     * starts following the finger. Does nothing unless dragging is enabled.
     */
    public void startDrag(Bitmap b, int screenX, int screenY, int textureLeft, int textureTop,
                          int textureWidth, int textureHeight, int dragAction) {
        if (!mDragEnabled || mDragging) return;

        mDragging = true;
        mTouchOffsetX = mMotionDownX - screenX - textureLeft;
        mTouchOffsetY = mMotionDownY - screenY - textureTop;

        mDragView = new ImageView(mContext);
        mDragView.setImageBitmap(b);
        mDragView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mDragView.setAlpha(0.7f);

        mLayoutParams = new WindowManager.LayoutParams(textureWidth, textureHeight,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mLayoutParams.x = screenX + textureLeft;
        mLayoutParams.y = screenY + textureTop;

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(mDragView, mLayoutParams);

        if (mListener != null) {
            mListener.onDragStart();
        }
    }

    /**
     * Removes the floating image. Safe to call when no drag is active: it then does nothing.
     */
    public void endDrag() {
        if (!mDragging) return;

        mDragging = false;
        if (mDragView != null) {
            mWindowManager.removeView(mDragView);
            mDragView = null;
        }

        if (mListener != null) {
            mListener.onDragStop();
        }
    }

    /**
     * Records where each touch starts, so the image keeps the finger's offset while dragged.
     * While dragging it takes the events for onTouchEvent.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mMotionDownX = ev.getRawX();
            mMotionDownY = ev.getRawY();
        }
        return mDragging;
    }

    /**
     * Moves the image with the finger. On release (or cancel) the drag ends and the listener
     * gets the screen point of the finger.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) return false;

        float x = ev.getRawX();
        float y = ev.getRawY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                mLayoutParams.x = (int) (x - mTouchOffsetX);
                mLayoutParams.y = (int) (y - mTouchOffsetY);
                mWindowManager.updateViewLayout(mDragView, mLayoutParams);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                if (mListener != null) {
                    mListener.onDropCompleted(x, y);
                }
                break;
        }
        return true;
    }

    /**
     * Keys are swallowed while a drag is in progress.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mDragging;
    }

    public boolean dispatchUnhandledMove(View focused, int direction) {
        return false;
    }

    /**
     * Told when a drag ends.
     */
    public interface DragListener {
        void onDragEnd();
    }
}
