package com.zalletia.hisenseshare;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Gallery;

/**
 * The picture gallery of ImageControl. The TV shows the selected picture, so gestures are handed
 * on to the listener rather than applied here: a pinch is reported as onScale (the step factor and
 * its focus), and while the picture is zoomed in (total scale above 1) a one-finger drag is
 * reported as onTranslate instead of flipping pictures. A second finger ends a running slideshow
 * (isTwoMove, onHideStop); a long press asks to cut the picture (cutPicture).
 */
public class MyGallery extends Gallery {

    public interface ScaleOrTranslateListener {
        void onScale(float scaleFactor, float focusX, float focusY);

        void onTranslate(float deltaX, float deltaY, float scaled);

        void onHideStop(Boolean hideStop);

        void cutPicture();
    }

    /** Read by the slideshow thread and the adapter. */
    public volatile boolean isOnSrcoll;
    public volatile boolean isTwoMove;

    private ScaleOrTranslateListener mListener;
    private ScaleGestureDetector mScaleDetector;
    private float mScale = 1f;

    public MyGallery(Context context) {
        this(context, null);
    }

    public MyGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        mScale *= detector.getScaleFactor();
                        if (mListener != null) {
                            mListener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        }
                        return true;
                    }
                });
    }

    public void setScaleOrTranslateListener(ScaleOrTranslateListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            isTwoMove = true;
            if (mListener != null) {
                mListener.onHideStop(true);
            }
        }
        mScaleDetector.onTouchEvent(event);
        if (event.getPointerCount() > 1 || mScaleDetector.isInProgress()) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mScale > 1f) {
            if (mListener != null) {
                mListener.onTranslate(-distanceX, -distanceY, mScale);
            }
            return true;
        }
        isOnSrcoll = true;
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return mScale > 1f || super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (mListener != null) {
            mListener.cutPicture();
        }
    }
}
