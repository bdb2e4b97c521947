/*
 * Exercises the emoji, heart, paper and skin pack screens under Robolectric against an in-process
 * MomentsServer. IAPDownloadService is bound so that the screens' bindService reaches a real
 * service instance. Tests log in through AccountServiceImpl and mark the user paid on the server
 * when a priced pack is involved. They then drive the Download and Mine tabs by clicking views and
 * reading rows built straight from the adapters. Downloads land under IOUtil.getIAPSaveDir per
 * pack type; the tests check the unpacked files and the lists the helpers read back. clickAndJoin
 * waits out the worker threads alone, showing that answers reach the screen only when the main
 * looper runs.
 */
package com.velbebex.moments.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.account.VelbeBexSupport;
import com.velbebex.moments.iap.bean.MyEmoj;
import com.velbebex.moments.iap.bean.ResponseIAPBuy;
import com.velbebex.moments.iap.bean.SingleEmoj;
import com.velbebex.moments.iap.service.IAPDownloadService;
import com.velbebex.moments.iap.service.ThemeDownloadService;
import com.velbebex.moments.loginRegist.AccountServiceImpl;
import com.velbebex.moments.setting.SettingIAPActivity;
import com.velbebex.moments.theme.ThemeUtil;
import com.velbebex.moments.util.IOUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.MomentsServer;

