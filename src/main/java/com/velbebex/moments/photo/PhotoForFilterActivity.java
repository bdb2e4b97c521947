/*
 * Offers three buttons, each of which shows a recoloured copy of source or source itself. initTool
 * builds the colour matrices once, and addFilter binds each one to an option. Every click filters
 * source afresh, so the filters never stack.
 */
package com.velbebex.moments.photo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;
import android.view.View.OnClickListener;

import com.velbebex.moments.R;

/**
 * Colour filters for a diary photo: gray, an old brownish photo, or the original colours.
 */
public class PhotoForFilterActivity extends PhotoToolActivity {

	@Override
	protected void initTool() {
		ColorMatrix gray = new ColorMatrix();
		// A saturation of 0 turns every pixel gray.
		gray.setSaturation(0);
		ColorMatrix old = new ColorMatrix();
		old.setSaturation(0);
		ColorMatrix brown = new ColorMatrix();
		brown.setScale(1f, 0.85f, 0.65f, 1f);
		// postConcat applies the brown tint after the gray step; a gray value of 200 comes out
		// near R 200, G 170, B 130.
		old.postConcat(brown);
		addFilter(R.string.photo_filter_gray_text, gray);
		addFilter(R.string.photo_filter_old_text, old);
		addFilter(R.string.photo_filter_none_text, null);
	}

	private void addFilter(int textId, final ColorMatrix matrix) {
		addOption(textId, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null matrix stands for the original colours, so source itself is shown with no
				// copy.
				show(matrix == null ? source : filter(matrix));
			}
		});
	}

	private Bitmap filter(ColorMatrix matrix) {
		// A fresh ARGB_8888 bitmap receives source drawn through the colour filter, which leaves
		// source unchanged.
		Bitmap filtered = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
				Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(filtered).drawBitmap(source, 0, 0, paint);
		return filtered;
	}
}
