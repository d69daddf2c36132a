/*
 * Manages floating WindowManager overlays for drawing over the screen. A 10x10 fully transparent,
 * non-touchable pixel view is added at construction. The control window win holds the pen button,
 * colour choices and an AndroidMirrorPaintView. It switches between a collapsed 50 dp button and a
 * full-screen drawing surface. The pen button toggles between the two states, colour buttons set
 * the stroke colour, and the save button raises a flag read through isNeedSave and cleared through
 * setNeedSave. close removes both overlays.
 */
package com.zalletia.escreen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.zalletia.escreen.util.DisplayUtil;
import com.zalletia.hisenseshare.R;

public class PaintController implements OnClickListener {

    /**
     * Tracks whether win is already attached, because addView on an attached view throws; later
     * layout changes go through updateViewLayout.
     */
    private boolean isAdd;
    private boolean isCollapsed;
    private WindowManager mWM;
    private LayoutParams mCanvasWMParams;
    private LayoutParams mWMParams;
    private Context mContext;
    private View mPenBtn;
    private View mChangePenBtn;
    private View mSaveBtn;
    private View win;
    private AndroidMirrorPaintView paintView;

    private int penColor;

    private boolean needSave;

    private View mPixel;

    public PaintController(Context context) {
        this.mContext = context;
        init();
    }

    private void init() {
        mWM = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        mCanvasWMParams = new LayoutParams();
        hideBrush();
    }

    public void hideBrush() {
        mPixel = new View(mContext);
        mPixel.setBackgroundColor(Color.BLACK);
        // Apps targeting API 26 and later must use TYPE_APPLICATION_OVERLAY for overlays; older
        // releases take the legacy phone type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mCanvasWMParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mCanvasWMParams.type = LayoutParams.TYPE_PHONE;
        }
        mCanvasWMParams.format = PixelFormat.RGBA_8888;
        mCanvasWMParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                | LayoutParams.FLAG_NOT_TOUCHABLE
                | LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mCanvasWMParams.gravity = Gravity.START | Gravity.TOP;
        mCanvasWMParams.width = 10;
        mCanvasWMParams.height = 10;
        mWM.addView(mPixel, mCanvasWMParams);
        // Alpha 0 together with the not-touchable and not-focusable flags keeps the pixel
        // invisible and out of the way of input.
        mPixel.setAlpha(0);
    }

    private void showColorPens() {
        win.findViewById(R.id.red).setVisibility(View.VISIBLE);
        win.findViewById(R.id.white).setVisibility(View.VISIBLE);
        win.findViewById(R.id.black).setVisibility(View.VISIBLE);
        win.findViewById(R.id.yello).setVisibility(View.VISIBLE);
        win.findViewById(R.id.blue).setVisibility(View.VISIBLE);
    }

    private void hideColorPens() {
        win.findViewById(R.id.red).setVisibility(View.GONE);
        win.findViewById(R.id.white).setVisibility(View.GONE);
        win.findViewById(R.id.black).setVisibility(View.GONE);
        win.findViewById(R.id.yello).setVisibility(View.GONE);
        win.findViewById(R.id.blue).setVisibility(View.GONE);
    }

    /**
     * Expands win to fill the screen and shows the paint view. FLAG_NOT_TOUCHABLE is left out, so
     * the overlay takes touches for drawing. Not-focusable keeps key input with the window
     * underneath.
     */
    private void fullScreen() {
        isCollapsed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWMParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mWMParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
        }
        mWMParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                | LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mWMParams.format = PixelFormat.RGBA_8888;
        mWMParams.width = LayoutParams.MATCH_PARENT;
        mWMParams.height = LayoutParams.MATCH_PARENT;
        mWMParams.gravity = Gravity.TOP | Gravity.RIGHT;
        paintView.setVisibility(View.VISIBLE);
        if (isAdd == false) {
            try {
                mWM.addView(win, mWMParams);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            mWM.updateViewLayout(win, mWMParams);
        }
        isAdd = true;
    }

    /**
     * When expanded, a pen press clears the drawing and collapses to the button with the palette
     * hidden. When collapsed, it resets the colour to red and expands.
     */
    private void fullScreenOrReset() {
        if (!isCollapsed) {
            paintView.reset();
            reset();
            mPenBtn.setBackgroundResource(R.drawable.open);
            mChangePenBtn.setVisibility(View.GONE);
            hideColorPens();
        } else {
            penColor = Color.RED;
            paintView.setColor(penColor);
            fullScreen();
            mPenBtn.setBackgroundResource(R.drawable.close);
            mChangePenBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collapses win to a 50 dp square at the top right, offset 80 px down, and hides the paint
     * view. The first call attaches the window.
     */
    public void reset() {
        isCollapsed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWMParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mWMParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
        }

        mWMParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                | LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mWMParams.format = PixelFormat.RGBA_8888;
        mWMParams.width = DisplayUtil.dip2px(mContext, 50);
        mWMParams.height = DisplayUtil.dip2px(mContext, 50);
        mWMParams.y = 80;
        mWMParams.gravity = Gravity.TOP | Gravity.RIGHT;
        paintView.setVisibility(View.GONE);
        if (isAdd == false) {
            try {
                mWM.addView(win, mWMParams);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            mWM.updateViewLayout(win, mWMParams);
        }
        isAdd = true;
    }

    @Override
    public void onClick(View v) {
        // Only the five colour cases set this flag, so they share the tail below that applies the
        // colour and swaps the palette back for the change-colour button.
        boolean isPenColorSelect = false;
        switch (v.getId()) {
            case R.id.pen:
                fullScreenOrReset();
                break;
            case R.id.save:
                needSave = true;
                break;
            case R.id.red:
                isPenColorSelect = true;
                penColor = Color.RED;
                break;
            case R.id.white:
                isPenColorSelect = true;
                penColor = Color.WHITE;
                break;
            case R.id.black:
                isPenColorSelect = true;
                penColor = Color.BLACK;
                break;

            case R.id.yello:
                isPenColorSelect = true;
                penColor = 0xfffff100;
                break;

            case R.id.blue:
                isPenColorSelect = true;
                penColor = 0xff00c2ff;
                break;

            case R.id.change_color:
                showColorPens();
                // The change-colour button hides itself while the palette is shown; a colour pick
                // makes it visible again.
                v.setVisibility(View.GONE);
                break;

            default:
                break;
        }

        if (isPenColorSelect) {
            paintView.setColor(penColor);
            mPenBtn.setBackgroundResource(R.drawable.close);
            hideColorPens();
            mChangePenBtn.setVisibility(View.VISIBLE);
        }
    }

    public void close() {

        try {
            // Both removals share one try; an error is logged rather than thrown.
            mWM.removeView(mPixel);
            mWM.removeView(win);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isNeedSave() {
        return needSave;
    }

    public void setNeedSave(boolean need) {
        this.needSave = need;
    }
}
