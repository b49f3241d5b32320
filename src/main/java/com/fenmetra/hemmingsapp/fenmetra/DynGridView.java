package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Custom GridView class: enables drag/drop operations through a DragController.
 *
 */
public class DynGridView extends GridView implements DragController.DragListener
{
    /**
     * Set by setDragController, which ignores null, so once set it stays non-null.
     */
    private DragController mDragController = null; // Reference to drag controller
    private DynGridViewListener mListener = null;	// listener for drop events
    private boolean mLongClickStartsDrag = true; 	// If true, it takes a long click to start the drag operation.
    /**
     * While true, touch, key and unhandled-move events go to the drag controller instead of the
     * grid.
     */
    boolean mDragging = false;
    private boolean mSwipeEnabled = false;
    
    /**
     * Constructor
     *
     * @param context
     */
    public DynGridView(Context context) 
    {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     */
    public DynGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     * @param defStyle
     */

    public DynGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the drag controller
     *
     * @param dragController
     */

    public void setDragController(DragController dragController) 
    {
    	if (dragController == null) return;
        mDragController = dragController;
    }

    /**
     * Returns the drag controller
     *
     * @return DragController
     */

    public DragController getDragController()
    {
        return mDragController; 
    }

    public void setDynGridViewListener(DynGridViewListener d) 
    {
        mListener = d;
    }


    /**
     * Intercepts the drag operation by controlling it through the drag controller
     *
     * @param ev
     */
        
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) 
    { 
    	// While dragging, the controller alone decides interception. Otherwise the controller
    	// still sees the event, but its answer is ignored.
    	if (mDragController != null && mDragging == true) { 
    		return mDragController.onInterceptTouchEvent(ev);
    	} else {
    		if (mDragController != null) {
    			mDragController.onInterceptTouchEvent(ev);
    		}
    		
    		// When swiping is enabled the grid never intercepts, leaving touches to the child
    		// views.
    		if (mSwipeEnabled == true) { 
    			return false;
    		} else {
    			return super.onInterceptTouchEvent(ev);
    		}	
    	}
    }
    
   

