/*
 * A six-column grid that measures itself tall enough for all its rows and fills its full width.
 */
package com.velbebex.moments.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.GridView;

/**
 * One page of stickers or emoji: 6 columns, 3 rows for the 18 items of a page, drawn at its full
 * height since the page itself doesn't scroll.
 */
public class HeartGridView extends GridView {

	public HeartGridView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setNumColumns(6);
		setGravity(Gravity.CENTER);
		setStretchMode(STRETCH_COLUMN_WIDTH);
		setVerticalScrollBarEnabled(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A page's grid takes the page's whole width, whatever its layout params ask.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
					MeasureSpec.EXACTLY);
		}
		// Integer.MAX_VALUE >> 2 is the largest size that fits a MeasureSpec's size bits; AT_MOST
		// with it lets GridView add up the height of every row.
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
