/*
 * Checks FontInfoSupport's stored defaults, then shows that saveFontInfo keeps only the field
 * chosen by its first argument. Here type 0 stores the size and type 2 stores the colour. Type 3
 * stores nothing. None of these three types changes the typeface.
 */
package com.velbebex.moments.setting;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontInfoSupportTest {

	@Test
	public void savesOnlyTheValueThatTheSaveTypeNames() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(25, FontInfoSupport.getFontSize(context));
		assertEquals("0|fonts/snFontP2.TTF", FontInfoSupport.getFontTypeface(context));
		assertEquals("color_01", FontInfoSupport.getFontColor(context));

		// The three calls pass different values for every field, so each assertion below shows
		// which field each save type wrote.
		FontInfoSupport.saveFontInfo(context, 0, 30, "1|/x.ttf", "color_05");
		FontInfoSupport.saveFontInfo(context, 2, 12, "1|/y.ttf", "color_07");
		FontInfoSupport.saveFontInfo(context, 3, 40, "1|/z.ttf", "color_09");

		assertEquals(30, FontInfoSupport.getFontSize(context));
		assertEquals("0|fonts/snFontP2.TTF", FontInfoSupport.getFontTypeface(context));
		assertEquals("color_07", FontInfoSupport.getFontColor(context));
	}
}
