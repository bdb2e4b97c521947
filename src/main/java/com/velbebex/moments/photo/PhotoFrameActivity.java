/*
 * Adds a coloured border to a copy of source when a frame button is tapped. Each click starts
 * again from source, so choosing a second frame replaces the first instead of adding to it.
 */
package com.velbebex.moments.photo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.View.OnClickListener;

import com.velbebex.moments.R;

/**
 * Frames a diary photo: a white, black or wooden border drawn over its edges.
 */
public class PhotoFrameActivity extends PhotoToolActivity {
	/**
	 * An opaque ARGB colour used for the wooden frame.
	 */
	private static final int WOOD = 0xFF8D6E63;

	@Override
	protected void initTool() {
		addFrame(R.string.photo_frame_white_text, Color.WHITE);
		addFrame(R.string.photo_frame_black_text, Color.BLACK);
		addFrame(R.string.photo_frame_wood_text, WOOD);
	}

	private void addFrame(int textId, final int color) {
		addOption(textId, new OnClickListener() {
			@Override
			public void onClick(View v) {
				show(frame(color));
			}
		});
	}

	private Bitmap frame(int color) {
		// A mutable copy is needed because a Canvas can only draw into a mutable bitmap, and
		// source stays as it was.
		Bitmap framed = source.copy(Bitmap.Config.ARGB_8888, true);
		// The border is a twentieth of the shorter side and at least 4; a 1280x960 photo gets 48.
		float border = Math.max(4, Math.min(framed.getWidth(), framed.getHeight()) / 20);
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(border);
		// Insetting by half the stroke puts the whole border inside the picture, because a stroke
		// is centred on the rectangle's edge.
		new Canvas(framed).drawRect(border / 2, border / 2, framed.getWidth() - border / 2,
				framed.getHeight() - border / 2, paint);
		return framed;
	}
}
