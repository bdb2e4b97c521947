/*
 * Drives the account settings screen: it switches between logged-in and logged-out layouts, shows
 * VIP status and storage quota, runs manual sync, and opens the other settings screens. onCreate
 * inflates a themed or default layout, finds the views, wires listeners and calls init, in that
 * order, because listeners and init use the view fields. User and upgrade info reach the views as
 * messages posted to mHandler from worker threads, so view changes stay on the main thread. While
 * logged in, the activity binds SynService in onResume and unbinds it in onStop. The binder
 * reports sync progress, completion and failure back through the RefreshSynProgressListener
 * methods.
 */
package com.velbebex.moments.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.MomentsApplication;
import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.account.ServerUserInfo;
import com.velbebex.moments.account.VelbeBexSupport;
import com.velbebex.moments.ad.AboutUsActivity;
import com.velbebex.moments.ad.ShareActivity;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.backup.BackupActivity;
import com.velbebex.moments.loginRegist.AccountService;
import com.velbebex.moments.loginRegist.AccountServiceImpl;
import com.velbebex.moments.loginRegist.LoginActivity;
import com.velbebex.moments.loginRegist.RegistActivity;
import com.velbebex.moments.loginRegist.ResponseAppVersion;
import com.velbebex.moments.loginRegist.ResponseUpgradeInfo;
import com.velbebex.moments.loginRegist.ResponseUserInfo;
import com.velbebex.moments.syn.RefreshSynProgressListener;
import com.velbebex.moments.syn.SynCheckTimeManager;
import com.velbebex.moments.syn.SynService;
import com.velbebex.moments.theme.ThemeUtil;
import com.velbebex.moments.util.CalendarUtil;
import com.velbebex.moments.util.DecimalUtil;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.LanguageUtil;
import com.velbebex.moments.util.NetworkUtil;
import com.velbebex.moments.util.Util;

import java.util.Calendar;
import java.util.Locale;

/**
 * Silences the lint warning for the anonymous Handler subclass in mHandler, which keeps a
 * reference to this activity.
 */
