/*
 * Calls each AccountService method through AccountServiceImpl against an in-process MomentsServer.
 * The server is given the app's client id and secret from resources, so the requests the app signs
 * pass its check. Tests register users as they need them and read the server's store and sent
 * mails directly to check side effects. Answer codes are compared with server.Codes constants,
 * with 0 as success. The last test points the app at a closed port to check that every call
 * answers null when the connection fails.
 */
package com.velbebex.moments.loginRegist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velbebex.moments.R;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.account.ResponseInfo;
import com.velbebex.moments.account.ResponseLoginInfo;
import com.velbebex.moments.account.VelbeBexSupport;

import java.net.ServerSocket;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Codes;
import server.MomentsServer;
import server.Store;

/**
 * Every AccountService call through AccountServiceImpl and AccountServiceDaoImpl, against the
 * replacement server started in-process on a free port, with the server setting pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServiceImplTest {
	private static final String USER = "ann@example.com";
	private static final String PASSWORD = "s3cret pass";

	private Context context;
	private MomentsServer server;
	private final AccountService service = new AccountServiceImpl();

	@Before
	public void startServer() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Matching id and secret let the server verify the app's signs. aBadSignIsRefused starts a
		// second server with another secret to show the mismatch.
		server = new MomentsServer(0, context.getString(R.string.velbebex_client_id),
				context.getString(R.string.velbebex_client_sercert)).start();
		VelbeBexSupport.saveServerUrl(context, server.getBaseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Registers USER and logs in with the "password" grant. The server's message is passed as the
	 * assertion message, so a failing code shows its reason.
	 */
	private ResponseLoginInfo register() {
		ResponseInfo registered = service.registNewUser(context, USER, PASSWORD, "en");
		assertEquals(registered.getMessage(), 0, registered.getCode());
		ResponseLoginInfo login = service.verifyUser(context, "password", USER, PASSWORD, null);
		assertEquals(login.getMessage(), 0, login.getCode());
		return login;
	}

	@Test
	public void registerThenLogInWithThePasswordAndTheRefreshToken() {
		ResponseLoginInfo login = register();
		assertNotNull(login.getAccessToken());
		assertNotNull(login.getRefreshToken());
		assertTrue(login.getExpiresIn() > 0);
		assertTrue(login.getUserId() > 0);
		assertEquals(USER, login.getEmail());

		// Saving the login and reading it back through OauthUtil returns the same id, token and
		// email. A freshly issued token is not yet expired.
		assertTrue(OauthUtil.saveOauthLoginInfo(context, login));
		assertEquals((int) login.getUserId(), OauthUtil.getUserID(context));
		assertEquals(login.getUserId(), OauthUtil.getOauthLoginInfo(context).getUserId());
		assertEquals(login.getAccessToken(), OauthUtil.getOauthAccessToken(context));
		assertEquals(USER, OauthUtil.getOauthEmail(context));
		assertFalse(OauthUtil.isAccessTokenExpired(context));

		// The refresh grant sends no name or password, only the saved refresh token. It must yield
		// a new access token for the same user.
		ResponseLoginInfo refreshed = service.verifyUser(context, "refresh_token", null, null,
				OauthUtil.getOauthRefreshToken(context));
		assertEquals(refreshed.getMessage(), 0, refreshed.getCode());
		assertNotEquals(login.getAccessToken(), refreshed.getAccessToken());
		assertEquals(login.getUserId(), refreshed.getUserId());

		// A refresh token is spent once.
		ResponseLoginInfo again = service.verifyUser(context, "refresh_token", null, null,
				login.getRefreshToken());
		assertEquals(Codes.BAD_REFRESH_TOKEN, again.getCode());
		assertNull(again.getAccessToken());
	}

	@Test
	public void aBadSignIsRefused() throws Exception {
		// A sign altered on the way.
		ResponseInfo tampered = new AccountServiceDaoImpl().sendRegistNewUserRequest(context,
				context.getString(R.string.velbebex_client_id), "0123456789abcdef0123456789abcdef",
				"1700000000", "123", USER, PASSWORD, "en");
		// The DAO is called directly with a fixed sign, timestamp and nonce instead of computed
		// ones. It is refused with BAD_SIGN, and no user is stored.
		assertEquals(Codes.BAD_SIGN, tampered.getCode());
		assertNull(server.getStore().findByName(USER));

		// A server given another secret refuses the app's signs.
		MomentsServer other = new MomentsServer(0,
				context.getString(R.string.velbebex_client_id), "another secret").start();
		// try/finally stops the second server even when an assertion fails; the first is still
		// stopped in stopServer.
		try {
			VelbeBexSupport.saveServerUrl(context, other.getBaseUrl());
			assertEquals(Codes.BAD_SIGN, service.registNewUser(context, USER, PASSWORD, "en").getCode());
			assertEquals(Codes.BAD_SIGN,
					service.getAPPVersionInfo(context, "en", AccountService.DEVICE_ANDROID).getCode());
		} finally {
			other.stop();
		}
	}

	@Test
	public void userInfoIsReadBackAndCached() {
		ResponseLoginInfo login = register();
		// A new user is not VIP, has no expiry and no usage, and has the free quota as total.
		ResponseUserInfo info = service.getUserInfo(context, login.getAccessToken());
		assertEquals(info.getMessage(), 0, info.getCode());
		assertEquals(0, info.getUserInfo().getIsVip());
		assertEquals(0L, info.getUserInfo().getVipExpire());
		assertEquals(0L, info.getUserInfo().getUsage());
		assertEquals(Store.FREE_QUOTA, info.getUserInfo().getTotal());

		// The account screen draws the cache before the answer comes: never null.
		assertEquals(0L, OauthUtil.getUserVipInfo(context).getTotal());
		// Before this save the cached info reads 0 total; after it the cache returns FREE_QUOTA,
		// and isNoUploadDiary then reads false.
		OauthUtil.saveUserVipInfo(context, info.getUserInfo());
		assertEquals(Store.FREE_QUOTA, OauthUtil.getUserVipInfo(context).getTotal());
		assertFalse(OauthUtil.isNoUploadDiary(context));

		// A token the server never issued is refused with BAD_ACCESS_TOKEN.
		assertEquals(Codes.BAD_ACCESS_TOKEN, service.getUserInfo(context, "not-a-token").getCode());
	}

	@Test
	public void aVipUpgradeIsRefusedUntilTheUserHasPaid() throws Exception {
		ResponseLoginInfo login = register();
		ResponseUpgradeInfo unpaid = service.upgradeVIP(context, login.getAccessToken(), "1");
		// An unpaid user is refused with UNPAID, and the user stays non-VIP.
		assertEquals(Codes.UNPAID, unpaid.getCode());
		assertEquals(0, service.getUserInfo(context, login.getAccessToken()).getUserInfo().getIsVip());

		assertTrue(server.setPaid(USER, true));
		// In seconds, like the server's expiry. An expiry of at least before + VIP_MONTH_SECONDS
		// means a month counted from the upgrade.
		long before = System.currentTimeMillis() / 1000L;
		ResponseUpgradeInfo upgraded = service.upgradeVIP(context, login.getAccessToken(), "1");
		assertEquals(upgraded.getMessage(), 0, upgraded.getCode());
		assertEquals(1, upgraded.getIsVip());
		assertTrue(upgraded.getVipExpire() >= before + Store.VIP_MONTH_SECONDS);
		assertEquals(Store.VIP_QUOTA, upgraded.getTotal());

		// The user info then reports the same VIP state and expiry that the upgrade returned.
		ResponseUserInfo info = service.getUserInfo(context, login.getAccessToken());
		assertEquals(1, info.getUserInfo().getIsVip());
		assertEquals(upgraded.getVipExpire(), info.getUserInfo().getVipExpire());
	}

	@Test
	public void theAppVersionIsReadAndSavedThroughVelbeBexSupport() {
		server.setAppVersion(new MomentsServer.AppVersion(7, "1.7.0", "Faster sync.", "New version",
				"Moments 1.7.0 is out."));
		// Version code 7 is newer than the installed code 1.
		ResponseAppVersion version = service.getAPPVersionInfo(context, "en", "2");
		assertEquals(version.getMessage(), 0, version.getCode());
		assertEquals("1.7.0", version.getVersion());
		assertEquals(7, version.getVersionCode());

		// Nothing is saved yet, so no new version is reported. Saving version 7 turns it on and
		// stores the alert title and texts.
		assertFalse(VelbeBexSupport.hasNewAppVersion(context));
		assertTrue(VelbeBexSupport.saveCurrentAppUpgradeVersionInfo(context, version));
		assertTrue(VelbeBexSupport.hasNewAppVersion(context));
		assertEquals("1.7.0", VelbeBexSupport.getAppUpgradeVersion(context));
		assertEquals("Faster sync.", VelbeBexSupport.getAppUpgradeContent(context));
		assertEquals("New version", VelbeBexSupport.getAppUpgradeAlertTitle(context));
		assertEquals("Moments 1.7.0 is out.", VelbeBexSupport.getAppUpgradeAlertContent(context));

		// The installed version (versionCode 1) is not newer than itself.
		server.setAppVersion(new MomentsServer.AppVersion(1, "1.0", "", "Moments", ""));
		assertTrue(VelbeBexSupport.saveCurrentAppUpgradeVersionInfo(context,
				service.getAPPVersionInfo(context, "zh-Hans", "2")));
		assertFalse(VelbeBexSupport.hasNewAppVersion(context));
	}

	@Test
	public void aVerificationCodeIsMailed() {
		register();
		// The mailed body must contain a six-digit code. An unknown address gets BAD_CREDENTIALS
		// and no mail.
		ResponseInfo sent = service.verifyEmail(context, USER, 1);
		assertEquals(sent.getMessage(), 0, sent.getCode());
		List<Store.Mail> mails = server.getStore().mailsTo(USER);
		assertEquals(1, mails.size());
		assertTrue(mails.get(0).body, mails.get(0).body.matches("(?s).*code is \\d{6}.*"));

		assertEquals(Codes.BAD_CREDENTIALS, service.verifyEmail(context, "nobody@example.com", 1).getCode());
	}

	@Test
	public void aResetPasswordIsMailedAndLogsIn() {
		register();
		ResponseInfo reset = service.sendResetPasswordRequest(context, USER, "en");
		assertEquals(reset.getMessage(), 0, reset.getCode());
		List<Store.Mail> mails = server.getStore().mailsTo(USER);
		// The new password is taken from the last mail to USER. After the reset the old password
		// fails and the mailed one logs in.
		Matcher password = Pattern.compile("password is (\\S+)").matcher(mails.get(mails.size() - 1).body);
		assertTrue(password.find());

		assertEquals(Codes.BAD_CREDENTIALS,
				service.verifyUser(context, "password", USER, PASSWORD, null).getCode());
		assertEquals(0, service.verifyUser(context, "password", USER, password.group(1), null).getCode());
		assertEquals(Codes.BAD_CREDENTIALS,
				service.sendResetPasswordRequest(context, "nobody@example.com", "en").getCode());
	}

	@Test
	public void thePasswordIsChangedWithTheAccessToken() {
		ResponseLoginInfo login = register();
		// A wrong current password is refused before anything changes.
		assertEquals(Codes.BAD_CREDENTIALS,
				service.changePassword(context, login.getAccessToken(), "wrong", "new pass").getCode());

		ResponseInfo changed = service.changePassword(context, login.getAccessToken(), PASSWORD, "new pass");
		assertEquals(changed.getMessage(), 0, changed.getCode());
		// The old tokens are revoked.
		assertEquals(Codes.BAD_ACCESS_TOKEN, service.getUserInfo(context, login.getAccessToken()).getCode());
		// After the change only the new password logs in.
		assertEquals(Codes.BAD_CREDENTIALS,
				service.verifyUser(context, "password", USER, PASSWORD, null).getCode());
		assertEquals(0, service.verifyUser(context, "password", USER, "new pass", null).getCode());
	}

	@Test
	public void aNetworkFailureAnswersNull() throws Exception {
		int closedPort;
		// Binding a ServerSocket to port 0 and closing it yields a port with nothing listening, so
		// every request fails to connect. Each call then answers null rather than a response with
		// an error code.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		VelbeBexSupport.saveServerUrl(context, "http://127.0.0.1:" + closedPort);
		assertNull(service.getAPPVersionInfo(context, "en", "2"));
		assertNull(service.getUserInfo(context, "token"));
		assertNull(service.upgradeVIP(context, "token", "1"));
		assertNull(service.verifyUser(context, "password", USER, PASSWORD, null));
		assertNull(service.registNewUser(context, USER, PASSWORD, "en"));
	}
}
