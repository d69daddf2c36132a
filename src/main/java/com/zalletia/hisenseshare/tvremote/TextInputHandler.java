package com.zalletia.hisenseshare.tvremote;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.zalletia.hisenseshare.tvremote.widget.FadingTextView;

/**
 * Brings up the soft keyboard on the screen's text field, so that typing can start at once.
 */
final class TextInputHandler {
	private final Activity mActivity;

	TextInputHandler(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Posted, because the field must be attached to the window before the input method takes it.
	 */
	void setDisplay(final FadingTextView display) {
		display.post(new Runnable() {
			@Override
			public void run() {
				display.requestFocus();
				InputMethodManager imm = (InputMethodManager) mActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(display, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}
}
