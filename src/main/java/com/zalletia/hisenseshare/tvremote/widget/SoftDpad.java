/*
 * A round on-screen d-pad that turns touches into key reports for a DpadListener. onTouchEvent
 * maps each press to a zone with keyAt and remembers it in pressedKey. That field decides what the
 * release reports and which part onDraw dims. Arrow zones report on both down and up, while the
 * middle reports only once, on release.
 */
package com.zalletia.hisenseshare.tvremote.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round d-pad drawn as a ring with the four arrows and OK in the middle. A touch on an arrow
 * reports onDpadKey(code, true) when it goes down and onDpadKey(code, false) when it comes up; a
 * tap in the middle reports onDpadClicked when it comes up.
 */
public class SoftDpad extends View {

    public interface DpadListener {
        void onDpadClicked();

        void onDpadKey(int keyCode, boolean touchDown);
    }

    /**
     * The KEYCODE_DPAD_* constants are positive, so pressedKey > CENTER in onDraw means an arrow
     * is held.
     */
    private static final int CENTER = 0;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DpadListener listener;
    /** The key under the finger: a KEYCODE_DPAD_* code, CENTER, or -1 when not touched. */
    private int pressedKey = -1;

    public SoftDpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setColor(Color.rgb(0x44, 0x44, 0x44));
        centerPaint.setColor(Color.rgb(0x1D, 0xB7, 0xB5));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDpadListener(DpadListener listener) {
        this.listener = listener;
    }

    /**
     * The middle is a disc whose radius is 0.35 of half the smaller side, tested on squared
     * distances; everything else splits along the diagonals, so corners outside the ring still map
     * to an arrow. Example: in a 200x200 view, a touch at (150,110) gives dx 50 and dy 10, and
     * 2600 is not below 1225, so it returns RIGHT; ties between |dx| and |dy| go to UP or DOWN.
     */
    private int keyAt(float x, float y) {
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        if (dx * dx + dy * dy < radius * radius * 0.35f * 0.35f) {
            return CENTER;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        return dy < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedKey = keyAt(event.getX(), event.getY());
                // A press in the middle reports nothing yet; it becomes onDpadClicked on release.
                if (pressedKey != CENTER && listener != null) {
                    listener.onDpadKey(pressedKey, true);
                }
                invalidate();
                break;
            // The release reports the zone found on the way down, since finger moves are not
            // tracked.
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    if (pressedKey == CENTER) {
                        listener.onDpadClicked();
                    } else if (pressedKey != -1) {
                        listener.onDpadKey(pressedKey, false);
                    }
                }
                pressedKey = -1;
                invalidate();
                break;
            // A cancel clears the key without any report, so an arrow whose down was reported gets
            // no matching up.
            case MotionEvent.ACTION_CANCEL:
                pressedKey = -1;
                invalidate();
                break;
        }
        // Returning true for every event keeps this view receiving the rest of the gesture,
        // including the ACTION_UP.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        ringPaint.setAlpha(pressedKey > CENTER ? 0xAA : 0xFF);
        canvas.drawCircle(cx, cy, radius, ringPaint);
        centerPaint.setAlpha(pressedKey == CENTER ? 0xAA : 0xFF);
        canvas.drawCircle(cx, cy, radius * 0.35f, centerPaint);
        textPaint.setTextSize(radius * 0.2f);
        // drawText places text on its baseline, so a third of the text size moves each glyph down
        // near the intended centre.
        float shift = textPaint.getTextSize() / 3;
        canvas.drawText("OK", cx, cy + shift, textPaint);
        canvas.drawText("\u25B2", cx, cy - radius * 0.7f + shift, textPaint);
        canvas.drawText("\u25BC", cx, cy + radius * 0.7f + shift, textPaint);
        canvas.drawText("\u25C0", cx - radius * 0.7f, cy + shift, textPaint);
        canvas.drawText("\u25B6", cx + radius * 0.7f, cy + shift, textPaint);
    }
}
