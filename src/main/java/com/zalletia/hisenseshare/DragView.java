/*
 * An ImageView the user can drag. A touch-down stores the finger position inside the view, and
 * each move shifts the view's layout by the finger's offset from that point. The left and top
 * edges are kept at 0 or more.
 */
package com.zalletia.hisenseshare;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class DragView extends ImageView {
	
	private float downX, downY;
	private long downTime;
	
	public DragView(Context context) {
		super(context);
	}

	public DragView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public DragView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The superclass still sees every event, so press and click handling keep working; a
		// disabled view reports the event as unhandled.
		super.onTouchEvent(event);
		if(!isEnabled())
			return false;
		
		switch (event.getAction()&MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// These coordinates are relative to the view. The view follows the finger, so the
			// offset from this point stays the per-move drag amount.
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float mx = event.getX();
			float my = event.getY();
			float distanceX = mx - downX;
			float distanceY = my - downY;
			// A move whose x or y offset is exactly zero is not applied.
			if(distanceX != 0 && distanceY != 0){
				// Example: left 100, finger down at x 20 and moved to x 50 gives distanceX 30, so
				// the new left is 130.
				int l = (int) (getLeft() + distanceX);
				int r = (int) (getRight() + distanceX);
				int t = (int) (getTop() + distanceY);
				int b = (int) (getBottom() + distanceY);
				
				//防止滑出屏幕外面
				if(l < 0){
					l = 0;
				}
				if(t < 0){
					t = 0;
				}
				layout(l, t, r, b);
			}
			break;
		
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			break;
			
		case MotionEvent.ACTION_UP:
			setPressed(false);
			break;

		default:
			break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

}