    /**
     * Catches the key event and delegates the drag operation to the drag controller
     *
     * @param event
     */

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) 
    { 
    	if (mDragController != null && mDragging == true) {
    		// The controller gets the key first, and the grid handles it only if the controller
    		// did not consume it.
    		return mDragController.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    	} else {
    		return super.dispatchKeyEvent(event);
    	}	
    }

    /**
     * Turn off the drag capability.
     *
     */
    public void setDragDisabled() {
    	// Call only after a drag controller has been set.
    	mDragging = false;
    	mDragController.endDrag();
    }

    /**
     * Turn on the drag capability and simulate the starting of a drag operation. 
     *
     */
    public void setDragEnabled(Boolean dragging, View cell) {
    	// The cell must be an ImageView showing a BitmapDrawable, and dragging must not be null.
    	mDragging = dragging;
    	mDragController.setDragEnabled(true);

    	ImageView imageViewCell = (ImageView) cell;
    	Bitmap b = ((BitmapDrawable)imageViewCell.getDrawable()).getBitmap();

    	int location[] = new int[2];

    	// Get the source view's location
    	cell.getLocationOnScreen(location);
    	int screenX = location[0];
    	int screenY = location[1];

    	// The drag starts at the cell's on-screen corner with a zero touch offset and the cell's
    	// measured size.
    	mDragController.startDrag ( b, screenX, screenY, 0, 0, imageViewCell.getMeasuredWidth(), imageViewCell.getMeasuredHeight(), DragController.DRAG_ACTION_MOVE);
    }

    
    /**
     * Delegates the touch events to the drag controller
     *
     * @param ev
     */

    @Override
    public boolean onTouchEvent(MotionEvent ev) 
    {
    	if (mDragController != null && mDragging == true) {
    		return mDragController.onTouchEvent(ev);
    	} else {
    		return super.onTouchEvent(ev);
    	}	
    }

	/**
	 * when the unhandled move is detected, it passes it to the drag controller
	 *
	 * @param focused
	 * @param direction
	 */
	
    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) 
    {
    	if (mDragController != null && mDragging == true) {
    		return mDragController.dispatchUnhandledMove(focused, direction);
    	} else {
    		return super.dispatchUnhandledMove(focused, direction);
    	}	
    }

    /**
     * This is called at the end of a drag operation. Clears the dragging state
     * and notifies the listener.
     */
    @Override
    public void onDragEnd() 
    {
    	// With no controller, the state is left as is and the listener is not told.
    	if (mDragController == null) return;
    	
    	mDragging = false;
    	
    	if (mListener != null) {
    		mListener.onDragStop();
    	}
    }
    
    /**
     * This is called when the drag has finished. If the target has an id, the
     * listener is told about the source and target positions.
     *
     */
    public void onDropCompleted(View source, View target)
    {
    	// A target id of -1 means the target has no id, so no move is reported.
    	if (target.getId() != View.NO_ID) {
    		int oldPosition = getPositionForView(source);
    		int newPosition = getPositionForView(target);
    		
    		if (mListener != null) {
    			mListener.onItemsChanged(oldPosition,newPosition);
    		}
    	} else {
    		getPositionForView(source);
    	}
    }
  

    /**
     * This is called if the cell selected has a long click.
     */
    public boolean onLongClick(View v) 
    {
    	// A long click starts a drag only in touch mode, not from keyboard or trackball focus.
    	if (mDragController != null && mLongClickStartsDrag) {
    		if (!v.isInTouchMode()) {
    			return false;
    		}
    		return startDrag(v);
    	}
    	return false;
    }

    /**
     * This is called if the cell selected has a short click
     */
    
    public void onClick(View v) 
    {
    }

    /**
     * This is called if the cell selected has a click
     */
    public boolean onTouch(View v, MotionEvent event) 
    {
    	int action = event.getAction();
    	
    	// When long clicks start drags, plain touches are left to other handlers.
    	if (mLongClickStartsDrag) 
    	{
    		return false;
    	}
    	else
    	{
    		// && binds tighter than ?:, so this reads (controller set and ACTION_DOWN) ?
    		// startDrag(v) : false.
    		return (mDragController != null && (action == MotionEvent.ACTION_DOWN) ? startDrag(v) : false);
    	}
    }
   
    public boolean startDrag(View v) {
    	return true;
    }
    
    public void setSwipeEnabled(boolean e) {
    }
    
    private boolean onLeftSwipe() {
    	return true;
    }
 
    private boolean onRightSwipe() {
    	return true;
    }
 
    private boolean onUpSwipe() {
    	return true;
    }
   
    private boolean onDownSwipe() {
    	return true;
    }
    
    /**
     * diff is start minus end, so a positive value is a leftward fling. For example, a fling from
     * x=400 to x=250 gives diff 150, which is over 120, so with |velocityX| over 200 it counts as
     * left.
     */
    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
		  private static final int SWIPE_MIN_DISTANCE = 120;
		  private static final int SWIPE_MAX_OFF_PATH = 200;
		  private static final int SWIPE_THRESHOLD_VELOCITY = 200;
		 
		  @Override
		  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		   try {
		    float diff = e1.getX() - e2.getX();
		    float diffY = e1.getY() - e2.getY();
		 
		    // Horizontal checks come first, so a fling past both thresholds is reported as left or
		    // right.
		    if (diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		     // left
		     
		     return onLeftSwipe();
		    }
		    else if (-diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		     // right
		     
		     return onRightSwipe();
		    }
		    else if (diffY > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
		     // up
		     
		     return onUpSwipe();
		    }
		    else if (-diffY > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
		     // down
		     
		     return onDownSwipe();
		    }
		   }
		   catch (Exception e) {
		   }
		   return false;
		  }
    }
    
    
    // Listener for drag and drop events
    
    public interface DynGridViewListener {
    	void onDragStart();
    	void onDragStop();
    	void onDropCompleted(float x, float y);
    	void onItemClick(View parent, int position, int id);
    	void onItemsChanged(int oldPosition,int newPosition);
    }

}
