/*
 * Keeps finished strokes in an offscreen bitmap and the stroke in progress in a Path. onTouchEvent
 * grows the path, onDraw shows the bitmap with the path over it, and on finger up the path is
 * drawn into the bitmap and reset. The bitmap and its Canvas are made only in onSizeChanged, so
 * before layout the setters just store their values and reset draws nothing; the stored canvas
 * colour and picture are applied once the size is known.
 */
package com.velbebex.moments.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The canvas of PaintEditActivity and HandWritingEditActivity: each finger stroke is drawn with
 * the current pen into a bitmap as large as the view, over an optional picture to go on with.
 */
public class PaintView extends View {
	private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	private final Path stroke = new Path();
	private Bitmap bitmap;
	private Canvas canvas;
	private Bitmap picture;
	private int canvasColor = Color.WHITE;

	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pen.setStyle(Paint.Style.STROKE);
		pen.setStrokeJoin(Paint.Join.ROUND);
		pen.setStrokeCap(Paint.Cap.ROUND);
		pen.setColor(Color.BLACK);
		pen.setStrokeWidth(8);
	}

	public void setPenColor(int color) {
		pen.setColor(color);
	}

	public void setPenWidth(float width) {
		pen.setStrokeWidth(width);
	}

	/**
	 * @param color what the canvas is filled with when it is new or cleared
	 */
	public void setCanvasColor(int color) {
		canvasColor = color;
		reset();
	}

	/**
	 * Puts a saved picture on the canvas, at its top left, to draw on.
	 */
	public void setPicture(Bitmap picture) {
		this.picture = picture;
		reset();
	}

	/**
	 * Wipes the canvas, the picture it was opened with included.
	 */
	public void clear() {
		picture = null;
		reset();
	}

	/**
	 * Fills the bitmap with canvasColor and redraws the picture unscaled at 0,0, so the parts of a
	 * picture larger than the view are cut off at the right and bottom; strokes already drawn are
	 * lost.
	 */
	private void reset() {
		if (canvas != null) {
			bitmap.eraseColor(canvasColor);
			if (picture != null) {
				canvas.drawBitmap(picture, 0, 0, null);
			}
			invalidate();
		}
	}

	/**
	 * @return what the canvas shows, or null before the view has a size
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size makes a fresh bitmap, so strokes drawn before the change are not kept; only
		// the stored picture is drawn again.
		if (w > 0 && h > 0) {
			// ARGB_8888 has an alpha channel, so a transparent canvas colour stays transparent in
			// what getBitmap hands out.
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			reset();
		}
	}

	@Override
	protected void onDraw(Canvas viewCanvas) {
		if (bitmap != null) {
			viewCanvas.drawBitmap(bitmap, 0, 0, null);
		}
		// The open stroke is drawn on top every frame until finger up moves it into the bitmap.
		viewCanvas.drawPath(stroke, pen);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			stroke.moveTo(x, y);
			// a tap leaves a dot
			stroke.lineTo(x + 0.5f, y);
			break;
		case MotionEvent.ACTION_MOVE:
			stroke.lineTo(x, y);
			break;
		case MotionEvent.ACTION_UP:
			stroke.lineTo(x, y);
			// With no canvas yet, a stroke that ends is dropped when the path is reset.
			if (canvas != null) {
				canvas.drawPath(stroke, pen);
			}
			stroke.reset();
			break;
		default:
			// Returning false for other actions, such as cancel or a second finger, leaves the
			// path as it is; the next down starts a new contour with moveTo.
			return false;
		}
		invalidate();
		return true;
	}
}
