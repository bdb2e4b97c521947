/*
 * Drives `NewDiaryActivity` as a user would and holds the static helpers that `DiaryContentTest`
 * also uses. `insert` and `row` open and close their own `MyDataBaseAdapter` around a single write
 * or read. `open` builds the screen and, for a saved diary, waits for the text that a worker
 * thread fills in. The tests follow the screen together with `DiaryReviewActivity`: writing and
 * reading from the list, editing, saving on stop and Back, deleting, and flinging to a
 * neighbouring diary. Results are handed back to the list by hand, through `receiveResult` or
 * `callOnActivityResult`.
 */
package com.velbebex.moments.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velbebex.moments.MomentsApplication;
import com.velbebex.moments.R;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.diary.list.DiaryReviewActivity;
import com.velbebex.moments.util.CalendarUtil;
import com.velbebex.moments.util.IOUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/**
 * The diary screen as the user drives it: written from the list and read back there, a saved
 * diary read then edited, saved on leaving, deleted, and the neighbours shown by a fling.
 */
@RunWith(RobolectricTestRunner.class)
public class NewDiaryActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		MomentsApplication.adapter = null;
		// Each test starts without a shared adapter and with storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a screen that stops asks which app is on top: this one
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, NewDiaryActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/**
	 * Values used in these tests: 284 for a new diary, 395 with `rowId` for a saved one, and 173,
	 * which the list sends for a day without a diary.
	 */
	static Intent intent(int initType) {
		return new Intent(RuntimeEnvironment.getApplication(), NewDiaryActivity.class)
				.putExtra("diaryInitTypeKey", initType);
	}

	/** Opens the screen and waits for a saved diary's text, which a worker thread builds. */
	static NewDiaryActivity open(Intent intent) throws InterruptedException {
		// `setup` runs create, start and resume. The wait applies only to type 395 and ends on the
		// first of three: the text appears, the screen finishes (as it does for a missing row), or
		// 200 × 10 ms = 2 s pass.
		NewDiaryActivity screen = Robolectric.buildActivity(NewDiaryActivity.class, intent).setup().get();
		for (int i = 0; i < 200 && intent.getIntExtra("diaryInitTypeKey", 0) == 395
				&& screen.etNewContent.length() == 0 && !screen.isFinishing(); i++) {
			Thread.sleep(10);
			idle();
		}
		return screen;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Unlike the backup helper, this one does not wait for a toast. It only runs what the click
	 * posted.
	 */
	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	static long insert(String content, long createDate) {
		// Its own adapter is opened and closed, so the row is stored before any screen reads it.
		// The group is computed from milliseconds, while `createDate` stays in seconds.
		Diary diary = new Diary(0, content, "0|fonts/snFontP2.TTF", -1, "fontColor", "card_none", 1361,
				createDate, 0, -1, content, CalendarUtil.getYearMonthForGroup(createDate * 1000),
				"wallpaper_icon");
		diary.setResourceState(2200);
		MyDataBaseAdapter db = new MyDataBaseAdapter(RuntimeEnvironment.getApplication()).open();
		long id = db.insertData(diary);
		db.close();
		return id;
	}

	/** The stored row, or null when there is none. */
	static ContentValues row(long rowId) {
		// Returns null when the cursor has no row. The delete test relies on this.
		MyDataBaseAdapter db = new MyDataBaseAdapter(RuntimeEnvironment.getApplication()).open();
		Cursor cursor = db.fetchData(rowId);
		ContentValues values = null;
		if (cursor.moveToFirst()) {
			values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, values);
		}
		cursor.close();
		db.close();
		return values;
	}

	static String picture(String dir, String name) throws IOException {
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		// A blank 40×30 PNG is enough for the screen to make an image span from the path.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, out);
		out.close();
		return file.getAbsolutePath();
	}

	static <T> T[] spans(NewDiaryActivity screen, Class<T> type) {
		Spanned text = screen.etNewContent.getText();
		return text.getSpans(0, text.length(), type);
	}

	@Test
	public void aDayOfTheListGetsItsDiaryWhichTheListThenShows() throws Exception {
		// the diary screen closes other apps' background processes, which needs this permission
		assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.KILL_BACKGROUND_PROCESSES));
		DiaryReviewActivity list = Robolectric.buildActivity(DiaryReviewActivity.class).setup().get();
		ListView days = (ListView) list.findViewById(R.id.lvDiary);
		// Populating lays out the list rows so that `getChildAt` finds them.
		shadowOf(days).populateItems();
		assertEquals(app.getString(R.string.diary_review_no_diary),
				((TextView) days.getChildAt(0).findViewById(R.id.tvDiarySummary)).getText().toString());
		shadowOf(days).performItemClick(0);
		// Tapping today's empty row starts the writing screen for result, with type 173 and
		// today's day of the month.
		Intent write = shadowOf(list).getNextStartedActivityForResult().intent;
		Calendar today = Calendar.getInstance();
		assertEquals(173, write.getIntExtra("diaryInitTypeKey", 0));
		assertEquals(today.get(Calendar.DAY_OF_MONTH), write.getIntExtra("day", 0));

		NewDiaryActivity screen = open(write);
		screen.etNewContent.append("Walked by the river");
		click(screen, R.id.btnNewAddDiary);
		assertEquals(app.getString(R.string.succInsert), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.new_diary_edit_btn_text),
				((Button) screen.findViewById(R.id.btnNewAddDiary)).getText().toString());
		// Saving changes the button text to its edit label and starts the sync service, with
		// `synStatusName` 306.
		assertEquals(306, shadowOf(screen).getNextStartedService().getIntExtra("synStatusName", 0));
		click(screen, R.id.btnHomePage);
		// Going home returns `RESULT_OK` with the diary's `createDate` in seconds.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		Calendar saved = Calendar.getInstance();
		saved.setTimeInMillis(result.getLongExtra("createDate", 0) * 1000);
		assertEquals(today.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));

		// The list refreshes only when its result is delivered, so the write intent's result is
		// handed to it here.
		shadowOf(list).receiveResult(write, Activity.RESULT_OK, result);
		shadowOf(days).populateItems();
		assertEquals("Walked by the river",
				((TextView) days.getChildAt(0).findViewById(R.id.tvDiarySummary)).getText().toString());
		shadowOf(days).performItemClick(0);
		Intent read = shadowOf(list).getNextStartedActivityForResult().intent;
		// Once a day has a diary, a tap reads it: type 395 with that diary's `rowId`.
		assertEquals(395, read.getIntExtra("diaryInitTypeKey", 0));
		assertEquals("Walked by the river", row(read.getLongExtra("rowId", -1)).getAsString("_content"));
	}

	@Test
	public void aSavedDiaryIsReadOnlyUntilEditedThenSavedAgain() throws Exception {
		String photo = picture(IOUtil.getPhotoSaveDir(), "tea.png");
		String content = "Morning\n[moments_photo_" + photo + "_moments]\ntea";
		long rowId = insert(content, System.currentTimeMillis() / 1000);
		NewDiaryActivity screen = open(intent(395).putExtra("rowId", rowId));

		assertEquals(content, screen.etNewContent.getText().toString());
		assertEquals(1, spans(screen, ImageSpan.class).length);
		// `TYPE_NULL` shows that the saved diary opens for reading, not typing.
		assertEquals(InputType.TYPE_NULL, screen.etNewContent.getInputType());
		idle();
		// The text holds two newlines, so after layout it spans three lines.
		assertEquals("read on its three lines", 3, screen.etNewContent.getLineCount());
		// a tap on the photo while reading opens it
		spans(screen, ClickableSpan.class)[0].onClick(screen.etNewContent);
		Intent check = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("com.velbebex.moments.photo.PhotoCheckActivity", check.getComponent().getClassName());
		assertEquals(photo, check.getStringExtra("photoUri"));

		// The first press switches to editing and the second saves, updating the same row.
		click(screen, R.id.btnNewAddDiary);
		assertTrue(screen.etNewContent.getInputType() != InputType.TYPE_NULL);
		screen.etNewContent.append(" and toast");
		click(screen, R.id.btnNewAddDiary);
		assertEquals(content + " and toast", row(rowId).getAsString("_content"));

		// a row that isn't there can't be read
		NewDiaryActivity missing = open(intent(395).putExtra("rowId", rowId + 1));
		assertEquals(app.getString(R.string.load_diary_error_rem), ShadowToast.getTextOfLatestToast());
		assertTrue(missing.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).getResultCode());
	}

	@Test
	public void leavingSavesWhatWasTyped() throws Exception {
		ActivityController<NewDiaryActivity> controller =
				Robolectric.buildActivity(NewDiaryActivity.class, intent(284)).setup();
		NewDiaryActivity screen = controller.get();
		assertEquals(app.getString(R.string.new_diary_btn_home_text),
				((Button) screen.findViewById(R.id.btnHomePage)).getText().toString());
		screen.etNewContent.append("Rain again");
		// Stopping the screen stores the typed text as a new row.
		controller.pause().stop();
		MyDataBaseAdapter db = new MyDataBaseAdapter(app).open();
		Cursor all = db.fetchAllData();
		assertEquals(1, all.getCount());
		all.moveToFirst();
		long rowId = all.getLong(all.getColumnIndex("_id"));
		all.close();
		db.close();
		assertEquals("Rain again", row(rowId).getAsString("_content"));

		// started from the home page, Back saves and finishes without a result
		controller.start().resume();
		// The Back save updates the same row instead of adding one, so `rowId` still finds the
		// full text.
		screen.etNewContent.append(", all day");
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		assertEquals("Rain again, all day", row(rowId).getAsString("_content"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void deleteTellsTheListWhichDiaryWent() throws Exception {
		// A fixed `createDate` lets the result be compared exactly.
		long rowId = insert("Old news", 1600000000L);
		NewDiaryActivity screen = open(intent(395).putExtra("rowId", rowId));
		click(screen, R.id.btnFontSetFlag);
		click(screen, R.id.btnPropertyDel);
		// Deleting asks for confirmation, and its positive button carries out the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(screen.isFinishing());
		assertEquals(null, row(rowId));
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The result tells the list the type (100) and the `createDate` of the deleted diary.
		assertEquals(100, result.getIntExtra("type", 0));
		assertEquals(1600000000L, result.getLongExtra("createDate", 0));
	}

	/**
	 * Down, move, then up over 40 ms, moving `dx` pixels sideways at a fixed height. A negative
	 * `dx` shows the next diary, and a positive one the previous.
	 */
	private static void fling(Activity screen, float dx) {
		long t = SystemClock.uptimeMillis();
		float x = 240, y = 300;
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
		idle();
	}

	/** The position of the list's row that shows the summary, or -1. */
	private static int position(ListView days, String summary) {
		// Only laid-out rows are searched, so a summary scrolled out of view also gives -1.
		shadowOf(days).populateItems();
		for (int i = 0; i < days.getChildCount(); i++) {
			if (summary.equals(((TextView) days.getChildAt(i).findViewById(R.id.tvDiarySummary)).getText().toString())) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void aFlingShowsTheNextOrThePreviousDiary() throws Exception {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		// Only hours and minutes are cleared, so this is the start of today plus the current
		// seconds. Adding 60 s and 120 s keeps both diaries on today, with First before Second.
		long midnight = today.getTimeInMillis() / 1000;
		long first = insert("First", midnight + 60);
		long second = insert("Second", midnight + 120);
		DiaryReviewActivity list = Robolectric.buildActivity(DiaryReviewActivity.class).setup().get();
		ListView days = (ListView) list.findViewById(R.id.lvDiary);
		shadowOf(days).performItemClick(position(days, "First"));
		// The request is kept so that its request code can carry the result back to the list at
		// the end.
		ShadowActivity.IntentForResult read = shadowOf(list).getNextStartedActivityForResult();
		NewDiaryActivity screen = open(read.intent);
		// Flinging left from First starts Second as a plain activity and finishes the current
		// screen.
		fling(screen, -200);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(second, next.getLongExtra("rowId", -1));
		assertEquals(395, next.getIntExtra("diaryInitTypeKey", 0));
		assertTrue(screen.isFinishing());

		NewDiaryActivity last = open(next);
		assertEquals("Second", last.etNewContent.getText().toString());
		fling(last, -200);
		// Second has no next diary, so a toast is shown and the screen stays open.
		assertEquals(app.getString(R.string.no_next_diary), ShadowToast.getTextOfLatestToast());
		assertFalse(last.isFinishing());
		fling(last, 200);
		assertEquals(first, shadowOf(last).getNextStartedActivity().getLongExtra("rowId", -1));

		// the diary reached by the fling is edited; back on the list, its row shows the edit
		click(last, R.id.btnNewAddDiary);
		last.etNewContent.append(" edited");
		click(last, R.id.btnNewAddDiary);
		// The first screen's result is delivered under the original request code. The list then
		// rebuilds its rows and shows the edited summary.
		shadowOf(list).callOnActivityResult(read.requestCode, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		assertTrue(position(days, "Second edited") >= 0);
	}
}
