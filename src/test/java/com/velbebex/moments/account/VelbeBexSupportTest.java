package com.velbebex.moments.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velbebex.moments.loginRegist.ResponseAppVersion;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The account settings: the server setting and the URLs built from it, the upgrade reminder's
 * show count as AppUpgradeService and MainActivity use it, and the log-in state.
 */
@RunWith(RobolectricTestRunner.class)
public class VelbeBexSupportTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void theWeatherTextUrlTakesTheHostFromTheSettingAndEncodesTheStatus() {
		assertEquals("http://api.velbebex.com/iPhone/MM/text.php?weather=Sunny&language=en",
				VelbeBexSupport.getWeatherTextUrl(context, "Sunny", "en"));
		VelbeBexSupport.saveServerUrl(context, "http://127.0.0.1:9000");
		assertEquals("http://127.0.0.1:9000/iPhone/MM/text.php?weather=Partly+Cloudy&language=zh-Hans",
				VelbeBexSupport.getWeatherTextUrl(context, "Partly Cloudy", "zh-Hans"));
		assertEquals("http://127.0.0.1:9000/weather/forecast?location=New+York",
				VelbeBexSupport.getForecastUrl(context, "New York"));
	}

	/** What AppUpgradeService.checkAppUpgradeInfo does after a check that found a version. */
	private boolean serviceCheck(ResponseAppVersion found) {
		if (!VelbeBexSupport.isShowAppUpgradeShowCount(context)) {
			return false;
		}
		VelbeBexSupport.saveCurrentAppUpgradeVersionInfo(context, found);
		VelbeBexSupport.saveAppUpgradeShowCount(context, true);
		if (!VelbeBexSupport.hasNewAppVersion(context)) {
			return false;
		}
		// The dialog is posted, and the count saved at once, before the posted runnable runs.
		VelbeBexSupport.saveAppUpgradeShowCount(context, false);
		// MainActivity.showAppUpgradeRem's runnable asks again.
		return VelbeBexSupport.isShowAppUpgradeShowCount(context);
	}

	@Test
	public void aNewVersionFoundByTheServiceStillShowsItsDialog() {
		ResponseAppVersion v2 = new ResponseAppVersion(0, "ok", "1.1", 2, "notes", "title", "text");
		assertTrue(serviceCheck(v2));
		assertEquals(1, VelbeBexSupport.getAppUpgradeShowCount(context));
		// Once a day for the same version.
		assertFalse(serviceCheck(v2));
		assertFalse(VelbeBexSupport.isShowAppUpgradeShowCount(context));

		// A newer version starts its own count.
		ResponseAppVersion v3 = new ResponseAppVersion(0, "ok", "1.2", 3, "notes", "title", "text");
		VelbeBexSupport.saveCurrentAppUpgradeVersionInfo(context, v3);
		VelbeBexSupport.saveAppUpgradeShowCount(context, true);
		assertTrue(VelbeBexSupport.isShowAppUpgradeShowCount(context));
		assertTrue(serviceCheck(v3));
	}

	@Test
	public void theLogInStateArgumentMeansLoggedOut() {
		assertFalse(GetLoginInfoHelper.isLogin(context));
		OauthUtil.saveOauthLoginInfo(context, new ResponseLoginInfo(0, "ok", "a", "r", 3600, 42, "x@example.com"));
		GetLoginInfoHelper.setLoginState(context, false);
		assertTrue(GetLoginInfoHelper.isLogin(context));
		assertEquals(42, OauthUtil.getUserID(context));

		GetLoginInfoHelper.setLoginState(context, true);
		assertFalse(GetLoginInfoHelper.isLogin(context));
		assertEquals(-1, OauthUtil.getUserID(context));
		assertNull(OauthUtil.getOauthAccessToken(context));
		assertEquals(-1L, OauthUtil.getOauthLoginInfo(context).getUserId());
		assertNotNull(OauthUtil.getUserVipInfo(context));
	}

}