@SuppressLint("HandlerLeak") 
public class SettingAccountActivity extends BaseActivity implements RefreshSynProgressListener{
	/**
	 * Request codes for startActivityForResult; onActivityResult handles both the same way,
	 * reloading the account once either screen returns RESULT_OK.
	 */
	private static final int REQUEST_CODE_LOGIN = 100;
	private static final int REQUEST_CODE_REGIST = 200;
	private static final String TAG = "SettingActivity.this";
	/**
	 * Minimum time, 5000 ms, that the sync button stays disabled after a tap that onSynStart
	 * refused.
	 */
	public static final long SYN_DELAY_MILLIS = 5 * 1000;
	LinearLayout btnWeiboShare, btnFeedBack;
	//account login and syn
	LinearLayout loginSucLayout,unLoginLayout;
	//Account info
	Button btnLogout;
	LinearLayout btnRegist;
	LinearLayout btnLogin;
	TextView tvAccountEmail;
	TextView tvAccountType;
	TextView vipState,tvVipRenew;
	LinearLayout btnUpgradeVip;
	ProgressBar pbMonthUsedNum;
	TextView tvMonthUseMaxNum;
	TextView tvMonthUsedNum;
	TextView tvMonthHasDays;
	Button btnGetDiaryNum;
	ImageView ivVipIcon;
	//set password
	LinearLayout btnPassCode;
	ImageView ivSetPassProtectState;
	TextView tvPassProtectState;
	//more setting info
	CheckBox btnSynOnlyWifi;
	CheckBox btnAutoSyn;
	Button btnRate;
	Button btnHelp;
	Button btnAboutUs;
	Button btnTermService;
	Button btnPolicy;
	Button btnCheckUpdate;
	Button btnClearCache;
	LinearLayout btnMomentWeibo;//Moments for Weibo
	Button btnSettingBack;//back
	Button btnSetIAP;//IAP
	Button btnSetFont;
	Button btnBackup;
	Button btnExpPDF;
	/**
	 * Quota left, total minus usage, in the unit getUseNumStr formats as bytes; stays 0 until user
	 * or upgrade info arrives, and is passed to RemainDiaryActivity.
	 */
	private long remainCapacity = 0;
	/**
	 * Refreshed from the latest user info or upgrade response before the VIP views are drawn.
	 */
	boolean isVip;
	/**
	 * Built with the no-argument constructor while the activity is created on the main thread, so
	 * handleMessage runs there and may touch views. Codes: 0 logs a string, 1 applies a
	 * ResponseUserInfo, 2 applies a ResponseUpgradeInfo.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 0://show log message
					String logMessage = msg.obj.toString();
					Log.d(TAG, logMessage);
				break;
				case 1://init user syn info
					//set user info
					ResponseUserInfo responseUserInfo = (ResponseUserInfo)msg.obj;
					Log.d(TAG, responseUserInfo.toString());
					initSettingLoginInfo(responseUserInfo);
				break;
				case 2://upgrade vip info
					//upgrade user to vip;
					ResponseUpgradeInfo info = (ResponseUpgradeInfo)msg.obj;
					// A missing response or any nonzero result code counts as a failed upgrade and
					// only shows the failure dialog.
					if(info == null 
							|| info.getCode() != 0){
						showUpgradeFailDialog();
					}else{
						isVip = info.getIsVip() == 1;
						// Any locale whose language is not "zh" gets the English " days" suffix
						// below; Chinese gets the Chinese suffix.
						boolean language_is_english = Locale.getDefault().getLanguage().equalsIgnoreCase("zh")?false:true;
						if(isVip){
							tvAccountType.setText(R.string.account_vip);
							long vipExpire = info.getVipExpire();
							// The server expiry is in seconds; multiplying by 1000 gives the
							// milliseconds CalendarUtil takes.
							int days = CalendarUtil.getDaysForVIPExpire(vipExpire*1000L);
							String strTemp = getString(R.string.days_remaining_for_vip);
							// Replaces the REMAIN_DAYS placeholder in the localized text with the
							// day count.
							strTemp = strTemp.replaceAll("REMAIN_DAYS", String.valueOf(days));
							vipState.setText(strTemp);
							tvVipRenew.setText(R.string.setting_vip_renew);
							ivVipIcon.setVisibility(View.VISIBLE);
							ivVipIcon.setBackgroundResource(R.drawable.vip_icon);
						}else{
							vipState.setText(R.string.upgradeToVip);
							tvVipRenew.setText("");
							ivVipIcon.setVisibility(View.GONE);
							ivVipIcon.setBackgroundDrawable(null);
						}
						// This quota block matches the one in initSettingLoginInfo; change both
						// together so the two paths show the same thing.
						long usage = info.getUsage();
						long total = info.getTotal();
						remainCapacity = total-usage;
						// In KB, so that a quota of 2 GB or more fits in an int.
						pbMonthUsedNum.setMax((int)(total/1024));
						// Example: a usage of 3,145,728 gives progress 3072 against a max of
						// total/1024.
						pbMonthUsedNum.setProgress((int)(usage/1024));
						pbMonthUsedNum.setSecondaryProgress(0);
						// Only totals of at least 1 GiB end with "G", and only those get the
						// highlight colour; smaller totals are black.
						String maxNumStr = getUseNumStr(total);
						if(maxNumStr.endsWith("G")){
							tvMonthUseMaxNum.setTextColor(getResources().getColor(R.color.visit_page_tv_up));
						}else{
							tvMonthUseMaxNum.setTextColor(getResources().getColor(R.color.black));
						}
						tvMonthUseMaxNum.setText(maxNumStr);
						tvMonthUsedNum.setText(getUseNumStr(usage));
						tvMonthUsedNum.setTextColor(getResources().getColor(R.color.visit_page_tv_up));
						// Shows the day count of the current month with a language-dependent
						// suffix.
						tvMonthHasDays.setText(new StringBuilder(String.valueOf(CalendarUtil.getDaysForCurrentMonth())).append(language_is_english?" days":"天").toString());
						tvMonthHasDays.setTextColor(getResources().getColor(R.color.visit_page_tv_up));
					}
				break;
				default:
					break;
			}
		}
		
	};
	boolean isLogin = false;
	Button btnLoginSyn,btnUnLoginSyn;
	
	TextView not_syn_yet,tvSynTime,tvSynTimePrefix;
	SynService.SynBinder synBinder;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//skin layout of the setting page
		View layout = ThemeUtil.getSkinLayoutByActivity(this, 1016);
		if(layout != null){
			try{
				setContentView(layout);
			}catch(Exception e){
				setContentView(R.layout.moments_success_login);
			}
		}else{
			setContentView(R.layout.moments_success_login);
		}
		// If the themed layout lacks an expected view, findViews throws; the catch swaps in the
		// bundled layout and retries. A second failure propagates.
		try{
			findViews();		
		}catch(Exception e){
			setContentView(R.layout.moments_success_login);
			findViews();
		}
		// Listeners go on after findViews, so the initial setChecked calls on the checkboxes do
		// not fire their save listeners.
		addClickListeners();
		init();
	}
	/**
	 * Picks the largest unit with integer division and formats with the ###0.0 pattern. Example:
	 * 1536 gives 1536/1024 = 1, so 1.5 is formatted and "KB" appended; 1023 stays "1023B"; 0 gives
	 * "0B".
	 */
	protected String getUseNumStr(long num){
		String result = "";
		if(num/1024/1024/1024>=1){
			float useNum = 1.0f*num/1024/1024/1024;
			String useNumStr = String.valueOf(DecimalUtil.toShow("###0.0",useNum));
			result = String.valueOf(new StringBuilder(useNumStr).append("G"));
		}else if(num/1024/1024>=1){
			float useNum = 1.0f*num/1024/1024;
			String useNumStr = String.valueOf(DecimalUtil.toShow("###0.0", useNum));
			result = String.valueOf(new StringBuilder(useNumStr).append("MB"));
		}else if(num/1024>=1){
			float useNum = 1.0f*num/1024;
			String useNumStr = String.valueOf(DecimalUtil.toShow("###0.0", useNum));
			result = String.valueOf(new StringBuilder(useNumStr).append("KB"));
		}else{
			String useNumStr = String.valueOf(num);
			result = String.valueOf(new StringBuilder(useNumStr).append("B"));
		}
		return result;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v("nanoha", "onDestory SettingAccountActivity");
		Util.unbindDrawables(findViewById(R.id.rootLayout));
		System.gc();
	}
	/**
	 * Shown from the code 2 handler when the upgrade response is missing or its code is nonzero.
	 */
	protected void showUpgradeFailDialog() {
		new AlertDialog.Builder(this)
			.setMessage(R.string.upgrade_vip_failure_rem)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	/**
	 * whether to display the vip expire reminder dialog.
	 * @param day
	 */
	private boolean isShowRemVIPExpireDialog(int day) {
		boolean isRemDayCanShow = false;
		if(day == 1 || day == 5 || day == 15){
			Calendar cal = OauthUtil.getUserVIPRemTime(this);
			if(cal == null){
				isRemDayCanShow = true;
			}else{
				int year = cal.get(Calendar.YEAR);
				// Calendar.MONTH counts from 0, so it is shifted to 1-12 before the date is
				// compared with today.
				int month = cal.get(Calendar.MONTH)+1;
				int iDay = cal.get(Calendar.DATE);
				boolean isRemDay = CalendarUtil.isCurrentDay(year,month,iDay);
				if(isRemDay){
					isRemDayCanShow = false;
				}else{
					isRemDayCanShow = true;
				}
			}
		}
		return isRemDayCanShow;
	}
	
	/**
	 * Reads the stored login state, shows the matching layout and mirrors it into the isLogin
	 * field, which onResume and onStop use to decide whether to bind the sync service. Both
	 * branches refresh the new-version flag from saved data and then start a network version
	 * check.
	 */
	private void init() {
		boolean isLogin = GetLoginInfoHelper.isLogin(this);
		if(isLogin){
			//init user info.
			initLoginInfo();
			//show and hide button
			unLoginLayout.setVisibility(View.GONE);
			loginSucLayout.setVisibility(View.VISIBLE);
			btnLogout.setVisibility(View.VISIBLE);
			this.isLogin = isLogin;
			//init syn info.
			initSynTime();
		}else{
			loginSucLayout.setVisibility(View.GONE);
			unLoginLayout.setVisibility(View.VISIBLE);
			btnLogout.setVisibility(View.GONE);
			this.isLogin = isLogin;
		}
		//init app version info
		initAppVersion();
		checkAppVersion();
	}
	
	/**
	 * Runs the version request on a worker thread so the network call stays off the main thread.
	 * It only updates the flag after the response is saved, because initAppVersion reads the saved
	 * data.
	 */
	private void checkAppVersion(){//http request
		//check app version info.
		if(NetworkUtil.existNetwork(this)){
			new Thread(){
				public void run(){
					AccountService as = new AccountServiceImpl();
					ResponseAppVersion responseInfo = as.getAPPVersionInfo(SettingAccountActivity.this, LanguageUtil.getCurrentLanguage(), "2");
					if(responseInfo != null && responseInfo.getCode() == 0){
						//save
						boolean isSaved = VelbeBexSupport.saveCurrentAppUpgradeVersionInfo(SettingAccountActivity.this, responseInfo);
						//display
						if(isSaved){
							// initAppVersion changes a view, so it is posted back to the main
							// thread.
							mHandler.post(new Runnable(){
								@Override
								public void run() {
									initAppVersion();
								}
							});
						}
					}else if(responseInfo != null){
						Log.w(TAG, "checkAppVersion:fail->code:"+responseInfo.getCode()+",message:"+responseInfo.getMessage());
					}else{
						Log.w(TAG, "checkAppVersion:fail->network error.");
					}
				}
			}.start();
		}
	}	
	
	/**
	 * ivNewVersionFlag is assigned at the end of findViews, so this must not run before it.
	 */
	private void initAppVersion(){
		boolean hasNewAppUpgradeInfo = VelbeBexSupport.hasNewAppVersion(this);
		if(hasNewAppUpgradeInfo){//display the image.
			ivNewVersionFlag.setVisibility(View.VISIBLE);
		}else{
			ivNewVersionFlag.setVisibility(View.GONE);
		}
	}
	/**
	 * Shows the cached VIP info at once, then refreshes from the server in the background when a
	 * network exists. The cached info is wrapped as a code-0 response so both paths share
	 * initSettingLoginInfo.
	 */
	private void initLoginInfo() {
		//init local user info.
		ServerUserInfo userVipInfo = OauthUtil.getUserVipInfo(this);
		// initSettingLoginInfo dereferences getUserInfo(), so the cached info must be present
		// here.
		ResponseUserInfo userInfo = new ResponseUserInfo(0, null, userVipInfo);
		initSettingLoginInfo(userInfo);
		//init remote user info.
		if(NetworkUtil.existNetwork(this)){
			new Thread(){//http request
				public void run(){
					AccountService as = new AccountServiceImpl();
					String accessToken = OauthUtil.getOauthAccessToken(SettingAccountActivity.this);
					ResponseUserInfo userInfo = as.getUserInfo(SettingAccountActivity.this, accessToken);
					if(userInfo != null 
							&& userInfo.getCode() == 0){// syn success
						// The fresh info is cached before it is posted, so the next cached display
						// matches what is shown now.
						OauthUtil.saveUserVipInfo(SettingAccountActivity.this, userInfo.getUserInfo());
						// send user info
						Message msg = mHandler.obtainMessage(1);
						msg.obj = userInfo;
						mHandler.sendMessage(msg);
					}else if(userInfo != null){
						// Failures are only logged, via the handler; the cached values stay on
						// screen.
						showLogMessage("not get user's detail info.code:"+userInfo.getCode()+",message:"+userInfo.getMessage());
					}else{
						showLogMessage("not get user's detail info");
					}
				}
			}.start();
		}
	}	
	/**
	 * Lets worker threads log through message code 0 on the handler's thread.
	 */
	protected void showLogMessage(String logMessage){
		Message msg = mHandler.obtainMessage(0);
		msg.obj = logMessage;
		mHandler.sendMessage(msg);
	}
	/**
	 * Touches views, so it must run on the main thread. The email text is only replaced when a
	 * stored email exists; otherwise the previous text stays.
	 */
	private void initSettingLoginInfo(ResponseUserInfo responseUserInfo){
			String emailName = OauthUtil.getOauthEmail(this);
			if(emailName != null){
				tvAccountEmail.setText(emailName);
			}
			isVip = responseUserInfo.getUserInfo().getIsVip() == 1;
			boolean language_is_english = Locale.getDefault().getLanguage().equalsIgnoreCase("zh")?false:true;
			if(isVip){
				tvAccountType.setText(R.string.account_vip);
				long vipExpire = responseUserInfo.getUserInfo().getVipExpire();
				int days = CalendarUtil.getDaysForVIPExpire(vipExpire*1000L);
				String strTemp = getString(R.string.days_remaining_for_vip);
				strTemp = strTemp.replaceAll("REMAIN_DAYS", String.valueOf(days));
				vipState.setText(strTemp);
				tvVipRenew.setText(R.string.setting_vip_renew);
				ivVipIcon.setVisibility(View.VISIBLE);
				ivVipIcon.setBackgroundResource(R.drawable.vip_icon);
				// The reminder dialog appears only for VIP accounts, on the days
				// isShowRemVIPExpireDialog accepts.
				if(isShowRemVIPExpireDialog(days)){
					// Uses literal replace of the REM_EXPIRE_DAY placeholder in both title and
					// message.
					String vip_expire_rem_title = getResources().getString(R.string.vip_expire_rem_title).replace("REM_EXPIRE_DAY",new StringBuilder(String.valueOf(days)).toString()); 
					String vip_expire_rem_message = getResources().getString(R.string.vip_expire_rem_message).replace("REM_EXPIRE_DAY",new StringBuilder(String.valueOf(days)).toString()) ;
					AlertDialog dialog =new AlertDialog.Builder(this)
					.setTitle(vip_expire_rem_title)
					.setMessage(vip_expire_rem_message)
					.setPositiveButton(R.string.vip_expire_rem_want, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							gotoUpgradeVIP();
						}
					})
					.setNegativeButton(R.string.vip_expire_rem_no_want, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.create();
					dialog.show();
					// Saves today as the reminder date right after showing it, so the same
					// reminder is not shown again later today.
					OauthUtil.saveUserVIPRemInfo(this, Calendar.getInstance());
				}
			}else{
				tvAccountType.setText(R.string.account_free);
				vipState.setText(R.string.upgradeToVip);
				tvVipRenew.setText("");
				ivVipIcon.setVisibility(View.GONE);
				ivVipIcon.setBackgroundDrawable(null);
			}
			//display the capacity information
			long usage = responseUserInfo.getUserInfo().getUsage();
			long total = responseUserInfo.getUserInfo().getTotal();
			// Same quota display as the code 2 branch of mHandler; usage and total go to the
			// progress bar divided by 1024.
			remainCapacity = total - usage;
			// In KB, so that a quota of 2 GB or more fits in an int.
			pbMonthUsedNum.setMax((int)(total/1024));
			pbMonthUsedNum.setProgress((int)(usage/1024));
			pbMonthUsedNum.setSecondaryProgress(0);
			String maxNumStr = getUseNumStr(total);
			if(maxNumStr.endsWith("G")){
				tvMonthUseMaxNum.setTextColor(getResources().getColor(R.color.visit_page_tv_up));
			}else{
				tvMonthUseMaxNum.setTextColor(getResources().getColor(R.color.black));
			}
			tvMonthUseMaxNum.setText(maxNumStr);
			tvMonthUsedNum.setText(getUseNumStr(usage));
			tvMonthUsedNum.setTextColor(getResources().getColor(R.color.visit_page_tv_up));
			tvMonthHasDays.setText(new StringBuilder(String.valueOf(CalendarUtil.getDaysForCurrentMonth())).append(language_is_english?" days":"天").toString());
			tvMonthHasDays.setTextColor(getResources().getColor(R.color.visit_page_tv_up));
	}
	
