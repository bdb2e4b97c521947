/*
 * Bound service whose single binder checks for an app update on a worker thread and tells a
 * listener about a newer version. A client binds, sets its OnAppUpgradeListener on the binder,
 * then calls checkAppUpgradeInfo. The listener is read only after the request, so it must be set
 * by then. The worker saves the fetched info through VelbeBexSupport and asks it whether a newer
 * version exists. Only then does it call the listener, from the worker thread.
 */
package com.velbebex.moments.home;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.velbebex.moments.account.VelbeBexSupport;
import com.velbebex.moments.loginRegist.AccountService;
import com.velbebex.moments.loginRegist.AccountServiceImpl;
import com.velbebex.moments.loginRegist.ResponseAppVersion;
import com.velbebex.moments.util.LanguageUtil;
import com.velbebex.moments.util.NetworkUtil;

public class AppUpgradeService extends Service {

	private static final String TAG = "AppUpgradeService";

	/**
	 * Created on first bind and kept for the service's life, so every bind in that time gets the
	 * same binder and the same listener.
	 */
	UpgradeBinder upgradeBinder;

	@Override
	public IBinder onBind(Intent intent) {
		return getUpgradeBinderInstance();
	}

	private UpgradeBinder getUpgradeBinderInstance() {
		if (upgradeBinder == null) {
			upgradeBinder = new UpgradeBinder();
		}
		return upgradeBinder;
	}

	class UpgradeBinder extends Binder {

		private OnAppUpgradeListener onAppUpgradeListener;

		public OnAppUpgradeListener getOnAppUpgradeListener() {
			return onAppUpgradeListener;
		}

		public void setOnAppUpgradeListener(
				OnAppUpgradeListener onAppUpgradeListener) {
			this.onAppUpgradeListener = onAppUpgradeListener;
		}

		/**
		 * Does nothing, and calls no listener, when there is no network or the show-count check
		 * returns false.
		 */
		public void checkAppUpgradeInfo() {
			boolean isNetworkAvaiable = NetworkUtil
					.existNetwork(AppUpgradeService.this);
			if (isNetworkAvaiable) {
				boolean isShow = VelbeBexSupport.isShowAppUpgradeShowCount(AppUpgradeService.this);
				if (isShow) {
					// The version request runs on its own thread; MainActivity calls this from
					// onServiceConnected, which runs on the main thread.
					new Thread() {
						@Override
						public void run() {
							AccountService accountService = new AccountServiceImpl();
							// check current version info
							String language = LanguageUtil.getCurrentLanguage();
							ResponseAppVersion response = accountService
									.getAPPVersionInfo(AppUpgradeService.this,
											language, "2");
							// Only code 0 counts as success; a failure still falls through to the
							// new-version check below.
							if (response != null && response.getCode() == 0) {
								// in here save response
								VelbeBexSupport
										.saveCurrentAppUpgradeVersionInfo(
												AppUpgradeService.this,
												response);
								// save show count
								VelbeBexSupport.saveAppUpgradeShowCount(
										AppUpgradeService.this, true);
							} else {
								if (response != null) {
									Log.w(TAG, "get app version fail:code->"
											+ response.getCode()
											+ ",message->"
											+ response.getMessage());
								} else {
									Log.w(TAG, "get app version fail:network error.");
								}
							}
							// need show user?
							boolean hasNewAppUpgrade = VelbeBexSupport
									.hasNewAppVersion(AppUpgradeService.this);
							// need show user and listener not null; the field is read once, since a
							// client may change it meanwhile
							OnAppUpgradeListener listener = onAppUpgradeListener;
							// The callback runs on this worker thread, so a listener must move UI
							// work to the main thread itself.
							if (hasNewAppUpgrade
									&& listener != null) {
								// notice UI preform display client
								listener
										.showAppUpgradeRem(true);
								// save show count
								VelbeBexSupport
										.saveAppUpgradeShowCount(
												AppUpgradeService.this, false);
							}
						}
					}.start();
				}
			}
		}

	}

}
