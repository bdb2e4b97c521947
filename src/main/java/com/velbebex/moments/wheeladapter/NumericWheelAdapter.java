/*
 * Shows consecutive integers on a wheel: getItemsCount gives maxValue - minValue + 1 and
 * getItemText adds the index to minValue, so from 1 to 12 there are 12 items and index 0 shows
 * "1".
 */
package com.velbebex.moments.wheeladapter;

import android.content.Context;

/**
 * Wheel adapter showing the numbers from minValue to maxValue: item i shows minValue + i.
 */
public class NumericWheelAdapter extends AbstractWheelTextAlignAdapter {
	private final int minValue;
	private final int maxValue;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		super(context, NO_RESOURCE, NO_RESOURCE);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	protected CharSequence getItemText(int index) {
		return Integer.toString(minValue + index);
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}
}
