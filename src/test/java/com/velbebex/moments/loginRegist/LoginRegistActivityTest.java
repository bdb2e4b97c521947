/*
 * Runs the log-in and register screens end to end against a MomentsServer built fresh for each
 * test, whose base URL is saved so the app's account code sends its requests there. submit fills
 * the user name and password fields, clicks one button, and pumps the main looper until the screen
 * finishes or a new toast appears. assertLoggedIn checks the closed screen and the stored account
 * values against the server's own store. The tests cover registering, which also claims a diary
 * saved with no account, then logging in, each kind of refusal, and a forgotten-password mail.
 */
package com.velbebex.moments.loginRegist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.account.VelbeBexSupport;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.diary.Diary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.MomentsServer;

/** The log-in and register screens, as the other screens start them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegistActivityTest {
	private static final String USER = "ann@example.com";
	private static final String PASSWORD = "s3cret";

	private final Context app = RuntimeEnvironment.getApplication();
	private MomentsServer server;

	@Before
	public void startServer() throws Exception {
		// The server gets the client id and secret the app reads from its own resources, so both
		// sides hold the same pair; it is given 0 as its first argument.
		server = new MomentsServer(0, app.getString(R.string.velbebex_client_id),
				app.getString(R.string.velbebex_client_sercert)).start();
		// The URL is read from the started server and saved through the app's own helper, which is
		// how the screens find it.
		VelbeBexSupport.saveServerUrl(app, server.getBaseUrl());
	}

	@After
	public void stopServer() {
		// Each test starts its own server in startServer, and stopping it here keeps one from
		// outliving its test.
		server.stop();
	}

	/**
	 * Runs the screen through its whole setup lifecycle with one int extra under the given key;
	 * each screen reads its start type from a key of its own.
	 */
	private static Activity open(Class<? extends Activity> type, String extra) {
		return Robolectric.buildActivity(type, new Intent().putExtra(extra, 299)).setup().get();
	}

	/** Fills the two fields and clicks, then waits until the screen closes or tells something. */
	private static String submit(Activity screen, int button, String user, String password)
			throws InterruptedException {
		((EditText) screen.findViewById(R.id.etUserName)).setText(user);
		((EditText) screen.findViewById(R.id.etPassword)).setText(password);
		// Counting toasts before the click lets the loop tell a new toast from one that an earlier
		// submit left behind.
		int toasts = ShadowToast.shownToastCount();
		screen.findViewById(button).performClick();
		// At most 500 rounds of 20 ms, about 10 seconds; each round sleeps and then runs the work
		// posted to the main looper, so an answer that arrives late still reaches the screen.
		for (int i = 0; i < 500 && !screen.isFinishing() && ShadowToast.shownToastCount() == toasts; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Null means no new toast appeared, as when the screen finished without a word; otherwise
		// the newest toast's text.
		return ShadowToast.shownToastCount() == toasts ? null : ShadowToast.getTextOfLatestToast();
	}

	private void assertLoggedIn(Activity screen) {
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(GetLoginInfoHelper.isLogin(app));
		assertEquals(USER, OauthUtil.getOauthEmail(app));
		// The stored user id must be the id the server's store holds for that name, not merely
		// some value.
		assertEquals(server.getStore().findByName(USER).id, OauthUtil.getUserID(app));
		assertNotNull(OauthUtil.getOauthAccessToken(app));
	}

	@Test
	public void registerThenLogIn() throws Exception {
		MyDataBaseAdapter db = new MyDataBaseAdapter(app);
		db.open();
		// A diary saved before any account exists; after registering, its user id column must hold
		// the new account's id.
		long guestDiary = db.insertData(new Diary());
		Activity regist = open(RegistActivity.class, "regist_start_type");
		assertEquals(null, submit(regist, R.id.btnRegist, USER, PASSWORD));
		assertLoggedIn(regist);
		Cursor row = db.fetchData(guestDiary);
		assertTrue(row.moveToFirst());
		assertEquals(OauthUtil.getUserID(app), row.getLong(row.getColumnIndex(MyDataBaseAdapter.KEY_USERID)));
		row.close();
		db.close();

		GetLoginInfoHelper.setLoginState(app, true);
		Activity login = open(LoginActivity.class, "start_type");
		assertEquals(null, submit(login, R.id.btnLogin, USER, PASSWORD));
		assertLoggedIn(login);
	}

	@Test
	public void refusalsAreToldAndKeepTheScreen() throws Exception {
		Activity regist = open(RegistActivity.class, "regist_start_type");
		assertEquals(app.getString(R.string.regist_bad_email_rem),
				submit(regist, R.id.btnRegist, "ann.example.com", PASSWORD));
		assertEquals(app.getString(R.string.login_empty_rem), submit(regist, R.id.btnRegist, USER, ""));
		// Only this third try has a well-formed address and a password, so it registers without
		// any toast.
		assertEquals(null, submit(regist, R.id.btnRegist, USER, PASSWORD));
		GetLoginInfoHelper.setLoginState(app, true);
		regist = open(RegistActivity.class, "regist_start_type");
		// The upper-cased name with another password is still refused as taken, so the name check
		// ignores case.
		assertEquals(app.getString(R.string.regist_user_exists_rem),
				submit(regist, R.id.btnRegist, USER.toUpperCase(), "other"));
		assertFalse(regist.isFinishing());

		Activity login = open(LoginActivity.class, "start_type");
		assertEquals(app.getString(R.string.login_wrong_rem), submit(login, R.id.btnLogin, USER, "wrong"));
		assertEquals(app.getString(R.string.login_empty_rem), submit(login, R.id.btnLogin, "", PASSWORD));
		// With no active network, credentials that would work get the no-network toast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertEquals(app.getString(R.string.login_no_network_rem), submit(login, R.id.btnLogin, USER, PASSWORD));
		assertFalse(login.isFinishing());
		// After the refusals the app must hold no login and no access token.
		assertFalse(GetLoginInfoHelper.isLogin(app));
		assertEquals(null, OauthUtil.getOauthAccessToken(app));
	}

	@Test
	public void forgottenPasswordMailsANewOne() throws Exception {
		// The account is put straight into the server's store, not made through the register
		// screen.
		server.getStore().register(USER, PASSWORD, USER);
		Activity login = open(LoginActivity.class, "start_type");
		assertEquals(app.getString(R.string.login_reset_pass_sent_rem),
				submit(login, R.id.tvForgetPass, USER, ""));
		// Exactly one mail reaches the address for one request.
		assertEquals(1, server.getStore().mailsTo(USER).size());
		// The old password is refused once the reset has been sent.
		assertEquals(app.getString(R.string.login_wrong_rem), submit(login, R.id.btnLogin, USER, PASSWORD));
	}
}
