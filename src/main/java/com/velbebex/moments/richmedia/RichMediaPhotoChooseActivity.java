/*
 * Gets a picture from the gallery or the camera and turns it into the app's own copy. The gallery
 * path asks any app for an image. The camera path first creates an empty MediaStore entry for the
 * camera to fill. Both answers are read as streams and go through savePhoto. A failure there ends
 * in a toast, and only a saved path finishes the screen with RESULT_OK on the caller's intent.
 */
package com.velbebex.moments.richmedia;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Toast;

import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.ImgUtil;
import com.velbebex.moments.util.Util;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

/**
 * Lets the user pick a photo from the gallery or take one with the camera. It keeps a PNG copy in
 * IOUtil's photo folder, with its thumbnail, and returns that path as "photoUri" on the caller's
 * intent.
 */
public class RichMediaPhotoChooseActivity extends BaseActivity {
	private static final String TAG = "RichMediaPhotoChoose";
	private static final int REQUEST_CODE_PHOTO_LOCAL = 105;
	private static final int REQUEST_CODE_PHOTO_CAMERA = 110;
	/** The longest side a kept photo may have, in pixels. */
	private static final int MAX_PHOTO_SIZE = 1280;

	Intent mIntent;
	/** Where the camera writes its picture (a new gallery entry) before it is copied. */
	Uri cameraUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.moments_rich_media_photo_choose_view);
		mIntent = getIntent();

		findViewById(R.id.btnPhoto).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				// A chooser with no title is shown, so the user picks the source app each time.
				startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_PHOTO_LOCAL);
			}
		});
		findViewById(R.id.btnCamera).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The gallery entry is created before the capture so the camera has a Uri to write
				// to; the picture is later read from this Uri, not from the returned intent.
				cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new ContentValues());
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
				startActivityForResult(intent, REQUEST_CODE_PHOTO_CAMERA);
			}
		});
		findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			// no picture taken: the empty gallery entry goes
			if (requestCode == REQUEST_CODE_PHOTO_CAMERA && cameraUri != null) {
				getContentResolver().delete(cameraUri, null, null);
			}
			return;
		}
		String photoUri = null;
		try {
			// A gallery answer without data falls through to the plain return below, which shows
			// no toast.
			if (requestCode == REQUEST_CODE_PHOTO_LOCAL && data != null && data.getData() != null) {
				photoUri = savePhoto(getContentResolver().openInputStream(data.getData()));
			} else if (requestCode == REQUEST_CODE_PHOTO_CAMERA && cameraUri != null) {
				photoUri = savePhoto(getContentResolver().openInputStream(cameraUri));
			} else {
				return;
			}
		} catch (Exception e) {
			Log.e(TAG, "save photo", e);
		}
		if (photoUri == null) {
			Toast.makeText(this, R.string.rich_media_rem_save_fail, Toast.LENGTH_LONG).show();
			return;
		}
		mIntent.putExtra("photoUri", photoUri);
		setResult(Activity.RESULT_OK, mIntent);
		finish();
	}

	/**
	 * Copies the picture into the photo folder, decodes it no larger than MAX_PHOTO_SIZE and keeps
	 * it as <uuid>.png, with a thumbnail of the same name.
	 * @return the PNG's path, or null when the picture can't be decoded
	 */
	private String savePhoto(InputStream in) throws Exception {
		String name = UUID.randomUUID().toString();
		String dir = IOUtil.getPhotoSaveDir();
		// The temporary copy shares the UUID with the PNG and the thumbnail, in the same folder.
		File copy = new File(dir, name + ".tmp");
		IOUtil.saveResourceToSpecialDir(in, dir, copy.getName());
		// Decoded from the copy because ImgUtil.decodeFile takes a File rather than a stream.
		Bitmap bitmap = ImgUtil.decodeFile(copy, MAX_PHOTO_SIZE);
		// The temporary copy is removed whether or not decoding worked.
		copy.delete();
		if (bitmap == null) {
			return null;
		}
		// The path returned here is what goes back to the caller as "photoUri".
		String path = IOUtil.getSavePathForReplace(bitmap, dir + File.separator + name + ".png");
		// The full bitmap is freed before the thumbnail is made, because the thumbnail is read
		// back from the saved PNG.
		bitmap.recycle();
		Bitmap thumb = ImgUtil.getPicThumbNail(this, path);
		// Without a thumbnail the photo still counts as saved.
		if (thumb != null) {
			IOUtil.savePicToThumbDir(thumb, name + ".png");
			thumb.recycle();
		}
		return path;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.unbindDrawables(findViewById(R.id.rootLayout));
	}
}
