/*
 * onCreate reads the picture path from the extra named by getUriKey, sets up the pen through
 * initPen and loads an existing file onto the PaintView. save writes the view's bitmap, makes a
 * thumbnail and returns the path under the same key. getUriKey, getSaveDir and initPen are the
 * hooks a subclass overrides, as HandWritingEditActivity does, while the rest of the flow is
 * shared.
 */
package com.velbebex.moments.paint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Toast;

import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.ImgUtil;
import com.velbebex.moments.util.StringUtils;
import com.velbebex.moments.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Finger painting in a few colours. A painting given as "paintUri" is opened to go on with and
 * saved over; a new one is saved as <uuid>.png in the photo folder, where the diary looks for
 * paintings. The PNG's path comes back as "paintUri".
 */
public class PaintEditActivity extends BaseActivity {
	private static final String TAG = "PaintEditActivity";
	private static final int[] COLOR_BUTTONS = { R.id.btnColorBlack, R.id.btnColorRed,
			R.id.btnColorBlue, R.id.btnColorGreen };

	Intent mIntent;
	PaintView paintView;
	/** The picture being edited, null until a new one is saved. */
	String picUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.moments_paint_edit_view);
		mIntent = getIntent();
		picUri = mIntent.getStringExtra(getUriKey());
		paintView = (PaintView) findViewById(R.id.paintView);
		initPen();
		// A path to a missing file is handled like a new picture for drawing, but picUri stays
		// set, so save writes to that path.
		if (!StringUtils.isEmpty(picUri) && new File(picUri).exists()) {
			// If the file cannot be decoded, decodeFile gives null and the canvas simply starts
			// blank.
			paintView.setPicture(BitmapFactory.decodeFile(picUri));
		}
		findViewById(R.id.btnClear).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				paintView.clear();
			}
		});
		findViewById(R.id.btnDone).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * @return the extra that names the picture, in and out
	 */
	protected String getUriKey() {
		return "paintUri";
	}

	/**
	 * @return the folder where the diary looks for this kind of picture
	 */
	protected String getSaveDir() {
		return IOUtil.getPhotoSaveDir();
	}

	/**
	 * Painting: a white canvas and a pen in the colour of the swatch last tapped.
	 */
	protected void initPen() {
		OnClickListener colorListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pen takes the tapped swatch's background colour, so each swatch's background
				// must be a plain ColorDrawable for this cast to work.
				paintView.setPenColor(((ColorDrawable) v.getBackground()).getColor());
			}
		};
		for (int id : COLOR_BUTTONS) {
			findViewById(id).setOnClickListener(colorListener);
		}
	}

	private void save() {
		if (!IOUtil.existSDCard()) {
			Toast.makeText(this, R.string.sdcardRem, Toast.LENGTH_LONG).show();
			return;
		}
		Bitmap bitmap = paintView.getBitmap();
		// An existing picture is saved over; a new one gets a random UUID name in getSaveDir.
		String path = StringUtils.isEmpty(picUri)
				? getSaveDir() + File.separator + UUID.randomUUID() + ".png" : picUri;
		String saved = null;
		try {
			// A null bitmap (the view not yet laid out) and an IOException both count as a failed
			// save; otherwise the path that getSavePathForReplace returns is used from here on.
			saved = bitmap == null ? null : IOUtil.getSavePathForReplace(bitmap, path);
		} catch (IOException e) {
			Log.e(TAG, "save " + path, e);
		}
		if (saved == null) {
			Toast.makeText(this, R.string.rich_media_rem_save_fail, Toast.LENGTH_LONG).show();
			return;
		}
		picUri = saved;
		// The thumbnail is stored under the picture's file name; a null thumbnail is skipped and
		// the save still counts as done.
		Bitmap thumb = ImgUtil.getPicThumbNail(this, picUri);
		if (thumb != null) {
			IOUtil.savePicToThumbDir(thumb, new File(picUri).getName());
		}
		// The same intent goes back, with the path under the key it came in with.
		mIntent.putExtra(getUriKey(), picUri);
		setResult(Activity.RESULT_OK, mIntent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.unbindDrawables(findViewById(R.id.rootLayout));
	}
}
