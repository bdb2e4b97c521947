/*
 * Drives one MediaRecorder at a time: startRecord builds and starts it on a fresh UUID .3gp path,
 * Stop ends it, and Start and Stop are enabled in turn to match. mRecorder is non-null only while
 * a recording runs, and onDestroy relies on that to spot an unfinished one. A good recording goes
 * back as "recordUri" on the starting intent; a failed one is deleted and the screen returns to
 * ready.
 */
package com.velbebex.moments.media;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.Util;

import java.io.File;
import java.util.UUID;

/**
 * Records the voice from the microphone into IOUtil's record folder. Start begins a recording,
 * Stop ends it and returns its path as "recordUri" on the caller's intent.
 */
public class RecordActivity extends BaseActivity {
	private static final String TAG = "RecordActivity";

	MediaRecorder mRecorder;
	String recordPath;
	TextView tvState;
	View btnStart, btnStop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.moments_media_record_view);
		tvState = (TextView) findViewById(R.id.tvRecordState);
		btnStart = findViewById(R.id.btnRecordStart);
		btnStop = findViewById(R.id.btnRecordStop);
		btnStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startRecord();
			}
		});
		btnStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (stopRecord()) {
					getIntent().putExtra("recordUri", recordPath);
					setResult(Activity.RESULT_OK, getIntent());
					finish();
				} else {
					// A failed stop leaves a file that is no usable recording, so it is deleted
					// and Start is enabled again for another try.
					new File(recordPath).delete();
					tvState.setText(R.string.record_rem_ready);
					btnStart.setEnabled(true);
					btnStop.setEnabled(false);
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

	private void startRecord() {
		if (!IOUtil.existSDCard()) {
			Toast.makeText(this, R.string.sdcardRem, Toast.LENGTH_LONG).show();
			return;
		}
		// recordPath is set before the recorder exists and kept after it is released, so the Stop
		// handler and onDestroy can still reach the file.
		recordPath = IOUtil.getRecordOrMusicSaveDir() + File.separator + UUID.randomUUID() + ".3gp";
		mRecorder = new MediaRecorder();
		try {
			// MediaRecorder needs this order: source, then format, then encoder and output file,
			// and only then prepare and start.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(recordPath);
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			Log.e(TAG, "start " + recordPath, e);
			releaseRecorder();
			Toast.makeText(this, R.string.record_rem_fail, Toast.LENGTH_LONG).show();
			return;
		}
		tvState.setText(R.string.record_rem_recording);
		btnStart.setEnabled(false);
		btnStop.setEnabled(true);
	}

	/**
	 * @return false when nothing was recorded, as when Stop comes right after Start
	 */
	private boolean stopRecord() {
		boolean recorded = true;
		try {
			// MediaRecorder.stop throws a RuntimeException when no valid data was recorded; that
			// is taken as an empty recording instead of a crash.
			mRecorder.stop();
		} catch (RuntimeException e) {
			Log.w(TAG, "stop", e);
			recorded = false;
		}
		// Released on both paths, so mRecorder is null afterwards either way.
		releaseRecorder();
		return recorded;
	}

	private void releaseRecorder() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	}

	@Override
	protected void onDestroy() {
		// leaving while recording throws the recording away
		if (mRecorder != null) {
			stopRecord();
			new File(recordPath).delete();
		}
		super.onDestroy();
		Util.unbindDrawables(findViewById(R.id.rootLayout));
	}
}
