/*
 * Drives the intro pages and the home screen under Robolectric against an in-process
 * MomentsServer. Each test saves the server's base URL as the app's server setting, so the
 * screens' network calls reach it. Tests build an activity, click its views, and follow each
 * intent it starts by building the next activity from the captured intent. Work that finishes on
 * other threads is awaited with waitFor, which keeps draining the main looper so results posted
 * back to it are delivered. Static state on MomentsApplication (adapter, typefaceMap) is cleared
 * in the tests whose outcome depends on it.
 */
package com.velbebex.moments.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velbebex.moments.MomentsApplication;
import com.velbebex.moments.MomentsRemActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.VelbeBexSupport;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.diary.DBManager;
import com.velbebex.moments.diary.NewDiaryActivity;
import com.velbebex.moments.diary.list.DiaryReviewActivity;
import com.velbebex.moments.iap.SkinManagerActivity;
import com.velbebex.moments.loginRegist.LoginActivity;
import com.velbebex.moments.loginRegist.RegistActivity;
import com.velbebex.moments.setting.SettingAccountActivity;
import com.velbebex.moments.util.WeatherUtil;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.MomentsServer;

/**
 * The start (the intro pages of MomentsRemActivity) and the home screen, against the replacement
 * server: skip, log in and register, the weather, the buttons and the upgrade reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {
	/**
	 * The same Application is handed to the static helpers (GetLoginInfoHelper, WeatherUtil,
	 * VelbeBexSupport). Preferences they write are therefore the ones the screens read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private MomentsServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 makes the server take any free port, and getBaseUrl carries the chosen one. It is
		// saved before any activity is built so that every request goes to this server.
		server = new MomentsServer(0).start();
		VelbeBexSupport.saveServerUrl(app, server.getBaseUrl());
	}

	@After
	public void tearDown() {
		// Runs after every test, also when a test fails partway, so no server stays bound to its
		// port.
		server.stop();
	}

	/**
	 * Polls every 20 ms for up to 10 s and fails with "timed out" past that. Each round idles the
	 * main looper so Runnables posted by worker threads run; without it they would stay queued and
	 * the condition could never turn true.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Reads a view's current text as a String. It throws a ClassCastException if the id is not a
	 * TextView.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The screen the activity started, checked to be of the class and opened with its intent. */
	private static Intent started(Activity from, Class<? extends Activity> type) {
		// getNextStartedActivity takes the intent off the shadow's queue, so consecutive calls
		// walk through the starts in order. If nothing was started, getComponent throws on the
		// null intent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void theIntroPagesFollowTheRadioButtonsAndTheButtonsFollowThePager() {
		// setup() runs create, start, postCreate and resume, so the pager and its adapter exist
		// before the checks.
		MomentsRemActivity intro = Robolectric.buildActivity(MomentsRemActivity.class).setup().get();
		// The pager is found as the first child of the view_pager_layout container, not by an id
		// of its own.
		ViewPager pager = (ViewPager) ((ViewGroup) intro.findViewById(R.id.view_pager_layout)).getChildAt(0);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		// Positions are 0-based: the third button moves the pager to 2. The next lines check the
		// opposite link, where moving the pager checks the matching radio button and unchecks the
		// others.
		intro.findViewById(R.id.visit_page_three_btn).performClick();
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(3);
		assertTrue(((RadioButton) intro.findViewById(R.id.visit_page_four_btn)).isChecked());
		assertFalse(((RadioButton) intro.findViewById(R.id.visit_page_three_btn)).isChecked());
		pager.setCurrentItem(0);
		assertTrue(((RadioButton) intro.findViewById(R.id.visit_page_one_btn)).isChecked());
	}

	@Test
	public void anOldDatabaseIsUpgradedAtTheStartWhileItsProgressDialogShows() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Clearing the static adapter makes the start open the database itself rather than reuse
		// one that an earlier test left in this process.
		MomentsApplication.adapter = null;
		// Writes a version 1 database with the old diary table and one row (id 5, "old text"). The
		// start then finds a schema to upgrade, and the row shows whether data survives it.
		SQLiteDatabase db = app.openOrCreateDatabase(MyDataBaseAdapter.DB_NAME, Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE diary (_id INTEGER PRIMARY KEY, _content TEXT, _createdate INTEGER)");
		db.execSQL("INSERT INTO diary VALUES (5, 'old text', 1000)");
		db.setVersion(1);
		db.close();
		Robolectric.buildActivity(MomentsRemActivity.class).setup();
		// the check, 1.5 s after the start, leaves the upgrade to a worker and its dialog showing
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		// After idling 1400 ms, runOneTask advances the clock to the next queued task (the 1.5 s
		// check) and runs only that task. This catches the ProgressDialog while the worker is
		// still busy and before its dismissal is delivered.
		shadowOf(Looper.getMainLooper()).runOneTask();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// The worker's end is posted to the main thread, so waitFor must idle the looper for the
		// dialog to close.
		waitFor(() -> !progress.isShowing());
		assertFalse(DBManager.isUpgradeDB(app));
		// The adapter opens the upgraded database, and fetching row 5 with its old text shows the
		// rows were carried across.
		MyDataBaseAdapter adapter = new MyDataBaseAdapter(app).open();
		Cursor diary = adapter.fetchData(5);
		assertTrue(diary.moveToFirst());
		assertEquals("old text", diary.getString(diary.getColumnIndex("_content")));
		diary.close();
		adapter.close();
	}

	@Test
	public void skipOpensTheHomeScreenAsAGuest() {
		// Starts from the logged-out state, so skip must leave the user a guest.
		GetLoginInfoHelper.setLoginState(app, false);
		ActivityController<MomentsRemActivity> controller = Robolectric.buildActivity(MomentsRemActivity.class).setup();
		MomentsRemActivity intro = controller.get();
		intro.findViewById(R.id.tv_skip).performClick();
		// Building MainActivity from the captured intent runs the home screen as the guest would
		// see it.
		Robolectric.buildActivity(MainActivity.class, started(intro, MainActivity.class)).setup();
		assertTrue(intro.isFinishing());
		assertFalse(GetLoginInfoHelper.isLogin(app));
		// the intro's database check, skipped before it ran, leaves the home screen's database open
		controller.pause().stop().destroy();
		// Idling 2 s after the intro is destroyed lets any task it had delayed come due. The
		// adapter must still be set afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotNull(MomentsApplication.adapter);
	}

	@Test
	public void logInOrRegisterFromTheIntroOpensTheHomeScreenLoggedIn() throws Exception {
		// Each pair holds the intro button that opens the form and the form's submit button. The
		// second entry also selects the form class at the type line. Register runs first, so the
		// sign-in pass finds the account already on the server.
		int[][] ways = { { R.id.regist_create_an_account, R.id.btnRegist }, { R.id.regist_sign_in, R.id.btnLogin } };
		for (int[] way : ways) {
			// Set before each pass so both passes begin from the same stored state.
			GetLoginInfoHelper.setLoginState(app, true);
			MomentsRemActivity intro = Robolectric.buildActivity(MomentsRemActivity.class).setup().get();
			intro.findViewById(way[0]).performClick();
			Intent intent = shadowOf(intro).getNextStartedActivity();
			Class<? extends Activity> type = way[1] == R.id.btnRegist ? RegistActivity.class : LoginActivity.class;
			assertEquals(type.getName(), intent.getComponent().getClassName());
			Activity form = Robolectric.buildActivity(type, intent).setup().get();
			((EditText) form.findViewById(R.id.etUserName)).setText("kim@example.com");
			((EditText) form.findViewById(R.id.etPassword)).setText("pw");
			// Submitting sends the request off the main thread. The form finishes only once the
			// answer is posted back, which waitFor's looper idling delivers.
			form.findViewById(way[1]).performClick();
			waitFor(form::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
			// receiveResult calls the intro's onActivityResult for the intent it started, with the
			// form's result. That reply is what makes the intro start MainActivity and finish.
			shadowOf(intro).receiveResult(intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
			Robolectric.buildActivity(MainActivity.class, started(intro, MainActivity.class)).setup();
			assertTrue(intro.isFinishing());
			assertTrue(GetLoginInfoHelper.isLogin(app));
		}
	}

	@Test
	public void theWeatherComesFromTheServerAndIsKeptForTwoHours() throws Exception {
		// The server answers "Light Rain"; the screen is expected to show "Rain", the weather_5
		// icon and its two texts. WeatherUtil's saved info then holds 1 at index 5.
		server.setForecast(new MomentsServer.Forecast("Light Rain", 8, 12));
		final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> text(home, R.id.tvHomeWeath).equals("Rain"));
		assertEquals("Rain outside. A good day to stay in and write.", text(home, R.id.tvAdContentUp));
		assertEquals("Listen to the rain, write your day.", text(home, R.id.tvAdConDown));
		ImageView icon = (ImageView) home.findViewById(R.id.ivHomeHeart);
		assertEquals(R.drawable.weather_5, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(1, WeatherUtil.getWeatherInfo(app)[5]);

		// With the server stopped, a second home screen shows the same text and icon at once,
		// without waiting. This shows they come from the weather saved on the first fetch and not
		// from a new request.
		server.stop();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Rain", text(again, R.id.tvHomeWeath));
		icon = (ImageView) again.findViewById(R.id.ivHomeHeart);
		assertEquals(R.drawable.weather_5, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theButtonsOpenNewDiaryOldDiariesSettingsAndSkins() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity home = controller.get();
		home.findViewById(R.id.btnHomeNewDiary).performClick();
		// The extras of the new-diary intent carry the type key and today's month (Calendar months
		// are 0-based, hence +1) and day.
		Intent diary = started(home, NewDiaryActivity.class);
		Calendar today = Calendar.getInstance();
		assertEquals(284, diary.getIntExtra("diaryInitTypeKey", 0));
		assertEquals(today.get(Calendar.MONTH) + 1, diary.getIntExtra("month", 0));
		assertEquals(today.get(Calendar.DAY_OF_MONTH), diary.getIntExtra("day", 0));
		Robolectric.buildActivity(NewDiaryActivity.class, diary).setup();

		home.findViewById(R.id.btnHomeOldDiary).performClick();
		Robolectric.buildActivity(DiaryReviewActivity.class, started(home, DiaryReviewActivity.class)).setup();
		home.findViewById(R.id.btnHomeSetting).performClick();
		Robolectric.buildActivity(SettingAccountActivity.class, started(home, SettingAccountActivity.class)).setup();
		home.findViewById(R.id.btnHomeSkin).performClick();
		// The skin screen is opened for a result, so its intent is read from the for-result queue
		// rather than getNextStartedActivity.
		Intent skin = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(SkinManagerActivity.class.getName(), skin.getComponent().getClassName());
		assertEquals(101, skin.getIntExtra("startType", 0));
		// Installing a package under the blue theme's name adds a second entry to the skin list,
		// at position 1, which the click below picks.
		PackageInfo blue = new PackageInfo();
		blue.packageName = "com.velbebex.moments.theme.blue";
		blue.applicationInfo = new ApplicationInfo();
		blue.applicationInfo.packageName = blue.packageName;
		shadowOf(app.getPackageManager()).installPackage(blue);
		SkinManagerActivity skins = Robolectric.buildActivity(SkinManagerActivity.class, skin).setup().get();
		((ListView) skins.findViewById(R.id.lvSkin)).performItemClick(null, 1, 1);

		// back on the home screen, it is built again with the new skin
		controller.pause().resume();
		// Pausing and resuming the home screen after the skin change makes it finish and start a
		// fresh MainActivity, which is then built to check it comes up.
		assertTrue(home.isFinishing());
		Robolectric.buildActivity(MainActivity.class, started(home, MainActivity.class)).setup();
	}

	/**
	 * Native graphics mode makes Typeface loading read the real file, so an empty file fails to
	 * load instead of yielding a placeholder typeface.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aFileThatIsNoFontInTheCardsFontsFolderGivesNoTypeface() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File fonts = new File(Environment.getExternalStorageDirectory(), "fonts");
		fonts.mkdirs();
		new File(fonts, "notes.ttf").createNewFile();
		// Clearing the map makes the home screen build it again, including the new fonts folder.
		MomentsApplication.typefaceMap = null;
		Robolectric.buildActivity(MainActivity.class).setup();
		// The map is filled off the main thread, so the test waits for the empty file's key. That
		// key maps to null, while the bundled font's key still maps to a typeface.
		String key = "1|" + fonts.getAbsolutePath() + "/notes.ttf";
		waitFor(() -> MomentsApplication.typefaceMap != null && MomentsApplication.typefaceMap.containsKey(key));
		assertNull(MomentsApplication.typefaceMap.get(key));
		assertNotNull(MomentsApplication.typefaceMap.get("0|fonts/snFontP2.TTF"));
	}

	@Test
	public void aNewerVersionOnTheServerBringsTheUpgradeDialog() throws Exception {
		// Registers the service's binder for its component, so a bindService call from
		// MainActivity connects straight to this service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppUpgradeService.class),
				Robolectric.setupService(AppUpgradeService.class).onBind(null));
		Robolectric.buildActivity(MainActivity.class).setup();
		// The server's version code is 1 at first. Once it is saved, the short sleep and idle give
		// a dialog time to be posted; none should appear.
		waitFor(() -> VelbeBexSupport.getAppUpgradeVersionCode(app) == 1);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("the installed version is the newest", ShadowAlertDialog.getLatestAlertDialog());

		// Version code 2 is newer than the installed one, so the next home screen shows the dialog
		// with the alert title and content.
		server.setAppVersion(new MomentsServer.AppVersion(2, "2.0", "Faster", "Moments 2.0", "Get the new pages"));
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Moments 2.0", shadowOf(dialog).getTitle().toString());
		assertEquals("Get the new pages", shadowOf(dialog).getMessage().toString());
		// The positive button opens the store page as an ACTION_VIEW intent carrying the download
		// URL from resources.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(app.getString(R.string.moments_google_appstore_download_url), store.getDataString());
	}
}
