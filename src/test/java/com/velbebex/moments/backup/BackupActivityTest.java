/*
 * Drives the backup screen against the shared `MomentsApplication.adapter` database. One test
 * writes a diary and a photo, backs up, deletes both, restores, and checks that both come back.
 * The other checks the messages shown when there is no backup and when external storage is
 * removed. Both go through `click`, which reports the outcome only by the next toast.
 * `mountSDCard` and `closeDB` run around every test, so each starts with storage mounted and no
 * open shared adapter.
 */
package com.velbebex.moments.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.velbebex.moments.MomentsApplication;
import com.velbebex.moments.R;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.diary.Diary;
import com.velbebex.moments.util.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Backup and restore through the real screen, with the shared diary database. */
@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void mountSDCard() {
		// The second test unmounts storage partway through, so storage is mounted again before
		// each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void closeDB() {
		// Only a test or screen that set the shared adapter leaves one to close. The null check
		// covers a run where neither did.
		if (MomentsApplication.adapter != null) {
			MomentsApplication.adapter.close();
			// Cleared so that a later test never finds this closed adapter still in place.
			MomentsApplication.adapter = null;
		}
	}

	/** Clicks, then waits until a toast tells the outcome. */
	private static String click(Activity screen, int id) throws InterruptedException {
		// The toast count is taken before the click, so a toast from an earlier step cannot end
		// the wait below.
		int toasts = ShadowToast.shownToastCount();
		screen.findViewById(id).performClick();
		// Running the posted main-looper tasks makes any dialog that the click posts visible.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// A `ProgressDialog` is also an `AlertDialog`, so it is left alone. Only a showing
		// confirmation gets its positive button pressed.
		if (confirm != null && confirm.isShowing() && !(confirm instanceof ProgressDialog)) {
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		// The work may finish off the main thread, so this waits up to 500 × 20 ms = 10 s and
		// idles the looper each pass. If no new toast arrives, the older latest toast is returned
		// and the caller's assertion fails on it.
		for (int i = 0; i < 500 && ShadowToast.shownToastCount() == toasts; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void restoreBringsADeletedDiaryAndItsPhotoBack() throws Exception {
		// The same adapter object becomes the shared one, so the screen works on the rows this
		// test inserts.
		MyDataBaseAdapter adapter = MomentsApplication.adapter = new MyDataBaseAdapter(app).open();
		Diary diary = new Diary(3, "a day to keep", "0|fonts/snFontP2.TTF", -1, "color_02", "card_none",
				1361, System.currentTimeMillis() / 1000, 0, -1, "a day to keep", "g", "wallpaper_icon");
		long rowId = adapter.insertData(diary);
		File photo = new File(IOUtil.getPhotoSaveDir(), "p1.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write("photo bytes".getBytes());
		}

		Activity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
		assertEquals(app.getString(R.string.backup_succ_rem), click(screen, R.id.btnBackup));

		// Both the row and the file are removed, so only the restore can bring them back.
		assertTrue(adapter.deleteSpecialServerDiaryByRowID(rowId));
		assertTrue(photo.delete());
		assertEquals(app.getString(R.string.backup_restore_succ_rem), click(screen, R.id.btnRestore));

		Cursor cursor = MomentsApplication.adapter.fetchData(rowId);
		assertTrue(cursor.moveToFirst());
		assertEquals("a day to keep", cursor.getString(cursor.getColumnIndex(MyDataBaseAdapter.KEY_CONTENT)));
		cursor.close();
		assertEquals("photo bytes", new String(Files.readAllBytes(photo.toPath())));
	}

	@Test
	public void noBackupOrNoSdCardIsTold() throws Exception {
		Activity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
		// Nothing was backed up in this test, so restore reports that there is no backup.
		assertEquals(app.getString(R.string.backup_none_rem), click(screen, R.id.btnRestore));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(app.getString(R.string.backup_no_sdcard_rem), click(screen, R.id.btnBackup));
		// With storage removed, the backup folder is never created.
		assertFalse(new File(Environment.getExternalStorageDirectory(), BackupActivity.BACKUP_DIR).exists());
	}
}
