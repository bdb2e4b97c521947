/*
 * Shows a photo whose path or URI arrives as the "photoUri" extra and lets the user open crop,
 * filter or frame screens on it. When any of those screens returns OK, the same picUri is decoded
 * again and shown. Done writes the displayed bitmap back, rebuilds its thumbnail and returns the
 * possibly updated picUri to the caller. Back cancels instead. The bitmap field owns the decoded
 * image on screen and is recycled when it is replaced or the activity is destroyed.
 */
package com.velbebex.moments.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.ImgUtil;
import com.velbebex.moments.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PhotoEditActivity extends BaseActivity {
	private static final int REQUEST_CODE_FILTER = 1000;

	private static final int REQUEST_CODE_FRAME = 2000;

	private static final int REQUEST_CODE_CROP = 3000;

	Button btnFolderType, btnSave, btnCrop, btnFrame, btnFilter;

	ImageView ivPic;

	Intent mIntent;

	String picUri;

	int screenWidth = -1;

	/**
	 * The decoded bitmap currently shown in ivPic, kept so that it can be recycled later.
	 */
	Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.logEvent("diary_edit_photo_preview_edit");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.moments_photo_view_edit);
		mIntent = getIntent();
		picUri = mIntent.getStringExtra("photoUri");
		screenWidth = getWindowManager().getDefaultDisplay().getWidth() - 40;
		findViews();
		addClickListeners();
		setIVPhoto();
	}

	private void addClickListeners() {
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saves whatever the ImageView currently draws, so the image is the one last
				// loaded by setIVPhoto.
				ivPic.setDrawingCacheEnabled(true);
				Bitmap bitmap = ((BitmapDrawable) ivPic.getDrawable())
						.getBitmap();
				// savePic may replace picUri with the path the image was written to, so the extra
				// and the thumbnail below use that path.
				savePic(bitmap);
				Log.i("photoView_uri", picUri);
				mIntent.putExtra("photoUri", picUri);
				replaceThumbnailFromPhotoPath(picUri);
				setResult(RESULT_OK, mIntent);
				finish();
				// Build.VERSION.SDK is a string holding the API level, and
				// overridePendingTransition only exists from ECLAIR on, so the call is guarded.
				if (Integer.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.ECLAIR) {
					overridePendingTransition(0, R.anim.down_out);
				}
			}

		});
		btnCrop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isEmptyForPicUri(picUri)) {
					Intent mIntent = new Intent(PhotoEditActivity.this,
							PhotoCropActivity.class);

					mIntent.putExtra("photoUri", picUri);
					startActivityForResult(mIntent, REQUEST_CODE_FILTER);
				}
			}

		});
		btnFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isEmptyForPicUri(picUri)) {
					Intent mIntent = new Intent(PhotoEditActivity.this,
							PhotoForFilterActivity.class);

					mIntent.putExtra("photoUri", picUri);
					startActivityForResult(mIntent, REQUEST_CODE_FILTER);
				}
			}

		});
		btnFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isEmptyForPicUri(picUri)) {
					Intent mIntent = new Intent(PhotoEditActivity.this,
							PhotoFrameActivity.class);
					mIntent.putExtra("photoUri", picUri);
					startActivityForResult(mIntent, REQUEST_CODE_FRAME);
				}
			}

		});
	}

	private void findViews() {
		btnFolderType = (Button) findViewById(R.id.picSource);
		btnFolderType.setVisibility(View.INVISIBLE);
		btnSave = (Button) findViewById(R.id.btnDone);
		btnCrop = (Button) findViewById(R.id.btnCrop);
		btnFilter = (Button) findViewById(R.id.btnFilter);
		btnFrame = (Button) findViewById(R.id.btnFrame);
		ivPic = (ImageView) findViewById(R.id.ivDesPic);
	}

	/**
	 * Treats both a null path and the "notFind" marker, in any letter case, as having no photo,
	 * and the edit buttons then do nothing.
	 */
	private boolean isEmptyForPicUri(String picUri) {

		return ((picUri == null) || "notFind".equalsIgnoreCase(picUri));
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

		}
	};

	private void savePic(Bitmap bitmap) {
		// Only files under the external storage root are overwritten; for other paths picUri is
		// left unchanged. An IOException is logged and also leaves picUri unchanged.
		if (isForSDcard()) {
			try {
				picUri = IOUtil.getSavePathForReplace(bitmap, picUri);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private boolean isForSDcard() {

		return (picUri.startsWith(Environment.getExternalStorageDirectory()
				.getAbsolutePath()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// All three editor request codes reload from the same picUri, so the screen shows whatever
		// is stored at that path now.
		if ((resultCode == RESULT_OK)
				&& (requestCode == REQUEST_CODE_FILTER || requestCode == REQUEST_CODE_FRAME || requestCode == REQUEST_CODE_CROP)) {
			setIVPhoto();
		}
	}

	private void setIVPhoto() {
		Bitmap bm = null;
		// URIs go through the ContentResolver and are decoded at full size, while plain paths are
		// read as files with a size bound and only when external storage is mounted.
		if (picUri.startsWith("content:") || picUri.startsWith("file:")) {
			bm = getPicByPath(Uri.parse(picUri));
		} else {

			if (Environment.getExternalStorageState().equalsIgnoreCase(
					Environment.MEDIA_MOUNTED)) {
				bm = ImgUtil.decodeFile(new File(picUri), getMaxImgSize());
			} else {
				Toast.makeText(PhotoEditActivity.this,
						getString(R.string.sdcardRem), 5000).show();
			}
		}
		// If decoding fails, the old image and bitmap stay in place.
		if ((bm != null) && (!bm.isRecycled())) {
			// The new bitmap is set on the view before the old one is recycled, so the view never
			// draws a recycled bitmap.
			ivPic.setImageBitmap(bm);
			if ((bitmap != null) && (!bitmap.isRecycled())) {
				bitmap.recycle();
			}
			bitmap = null;
			bitmap = bm;
		}
	}
	/**
	 * Returns the larger of the screen width and the height minus 30. For example, a 480x800
	 * screen gives 770, and an 800x480 screen gives 800.
	 */
	private int getMaxImgSize() {
		int maxSize = getWindowManager().getDefaultDisplay().getWidth();
		int heightSize=getWindowManager().getDefaultDisplay().getHeight()-30;
		return (heightSize<maxSize)?maxSize:heightSize;
	}

	private Bitmap getPicByPath(Uri uri) {
		InputStream is;
		Bitmap bitmap = null;
		try {
			is = getContentResolver().openInputStream(uri);
			// The stream is closed in finally even if decoding throws. A missing URI or a read
			// error returns null.
			try {
				bitmap = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			bitmap = null;
		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels and finishes, but the event still goes on to super.onKeyDown.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_CANCELED);
			finish();
			if (Integer.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.ECLAIR) {
				overridePendingTransition(0, R.anim.down_out);
			}
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Releases the bitmap held by this activity before the views are unbound.
		if ((bitmap != null) && (!bitmap.isRecycled())) {
			bitmap.recycle();
		}
		super.onDestroy();
		Log.v("nanoha", "onDestory PhotoEditActivity");
		Util.unbindDrawables(findViewById(R.id.rootLayout));
		System.gc();
	}
	private void replaceThumbnailFromPhotoPath(String path) {
		if (IOUtil.existSDCard()) {
			// Only .png paths get a new thumbnail.
			if (path.endsWith(".png")) {
				// The name keeps its leading separator. For example, "/sdcard/a/b.png" gives
				// "/b.png", which is joined to the thumb directory after another separator.
				String fileNameString = path.substring(path
						.lastIndexOf(File.separator), path.length());
				File file = new File(IOUtil.getPicThumbPath() + File.separator
						+ fileNameString);
				// Any old thumbnail is deleted first so that it is rebuilt from the saved image. A
				// failure while rebuilding is only logged.
				if (file.exists()) {
					file.delete();
				}
				try {
					Bitmap bitmap = ImgUtil.getPicThumbNail(this, path);
					IOUtil.savePicToThumbDir(bitmap, fileNameString);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(this, R.string.sdcardRem, 3000).show();
			}
		}
	}
}
