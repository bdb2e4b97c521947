/*
 * Backs up and restores the diaries on the SD card from one screen with two buttons. Each button
 * first checks for the card. runInBackground then shows a spinner the user can't dismiss and runs
 * backup or restore on a new thread. The result comes back to mHandler on the main thread as a
 * message whose what names the job and whose arg1 is 1 for success. The handler closes the
 * spinner, shows the matching toast and refreshes the last-backup line, which is taken from the
 * modification time of the backed-up database file.
 */
package com.velbebex.moments.backup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.MomentsApplication;
import com.velbebex.moments.R;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.util.CalendarUtil;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.ZIPCompress;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 本地备份与恢复: copies the diary database and zips the app's folders on the SD card (IOUtil's
 * "moments" folder and the video folder) into BACKUP_DIR there, and puts them back. The shared
 * database adapter is closed while its file is copied and opened again afterwards.
 */
@SuppressLint("HandlerLeak")
public class BackupActivity extends BaseActivity {
	private static final String TAG = "BackupActivity";
	/** The backup's folder, at the root of the SD card. */
	public static final String BACKUP_DIR = "moments_backup";
	/** The folders on the SD card that hold the diaries' files (IOUtil). */
	private static final String[] APP_DIRS = { "moments", "momentsvideo" };

	/**
	 * The job codes double as message codes, so the handler can tell a backup result from a
	 * restore result.
	 */
	private static final int MSG_BACKUP = 1;
	private static final int MSG_RESTORE = 2;

	TextView tvBackupTime;
	ProgressDialog progressDialog;

	/**
	 * Runs on the main thread. The isShowing check matters because onDestroy may already have
	 * dismissed the dialog before a late result arrives.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// arg1 is 1 for success and 0 for failure, as runInBackground sets it.
			boolean ok = msg.arg1 == 1;
			int rem;
			if (msg.what == MSG_BACKUP) {
				rem = ok ? R.string.backup_succ_rem : R.string.backup_fail_rem;
			} else {
				rem = ok ? R.string.backup_restore_succ_rem : R.string.backup_restore_fail_rem;
			}
			Toast.makeText(BackupActivity.this, rem, Toast.LENGTH_LONG).show();
			showBackupTime();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moments_backup_page);
		tvBackupTime = (TextView) findViewById(R.id.tvBackupTime);
		findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		findViewById(R.id.btnBackup).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkSDCard()) {
					FlurryAgent.logEvent("settings_local_backup");
					runInBackground(MSG_BACKUP);
				}
			}
		});
		findViewById(R.id.btnRestore).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!checkSDCard()) {
					return;
				}
				// Only the database copy decides whether a backup exists; the zips are optional
				// and restore skips any that are missing.
				if (!getBackupDBFile().exists()) {
					Toast.makeText(BackupActivity.this, R.string.backup_none_rem, Toast.LENGTH_LONG).show();
					return;
				}
				// Restore overwrites the current diaries, so it runs only after the user confirms.
				new AlertDialog.Builder(BackupActivity.this)
						.setTitle(R.string.backup_restore_btn_text)
						.setMessage(R.string.backup_restore_confirm_message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								FlurryAgent.logEvent("settings_local_restore");
								runInBackground(MSG_RESTORE);
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
			}
		});
		showBackupTime();
	}

	private boolean checkSDCard() {
		if (!IOUtil.existSDCard()) {
			Toast.makeText(this, R.string.backup_no_sdcard_rem, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * Shows the "never" text when the card is gone or holds no backed-up database, otherwise the
	 * time that file was last written.
	 */
	private void showBackupTime() {
		File db = getBackupDBFile();
		if (IOUtil.existSDCard() && db.exists()) {
			tvBackupTime.setText(getString(R.string.backup_time_text,
					CalendarUtil.getSynTime(db.lastModified())));
		} else {
			tvBackupTime.setText(R.string.backup_never_text);
		}
	}

	private void runInBackground(final int what) {
		// Indeterminate and not cancelable, so the user can't leave the screen while files are
		// being copied.
		progressDialog = ProgressDialog.show(this, null, getString(R.string.login_wait_text), true, false);
		new Thread() {
			@Override
			public void run() {
				boolean ok = what == MSG_BACKUP ? backup() : restore();
				// Sends a message instead of touching views, since this runs off the main thread.
				mHandler.obtainMessage(what, ok ? 1 : 0, 0).sendToTarget();
			}
		}.start();
	}

	private static File getBackupDir() {
		return new File(Environment.getExternalStorageDirectory(), BACKUP_DIR);
	}

	private static File getBackupDBFile() {
		return new File(getBackupDir(), MyDataBaseAdapter.DB_NAME);
	}

	/**
	 * Stops at the first IOException and returns false. Because the database copy comes first, a
	 * failure there leaves any older zips untouched.
	 */
	private boolean backup() {
		File dir = getBackupDir();
		dir.mkdirs();
		try {
			// The shared adapter is closed so the file isn't written while it is copied. It is
			// reopened in finally, so the app still has its database when the copy fails.
			closeDB();
			try {
				copy(getDatabasePath(MyDataBaseAdapter.DB_NAME), getBackupDBFile());
			} finally {
				openDB();
			}
			for (String name : APP_DIRS) {
				File src = new File(Environment.getExternalStorageDirectory(), name);
				File zip = new File(dir, name + ".zip");
				// The old zip is removed first. A folder that no longer exists therefore leaves no
				// stale archive for restore to unpack.
				zip.delete();
				if (src.isDirectory()) {
					ZIPCompress.zipFile(src, zip);
				}
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "backup", e);
			return false;
		}
	}

	/**
	 * Unpacks the zips into the card's root before replacing the database; a missing zip is
	 * skipped, not treated as an error.
	 */
	private boolean restore() {
		File dir = getBackupDir();
		try {
			for (String name : APP_DIRS) {
				File zip = new File(dir, name + ".zip");
				if (zip.exists()) {
					ZIPCompress.unZipFile(zip, Environment.getExternalStorageDirectory().getAbsolutePath());
				}
			}
			closeDB();
			try {
				File db = getDatabasePath(MyDataBaseAdapter.DB_NAME);
				// A journal left beside the old file would be replayed into the restored one.
				new File(db.getPath() + "-journal").delete();
				// The write-ahead log and its shared-memory index are removed for the same reason
				// as the journal.
				new File(db.getPath() + "-wal").delete();
				new File(db.getPath() + "-shm").delete();
				copy(getBackupDBFile(), db);
			} finally {
				openDB();
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "restore", e);
			return false;
		}
	}

	/**
	 * Both helpers do nothing while the application holds no adapter.
	 */
	private static void closeDB() {
		if (MomentsApplication.adapter != null) {
			MomentsApplication.adapter.close();
		}
	}

	private static void openDB() {
		if (MomentsApplication.adapter != null) {
			MomentsApplication.adapter.open();
		}
	}

	/**
	 * IOUtil reports failure by returning false. Turning that into an IOException lets backup and
	 * restore stop and report failure through their one catch.
	 */
	private static void copy(File src, File des) throws IOException {
		if (!IOUtil.saveResourceToSpecialDir(new FileInputStream(src), des.getParent(), des.getName())) {
			throw new IOException("can't copy " + src + " to " + des);
		}
	}

	private void goBack() {
		finish();
		// The slide-out animation call needs API level 5 or later; older systems use their default
		// exit.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key takes the same animated exit as the on-screen back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing when the activity goes away would leak its window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
}
