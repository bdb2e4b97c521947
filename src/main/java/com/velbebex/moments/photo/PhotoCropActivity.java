/*
 * Lets the user drag a rectangle over the photo and crops the photo to it on Done. initTool
 * replaces the ImageView's content with SelectionDrawable, which paints source and then the
 * selection. A touch listener maps each finger position into photo pixels, updates selection and
 * redraws. getResult then cuts that rectangle out of source, so the base class's result field
 * plays no part here.
 */
package com.velbebex.moments.photo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * Crops a diary photo to the rectangle the user drags over it with a finger.
 */
public class PhotoCropActivity extends PhotoToolActivity {
	/** The rectangle dragged so far, in the photo's pixels. */
	final RectF selection = new RectF();
	/**
	 * The corner fixed at ACTION_DOWN; every later move event stretches the rectangle from this
	 * point.
	 */
	private float startX, startY;

	@Override
	protected void initTool() {
		ivPic.setImageDrawable(new SelectionDrawable());
		ivPic.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Padding is subtracted first because the image matrix places the drawable inside
				// the padded content area.
				float[] point = { event.getX() - ivPic.getPaddingLeft(),
						event.getY() - ivPic.getPaddingTop() };
				Matrix toPhoto = new Matrix();
				// The inverted image matrix turns view coordinates into photo pixels; with the
				// photo shown at half size, a touch at 100,60 maps to 200,120.
				ivPic.getImageMatrix().invert(toPhoto);
				toPhoto.mapPoints(point);
				// Clamping keeps the selection inside the bitmap, which Bitmap.createBitmap needs
				// in getResult.
				float x = Math.max(0, Math.min(source.getWidth(), point[0]));
				float y = Math.max(0, Math.min(source.getHeight(), point[1]));
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startX = x;
					startY = y;
				}
				// Min and max keep the rectangle positive when the finger moves up or left of
				// where it started.
				selection.set(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x),
						Math.max(startY, y));
				ivPic.invalidate();
				return true;
			}
		});
	}

	/**
	 * @return the dragged part of the photo, or the whole photo while nothing is dragged
	 */
	@Override
	protected Bitmap getResult() {
		// Rounding the edges separately keeps the crop inside the photo; left 10.4 and right 50.6
		// give left 10 and width 41. A plain tap gives a width under 1, so the whole photo is
		// kept.
		int left = Math.round(selection.left);
		int top = Math.round(selection.top);
		int width = Math.round(selection.right) - left;
		int height = Math.round(selection.bottom) - top;
		if (width < 1 || height < 1) {
			return source;
		}
		return Bitmap.createBitmap(source, left, top, width, height);
	}

	/**
	 * The photo with the dragged rectangle drawn on it.
	 */
	private class SelectionDrawable extends Drawable {
		private final Paint paint = new Paint();

		SelectionDrawable() {
			paint.setColor(Color.YELLOW);
			paint.setStyle(Paint.Style.STROKE);
			// The stroke grows with the photo so it stays visible after scaling; a 1200-pixel-wide
			// photo gets 8, and anything under 300 wide gets 2.
			paint.setStrokeWidth(Math.max(2, source.getWidth() / 150));
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.drawBitmap(source, 0, 0, null);
			if (!selection.isEmpty()) {
				canvas.drawRect(selection, paint);
			}
		}

		@Override
		public int getIntrinsicWidth() {
			// Reporting the bitmap's size lets the ImageView scale this drawable exactly as it
			// would the bitmap, so the touch mapping above stays right.
			return source.getWidth();
		}

		@Override
		public int getIntrinsicHeight() {
			return source.getHeight();
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter filter) {
		}

		@Override
		public int getOpacity() {
			// Reported as opaque because the photo covers the whole bounds.
			return PixelFormat.OPAQUE;
		}
	}
}
