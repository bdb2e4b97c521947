/*
 * Follows photos from the gallery into the diary and through the editing chain. The first test
 * answers the chooser's gallery request with a content URI whose stream is a 60x40 red PNG, and
 * checks that a full-size copy and its thumbnail are kept in the photo folder. The second writes a
 * 100x80 red PNG, opens the check screen on it, goes on to the editor, and from there to crop and
 * filter; done clicks Done on a tool and hands its result to the caller. Every tool rewrites the
 * same file, so the file is decoded again after each step, and the check screen ends with an
 * "edit" or "delete" type and the unchanged path.
 */
package com.velbebex.moments.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velbebex.moments.R;
import com.velbebex.moments.richmedia.RichMediaPhotoChooseActivity;
import com.velbebex.moments.util.IOUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFlowTest {

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Fails early if a screen started some other screen than the one the test follows.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the screen that the given one started last. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		return open(type, shadowOf(from).getNextStartedActivity());
	}

	/** Done on a screen; its caller gets the answer. */
	private static void done(Activity tool, Activity caller) {
		tool.findViewById(R.id.btnDone).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(tool).getResultCode());
		// The tool's own intent is the request, pairing the answer with the caller's start call.
		shadowOf(caller).receiveResult(tool.getIntent(), Activity.RESULT_OK, shadowOf(tool).getResultIntent());
	}

	@Test
	public void aGalleryPhotoIsKeptAsPngWithItsThumbnail() {
		Bitmap red = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked,
				new ByteArrayInputStream(png.toByteArray()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		RichMediaPhotoChooseActivity chooser = open(RichMediaPhotoChooseActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RichMediaPhotoChooseActivity.class));
		chooser.findViewById(R.id.btnPhoto).performClick();
		Intent gallery = shadowOf(chooser).getNextStartedActivity();
		// The gallery request is a chooser wrapper; the wrapped intent inside it asks for images
		// of any type.
		assertEquals("image/*", ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		shadowOf(chooser).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));

		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		File kept = new File(shadowOf(chooser).getResultIntent().getStringExtra("photoUri"));
		assertEquals(IOUtil.getPhotoSaveDir(), kept.getParent());
		// (59, 39) is the bottom-right pixel of the 60x40 source, so the kept file must keep its
		// full size and its colour.
		assertEquals(Color.RED, BitmapFactory.decodeFile(kept.getPath()).getPixel(59, 39));
		assertTrue(new File(IOUtil.getPicThumbPath(), kept.getName()).exists());
	}

	@Test
	public void editingCropsAndFiltersThePhotoInPlaceAndDeleteTakesItOut() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap red = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// The returned path is the one used from here on, as the file the screens must edit in
		// place.
		String path = IOUtil.getSavePathForReplace(red, IOUtil.getPhotoSaveDir() + "/edit.png");
		Intent check = new Intent(RuntimeEnvironment.getApplication(), PhotoCheckActivity.class)
				.putExtra("photoUri", path);
		PhotoCheckActivity checker = open(PhotoCheckActivity.class, check);
		checker.findViewById(R.id.btnEdit).performClick();
		PhotoEditActivity editor = next(checker, PhotoEditActivity.class);

		// crop: a finger drags from (10,10) to (60,50) of the photo
		editor.findViewById(R.id.btnCrop).performClick();
		PhotoCropActivity crop = next(editor, PhotoCropActivity.class);
		ImageView picture = (ImageView) crop.findViewById(R.id.ivDesPic);
		// Points of the drag, given in photo pixels: (10,10), (35,30), (60,50).
		float[] drag = { 10, 10, 35, 30, 60, 50 };
		// Mapping through the image matrix turns photo pixels into view coordinates, so the crop
		// does not depend on how the view scales the photo.
		picture.getImageMatrix().mapPoints(drag);
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++) {
			picture.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), actions[i],
					drag[2 * i], drag[2 * i + 1], 0));
		}
		done(crop, editor);
		// A drag from x 10 to x 60 must leave a crop 60 - 10 = 50 pixels wide.
		assertEquals(50, BitmapFactory.decodeFile(path).getWidth());

		editor.findViewById(R.id.btnFilter).performClick();
		PhotoForFilterActivity filter = next(editor, PhotoForFilterActivity.class);
		((ViewGroup) filter.findViewById(R.id.photoToolBar)).getChildAt(0).performClick(); // Gray
		done(filter, editor);
		int gray = BitmapFactory.decodeFile(path).getPixel(25, 20);
		// A gray level made from red: all three channels are equal and above zero, so the pixel is
		// not black.
		assertTrue(Color.red(gray) > 0 && Color.red(gray) == Color.green(gray) && Color.green(gray) == Color.blue(gray));

		// Save: the same path, a new thumbnail; the check screen tells the diary "edit"
		new File(IOUtil.getPicThumbPath(), "edit.png").delete();
		// The thumbnail was deleted just before, so the one decoded below must have been written
		// by this Save.
		done(editor, checker);
		assertEquals(path, shadowOf(editor).getResultIntent().getStringExtra("photoUri"));
		// The whole photo is one gray, so any thumbnail pixel, here (0, 0), must equal the pixel
		// read from the photo.
		assertEquals(gray, BitmapFactory.decodeFile(IOUtil.getPicThumbPath() + "/edit.png").getPixel(0, 0));
		assertEquals("edit", shadowOf(checker).getResultIntent().getStringExtra("type"));
		assertEquals(path, shadowOf(checker).getResultIntent().getStringExtra("photoUri"));

		// A fresh check screen on the same intent, so Delete is tested apart from the editing.
		checker = open(PhotoCheckActivity.class, check);
		checker.findViewById(R.id.btnDelete).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(checker).getResultCode());
		assertEquals("delete", shadowOf(checker).getResultIntent().getStringExtra("type"));
		assertEquals(path, shadowOf(checker).getResultIntent().getStringExtra("photoUri"));
	}
}
