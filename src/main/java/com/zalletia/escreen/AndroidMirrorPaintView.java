/*
 * A finger-drawing View that keeps finished strokes in an offscreen bitmap and draws the stroke in
 * progress as a Path on top. Touch events build the path with smoothed quadratic segments. On
 * lift, the stroke is painted into the bitmap through mCanvas and the path is cleared. The bitmap
 * is recreated at the view's size on each size change, and reset also discards the drawing.
 */
package com.zalletia.escreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AndroidMirrorPaintView extends View {

    private static final int DEFAULT_PAINT_FLAGS = Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG;
    private static final float TOUCH_TOLERANCE = 4f;

    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath;
    private Paint mBitmapPaint;
    private Paint mPaint;

    private float mX, mY;

    /**
     * Starting at 1x1 lets init create a bitmap before the first onSizeChanged, since createBitmap
     * needs positive dimensions.
     */
    private int width = 1;
    private int height = 1;

    public AndroidMirrorPaintView(Context context) {
        super(context);
        init(context);
    }

    public AndroidMirrorPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AndroidMirrorPaintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mPaint = new Paint(DEFAULT_PAINT_FLAGS);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(6);

        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }

        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        mCanvas = new Canvas(mBitmap);

        mPath = new Path();

        mBitmapPaint = new Paint(DEFAULT_PAINT_FLAGS);
    }

    public void setColor(int paintColor) {
        mPaint.setColor(paintColor);
    }

    protected Paint getPaint() {
        return mPaint;
    }

    /**
     * Replaces the bitmap with a blank one of the current size, which erases all committed
     * strokes.
     */
    public void reset() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mPath.reset();
        invalidate();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        reset();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The bitmap is drawn first so the live stroke appears above the committed ones.
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.drawPath(mPath, mPaint);
    }

    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    /**
     * Moves under 4 px on both axes are ignored, and mX/mY stay put so small moves accumulate. For
     * example, from (10,10) to (13,15), dy = 5 passes, adding a curve with control point (10,10)
     * that ends at the midpoint (11.5,12.5).
     */
    public void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    public void touch_up() {
        // Extends the curve from the last midpoint to the last accepted point so the stroke
        // reaches where the finger was.
        mPath.lineTo(mX, mY);
        // commit the path to our offscreen
        mCanvas.drawPath(mPath, mPaint);
        // kill this so we don't double draw
        mPath.reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
        }

        // Returning true claims the gesture, so MOVE and UP events keep arriving after DOWN.
        return true;
    }
}
