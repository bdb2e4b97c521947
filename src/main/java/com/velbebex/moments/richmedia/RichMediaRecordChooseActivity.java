/*
 * Offers two choices, recording audio or picking music, and each one starts another screen for a
 * result. When that screen answers RESULT_OK with extras, the URI string it returned is added to
 * the intent that opened this screen, and that intent goes back to the caller as this screen's own
 * result. onCreate saves the launching intent in mIntent so that onActivityResult can reuse it
 * later. Analytics events are logged when the screen opens, when music is chosen and when a music
 * result arrives.
 */
package com.velbebex.moments.richmedia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.media.MusicActivity;
import com.velbebex.moments.media.RecordActivity;
import com.velbebex.moments.util.Util;

public class RichMediaRecordChooseActivity extends BaseActivity {
	/**
	 * The two request codes tell onActivityResult which child screen answered, so they must stay
	 * distinct.
	 */
	private static final int REQUEST_CODE_RECORD = 15;
	private static final int REQUEST_CODE_MUSIC = 25;
	
	Button btnRecord;
	Button btnMusic;
	/**
	 * Holds whichever URI string came back last, from either the recording or the music screen.
	 */
	String recordUri;

	/**
	 * The intent that launched this screen, reused as the result so that any extras the caller put
	 * on it travel back along with the added URI.
	 */
	Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.logEvent("diary_edit_plus_music");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.moments_rich_media_record_choose_view);

		mIntent = getIntent();

		btnRecord = (Button) findViewById(R.id.btnPhoto);
		btnMusic = (Button) findViewById(R.id.btnCamera);
		btnRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This local intent shadows the field, so the field still holds the launching
				// intent.
				Intent mIntent = new Intent(RichMediaRecordChooseActivity.this, RecordActivity.class);
				startActivityForResult(mIntent, REQUEST_CODE_RECORD);
			}
		});
		btnMusic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("diary_edit_plus_music_music");
				Intent mIntent = new Intent(RichMediaRecordChooseActivity.this, MusicActivity.class);
				startActivityForResult(mIntent, REQUEST_CODE_MUSIC);
			}
		});
		
		Button btnBack = (Button)this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RichMediaRecordChooseActivity.this.finish();
			}
		});
	}

	protected void onDestroy() {
		super.onDestroy();
		Log.v("nanoha", "onDestory RichMediaRecordChooseActivity");
		Util.unbindDrawables(findViewById(R.id.rootLayout));
		System.gc();
	};

	/**
	 * Any other request code, or any result other than RESULT_OK, sets nothing here and only
	 * reaches super.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == REQUEST_CODE_RECORD || requestCode == REQUEST_CODE_MUSIC) 
				&& resultCode == Activity.RESULT_OK) {
			// With no data or no extras, no result is set and the screen stays open.
			if (data == null || data.getExtras() == null) {
        return;
      }
			if (requestCode == REQUEST_CODE_RECORD) {
				// The recording screen's answer is read from "recordUri" and returned under the
				// same key; if the key is absent, getString gives null and null is stored.
				recordUri = data.getExtras().getString("recordUri");
				mIntent.putExtra("recordUri", recordUri);
				setResult(Activity.RESULT_OK, mIntent);
				finish();
			} else if (requestCode == REQUEST_CODE_MUSIC) {
				FlurryAgent.logEvent("diary_edit_plus_music_back");
				// The music answer is read from "musicUri" and returned under that key, still
				// using the recordUri field.
				recordUri = data.getExtras().getString("musicUri");
				mIntent.putExtra("musicUri", recordUri);
				setResult(Activity.RESULT_OK, mIntent);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 监听手机返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is handled: RESULT_CANCELED is set before finish so the caller sees a
		// cancel, and super still receives the event.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			setResult(Activity.RESULT_CANCELED);
			this.finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
