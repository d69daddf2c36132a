package com.zalletia.hisenseshare.tvremote.widget;

import android.view.animation.Interpolator;

/** An interpolator that maps the input through a table of uniformly
	spaced values, interpolating linearly between neighbouring entries. */
	
public abstract class LookupTableInterpolator implements Interpolator
{
	private final float mValues[];
	private final float mStepSize;
	
	public LookupTableInterpolator(final float[] values)
	{
		mValues = values;
		// Needs at least two values. With 5 values the step is 0.25.
		mStepSize = 1f / (mValues.length - 1);
	}
	
	@Override
	public float getInterpolation(final float input)
	{
		// We could use iteration here to find the closest value in the
		// table, but since we know the intervals are uniform just find
		// the choosen value by multiplication and division
		
		if(input >= 1.0f) return 1.0f;
		if(input <= 0f) return 0f;
		
		// With 5 values and input 0.6: position 2, quantized 0.5, weight 0.4, so the result is 40%
		// of the way from values[2] to values[3]. min keeps position + 1 inside the table.
		final int position = Math.min((int) (input * (mValues.length - 1)), mValues.length - 2);
		
		final float quantized = position * mStepSize;
		final float difference = input - quantized;
		final float weight = difference / mStepSize;
		
		return mValues[position] + weight * (mValues[position + 1] - mValues[position]);
	}
}
