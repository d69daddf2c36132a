package com.zalletia.escreen;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zalletia.hisenseshare.tvremote.CommandHanler;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivity;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivityV2;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawing layer over the TV's picture. Strokes are drawn here and sent to the TV through the
 * remote screen that holds the view: IS_PAINT true when a stroke starts, PAINT_MSG for every touch
 * event, then the stroke's points (in this view's pixels) as POINTS and IS_PAINT false when it
 * ends. Pen colour and size go to the TV as PEN_COLOR and PEN_SIZE.
 */
public class Paintview extends AndroidMirrorPaintView {

    private final List<Float> mPoints = new ArrayList<Float>();

    public Paintview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Wipes all strokes. */
    public void clear() {
        reset();
    }

    public void setEraser(boolean eraser) {
        getPaint().setXfermode(eraser ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }

    public void setPenColor(int color) {
        setColor(color);
        if (CommandHanler.getInstance() != null) {
            CommandHanler.getInstance().sendPenColor(color);
        }
    }

    public void setPenSize(int size) {
        getPaint().setStrokeWidth(size);
        if (CommandHanler.getInstance() != null) {
            CommandHanler.getInstance().sendPenSize(size);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mPoints.clear();
        }
        mPoints.add(event.getX());
        mPoints.add(event.getY());
        if (getContext() instanceof RemoteMainActivityV2) {
            RemoteMainActivityV2 activity = (RemoteMainActivityV2) getContext();
            if (action == MotionEvent.ACTION_DOWN) {
                activity.setPaint(true);
            }
            activity.sendPaintMessage(event);
            if (action == MotionEvent.ACTION_UP) {
                activity.setPoints(new ArrayList<Float>(mPoints));
                activity.setPaint(false);
            }
        } else if (getContext() instanceof RemoteMainActivity) {
            RemoteMainActivity activity = (RemoteMainActivity) getContext();
            if (action == MotionEvent.ACTION_DOWN) {
                activity.setPaint(true);
            }
            activity.sendPaintMessage(event);
            if (action == MotionEvent.ACTION_UP) {
                activity.setPoints(new ArrayList<Float>(mPoints));
                activity.setPaint(false);
            }
        }
        return true;
    }
}
