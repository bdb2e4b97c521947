/*
 * Adds reset to the library page control, setting page 0 and then a page count of 0, so its pager
 * can be filled again from the start.
 */
package com.velbebex.moments.widget;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.jasonfry.android.tools.ui.PageControl;

/**
 * Page dots that can be emptied before their pager is filled again.
 */
public class MyPageControl extends PageControl {

	public MyPageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Removes every dot and goes back to the first page.
	 */
	public void reset() {
		setCurrentPage(0);
		setPageCount(0);
	}
}
