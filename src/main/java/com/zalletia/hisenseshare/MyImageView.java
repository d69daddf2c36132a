package com.zalletia.hisenseshare;

import android.content.Context;
import android.widget.ImageView;

/** A gallery picture that the rotate buttons turn, adding up the turns. */
public class MyImageView extends ImageView {

    private int mDegrees;

    public MyImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void rotate(int degrees) {
        mDegrees = (mDegrees + degrees) % 360;
        setRotation(mDegrees);
    }
}
