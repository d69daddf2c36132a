/*
 * A LinearLayout the user drags inside a RelativeLayout parent by rewriting its left and top
 * margins. It reports gestures through CallBack: a quick tap opens the menu or exits mirroring,
 * depending on which half was touched, and a long drag reports moveView.
 */
package com.zalletia.escreen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class DragImageView extends LinearLayout {

	private int mLastX;
	private int mLastY;
	private int mDownX;
	private int mDownY;
	private int mBottom;
	private int mRight;
	private CallBack mCallBack;



    public DragImageView(Context context) {
        super(context);
    }

    public DragImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface CallBack {
		public void moveView();

		public void exitTVMirroring();

		public void showMenu();
	}

	public void setViewCallBack(CallBack callBack) {
		mCallBack = callBack;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The view must sit in a RelativeLayout; the parent is cast the same way below.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this
				.getLayoutParams();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = (int) event.getRawX();
			mDownY = (int) event.getRawY();
			mLastX = getLeft();
			mLastY = getTop();
			mBottom = getBottom();
			mRight = getRight();
			break;
		case MotionEvent.ACTION_MOVE:
			// New position is the left/top at touch-down plus the finger's raw travel, e.g. left
			// 100 and a 40 px drag right give 140.
			int dis_x = mLastX + (int) event.getRawX() - mDownX;
			int dis_y = mLastY + (int) event.getRawY() - mDownY;
			// Values under 20 snap to 30, and values beyond maxLeft/maxTop snap 30 inside them,
			// keeping the view off the parent's edges.
			if (dis_x < 20) {
				dis_x = 30;
			}
			if (dis_y < 20) {
				dis_y = 30;
			}
			int maxLeft = ((RelativeLayout) getParent()).getWidth()
					- this.getWidth();
			if (dis_x > maxLeft) {
				dis_x = maxLeft - 30;
			}
			int maxTop = ((RelativeLayout) getParent()).getHeight()
					- this.getHeight();
			if (dis_y > maxTop) {
				dis_y = maxTop - 30;
			}
			params.leftMargin = dis_x;
			params.topMargin = dis_y;

			long pressStart = event.getDownTime();
			// Fires on every move event once the press has lasted over 500 ms, so one drag can
			// call moveView many times.
			if (event.getEventTime() - pressStart > 500) {
				if (mCallBack != null) {
					mCallBack.moveView();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			long tapStart = event.getDownTime();
			if (event.getEventTime() - tapStart < 200) {
				int width = this.getWidth();
				if (mCallBack != null) {
					if (event.getX() < width / 2) {
						mCallBack.showMenu();
					} else {
						mCallBack.exitTVMirroring();
					}
				}
				
			}

			// No movement since touch-down means no layout change, so the relayout is skipped.
			if (params.leftMargin - mLastX == 0
					&& params.topMargin - mLastY == 0) {
				return true;
			}
		}
		setLayoutParams(params);
		return true;
	}

	

}
