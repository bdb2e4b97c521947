/*
 * Reads the file path from the "musicUri" extra, prepares a MediaPlayer synchronously on the UI
 * thread and starts playing at once. Play calls start on the same player, so it resumes after
 * Pause and starts over once playback has ended.
 */
package com.velbebex.moments.media;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.util.Util;

import java.io.File;

/**
 * Plays a diary's recording or music ("musicUri", a file path) from the start, with Play and
 * Pause.
 */
public class PlayActivity extends BaseActivity {
	private static final String TAG = "PlayActivity";

	MediaPlayer mPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.moments_media_play_view);
		String path = getIntent().getStringExtra("musicUri");
		mPlayer = new MediaPlayer();
		// Any failure, including a missing extra (new File throws on a null path), shows the toast
		// and finishes before the buttons are wired.
		try {
			((TextView) findViewById(R.id.tvPlayName)).setText(new File(path).getName());
			mPlayer.setDataSource(path);
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			Log.e(TAG, "play " + path, e);
			Toast.makeText(this, R.string.play_rem_fail, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		findViewById(R.id.btnPlay).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPlayer.start();
			}
		});
		findViewById(R.id.btnPause).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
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

	@Override
	protected void onDestroy() {
		// The player is created before the try, so it exists even when onCreate returned early,
		// and it is released on every path.
		mPlayer.release();
		super.onDestroy();
		Util.unbindDrawables(findViewById(R.id.rootLayout));
	}
}
