package com.zalletia.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard opens or closes. The keyboard is taken as open while the window's
 * visible frame is more than 100 px shorter than its root view.
 */
public class KeyboardChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
	private final View mContentView;
	private KeyBoardListener mListener;
	private boolean mShowing;

	public interface KeyBoardListener {
		void onKeyboardChange(boolean isShow, int keyboardHeight);
	}

	public KeyboardChangeListener(Activity activity) {
		mContentView = activity.findViewById(android.R.id.content);
		mContentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	public void setKeyBoardListener(KeyBoardListener listener) {
		mListener = listener;
	}

	@Override
	public void onGlobalLayout() {
		Rect frame = new Rect();
		mContentView.getWindowVisibleDisplayFrame(frame);
		int keyboardHeight = mContentView.getRootView().getHeight() - frame.bottom;
		boolean showing = keyboardHeight > 100;
		if (showing != mShowing) {
			mShowing = showing;
			if (mListener != null) {
				mListener.onKeyboardChange(showing, showing ? keyboardHeight : 0);
			}
		}
	}
}
