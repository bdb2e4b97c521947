/*
 * Shows the about screen with the installed version and, when newer version info is stored, an
 * upgrade button and a list of changes. The layout comes from the theme skin, with the built-in
 * layout as a fallback, and init wires up the views. initAllViewContent fills the screen from
 * stored upgrade info, and checkAppVersion fetches the latest version info on a worker thread when
 * a network is present. Once that info is saved, initAllViewContent runs again on the main thread
 * through mHandler. The screen therefore first shows the cached state and then refreshes it.
 */
package com.velbebex.moments.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.account.VelbeBexSupport;
import com.velbebex.moments.loginRegist.AccountService;
import com.velbebex.moments.loginRegist.AccountServiceImpl;
import com.velbebex.moments.loginRegist.ResponseAppVersion;
import com.velbebex.moments.theme.ThemeUtil;
import com.velbebex.moments.util.LanguageUtil;
import com.velbebex.moments.util.NetworkUtil;
import com.velbebex.moments.util.StringUtils;
import com.velbebex.moments.util.Util;

public class AboutMomentsActivity extends BaseActivity {
	private static final String TAG = "AboutMomentsActivity";
	Button btnUpgrade;
	Button btnVisit;
	Button btnBack;
	
	TextView tvTitle;
	TextView tvVersion;
	TextView tvContent;
	
	RelativeLayout rootLayout;
	RelativeLayout topLayout;
	
	/**
	 * Created with the activity on the main thread, so runnables posted from the worker run where
	 * views may be changed.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		FlurryAgent.logEvent("settings_AboutMoments");
		
		// Asks the theme for a skinned view for this screen; a null view, or a failure when
		// setting it, falls back to the built-in layout.
		View view = ThemeUtil.getSkinLayoutByActivity(this, 1010);
		if (view != null) {
			try {
				setContentView(view);
			} catch (Exception e) {
				setContentView(R.layout.moments_setting_about_moment);
			}
		} else {
			setContentView(R.layout.moments_setting_about_moment);
		}
		
		// If init throws, for instance because a view is missing from the skinned layout and init
		// dereferences the null, the built-in layout is set and init runs again; a second failure
		// propagates.
		try {
			init();
		} catch (Exception e) {
			setContentView(R.layout.moments_setting_about_moment);
			init();
		}
	}
	
	private void init() {
		btnUpgrade = (Button) findViewById(R.id.btnWeibo);
		btnVisit = (Button) findViewById(R.id.btnVisit);
		
		rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		topLayout = (RelativeLayout) findViewById(R.id.topLayout);
		
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvVersion = (TextView)findViewById(R.id.tvVersion);
		tvContent = (TextView)findViewById(R.id.tvContent);
		
		//配置点击监听
		btnBack = (Button)this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutMomentsActivity.this.finish();
			}
		});
		
		btnUpgrade.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("settings_AboutMoments_update");
				// Opens the store address from a string resource with ACTION_VIEW, so any app that
				// handles that URI can show it.
				Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AboutMomentsActivity.this.getString(R.string.moments_google_appstore_download_url)));
				AboutMomentsActivity.this.startActivity(mIntent);
			}
		});
		
		btnVisit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(AboutMomentsActivity.this, NewFeatureShowActivity.class);
				mIntent.putExtra("start_type", 1020);
				AboutMomentsActivity.this.startActivity(mIntent);
			}
		});
		
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			String versionName = info.versionName;
			// Swaps the APP_VERSION token in the resource text for the installed versionName.
			String text = this.getString(R.string.setting_moments_version_text)
					.replace("APP_VERSION", versionName);
			tvVersion.setText(text);
		} catch (NameNotFoundException e) {
			Log.e(TAG, "NameNotFoundException:current app package name not exists.");
		}
		
		initAllViewContent();
		checkAppVersion();
	}
	
	/**
	 * Depends only on stored upgrade info, so it can run again after new info is saved. With an
	 * upgrade, the button shows the stored version in place of VERSION_NAME, the change list is
	 * replaced only by non-empty content, and the second button shows the new-feature label.
	 * Without an upgrade, the upgrade button is hidden and the second button shows the about
	 * title.
	 */
	private void initAllViewContent() {
		boolean hasNewAppUpgradeInfo = VelbeBexSupport.hasNewAppVersion(this);
		if (hasNewAppUpgradeInfo) { //有新版本
			String appVersion = VelbeBexSupport.getAppUpgradeVersion(this);
			String upgradeText = this.getString(R.string.setting_moments_upgrade_app_text).
					replace("VERSION_NAME", appVersion);
			btnUpgrade.setText(upgradeText);
			btnUpgrade.setVisibility(View.VISIBLE);
			
			String content = VelbeBexSupport.getAppUpgradeContent(this);
			if (!StringUtils.isEmpty(content)) {
				tvContent.setText(content);
			}
			btnVisit.setText(R.string.setting_moments_new_feature_text);
		} else {
			btnUpgrade.setVisibility(View.GONE);
			btnVisit.setText(R.string.setting_about_moments_title_text);
		}
	}
	
	private void checkAppVersion() {
		// With no network, no request is made and the cached state stays on screen.
		if (NetworkUtil.existNetwork(this)) {
			new Thread(){
				public void run() {
					AccountService as = new AccountServiceImpl();
					ResponseAppVersion response = as.getAPPVersionInfo(AboutMomentsActivity.this,
							LanguageUtil.getCurrentLanguage(), 
							"2");
					// Code 0 counts as success, and the screen refreshes only when saving reports
					// true; any other outcome is only logged.
					if (response != null && response.getCode() == 0) {
						boolean isSaved = VelbeBexSupport.saveCurrentAppUpgradeVersionInfo(AboutMomentsActivity.this, response);
						if (isSaved) {
							mHandler.post(new Runnable() { 
								@Override
								public void run() {
									initAllViewContent();
								}
							});
						}
					} else {
						if (response != null) {
							Log.w(TAG, "checkAppVersion:fail->code:"+response.getCode()+",message:"+response.getMessage());
						} else { //网络错误
							Log.w(TAG, "checkAppVersion:fail->network error.");
						}
					}
				}
			}.start();
		}
	}
	
	/**
	 * 监听手机返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (event.getKeyCode()){
	        case KeyEvent.KEYCODE_BACK: 
	        	this.finish();
	        	// Build.VERSION.SDK is a string, so it is parsed before the comparison; the
	        	// transition set after finish applies to this screen's exit.
	        	if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
	            }
	        	break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		Log.v("nanoha", "onDestory AboutMomentsActivity");
		Util.unbindDrawables(findViewById(R.id.rootLayout));
		System.gc();
	};
}
