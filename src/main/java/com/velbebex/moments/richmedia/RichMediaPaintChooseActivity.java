/*
 * Offers two editors, both started for a result, and passes the picture key of whichever one
 * answers back to this screen's own caller. onActivityResult maps the request code to the extra
 * that editor is expected to fill. Only when that extra is present does this screen finish with
 * RESULT_OK; otherwise it stays open so the user can try again or go back.
 */
package com.velbebex.moments.richmedia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.paint.HandWritingEditActivity;
import com.velbebex.moments.paint.PaintEditActivity;
import com.velbebex.moments.util.Util;

/**
 * Lets the user paint a picture or write by hand, and returns the saved picture to the caller on
 * the caller's own intent: a painting as "paintUri", a handwriting as "handUri".
 */
public class RichMediaPaintChooseActivity extends BaseActivity {
	/**
	 * The request codes tell onActivityResult which editor answered, and so which extra to copy.
	 */
	private static final int REQUEST_CODE_PAINT = 30;
	private static final int REQUEST_CODE_HAND = 35;

	Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.moments_rich_media_paint_choose_view);
		// Kept so the answer goes back on the caller's own intent along with whatever the caller
		// put there.
		mIntent = getIntent();

		findViewById(R.id.btnPhoto).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(RichMediaPaintChooseActivity.this,
						PaintEditActivity.class), REQUEST_CODE_PAINT);
			}
		});
		findViewById(R.id.btnCamera).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(RichMediaPaintChooseActivity.this,
						HandWritingEditActivity.class), REQUEST_CODE_HAND);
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
		// A cancelled editor or a missing intent leaves this screen open with no result set.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		// Any other request code gives a null key, and the result is ignored.
		String key = requestCode == REQUEST_CODE_PAINT ? "paintUri"
				: requestCode == REQUEST_CODE_HAND ? "handUri" : null;
		if (key != null && data.getStringExtra(key) != null) {
			mIntent.putExtra(key, data.getStringExtra(key));
			setResult(Activity.RESULT_OK, mIntent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.unbindDrawables(findViewById(R.id.rootLayout));
	}
}
