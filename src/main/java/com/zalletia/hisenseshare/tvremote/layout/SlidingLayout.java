package com.zalletia.hisenseshare.tvremote.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewAnimator;

/**
 * Holds one child per remote screen (buttons, touch pad) and shows one of them at a time.
 */
public class SlidingLayout extends ViewAnimator {

    public SlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void snapToScreen(int screen) {
        setDisplayedChild(screen);
    }
}
