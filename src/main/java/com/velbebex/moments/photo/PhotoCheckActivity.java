/*
 * Displays a diary photo scaled to the screen and answers the caller on the same intent it was
 * started with. onCreate decodes the file and wires three buttons. Edit goes through
 * PhotoEditActivity, and only an OK answer from it leads on; Delete answers at once. Both of these
 * end in finishWith, which stamps "photoUri" and "type" onto mIntent. Back calls finish without
 * setting a result.
 */
package com.velbebex.moments.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.util.ImgUtil;
import com.velbebex.moments.util.Util;

import java.io.File;

/**
 * Shows a diary photo ("photoUri") at full size. Edit opens PhotoEditActivity; the photo then
 * comes back with "type" "edit", so the diary redraws it. Delete comes back with "type"
 * "delete", so the diary takes the photo out of the text.
 */
public class PhotoCheckActivity extends BaseActivity {
	/**
	 * Lets onActivityResult tell the editor's answer apart from any other result this screen
	 * receives.
	 */
	private static final int REQUEST_CODE_EDIT = 10;

	Intent mIntent;
	String picUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.moments_photo_check_view);
		// Kept so that finishWith answers on the caller's own intent and any extras the caller put
		// there travel back.
		mIntent = getIntent();
		picUri = mIntent.getStringExtra("photoUri");
		if (picUri != null) {
			// The longer screen side is the size bound for decoding, so it does not depend on
			// orientation; a 480x800 screen gives 800 either way.
			int maxSize = Math.max(getResources().getDisplayMetrics().widthPixels,
					getResources().getDisplayMetrics().heightPixels);
			Bitmap bitmap = ImgUtil.decodeFile(new File(picUri), maxSize);
			((ImageView) findViewById(R.id.ivDesPic)).setImageBitmap(bitmap);
		}
		findViewById(R.id.btnEdit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PhotoCheckActivity.this, PhotoEditActivity.class);
				intent.putExtra("photoUri", picUri);
				startActivityForResult(intent, REQUEST_CODE_EDIT);
			}
		});
		findViewById(R.id.btnDelete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith("delete");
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
		// A cancelled edit leaves this screen open on the old picture, so the diary is not told to
		// redraw.
		if (requestCode == REQUEST_CODE_EDIT && resultCode == Activity.RESULT_OK) {
			finishWith("edit");
		}
	}

	/**
	 * Sets RESULT_OK with the path and the kind of change, then closes; every answer that reaches
	 * the diary passes through here.
	 */
	private void finishWith(String type) {
		mIntent.putExtra("photoUri", picUri);
		mIntent.putExtra("type", type);
		setResult(Activity.RESULT_OK, mIntent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the views' drawables once the screen is gone, including the decoded full-size
		// bitmap.
		Util.unbindDrawables(findViewById(R.id.rootLayout));
	}
}
