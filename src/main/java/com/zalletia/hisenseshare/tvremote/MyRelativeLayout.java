/*
 * Makes a layout take touches only inside a centered circle, so touches outside it go unconsumed
 * and pass on to other views. onSizeChanged recomputes the circle each time the size changes.
 * onTouchEvent tests each point with a cheap bounding-square check first and then the exact
 * distance check.
 */
package com.zalletia.hisenseshare.tvremote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout {
    private int radiusTouchable;
    private int centerX, centerY;

  public MyRelativeLayout(Context context) {
    super(context);
  }

  public MyRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int layoutWidth = getWidth() - getPaddingLeft() - getPaddingRight();//里面圆的直径
        // The radius is 40% of the padded width; for example, a width of 500 with 50 padding on
        // each side gives 400 and a radius of 160, centered on the full view rather than the
        // padded area.
        radiusTouchable = layoutWidth * 80 / 200;
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
    }

    /**
     * 触摸点是否在圆形区域之外
     */
    private boolean isEventOutside(int touchX, int touchY) {
        if (quickDismissEvent(touchX, touchY, radiusTouchable)) {
            return true;
        } else {
            // Compares squared distances to avoid a square root; a point exactly on the circle
            // counts as inside.
            if ((touchX - centerX) * (touchX - centerX) + (touchY - centerY) * (touchY - centerY) > radiusTouchable * radiusTouchable) {
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean quickDismissEvent(int touchX, int touchY, int radius) {
        if (touchX < centerX - radius || touchX > centerX + radius || touchY < centerY - radius || touchY > centerY + radius) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isOutside = isEventOutside((int) event.getX(), (int) event.getY());
        if (isOutside) {
            return false;
        } else {
            return true;
        }
    }
}
