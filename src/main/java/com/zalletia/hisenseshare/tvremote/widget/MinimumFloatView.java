/*
 * Shows a small icon as an overlay window through the WindowManager and lets callers attach
 * listeners, toggle visibility, fake a click or remove it. There is one shared instance from
 * getInstance. addViewToScreen must run first, because it creates the ImageView and the window
 * parameters that the other methods use. Several of them dereference mImageView without a check,
 * so calling them before adding or after deleteView throws.
 */
package com.zalletia.hisenseshare.tvremote.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 悬浮球的创建和展示
 *
 */
public class MinimumFloatView {
	protected static MinimumFloatView mFloatView = null;

	private WindowManager windowManager;
	private WindowManager.LayoutParams windowManagerParams;
	private ImageView mImageView;
	private Context mContext;

	private int  icon_x, icon_y;
	
	/**
	 * Synchronized, so concurrent first calls still create a single shared instance.
	 */
	public synchronized static MinimumFloatView getInstance() {
		if (mFloatView == null) {
			mFloatView = new MinimumFloatView();
		}
		return mFloatView;
	}
	
	private View createNewView(int icon) {
		ImageView levelFloatImg_Source = new ImageView(mContext);
		levelFloatImg_Source.setImageResource(icon);
		levelFloatImg_Source.setLayoutParams(new LinearLayout.LayoutParams(20, 20));
		return levelFloatImg_Source;
	}

	private void initIconX_Y() {
		// Runs only while both coordinates are zero, and nothing else here assigns them, so the
		// position is computed on the first add and reused afterwards.
		if (icon_x == 0 && icon_y == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(dm);
			int Width = dm.widthPixels;
			int Height = dm.heightPixels;
			icon_x = 0;
			// On a 1920 px tall display this gives 960, which becomes a window y of 935 after the
			// offset applied in addViewToScreen.
			icon_y = Height / 2;
		}
	}
	
	/**
	 * 将悬浮球添加到屏幕
	 */
	public void addViewToScreen(Context context, int icon) {
		mContext = context;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManagerParams = new WindowManager.LayoutParams();

		mImageView = (ImageView) createNewView(icon);

		initIconX_Y();
		// With BOTTOM|RIGHT gravity, x and y are offsets from the bottom-right corner. x = 0 pins
		// the icon to the right edge, about half the screen height above the bottom.
		windowManagerParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		windowManagerParams.format = PixelFormat.RGBA_8888;
		windowManagerParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		windowManagerParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		windowManagerParams.x = icon_x;
		windowManagerParams.y = icon_y - 25;
		// The overlay never takes key focus, and touches outside the icon pass through to the
		// windows behind it.
		windowManagerParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		windowManagerParams.alpha = 1.0f;

		windowManager.addView(mImageView, windowManagerParams);
		
	}
	
	public void setMyImageviewTouchListener(View.OnTouchListener listener){
		mImageView.setOnTouchListener(listener);
	}

	public void setMyImageviewClickListener(View.OnClickListener listener){
		mImageView.setOnClickListener(listener);
	}
	
	/**
	 * 获取悬浮球参数
	 */
	public WindowManager.LayoutParams getFloatWindowParams() {
		// Returns the live object, not a copy, so changes made to it take effect on the next
		// updateViewLayout, for example in setImageVisible.
		return windowManagerParams;
	}
	
	public int getIconX(){
		return icon_x;
	}
	
	public int getIconY(){
		return icon_y;
	}
	
	/**
	 * 在屏幕上删除悬浮球
	 */
	public void deleteView() {
		if (mImageView != null) {
			// Removes the window synchronously. mImageView is cleared so a repeated call does
			// nothing, while windowManager keeps its value.
			windowManager.removeViewImmediate(mImageView);
			mImageView = null;
		}
		
	}
	/**
	 * 设置悬浮球不可见
	 */
	public void setImageInvisible(){
		if(mImageView != null){
			mImageView.setVisibility(View.INVISIBLE);
			
		}
	}
	
	
	/**
	 * 设置悬浮球可见
	 */
	public void setImageVisible(){
		if(mImageView != null){
			mImageView.setVisibility(View.VISIBLE);
			// Re-applies the stored parameters, so any edits to the object returned by
			// getFloatWindowParams are pushed to the window here.
			windowManager.updateViewLayout(mImageView, windowManagerParams);
			
		}
	}
	
	/**
	 * 获取悬浮球可见性
	 */
	public boolean getMVisibility(){
		// INVISIBLE and GONE both count as not visible.
		if(mImageView.getVisibility() == View.VISIBLE){
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 悬浮球虚拟点击
	 */
	public void virClick(){
		mImageView.performClick();
	}

	/**
	 * 获取悬浮球图标
	 */
	public ImageView getMImage(){
		return mImageView;
	}


}
