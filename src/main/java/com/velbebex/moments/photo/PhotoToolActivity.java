/*
 * Base screen for the photo tools. onCreate loads the photo, gives up with a toast if it can't,
 * shows it, and only then calls the subclass's initTool, so tools can rely on source and ivPic.
 * Subclasses add buttons through addOption and change the picture through show. show records the
 * picture in result, which getResult hands to Done unless a subclass overrides it. Done writes
 * that picture over picPath and answers on the incoming intent; Back leaves the file as it was.
 */
package com.velbebex.moments.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.ImgUtil;
import com.velbebex.moments.util.Util;

import java.io.File;
import java.io.IOException;

/**
 * What crop, filter and frame share: the photo named by "photoUri" is shown with the tool's
 * options, and Done writes the changed picture over that file and answers RESULT_OK, since
 * PhotoEditActivity reloads the photo from the same path.
 */
public abstract class PhotoToolActivity extends BaseActivity {
	private static final String TAG = "PhotoToolActivity";
	/** Larger photos are down-sampled, as the photo chooser keeps them no larger than this. */
	private static final int MAX_PHOTO_SIZE = 2048;

	Intent mIntent;
	String picPath;
	ImageView ivPic;
	/** The photo as it was opened. */
	Bitmap source;
	/** The photo as the tool has changed it so far. */
	Bitmap result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.moments_photo_tool_view);
		mIntent = getIntent();
		String picUri = mIntent.getStringExtra("photoUri");
		// A "file:" URI is reduced to its plain path; any other value is used as a path unchanged.
		picPath = picUri != null && picUri.startsWith("file:") ? Uri.parse(picUri).getPath() : picUri;
		ivPic = (ImageView) findViewById(R.id.ivDesPic);
		// Both a missing path and a failed decode leave source null.
		source = picPath == null ? null : ImgUtil.decodeFile(new File(picPath), MAX_PHOTO_SIZE);
		if (source == null) {
			Toast.makeText(this, R.string.sdcardRem, Toast.LENGTH_LONG).show();
			finish();
			// Returning right after finish keeps initTool and the buttons from ever running
			// without a source.
			return;
		}
		show(source);
		initTool();
		findViewById(R.id.btnDone).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The return value is not needed because the file at picPath itself is
					// replaced. On an IOException the screen stays open so the user can try again.
					IOUtil.getSavePathForReplace(getResult(), picPath);
					setResult(Activity.RESULT_OK, mIntent);
					finish();
				} catch (IOException e) {
					Log.e(TAG, "save " + picPath, e);
					Toast.makeText(PhotoToolActivity.this, R.string.rich_media_rem_save_fail,
							Toast.LENGTH_LONG).show();
				}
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
	 * Sets up the tool's options and touch handling.
	 */
	protected abstract void initTool();

	/**
	 * @return the picture that Done writes
	 */
	protected Bitmap getResult() {
		return result;
	}

	/**
	 * Shows the picture as the tool's result so far.
	 */
	protected void show(Bitmap bitmap) {
		result = bitmap;
		ivPic.setImageBitmap(bitmap);
	}

	/**
	 * Adds a button with the given text to the tool's bar.
	 */
	protected void addOption(int textId, OnClickListener listener) {
		Button button = new Button(this);
		button.setText(textId);
		button.setOnClickListener(listener);
		((LinearLayout) findViewById(R.id.photoToolBar)).addView(button,
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.unbindDrawables(findViewById(R.id.rootLayout));
	}
}
