/*
 * Runs the logged-in settings page against a MomentsServer started on each test, with the app's
 * server URL pointed at it. setUp registers and logs in one user. The tests then change that
 * user's state on the server through its Store, and check what the screen shows once the
 * asynchronous replies arrive. The sync test binds a real SynService and steps the main looper one
 * task at a time. Stepping that way lets it see the progress labels, which a full idle would skip.
 * tearDown closes the static database adapter and stops the server.
 */
package com.velbebex.moments.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velbebex.moments.MomentsApplication;
import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.account.VelbeBexSupport;
import com.velbebex.moments.ad.AboutUsActivity;
import com.velbebex.moments.ad.ShareActivity;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.backup.BackupActivity;
import com.velbebex.moments.diary.Diary;
import com.velbebex.moments.loginRegist.AccountServiceImpl;
import com.velbebex.moments.loginRegist.LoginActivity;
import com.velbebex.moments.loginRegist.RegistActivity;
import com.velbebex.moments.syn.SynCheckTimeManager;
import com.velbebex.moments.syn.SynService;
import com.velbebex.moments.util.CalendarUtil;

import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.MomentsServer;
import server.Store;

/**
 * The settings page of a logged-in user against the replacement server: the account's VIP state
 * and quota, logging out, syncing through SynService's binder, and the buttons to other screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingAccountActivityTest {
	private static final String USER = "lee@example.com";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each test gets a new server, so accounts and notes never carry over between tests.
	 */
	private MomentsServer server;

	@Before
	public void setUp() throws Exception {
		server = new MomentsServer(0).start();
		// Saving the base URL sends all of the app's account and sync calls to this test server.
		VelbeBexSupport.saveServerUrl(app, server.getBaseUrl());
		AccountServiceImpl accounts = new AccountServiceImpl();
		// A code of 0 means the registration succeeded; the login's OAuth info is then stored for
		// the screens to use.
		assertEquals(0, accounts.registNewUser(app, USER, "pw", "en").getCode());
		OauthUtil.saveOauthLoginInfo(app, accounts.verifyUser(app, "password", USER, "pw", null));
		GetLoginInfoHelper.setLoginState(app, false);
	}

	@After
	public void tearDown() {
		// The sync test sets this static adapter. It is closed and cleared so that a later test
		// does not find an adapter that is still open.
		if (MomentsApplication.adapter != null) {
			MomentsApplication.adapter.close();
			MomentsApplication.adapter = null;
		}
		server.stop();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and runs the main looper each time, because server replies are posted
		// back to it. After 10 s it fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private SettingAccountActivity open() {
		return Robolectric.buildActivity(SettingAccountActivity.class).setup().get();
	}

	@Test
	public void theAccountShowsItsVipStateAndQuotaFromTheServer() throws Exception {
		Store.Account account = server.getStore().findByName(USER);
		// 3 MiB of usage shows as "3.0MB". The free quota is 50.0MB, and its arrival is the sign
		// that the server has answered.
		server.getStore().addUsage(account, 3 * 1024 * 1024);
		final SettingAccountActivity free = open();
		waitFor(() -> text(free, R.id.setting_month_use_max_num).equals("50.0MB"));
		assertEquals(USER, text(free, R.id.setting_account_email));
		assertEquals(app.getString(R.string.account_free), text(free, R.id.setting_account_type));
		assertEquals(app.getString(R.string.upgradeToVip), text(free, R.id.setting_vip_state_tv));
		assertEquals("3.0MB", text(free, R.id.setting_month_used_num));
		assertEquals(View.GONE, free.findViewById(R.id.setting_vip_state_iv).getVisibility());

		// A new screen is opened after the change, because the first one only loaded the account
		// once.
		server.getStore().addVipMonths(account, 2);
		final SettingAccountActivity vip = open();
		waitFor(() -> text(vip, R.id.setting_account_type).equals(app.getString(R.string.account_vip)));
		// The VIP expiry is stored in seconds, so it is multiplied by 1000 to get the milliseconds
		// that CalendarUtil uses.
		int days = CalendarUtil.getDaysForVIPExpire(account.getVipExpire() * 1000L);
		assertEquals(days + " days of VIP left", text(vip, R.id.setting_vip_state_tv));
		assertEquals(app.getString(R.string.setting_vip_renew), text(vip, R.id.setting_vip_renew_tv));
		assertEquals(View.VISIBLE, vip.findViewById(R.id.setting_vip_state_iv).getVisibility());
		assertEquals("1.0G", text(vip, R.id.setting_month_use_max_num));
		ProgressBar used = (ProgressBar) vip.findViewById(R.id.setting_month_use_num);
		// The bar counts KB: 3 MiB is 3072 KB, of a maximum of 1024 × 1024 KB (1 GiB), which is
		// shown as "1.0G".
		assertEquals(3 * 1024, used.getProgress()); // in KB
		assertEquals(1024 * 1024, used.getMax());
		// The VIP state is also saved locally through OauthUtil.
		assertEquals(1, OauthUtil.getUserVipInfo(app).getIsVip());
	}

	@Test
	public void theVipRowTellsAnUnpaidUserTheUpgradeFailedAndMakesAPaidUserVip() throws Exception {
		final SettingAccountActivity screen = open();
		waitFor(() -> text(screen, R.id.setting_month_use_max_num).equals("50.0MB"));
		// An unpaid user gets the failure dialog with a single OK button and stays free.
		screen.findViewById(R.id.setting_account_update_vip).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.upgrade_vip_failure_rem), shadowOf(failed).getMessage().toString());
		assertEquals("OK", failed.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(app.getString(R.string.account_free), text(screen, R.id.setting_account_type));

		// Once the server marks the user as paid, the same click upgrades them, and a single idle
		// of the main looper is enough.
		server.setPaid(USER, true);
		screen.findViewById(R.id.setting_account_update_vip).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.account_vip), text(screen, R.id.setting_account_type));
		assertEquals("1.0G", text(screen, R.id.setting_month_use_max_num));
		assertTrue(server.getStore().isVip(server.getStore().findByName(USER)));
	}

	@Test
	public void logOutAsksThenShowsTheLoggedOutPage() {
		SettingAccountActivity screen = open();
		screen.findViewById(R.id.setting_log_out).performClick();
		// Confirming the dialog logs out and swaps the logged-in layout for the logged-out one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(GetLoginInfoHelper.isLogin(app));
		assertEquals(View.GONE, screen.findViewById(R.id.synLoginLayout).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.setting_log_out).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.synUnLoginLayout).getVisibility());
	}

	@Test
	public void syncNowShowsProgressThenTheLastSyncTime() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Sync needs mounted storage and a connected network, so both are faked first.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
						0, true, NetworkInfo.State.CONNECTED));
		// Binding to SynService returns the binder of a service that was really created, so the
		// screen talks to it as it would on a device.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SynService.class),
				Robolectric.setupService(SynService.class).onBind(null));
		// The app reads diaries through this static adapter. One diary for the current user is
		// inserted, so there is something to upload.
		MomentsApplication.adapter = new MyDataBaseAdapter(app).open();
		MomentsApplication.adapter.insertData(new Diary(2, "Sync me", "0|fonts/snFontP2.TTF", -1, "color_01",
				"card_none", 1361, 1700000000L, 1700000000L, OauthUtil.getUserID(app), "Sync me", "2023-11",
				"wallpaper_icon"));

		SettingAccountActivity screen = open();
		// Before any sync, the "not synced yet" marker shows.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.not_syn_yet).getVisibility());
		screen.findViewById(R.id.setting_syn).performClick();
		assertEquals(app.getString(R.string.account_syning), text(screen, R.id.setting_syn));
		List<String> shown = new ArrayList<String>();
		long end = System.currentTimeMillis() + 10000;
		// One task is run at a time, and the label is recorded after each, so the passing "(100%)"
		// state is caught. When the looper is empty, the loop sleeps to give the background sync
		// time to post its next update.
		while (!text(screen, R.id.setting_syn).equals(app.getString(R.string.login_succ_syn))) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (ShadowLooper.shadowMainLooper().isIdle()) {
				Thread.sleep(10);
			} else {
				ShadowLooper.shadowMainLooper().runOneTask();
			}
			shown.add(text(screen, R.id.setting_syn));
		}
		// The recorded labels are the failure message, so a miss shows what did appear.
		assertTrue(shown.toString(), shown.contains(app.getString(R.string.account_syning) + "(100%)"));
		assertEquals(1, server.getNotes().list(OauthUtil.getUserID(app)).size());
		// The last check time is in seconds, so it is multiplied by 1000 before formatting.
		long last = new SynCheckTimeManager(app).getLastCheck();
		assertTrue(last > 0);
		assertEquals("Last sync: ", text(screen, R.id.setting_sync_time_prefix));
		assertEquals(CalendarUtil.getSynTime(last * 1000), text(screen, R.id.setting_syn_time_last));
		assertEquals(View.GONE, screen.findViewById(R.id.not_syn_yet).getVisibility());
		assertTrue(screen.findViewById(R.id.setting_syn).isEnabled());
	}

	@Test
	public void theOtherButtonsOpenTheirScreens() {
		SettingAccountActivity screen = open();
		// Each row pairs a button with the activity it must start. Every started screen is also
		// built from its intent, to show that it opens.
		Object[][] buttons = { { R.id.setting_passlock, SettingPasscodeActivity.class },
				{ R.id.setting_share, ShareActivity.class }, { R.id.setting_about_us, AboutUsActivity.class },
				{ R.id.setting_help, MomentsHelpActivity.class }, { R.id.setting_weibo, AboutMomentsActivity.class },
				{ R.id.setting_month_diary_num_enable, RemainDiaryActivity.class },
				{ R.id.setting_iap, SettingIAPActivity.class }, { R.id.setting_font, FontColorManageActivity.class },
				{ R.id.setting_backup, BackupActivity.class }, { R.id.setting_pdf, PDFShowActivity.class },
				{ R.id.setting_login, LoginActivity.class }, { R.id.setting_regist, RegistActivity.class } };
		for (Object[] button : buttons) {
			screen.findViewById((Integer) button[0]).performClick();
			Intent intent = shadowOf(screen).getNextStartedActivity();
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) button[1];
			assertEquals(type.getName(), intent.getComponent().getClassName());
			Robolectric.buildActivity(type, intent).setup();
		}
		// The two arrays line up by index: each view opens the URL at the same index.
		int[] views = { R.id.setting_rate, R.id.setting_term_service, R.id.setting_policy };
		int[] urls = { R.string.moments_google_appstore_download_url, R.string.setting_term_service_url,
				R.string.setting_policy_url };
		for (int i = 0; i < views.length; i++) {
			screen.findViewById(views[i]).performClick();
			assertEquals(app.getString(urls[i]), shadowOf(screen).getNextStartedActivity().getDataString());
		}
		screen.findViewById(R.id.setting_feedback).performClick();
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Feedback sends a mail to the support address.
		assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The back button finishes the settings page.
		screen.findViewById(R.id.btnSettingBack).performClick();
		assertTrue(screen.isFinishing());
	}
}
