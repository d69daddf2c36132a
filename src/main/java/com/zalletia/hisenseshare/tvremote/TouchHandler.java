/*
 * Listens to a view's touches and turns them into remote commands. Each event first reaches the
 * optional down and up callbacks, then a gesture detector that sends long presses, then the
 * optional filter. Last comes sendTouchMsg, which is skipped while either remote activity instance
 * reports isPaintView. Every event is consumed.
 */
package com.zalletia.hisenseshare.tvremote;

import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class TouchHandler implements View.OnTouchListener {

	private TouchUpEventInterfaces mTouchUpEvent;

	public void setTouchInterface(TouchUpEventInterfaces touchUpEvent) {
		mTouchUpEvent = touchUpEvent;
	}

	public void setTransferPosionFilter(TransferPosionFilter filter) {
		this.filter = filter;
	}

	public interface TransferPosionFilter {
		void transferPosion(MotionEvent event);
	}

	public interface TouchUpEventInterfaces {
		void onTouchDown();

		void onTouchUp();
	}

	private TransferPosionFilter filter;
	private CommandHanler mCommandHanler;
	private GestureDetectorCompat mGestureDetectorCompat;
	private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// The only gesture acted on; the other callbacks do nothing and return false.
			mCommandHanler.sendTouchLongpress(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}
	};

	public TouchHandler(final View view, final CommandHanler commandHanler) {
		mCommandHanler = commandHanler;
		// A null view leaves the handler unattached.
		if (view != null) {
			view.setOnTouchListener(this);
		}
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		if (mTouchUpEvent != null) {
			// Only plain ACTION_DOWN and ACTION_UP reach the callbacks; moves and other actions do
			// not.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mTouchUpEvent.onTouchDown();
					break;
				case MotionEvent.ACTION_UP:
					mTouchUpEvent.onTouchUp();
					break;
			}
		}
		if(mGestureDetectorCompat == null)
		{
			// Built on the first touch from the touched view's Context.
			mGestureDetectorCompat = new GestureDetectorCompat(v.getContext(),mOnGestureListener);
			mGestureDetectorCompat.setIsLongpressEnabled(true);
		}
		mGestureDetectorCompat.onTouchEvent(event);
		if (filter != null) {
			// Runs on the same event object before sendTouchMsg, so any change it makes reaches
			// the command that is sent.
			filter.transferPosion(event);
		}
		// Paint mode on either screen stops touches from being sent, though the callbacks,
		// long-press detection and filter above have already run.
		if(RemoteMainActivityV2.getInstance()!=null&& RemoteMainActivityV2.getInstance().isPaintView)
		{
			return true;
		}
		if(RemoteMainActivity.getInstance()!=null&& RemoteMainActivity.getInstance().isPaintView)
		{
			return true;
		}

		mCommandHanler.sendTouchMsg(event);
		return true;
	}
}