	/**
	 * Needs every view field from findViews to be set; a null view here would throw.
	 */
	private void addClickListeners() {
		btnLogout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("settings_logout");
				showLogOutRemDialog();
			}
		});
		btnLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("settings_login");
				Intent mIntent = new Intent(SettingAccountActivity.this, LoginActivity.class);
				// The start_type extra is passed on to LoginActivity; its result returns through
				// onActivityResult with REQUEST_CODE_LOGIN.
				mIntent.putExtra("start_type", 299);
				startActivityForResult(mIntent, REQUEST_CODE_LOGIN);
				// Build.VERSION.SDK is the API level as a string; overridePendingTransition is
				// only called on ECLAIR or later.
				if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR){
					overridePendingTransition(R.anim.down_in, 0);
				}
			}
		});
		btnGetDiaryNum.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(SettingAccountActivity.this, RemainDiaryActivity.class);
				// Passes the current remaining quota, which is still 0 if no user info has been
				// applied yet.
				mIntent.putExtra("remainCapacity", remainCapacity);
				startActivity(mIntent);
			}
		});
		btnRegist.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Registration is only opened with a network; otherwise a dialog explains why
				// nothing happened.
				if(NetworkUtil.existNetwork(SettingAccountActivity.this)){
					FlurryAgent.logEvent("settings_newaccount");
					Intent mIntent = new Intent(SettingAccountActivity.this, RegistActivity.class);
					mIntent.putExtra("regist_start_type", 299);
					startActivityForResult(mIntent, REQUEST_CODE_REGIST);
					if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR){
						overridePendingTransition(R.anim.down_in, 0);
					}
				}else{
					showNetWorkErrorDialog();
				}
			}
		});
		btnUpgradeVip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoUpgradeVIP();
			}
		});
		// set syn state by wifi
		btnSynOnlyWifi.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					FlurryAgent.logEvent("settings_sync_onlyWifi:"+isChecked);
					// Stores the wifi-only choice, which onSynStart reads on every sync attempt.
					VelbeBexSupport.saveWifiSetUpInfo(SettingAccountActivity.this, isChecked);
				}
		});
		// set syn state by auto-syn
		btnAutoSyn.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					FlurryAgent.logEvent("settings_sync_autosync:"+isChecked);
					// Stores the auto-sync choice; findViews uses the stored value to set the
					// checkbox's initial state.
					VelbeBexSupport.saveSynSettingInfo(SettingAccountActivity.this, isChecked);
				}
		});
		//to set password
		btnPassCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoPasscodeSetUp();
			}
		});
		//share to twitter or weibo
		btnWeiboShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("settings_sharesetting");
				Intent shareIntent = new Intent(SettingAccountActivity.this, ShareActivity.class);
				startActivity(shareIntent);
			}
		});
		//mail to me
		btnFeedBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("settings_feedback");
				// Builds a send intent whose body carries app name, version name, device and OS
				// release, so support messages arrive with that context.
				Intent email = new Intent(android.content.Intent.ACTION_SEND);  
				email.setType("vnd.android-dir/mail");  
				String[] emailReciver = new String[] { "support@app.example" };
				String emailSubject = getResources().getString(R.string.mailSubject);
				StringBuffer buff = new StringBuffer();
				// If the package lookup fails, the body keeps whatever was appended before the
				// failing call.
				try {
					buff.append("\n\n\n\n")
						.append(getString(R.string.mailAppNameRem))
						.append(getApplicationInfo().loadLabel(getPackageManager())).append("\n")
						.append(getString(R.string.mailVersionNameRem))
						.append(getPackageManager().getPackageInfo("com.velbebex.moments",0).versionName).append("\n")
						.append(getString(R.string.mailDeviceRem))
						.append(Build.DEVICE).append("\n")
						.append(getString(R.string.mailSystemVersionRem))
						.append("android OS ").append(Build.VERSION.RELEASE);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				String emailBody = buff.toString();
				email.putExtra(android.content.Intent.EXTRA_EMAIL, emailReciver);
				email.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
				email.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
				// With no app to handle the intent, startActivity throws; the catch shows a toast
				// instead of crashing.
				try{
					startActivity(email);
				}catch (Exception e) {
					Toast.makeText(SettingAccountActivity.this, R.string.no_email_client_rem_text, 3000).show();
				}
			}
		});
		//give me a good rate
		btnRate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("settings_rate");
				// Opens the store URL from resources in whatever app handles VIEW; the catch
				// covers devices with none.
				Intent mIntent = new Intent("android.intent.action.VIEW",Uri.parse(getString(R.string.moments_google_appstore_download_url)));
				try{
					startActivity(mIntent);
				}catch(Exception e){
					Toast.makeText(SettingAccountActivity.this, R.string.no_iexplorer_client_rem_text, 3000).show();
				}
			}
		});
		//start to about us activity.
		btnAboutUs.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("settings_aboutus");
				Intent aboutIntent = new Intent(SettingAccountActivity.this,AboutUsActivity.class);				
				startActivity(aboutIntent);
				if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR){
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
		});
		//open the term of service page.
		btnTermService.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same VIEW-intent pattern as the rate button, for the terms URL.
				Intent mIntent = new Intent("android.intent.action.VIEW",Uri.parse(getString(R.string.setting_term_service_url)));
				try{
					startActivity(mIntent);
				}catch(Exception e){
					Toast.makeText(SettingAccountActivity.this, R.string.no_iexplorer_client_rem_text, 3000).show();
				}
			}
		});
		//open the privacy policy page.
		btnPolicy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent("android.intent.action.VIEW",Uri.parse(getString(R.string.setting_policy_url)));
				try{
					startActivity(mIntent);
				}catch(Exception e){
					Toast.makeText(SettingAccountActivity.this, R.string.no_iexplorer_client_rem_text, 3000).show();
				}
			}
		});
		btnSetIAP.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs the "homepage_settings" event name, then opens the in-app purchase settings
				// screen.
				FlurryAgent.logEvent("homepage_settings");
				Intent mIntent = new Intent(SettingAccountActivity.this, SettingIAPActivity.class);
				startActivity(mIntent);
				if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR){
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
		});
		btnSetFont.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("settings_font");
				Intent mIntent = new Intent(SettingAccountActivity.this, FontColorManageActivity.class);
				startActivity(mIntent);
				if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR){
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
		});
		//backup
		btnBackup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("settings_local_backuprestore");
				Intent mIntent = new Intent(SettingAccountActivity.this, BackupActivity.class);
				startActivity(mIntent);
				if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR){
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
		});
		//start to export pdf
		btnExpPDF.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("settings_pdflist");
				Intent mIntent = new Intent(SettingAccountActivity.this, PDFShowActivity.class);
				startActivity(mIntent);
				if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR){
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
		});
		btnSettingBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Closes this screen; onStop and onDestroy still unbind the service and release
				// drawables.
				finish();
			}
		});
		btnMomentWeibo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(SettingAccountActivity.this,AboutMomentsActivity.class);
				startActivity(mIntent);
				if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR){
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
		});
		btnHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("settings_gohelp");
				Intent mIntent = new Intent(SettingAccountActivity.this,MomentsHelpActivity.class);
				startActivity(mIntent);
				if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR){
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
		});
	}
	
	/**
	 * On confirm, unbinds the sync service if logged in, shows the logged-out layout, and
	 * reapplies the user's theme setting when it differs from the current theme.
	 */
	protected void showLogOutRemDialog() {
		android.app.AlertDialog logoutDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.logout)
			.setMessage(R.string.setting_log_out_rem_text)
			.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(isLogin){
						//stop binder
						unbindSynService();
					}
					isLogin = false;
					GetLoginInfoHelper.setLoginState(SettingAccountActivity.this, true);
					loginSucLayout.setVisibility(View.GONE);
					btnLogout.setVisibility(View.GONE);
					unLoginLayout.setVisibility(View.VISIBLE);
					String prevThemeName = ThemeUtil.getCurrentTheme(SettingAccountActivity.this);
					String currThemeName = ThemeUtil.getCurrentUserThemeSettingInfo(SettingAccountActivity.this);
					// The theme is only replaced when the two names differ, which avoids reloading
					// an unchanged theme.
					if(!ThemeUtil.isEqualsForThemeInfo(prevThemeName, currThemeName)){
						ThemeUtil.replaceTheme(SettingAccountActivity.this, currThemeName);
					}
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create();
		// Shows the dialog only while the activity is not finishing, because a window cannot be
		// shown on a finishing activity.
		if(logoutDialog!=null && !SettingAccountActivity.this.isFinishing() && !logoutDialog.isShowing()){
			logoutDialog.show();
		}
	}

	/**
	 * Single-button notice used when registration or sync needs a network and none exists.
	 */
	protected void showNetWorkErrorDialog() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.network_disable_title)
			.setMessage(R.string.network_disable_message)
			.setNeutralButton(R.string.network_dialog_cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).show();
		
	}
	/**
	 * Calls upgradeVIP on the caller's thread and waits for the result. Any non-null response is
	 * routed through message code 2, so the views update in the handler; a null response sends
	 * nothing.
	 */
	private void gotoUpgradeVIP() {
		AccountService as = new AccountServiceImpl();
		String accessToken = OauthUtil.getOauthAccessToken(this);
		ResponseUpgradeInfo info = as.upgradeVIP(this, accessToken, String.valueOf(1));
		if(info != null){
			Message msg = mHandler.obtainMessage(2);
			msg.obj = info;
			mHandler.sendMessage(msg);
		}
	}
	/**
	 * findSynViews runs first, and it already calls initSynTime, so the sync views must be in
	 * every layout. Both checkboxes get their stored values here, before addClickListeners
	 * attaches the save listeners.
	 */
	private void findViews() {
		findSynViews();
		loginSucLayout = (LinearLayout) findViewById(R.id.synLoginLayout);
		unLoginLayout = (LinearLayout) findViewById(R.id.synUnLoginLayout);
		// logout button
		btnLogout = (Button) findViewById(R.id.setting_log_out);
		// regist button
		btnRegist = (LinearLayout) findViewById(R.id.setting_regist);
		// login button
		btnLogin = (LinearLayout) findViewById(R.id.setting_login);
		// account email and type
		tvAccountEmail = (TextView) findViewById(R.id.setting_account_email);
		tvAccountType = (TextView) findViewById(R.id.setting_account_type);
		//capacity's amount information
		btnUpgradeVip = (LinearLayout) findViewById(R.id.setting_account_update_vip);
		pbMonthUsedNum = (ProgressBar) findViewById(R.id.setting_month_use_num);
		tvMonthUseMaxNum = (TextView) findViewById(R.id.setting_month_use_max_num);
		tvMonthUsedNum = (TextView) findViewById(R.id.setting_month_used_num);
		tvMonthHasDays = (TextView) findViewById(R.id.setting_month_has_days);
		vipState = (TextView) findViewById(R.id.setting_vip_state_tv);
		tvVipRenew = (TextView) findViewById(R.id.setting_vip_renew_tv);
		ivVipIcon = (ImageView) findViewById(R.id.setting_vip_state_iv);
		// syn only wifi
		btnSynOnlyWifi = (CheckBox) findViewById(R.id.sidebutton);
		boolean isSynOnlyWifi = VelbeBexSupport.isSynOnlyWifi(this);
		btnSynOnlyWifi.setChecked(isSynOnlyWifi);
		// auto syn
		btnAutoSyn = (CheckBox) findViewById(R.id.btnAutoSyn);
		boolean isAutoSyn = VelbeBexSupport.isAutoSyn(this);
		btnAutoSyn.setChecked(isAutoSyn);
		// passcode lock
		btnPassCode = (LinearLayout) findViewById(R.id.setting_passlock);
		//share windows layout
		btnWeiboShare = (LinearLayout) findViewById(R.id.setting_share);
		//feedback layout
		btnFeedBack = (LinearLayout) findViewById(R.id.setting_feedback);
		// rate us
		btnRate = (Button) findViewById(R.id.setting_rate);
		// about us
		btnAboutUs = (Button) findViewById(R.id.setting_about_us);
		// term of service
		btnTermService = (Button) findViewById(R.id.setting_term_service);
		// help button
		btnHelp = (Button) findViewById(R.id.setting_help);
		// moments according to weibo
		btnMomentWeibo = (LinearLayout) findViewById(R.id.setting_weibo);
		
		btnGetDiaryNum = (Button) findViewById(R.id.setting_month_diary_num_enable);
		//back button
		btnSettingBack = (Button) findViewById(R.id.btnSettingBack);
		//policy button
		btnPolicy = (Button) findViewById(R.id.setting_policy);
		//passLock current state
		tvPassProtectState = (TextView) findViewById(R.id.setting_diary_protect_state);
		//IAP set
		btnSetIAP = (Button) findViewById(R.id.setting_iap);
		//Font set
		btnSetFont = (Button) findViewById(R.id.setting_font);
		//backup
		btnBackup = (Button) findViewById(R.id.setting_backup);
		//Export PDF
		btnExpPDF = (Button) findViewById(R.id.setting_pdf);
		//new version flag
		ivNewVersionFlag = (ImageView) findViewById(R.id.ivNewVersionFlag);
	}
	
	/**
	 * Finds the sync views and wires the sync button. A tap clears the last-sync text, and
	 * onSynStart decides whether a sync may start.
	 */
	private void findSynViews(){
		not_syn_yet = (TextView)findViewById(R.id.not_syn_yet);
		btnLoginSyn = (Button) findViewById(R.id.setting_syn);
		tvSynTimePrefix = (TextView)findViewById(R.id.setting_sync_time_prefix);
		tvSynTime = (TextView) findViewById(R.id.setting_syn_time_last);
		initSynTime();
		btnLoginSyn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				not_syn_yet.setVisibility(View.GONE);
				tvSynTimePrefix.setText("");
				tvSynTime.setText("");
				// A tap on a disabled button only restores the syncing label; no new sync is
				// started.
				if(!btnLoginSyn.isEnabled()){
					btnLoginSyn.setText(getString(R.string.account_syning));
				}else{
					FlurryAgent.logEvent("settings_sync_now");
					long startTime = Calendar.getInstance().getTimeInMillis();
					// onSynStart disables the button itself when it accepts; the next two lines
					// lock it in either case.
					boolean isSyn = onSynStart();
					btnLoginSyn.setEnabled(false);
					btnLoginSyn.setText(getString(R.string.account_syning));
					// When onSynStart() refuses, the button still stays disabled until
					// SYN_DELAY_MILLIS have passed since the click, so rapid taps cannot retry at
					// once.
					if(!isSyn){
						// keep the button disabled for at least SYN_DELAY_MILLIS
						long endTime = Calendar.getInstance().getTimeInMillis();
						// Example: click at 1000 ms, check done at 1200 ms, delay = 5000 - 1200 +
						// 1000 = 4800 ms, so the button re-enables 5000 ms after the click.
						if(endTime-startTime<SYN_DELAY_MILLIS){
							long delayMills = SYN_DELAY_MILLIS-endTime+startTime;
							mHandler.postDelayed(new Runnable(){
								@Override
								public void run() {
									initSynTime();
									btnLoginSyn.setEnabled(true);
									btnLoginSyn.setText(R.string.login_succ_syn);
								}
							}, delayMills);
						}
					}else{
						// With no bound binder nothing starts, and the button stays disabled until
						// a callback resets it. A new sync only starts when none is running; it
						// runs on its own thread to keep the main thread free.
						if(synBinder != null){
							if(!synBinder.isSyning()){
								new Thread(){
									@Override
									public void run() {
										synBinder.startSyn();
									}
								}.start();
							}
							synBinder.refreshSynProgress(startTime);
						}
					}
				}
			}
		});
	}
	/**
	 * On connect, stores the binder and registers this screen as its listener if still logged in.
	 * If a sync is already running, onSynStart locks the button; when it refuses, onSynComplete
	 * resets the screen. Otherwise only the last-sync time is shown.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synBinder = (SynService.SynBinder) service;
			boolean isLogin = GetLoginInfoHelper.isLogin(SettingAccountActivity.this);
			if(isLogin && synBinder != null && synBinder.isBinderAlive()){
				synBinder.setRspl(SettingAccountActivity.this);
				boolean isSyning = synBinder.isSyning();
				if(isSyning){
					boolean isCanSyn = onSynStart();
					if(isCanSyn){
						synBinder.refreshSynProgress(Calendar.getInstance().getTimeInMillis());
					}else{
						onSynComplete();
					}
				}else{
					initSynTime();
				}
			}
		}
	};
	/**
	 * The null check stops a second bind while a binder is held. The binder is only set later, in
	 * onServiceConnected.
	 */
	private void bindSynService(){
		if(synBinder == null){
			Intent mIntent = new Intent(this,SynService.class);
			bindService(mIntent, serviceConnection, BIND_AUTO_CREATE);
		}
	}
	/**
	 * Clears the binder after unbinding so the next bindSynService binds again.
	 */
	private void unbindSynService(){
		if(synBinder != null){
			unbindService(serviceConnection);
			synBinder = null;
		}
	}
	
	/**
	 * The stored last-check time is in seconds and is multiplied by 1000 for CalendarUtil. A value
	 * of 0 means never synced and shows the "not synced yet" label. Nothing changes when logged
	 * out.
	 */
	private void initSynTime(){
		if(GetLoginInfoHelper.isLogin(SettingAccountActivity.this)){
			SynCheckTimeManager sctm = new SynCheckTimeManager(this);
			long lastCheckTime = sctm.getLastCheck();
			if(lastCheckTime==0){
				tvSynTimePrefix.setText("");
				not_syn_yet.setVisibility(View.VISIBLE);
				tvSynTime.setText(null);
			}else{
				tvSynTimePrefix.setText(getString(R.string.last_syn_time));
				not_syn_yet.setVisibility(View.GONE);
				String time = CalendarUtil.getSynTime(lastCheckTime*1000);
				tvSynTime.setText(time);
			}
		}
	}
	
	@Override
	protected void onStart() {
		tvPassProtectState.setText(getProtectState());
		Log.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		// Covers a login that happened while this screen was hidden: init shows the logged-in
		// layout and sets isLogin before the bind check below.
		if(!isLogin){//logged in while this page was not shown
			if(GetLoginInfoHelper.isLogin(this)){
				init();
			}
		}
		if(isLogin){
			// Paired with the unbind in onStop, so the binder is held only while the screen is
			// visible and logged in.
			bindSynService();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		if(isLogin){
			unbindSynService();
		}
		super.onStop();
	}
	/**
	 * Reads is_protect, default false, from the moments_pwd_info preferences. It returns
	 * passcodeDisable when set and passcodeEnable otherwise.
	 */
	private int getProtectState(){
		boolean isProtected = getSharedPreferences("moments_pwd_info", MODE_PRIVATE).getBoolean("is_protect", false);
		return isProtected?R.string.passcodeDisable:R.string.passcodeEnable;
	}
	/**
	 * Offers a retry that calls gotoUpgradeVIP; shown when login or registration returns OK but no
	 * network exists.
	 */
	private void showNetworkError() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.network_disable_title)
			.setMessage(R.string.network_disable_message)
			.setPositiveButton(R.string.network_dialog_cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.setNegativeButton(R.string.network_disable_retry, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					gotoUpgradeVIP();
				}
			})
			.create()
			.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes mean the user may now be logged in, so the account views, sync time
		// and theme are reloaded.
		if(requestCode == REQUEST_CODE_REGIST || requestCode == REQUEST_CODE_LOGIN){//come from regist view and login view
			if(resultCode == RESULT_OK){
				if(NetworkUtil.existNetwork(this)){
					// Reset before init, which sets isLogin again from the stored login state.
					isLogin = false;
					init();
					initSynTime();
					String prevThemeName = ThemeUtil.getCurrentTheme(this);
					// A missing current theme name is replaced by the default theme id before it
					// is compared with the user's setting.
					if(prevThemeName == null){
						prevThemeName = "com.velbebex.moments.theme.default";
					}
					String currThemeName = ThemeUtil.getCurrentUserThemeSettingInfo(this);
					if(!ThemeUtil.isEqualsForThemeInfo(prevThemeName, currThemeName)){
						ThemeUtil.replaceTheme(this, currThemeName);
					}
				}else{
					showNetworkError();
				}
			}
		}
	}

	private void gotoPasscodeSetUp() {
		int version = Integer.valueOf(Build.VERSION.SDK);
		Intent passIntent = new Intent(this,SettingPasscodeActivity.class);
		startActivity(passIntent);
		if(version>=Build.VERSION_CODES.ECLAIR){
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
	}
	/**
	 * Assigned at the end of findViews and read by initAppVersion.
	 */
	ImageView ivNewVersionFlag;
	@Override
	public void refreshSynState(boolean isShow) {
		if(GetLoginInfoHelper.isLogin(SettingAccountActivity.this)){
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					btnLoginSyn.setEnabled(true);
					btnLoginSyn.setText(R.string.login_succ_syn);
					initSynTime();
					
				}
			});
			initLoginInfo();
		}
		super.refreshSynState(isShow);
	}

	@Override
	public void onProgressChanged(int progress) {
		// Only values 1..100 update the label, e.g. 42 shows the syncing text followed by "(42%)".
		// The update is posted so it runs on the main thread.
		if(progress>0 && progress<=100){
			final int tempPro = progress;
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					btnLoginSyn.setText(new StringBuilder(getString(R.string.account_syning)).append("(").append(String.valueOf(tempPro+"%")).append(")").toString());
				}
			});
		}
	}

	@Override
	public boolean onSynStart() {
		boolean result = false;
		if(!btnLoginSyn.isEnabled()){
			btnLoginSyn.setEnabled(false);
			btnLoginSyn.setText(getString(R.string.account_syning));
		}else{
			if(!NetworkUtil.existNetwork(SettingAccountActivity.this)){
				showNetWorkErrorDialog();
			}else if(!VelbeBexSupport.isSynOnlyWifi(SettingAccountActivity.this) 
					|| NetworkUtil.isWifiForNetwork(SettingAccountActivity.this)){//可以直接同步
				if(OauthUtil.isNoUploadDiary(this)){
					// The shared database adapter is created and opened lazily here if no other
					// screen has done so.
					if(MomentsApplication.adapter == null){
						MomentsApplication.adapter = new MyDataBaseAdapter(SettingAccountActivity.this);
						MomentsApplication.adapter.open();
					}
					long userId = OauthUtil.getUserID(this);
					boolean hasNeddUpdateOrCreate = MomentsApplication.adapter.hasNeedUpdateOrCreate(userId);
					// When uploads are blocked and the user still has records to update or create,
					// the sync is refused with the no-space dialog.
					if(hasNeddUpdateOrCreate){
						showNoUploadRemDialog();
						return result;
					}
				}
				//check sd card
				boolean exist = IOUtil.existSDCard() ;
				if(!exist){
					Toast.makeText(this, R.string.sdcardRem, 3000).show();
				}else{
					btnLoginSyn.setEnabled(false);
					btnLoginSyn.setText(getString(R.string.account_syning));
					result = true;
				}
			}else{
				new AlertDialog.Builder(SettingAccountActivity.this)
					.setMessage(R.string.syn_no_wifi_rem)
					.setNeutralButton(R.string.network_disable_btn_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
			}
		}
		return result;
	}

	/**
	 * Shown when uploads are blocked by quota, from onSynStart or from an ERROR_NO_SPACE failure.
	 */
	private void showNoUploadRemDialog() {
		android.app.AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.need_login_title)
			.setMessage(R.string.no_space_for_syn_message_vip)
			.setNeutralButton(R.string.network_disable_btn_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.create();
		if(dialog!=null && !(SettingAccountActivity.this.isFinishing()) && !(dialog.isShowing())){
			dialog.show();
		}
	}

	@Override
	public void onSynComplete() {
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				refreshSynState(true);
			}
		});
	}

	@Override
	public void onSynFailure(final int errorCode) {
		// Resets the sync button and reloads the sync time and account info on the main thread,
		// but only while still logged in.
		if(GetLoginInfoHelper.isLogin(SettingAccountActivity.this)){
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					btnLoginSyn.setEnabled(true);
					btnLoginSyn.setText(R.string.login_succ_syn);
					initSynTime();
					initLoginInfo();
				}
			});
		}
		switch(errorCode){
			// Only the no-space error gets an extra dialog; other error codes end with the reset
			// above.
			case SynService.ERROR_NO_SPACE://upload out of range
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						showNoUploadRemDialog();
					}
				});
				break;
			default:
				break;
		}
		
	}


}
