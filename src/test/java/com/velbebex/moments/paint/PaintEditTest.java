/*
 * Draws on the paint and handwriting editors and checks the saved PNG files pixel by pixel.
 * drawAndSave opens the paint chooser, builds the editor from the intent its button started, can
 * pick a colour, draws one stroke at y 40 from x 20 to 100, clicks Done and hands the editor's
 * result back to the chooser, then returns the path the chooser passes on. Each test then reopens
 * that file through its path extra to check that editing goes on from the stored picture. Native
 * graphics mode lets the bitmaps hold real drawn pixels.
 */
package com.velbebex.moments.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velbebex.moments.R;
import com.velbebex.moments.richmedia.RichMediaPaintChooseActivity;
import com.velbebex.moments.util.IOUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintEditTest {

	@Before
	public void sdCardIn() {
		// The editors write under external storage, so it is reported as mounted before each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static PaintEditActivity open(Class<? extends PaintEditActivity> type, Intent intent) {
		// Fails early if the chooser started a different screen than the test expects.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A finger stroke across the canvas along y, from x1 to x2. */
	private static void stroke(View canvas, float x1, float x2, float y) {
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// DOWN, one MOVE at the midpoint, then UP; a stroke from 20 to 100 passes x 60, so pixel
		// (60, y) lies on it.
		float[] xs = { x1, (x1 + x2) / 2, x2 };
		for (int i = 0; i < 3; i++) {
			canvas.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), actions[i], xs[i], y, 0));
		}
	}

	/** Draws through the chooser's screen, saves, and checks what the chooser hands the diary. */
	private static String drawAndSave(int chooserButton, Class<? extends PaintEditActivity> type,
			int colorButton, String key) {
		RichMediaPaintChooseActivity chooser = Robolectric.buildActivity(RichMediaPaintChooseActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RichMediaPaintChooseActivity.class)).setup().get();
		chooser.findViewById(chooserButton).performClick();
		Intent asked = shadowOf(chooser).getNextStartedActivity();
		PaintEditActivity editor = open(type, asked);
		// 0 means no colour click, so the editor's starting colour is used.
		if (colorButton != 0) {
			editor.findViewById(colorButton).performClick();
		}
		stroke(editor.findViewById(R.id.paintView), 20, 100, 40);
		editor.findViewById(R.id.btnDone).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The started intent is handed back as the request, pairing the answer with the chooser's
		// start call.
		shadowOf(chooser).receiveResult(asked, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		return shadowOf(chooser).getResultIntent().getStringExtra(key);
	}

	@Test
	public void aPaintingIsSavedInItsColourAndReopenedToGoOn() {
		String paintUri = drawAndSave(R.id.btnPhoto, PaintEditActivity.class, R.id.btnColorRed, "paintUri");
		assertEquals(IOUtil.getPhotoSaveDir(), new File(paintUri).getParent());
		Bitmap saved = BitmapFactory.decodeFile(paintUri);
		// (60, 40) sits on the red stroke; (60, 80) is 40 px below it and must still be the white
		// ground of a painting.
		assertEquals(0xFFD32F2F, saved.getPixel(60, 40));
		assertEquals(Color.WHITE, saved.getPixel(60, 80));
		// The thumbnail has the same file name as the picture, under the thumbnail folder.
		assertTrue(new File(IOUtil.getPicThumbPath(), new File(paintUri).getName()).exists());

		// the diary opens it again: the old stroke is there, a new one joins it in the same file
		PaintEditActivity again = open(PaintEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				PaintEditActivity.class).putExtra("paintUri", paintUri));
		// A second stroke 40 px lower, with no colour click; it must come out black while the red
		// one stays, and Done must give back the same path.
		stroke(again.findViewById(R.id.paintView), 20, 100, 80);
		again.findViewById(R.id.btnDone).performClick();
		assertEquals(paintUri, shadowOf(again).getResultIntent().getStringExtra("paintUri"));
		saved = BitmapFactory.decodeFile(paintUri);
		assertEquals(0xFFD32F2F, saved.getPixel(60, 40));
		assertEquals(Color.BLACK, saved.getPixel(60, 80));
	}

	@Test
	public void aHandwritingIsSavedOnAClearCanvasAndClearWipesIt() {
		String handUri = drawAndSave(R.id.btnCamera, HandWritingEditActivity.class, 0, "handUri");
		// Handwriting is expected in the record and music folder, not in the photo folder.
		assertEquals(IOUtil.getRecordOrMusicSaveDir(), new File(handUri).getParent());
		Bitmap saved = BitmapFactory.decodeFile(handUri);
		assertEquals(Color.BLACK, saved.getPixel(60, 40));
		// Handwriting has a transparent ground, so untouched pixels stay transparent.
		assertEquals(Color.TRANSPARENT, saved.getPixel(60, 80));

		PaintEditActivity again = open(HandWritingEditActivity.class, new Intent(
				RuntimeEnvironment.getApplication(), HandWritingEditActivity.class).putExtra("handUri", handUri));
		// The colour bar is hidden for handwriting.
		assertEquals(View.GONE, again.findViewById(R.id.paintColorBar).getVisibility());
		PaintView canvas = (PaintView) again.findViewById(R.id.paintView);
		// The reopened canvas starts with the stored stroke, and Clear wipes it to transparent.
		assertEquals(Color.BLACK, canvas.getBitmap().getPixel(60, 40));
		again.findViewById(R.id.btnClear).performClick();
		assertEquals(Color.TRANSPARENT, canvas.getBitmap().getPixel(60, 40));
	}
}