/**
 * The pack screens, the detail and skin screens, against the replacement server started
 * in-process: downloads, purchases and restores, with the pack service bound as the app binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class PackScreensTest {
	/**
	 * Registered afresh by logIn in each test that needs an account; the server's store starts
	 * empty per test.
	 */
	private static final String USER = "pat@example.com";

	private Application app;
	private MomentsServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new MomentsServer(0).start();
		VelbeBexSupport.saveServerUrl(app, server.getBaseUrl());
		// Pack downloads are written under the save dirs from IOUtil, and storage is reported
		// mounted for every test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setupService creates the service and runs its onCreate. Registering its binder for the
		// component makes a screen's bindService connect to this instance.
		IAPDownloadService service = Robolectric.setupService(IAPDownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, IAPDownloadService.class), service.onBind(null));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Registers USER (expecting code 0), exchanges the password for tokens with the "password"
	 * grant and stores them through OauthUtil. Call it at most once per test, since it registers
	 * the same name each time.
	 */
	private void logIn() {
		AccountServiceImpl accounts = new AccountServiceImpl();
		assertEquals(0, accounts.registNewUser(app, USER, "pw", "en").getCode());
		OauthUtil.saveOauthLoginInfo(app, accounts.verifyUser(app, "password", USER, "pw", null));
		GetLoginInfoHelper.setLoginState(app, false);
	}

	/**
	 * Polls up to 10 s, idling the main looper each round so answers posted from worker threads
	 * are applied.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Opens the Download tab and waits for the server's list. */
	private static AdapterView<?> openDownloads(Activity screen, int listId, int count) throws Exception {
		// The click switches to the Download tab and starts the fetch. The expected count is the
		// number of packs the server lists for that screen.
		screen.findViewById(R.id.btnDownloadTheme).performClick();
		final AdapterView<?> list = (AdapterView<?>) screen.findViewById(listId);
		waitFor(() -> list.getAdapter().getCount() == count);
		return list;
	}

	/**
	 * Builds a new row from the adapter with no recycled view. The result reflects the adapter's
	 * current data, whether or not the row is drawn.
	 */
	private static View row(AdapterView<?> list, int position) {
		return list.getAdapter().getView(position, null, (ViewGroup) list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * File.list returns names in no set order, so they are sorted before comparing; a missing
	 * directory yields null and fails here.
	 */
	private static String[] sortedNames(File dir) {
		String[] names = dir.list();
		Arrays.sort(names);
		return names;
	}

	/** The names of the packs that "Mine" shows. */
	private static String mine(Activity screen) {
		// The title is read from the second child of each group view. Names are joined with
		// commas, so no packs gives "" and one pack gives just its name.
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.emojListView);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			ViewGroup group = (ViewGroup) list.getExpandableListAdapter().getGroupView(i, false, null, list);
			names.append(names.length() == 0 ? "" : ",").append(((TextView) group.getChildAt(1)).getText());
		}
		return names.toString();
	}

	/** Clicks, then waits for the plain threads that the click started; what they post stays queued. */
	private static void clickAndJoin(Activity screen, int id) throws InterruptedException {
		// Snapshot of the live threads before the click. Any thread not in it whose name starts
		// with "Thread-" (the default name of an unnamed Thread) is joined for up to 10 s. Passes
		// repeat until one finds no such thread, so threads started by those threads are awaited
		// too. Finished threads drop out of getAllStackTraces. The main looper is never idled
		// here, so whatever the threads posted is still queued afterwards.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		screen.findViewById(id).performClick();
		for (boolean started = true; started;) {
			started = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
					thread.join(10000);
					started = true;
				}
			}
		}
	}

	/** A paying user who bought the pack opens the screen's Download tab: it fills on the main thread. */
	private <T extends Activity> T downloadsAfterBuying(Class<T> type, int iapId, int listId) throws Exception {
		logIn();
		server.setPaid(USER, true);
		// Buys the pack straight through the service once the user is paid, so the screen later
		// lists it as bought.
		assertEquals(0, new ThemeDownloadService().gotoBuyIAP(app, ThemeHelper.getAccessToken(app), iapId).getCode());
		T screen = Robolectric.buildActivity(type).setup().get();
		clickAndJoin(screen, R.id.btnDownloadTheme);
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(listId);
		// Right after joining, the list is still empty because the answer sits in the main queue.
		// It fills to 2 only once waitFor idles the looper.
		assertEquals(0, list.getAdapter().getCount());
		waitFor(() -> list.getAdapter().getCount() == 2);
		return screen;
	}

	/** Restores the bought packs: "Mine" changes on the main thread and keeps its shown images on low memory. */
	private static void restoreAndSignalLowMemory(Activity screen, String mine, String restored) throws Exception {
		// Switches to Mine, then restores. Just after the join, Mine still shows the packs from
		// before; the restored set appears only once the looper runs.
		screen.findViewById(R.id.btnMyTheme).performClick();
		clickAndJoin(screen, R.id.btnRetriveBuy);
		assertEquals(mine, mine(screen));
		waitFor(() -> restored.equals(mine(screen)));
		ExpandableListView lvMine = (ExpandableListView) screen.findViewById(R.id.emojListView);
		// Expanding group 0 puts its image grid at child index 1. onLowMemory must leave that
		// shown bitmap unrecycled.
		lvMine.expandGroup(0);
		shadowOf(Looper.getMainLooper()).idle();
		ImageView image = (ImageView) lvMine.getChildAt(1).findViewById(R.id.ivSingleEmoj);
		screen.onLowMemory();
		assertFalse(((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void aFreeEmojPackIsDownloadedUnzippedAndShownInMineAsTheDiarysFavourites() throws Exception {
		logIn();
		HeartManageActivity screen = Robolectric.buildActivity(HeartManageActivity.class).setup().get();
		// The reminder under Mine shows while nothing is downloaded; it becomes GONE once a pack
		// is in Mine.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tvMyEmojRemLayout).getVisibility());

		final AdapterView<?> list = openDownloads(screen, R.id.downEmojLayout, 2);
		View smiles = row(list, 0);
		assertEquals("Smiles", text(smiles, R.id.tvDownEmojName));
		assertTrue(text(smiles, R.id.tvDownEmojSize).endsWith("KB"));
		assertEquals("Free", text(smiles, R.id.btnEmojPrice));
		// A tap on Free downloads Smiles, which then leaves the Download list (2 rows to 1).
		smiles.findViewById(R.id.btnEmojPrice).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);

		// Emoji packs go to the type 3 save dir, in a folder named by pack id 301, holding the zip
		// and its four unpacked images.
		File dir = new File(IOUtil.getIAPSaveDir(3), "301");
		assertEquals(Arrays.asList("1.png", "2.png", "3.png", "4.png", "pack_301.zip"),
				Arrays.asList(sortedNames(dir)));
		screen.findViewById(R.id.btnMyTheme).performClick();
		assertEquals("Smiles", mine(screen));
		ExpandableListView lvMine = (ExpandableListView) screen.findViewById(R.id.emojListView);
		lvMine.expandGroup(0);
		shadowOf(Looper.getMainLooper()).idle();
		// the page shows the pack's title at its top and, below it, its images
		assertEquals(0, lvMine.getTop());
		// Two children are the title row and the image grid row. The grid row must have height and
		// end inside the list's bounds.
		assertEquals(2, lvMine.getChildCount());
		assertTrue(lvMine.getChildAt(1).getHeight() > 0 && lvMine.getChildAt(1).getBottom() <= lvMine.getHeight());
		View grid = lvMine.getExpandableListAdapter().getChildView(0, 0, true, null, lvMine);
		assertEquals(4, ((AdapterView<?>) grid.findViewById(R.id.gvEmoj)).getAdapter().getCount());
		assertEquals(View.GONE, screen.findViewById(R.id.tvMyEmojRemLayout).getVisibility());
		// The pack's four images become the diary's emoji favourites in order, starting with
		// 301/1.png; the heart favourites stay empty.
		assertEquals(4, EmojHelper.getFavEmojList(app, null).size());
		assertTrue(EmojHelper.getFavEmojList(app, null).get(0).endsWith("301/1.png"));
		assertTrue(HeartHelper.getFavHeartList(app, null).isEmpty());

		screen.findViewById(R.id.btnThemeBack).performClick();
		// Leaving with the back button returns RESULT_OK to the caller.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void theHeartScreenTakesAnswersOnTheMainThreadAndKeepsShownImagesOnLowMemory() throws Exception {
		HeartManageActivity screen = downloadsAfterBuying(HeartManageActivity.class, 302, R.id.downEmojLayout);
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(R.id.downEmojLayout);
		// a tap on Free returns at once; the answer starts the download on the main thread
		row(list, 0).findViewById(R.id.btnEmojPrice).performClick();
		// Immediately after the tap the button is unchanged. The row leaves the list only after
		// the looper delivers the answer.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.btnEmojPrice).getVisibility());
		waitFor(() -> list.getAdapter().getCount() == 1);
		// Mine shows Smiles from the tap above until restore adds the bought pack 302 as Party
		// Faces.
		restoreAndSignalLowMemory(screen, "Smiles", "Smiles,Party Faces");
	}

	@Test
	public void aPaperPackIsDownloadedFromItsDetailAndShownInMine() throws Exception {
		logIn();
		PaperManageActivity screen = Robolectric.buildActivity(PaperManageActivity.class).setup().get();
		AdapterView<?> grid = openDownloads(screen, R.id.gvDownloadPaper, 2);
		View spring = row(grid, 0);
		assertEquals("Spring Paper", text(spring, R.id.tvThemeName));
		spring.findViewById(R.id.ivTheme).performClick();
		// Tapping the image opens the detail screen for a result with type 4 in its intent.
		Intent detailIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(4, detailIntent.getIntExtra("type", 0));

		ThemeDetailActivity detail = Robolectric.buildActivity(ThemeDetailActivity.class, detailIntent).setup().get();
		assertEquals("Spring Paper", text(detail.getWindow().getDecorView(), R.id.tvThemeName));
		assertTrue(text(detail.getWindow().getDecorView(), R.id.tvThemeSize).endsWith("KB"));
		// Waits for both preview images to load and for the progress bar to hide before tapping
		// download.
		waitFor(() -> ((AdapterView<?>) detail.findViewById(R.id.showGallery)).getAdapter().getCount() == 2
				&& detail.findViewById(R.id.pbShowImg).getVisibility() == View.GONE);
		detail.findViewById(R.id.btnDownload).performClick();
		// The detail screen sets RESULT_OK once its download is done, after the zip is unpacked.
		waitFor(() -> shadowOf(detail).getResultCode() == Activity.RESULT_OK);

		// Paper packs use the type 4 save dir; pack 401 is unpacked into its paper_401_1
		// subfolder.
		File paper = new File(IOUtil.getIAPSaveDir(4), "401/paper_401_1");
		assertEquals(Arrays.asList("icon.png", "wallpaper-footer.png", "wallpaper-header-android.png"),
				Arrays.asList(sortedNames(paper)));
		// Hands the detail's result to the paper screen, as returning from it would, before Mine
		// is read.
		shadowOf(screen).receiveResult(detailIntent, Activity.RESULT_OK, null);
		screen.findViewById(R.id.btnMyTheme).performClick();
		assertEquals("Spring Paper", mine(screen));
		List<MyEmoj> papers = PaperHelper.getEmojList(app, null);
		assertEquals(2, papers.get(0).getEmojList().size());
		SingleEmoj first = papers.get(0).getEmojList().get(0);
		// The first paper of the pack is selected, and its name is the path of the unpacked icon.
		assertTrue(first.isSelect());
		assertEquals(new File(paper, "icon.png").getPath(), first.getName());
	}

	@Test
	public void thePaperScreenTakesAnswersOnTheMainThreadAndKeepsShownImagesOnLowMemory() throws Exception {
		PaperManageActivity screen = downloadsAfterBuying(PaperManageActivity.class, 402, R.id.gvDownloadPaper);
		AdapterView<?> grid = (AdapterView<?>) screen.findViewById(R.id.gvDownloadPaper);
		// a free paper's button returns at once; the answer starts the download on the main thread
		row(grid, 0).findViewById(R.id.btnThemeType).performClick();
		assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.btnThemeType).getVisibility());
		// The button's text turns to "Use" only after the download's answer reaches the main
		// thread.
		waitFor(() -> "Use".equals(text(row(grid, 0), R.id.btnThemeType)));
		restoreAndSignalLowMemory(screen, "Spring Paper", "Spring Paper,Night Paper");
	}

	@Test
	public void aPricedPackIsRefusedAsUnpaidThenRestoredOnceBought() throws Exception {
		logIn();
		EmojManageActivity screen = Robolectric.buildActivity(EmojManageActivity.class).setup().get();
		AdapterView<?> list = openDownloads(screen, R.id.downEmojLayout, 2);
		View gold = row(list, 1);
		assertEquals("Gold Stickers", text(gold, R.id.tvDownEmojName));
		gold.findViewById(R.id.btnEmojPrice).performClick();
		// Tapping a priced pack as an unpaid user shows a dialog titled with the server's code,
		// and no zip is saved.
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("107", shadowOf(refused).getTitle().toString());
		assertFalse(new File(IOUtil.getIAPSaveDir(2), "202/pack_202.zip").exists());

		String token = ThemeHelper.getAccessToken(app);
		// The same purchase made directly returns code 107 with no URL. After setPaid it returns
		// 0, so the pack counts as bought for the restore below.
		ResponseIAPBuy unpaid = new ThemeDownloadService().gotoBuyIAP(app, token, 202);
		assertEquals(107, unpaid.getCode());
		assertNull(unpaid.getUrl());
		server.setPaid(USER, true);
		assertEquals(0, new ThemeDownloadService().gotoBuyIAP(app, token, 202).getCode());

		screen.findViewById(R.id.btnMyTheme).performClick();
		screen.findViewById(R.id.btnRetriveBuy).performClick();
		waitFor(() -> "Gold Stickers".equals(mine(screen)));
		// Restoring Gold Stickers also fills the heart favourites with four entries.
		assertEquals(4, HeartHelper.getFavHeartList(app, null).size());
	}

	@Test
	public void theEmojScreenTakesAnswersOnTheMainThreadAndKeepsShownImagesOnLowMemory() throws Exception {
		// Mine is empty until the restore's answer is delivered on the main thread.
		restoreAndSignalLowMemory(downloadsAfterBuying(EmojManageActivity.class, 202, R.id.downEmojLayout),
				"", "Gold Stickers");
	}

	@Test
	public void restoringWithNothingBoughtSaysSo() throws Exception {
		HeartManageActivity screen = Robolectric.buildActivity(HeartManageActivity.class).setup().get();
		// Without a login, restore only shows the account reminder message.
		screen.findViewById(R.id.btnRetriveBuy).performClick();
		assertEquals(app.getString(R.string.iap_retrieve_emoj_account_dialog_rem_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		logIn();
		// Logged in with nothing bought, restore answers with the no-purchase message and Mine
		// stays empty.
		screen.findViewById(R.id.btnRetriveBuy).performClick();
		String nothing = app.getString(R.string.iap_retrieve_emoj_no_iap_needed_rem);
		waitFor(() -> nothing.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals("", mine(screen));
	}

	@Test
	public void aSkinChosenInTheSkinScreenBecomesTheCurrentSkin() {
		SettingIAPActivity settings = Robolectric.buildActivity(SettingIAPActivity.class).setup().get();
		// The skin button in settings opens SkinManagerActivity.
		settings.findViewById(R.id.btnThemeManage).performClick();
		Intent opened = shadowOf(settings).getNextStartedActivity();
		assertEquals(SkinManagerActivity.class.getName(), opened.getComponent().getClassName());

		String skin = "com.velbebex.moments.theme.blue";
		PackageInfo info = new PackageInfo();
		info.packageName = skin;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = skin;
		// Installing a package named after the blue theme adds it to the skin list.
		shadowOf(app.getPackageManager()).installPackage(info);
		SkinManagerActivity screen = Robolectric.buildActivity(SkinManagerActivity.class,
				new Intent().putExtra("startType", 101)).setup().get();
		ListView skins = (ListView) screen.findViewById(R.id.lvSkin);
		// Two entries, with position 0 checked at the start and the installed package shown as
		// "blue" at position 1.
		assertEquals(2, skins.getCount());
		assertEquals(0, skins.getCheckedItemPosition());
		assertEquals("blue", skins.getItemAtPosition(1));
		// Choosing it saves the package name as the current theme, returns RESULT_OK and finishes
		// the screen.
		skins.performItemClick(null, 1, 1);

		assertEquals(skin, ThemeUtil.getCurrentTheme(app));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}
}
