/*
 * Checks what SynErrorActivity does with the error code it is started with. Each case builds the
 * activity through Robolectric with the code as an extra, then reads the newest dialog's message,
 * clicks one of its buttons and checks what was started or finished. Code 106 first clears a
 * stored login, then its positive button leads to LoginActivity. Server code 200 gets its own
 * message and a neutral button that closes. Code 206 gets the generic message, and 112 closes at
 * once.
 */
package com.velbebex.moments.syn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.account.ResponseLoginInfo;
import com.velbebex.moments.loginRegist.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The dialog SynService opens on a failed sync, by its "error_code". */
@RunWith(RobolectricTestRunner.class)
public class SynErrorActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Runs create, start and resume through setup(), so the dialog is already showing when the
	 * activity is returned.
	 */
	private Activity open(int code) {
		Intent intent = new Intent(app, SynErrorActivity.class).putExtra(SynErrorActivity.SYN_ERROR_CODE_KEY, code);
		return Robolectric.buildActivity(SynErrorActivity.class, intent).setup().get();
	}

	@Test
	public void code106LogsOutAndOffersLoginActivity() {
		// A token and a login state are stored first, so the assertions below show that code 106
		// removes them rather than finding them absent.
		OauthUtil.saveOauthLoginInfo(app, new ResponseLoginInfo(0, null, "token", "refresh", 3600, 7, "ann@example.com"));
		GetLoginInfoHelper.setLoginState(app, false);

		Activity screen = open(106);
		assertFalse(GetLoginInfoHelper.isLogin(app));
		assertNull(OauthUtil.getOauthAccessToken(app));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.need_login_message), shadowOf(dialog).getMessage().toString());
		// The click's work is queued on the main looper, and idling it runs that work before the
		// started intent is read.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent login = shadowOf(screen).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// LoginActivity is told how it was reached through "start_type", which the dialog sets to
		// 299.
		assertEquals(299, login.getIntExtra("start_type", 0));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aServerCodeShowsItsMessageAnUnknownOneTheGenericOneAndNoSpaceCloses() {
		Activity screen = open(200);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.error_code_200), shadowOf(dialog).getMessage().toString());
		// The neutral button is the only one pressed for a server code, and it ends the screen.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());

		// Code 206 has no message of its own, so it falls back to error_code_unknown.
		open(206);
		assertEquals(app.getString(R.string.error_code_unknown),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		// For 112 no dialog is awaited, because the activity is already finishing when setup()
		// returns.
		assertTrue(open(112).isFinishing());
	}
}
