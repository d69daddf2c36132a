/*
 * Transparent SurfaceView overlay that paints a bitmap at the recent touch points of a drag.
 * onTouchEvent, on the UI thread, stores copies of move events in a bounded list. A background
 * thread started in surfaceCreated redraws that list about every 50 ms until surfaceDestroyed
 * clears flag. Both onTouchEvent and drawTouchEvent are synchronized on the view, so the two
 * threads never touch the list at the same time. A three-finger touch is consumed and asks
 * whichever remote activity instance exists to add its paint view.
 */
package com.zalletia.hisenseshare.tvremote.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalletia.hisenseshare.R;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivity;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivityV2;

import java.util.ArrayList;
import java.util.List;

public class PhantomView extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder holder;
	Bitmap bit;
	Paint bitPaint;
	/**
	 * Controls the render loop. It is set before the thread starts and cleared when the surface is
	 * destroyed, which ends the loop after its current frame.
	 */
	private boolean flag;
	private List<MotionEvent> pointTouch;

	public PhantomView(Context context) {
		super(context);
		holder = getHolder();
		pointTouch = new ArrayList<MotionEvent>(16);
		holder.addCallback(this);
		this.setFocusable(false);
	}

	public PhantomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		holder = getHolder();
		pointTouch = new ArrayList<MotionEvent>(16);
		holder.addCallback(this);
		this.setFocusable(false);

	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		flag = true;
		bitPaint = new Paint();
		// A new bitmap, paint and render thread are created each time the surface is recreated.
		bit = BitmapFactory.decodeResource(getResources(), R.drawable.touch_ball);
		// 初始化bitmap
		new Thread(new SurfaceRunnable()).start();
		// 创建线程，就调用SurfaceRunnable
	}

	/**
	 * 当SurfaceView被关闭时调用这个方法。
	 **/
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		flag = false;
		Log.e("PhantomView", "destroy the surfaceHolder");
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float x = event.getRawX();
		final float y = event.getRawY();
		// Three-pointer events skip recording entirely and are consumed here.
		if(event.getPointerCount()==3){
			if (RemoteMainActivity.getInstance()!=null){
				RemoteMainActivity.getInstance().addPaintView();
			}

			if (RemoteMainActivityV2.getInstance()!=null){
				RemoteMainActivityV2.getInstance().addPaintView();
			}
			return true;
		}
		switch(action) {
			case MotionEvent.ACTION_DOWN:
				pointTouch.clear();
				break;
			case MotionEvent.ACTION_MOVE:
				// Drops the oldest entry once the list holds 17 events: at 17 one is removed and
				// the new copy is added, so the size stays at 17.
				if (pointTouch.size() > 16) {
					pointTouch.remove(0);
				}
				// obtain makes a copy because the framework may reuse the passed event after this
				// call returns.
				pointTouch.add(MotionEvent.obtain(event));
				break;
			case MotionEvent.ACTION_UP:
				pointTouch.clear();
				break;
		}
		return super.onTouchEvent(event);
	}

	public synchronized void drawTouchEvent(Canvas canvas) {
		try {
			// Walks consecutive pairs and draws both events of each pair, so every interior event
			// is painted twice.
			for (int i = 0; i < pointTouch.size(); i++) {
				if(i==pointTouch.size()-1){
					break;
				}
				MotionEvent ev1 = pointTouch.get(i);
				MotionEvent ev2 = pointTouch.get(i+1);
				for (int pIndex = 0;pIndex<ev1.getPointerCount(); pIndex++){
					float x1 = ev1.getX(pIndex);
					float y1 = ev1.getY(pIndex);
					// The second event is read with the first event's pointer count. A mismatch
					// throws, the catch swallows it, and the rest of that frame is skipped.
					float x2 = ev2.getX(pIndex);
					float y2 = ev2.getY(pIndex);
					// Positions use view-relative getX and getY, with the bitmap shifted 40 px
					// left and up from each point.
					canvas.drawBitmap(bit, x1 - 40, y1 - 40, bitPaint);
					canvas.drawBitmap(bit, x2 - 40, y2 - 40, bitPaint);
				}
			}
		} catch (Exception e) {

		}
	}

	private void draw() {
		try {
			Canvas canvas = holder.lockCanvas();// 关键:获取画布
			if (canvas != null) {
				// Clears the surface to fully transparent each frame, so points removed from the
				// list disappear from the next frame.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				drawTouchEvent(canvas);
			}
			holder.unlockCanvasAndPost(canvas);// 关键:解锁画布
		} catch (Exception ex) {

		}

	}

	class SurfaceRunnable implements Runnable {
		@Override
		public void run() {
			while (flag) {
				long start = System.currentTimeMillis();// 当前时间
				draw();// 调用具体的方法
				long end = System.currentTimeMillis();// 结束时间
				long timeGap = end - start;
				// A 5 ms frame sleeps 45 ms, for a cycle of about 50 ms. A frame taking 20 ms or
				// more does not sleep, and the next one starts at once.
				if (timeGap < 20) {
					try {
						Thread.sleep(50 - timeGap);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			Log.e("PhantomView", "destroy the SurfaceRunnable");
		}
	}


}
