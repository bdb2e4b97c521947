/*
 * Home screen: shows the date, weather and slogans, opens the diary, review, settings and skin
 * screens, and shows update prompts. onCreate picks a skinned layout or the default one, opens the
 * shared database adapter if needed, finds views, wires clicks, loads weather and builds the font
 * map on a background thread. Weather comes either from the saved index or from a fetch. In a
 * fetch, mHandler gets message 1 with a WeatherInfo and starts a text request; message 2 with a
 * ServerWeatherInfo fills the views and saves the index. onStart binds AppUpgradeService and
 * onStop unbinds it; on connection this activity becomes the listener and starts the check.
 */
package com.velbebex.moments.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.MomentsApplication;
import com.velbebex.moments.R;
import com.velbebex.moments.account.VelbeBexSupport;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.diary.NewDiaryActivity;
import com.velbebex.moments.diary.list.DiaryReviewActivity;
import com.velbebex.moments.iap.SkinManagerActivity;
import com.velbebex.moments.setting.SettingAccountActivity;
import com.velbebex.moments.theme.ThemeUtil;
import com.velbebex.moments.util.CalendarUtil;
import com.velbebex.moments.util.FontUtil;
import com.velbebex.moments.util.HttpUtil;
import com.velbebex.moments.util.LanguageUtil;
import com.velbebex.moments.util.Util;
import com.velbebex.moments.util.WeatherUtil;
import com.velbebex.moments.util.WeatherUtilYahoo;
import com.velbebex.moments.util.YahooWeatherParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint("HandlerLeak")
public class MainActivity extends BaseActivity implements OnAppUpgradeListener {

	/**
	 * Request code passed with the skin manager launch from btnHomeSkin.
	 */
	private final static int REQUEST_CODE_SKIN_REPLACE = 0xC2;

	private final static String TAG = "MainActivity";

	RelativeLayout rootLayout;
	ImageView btnNewDiary;
	Button btnOldDiary;
	TextView tvDate, tvHomeWeath, tvHomeUp, tvHomeDown;
	ImageView ivHomeHeart;

	Rect newDiaryBtnRect = null;


	private static final String FONTS_DIR = "fonts";
	/**
	 * A font path is a mode, then '|', then a location; mode 0 means an asset, so the asset
	 * "fonts/a.ttf" becomes "0|fonts/a.ttf" for getTypefaceByPath.
	 */
	private static final String FONTS_PREFIX_MODE_PRIVATE = "0|" + FONTS_DIR
			+ "/";

	Button btnHomeSetting, btnHomeSkin;

	WeatherIconAsyncTask weathTask;

	/**
	 * show view template
	 */
	View themeView;

	/**
	 * Created on the main thread with the activity, so handleMessage runs there and may touch
	 * views; WeatherUtilYahoo and YahooWeatherParser are handed this handler, and
	 * showAppUpgradeRem posts to it from the service's worker thread.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Message 1 does no view work; it only builds the weather text request and hands
				// it to a background thread.
				WeatherInfo weather = (WeatherInfo) msg.obj;
				String language = getLanguage();
				// The host is the server setting; the status is URL-encoded, since a status
				// such as "Partly Cloudy" has a space.
				String request = VelbeBexSupport.getWeatherTextUrl(MainActivity.this,
						weather.getStatus(), language);
				getWeatherDescrip(request);
				break;
			case 2:
				ServerWeatherInfo swf = (ServerWeatherInfo) msg.obj;

				// Message 2 fills the weather name, icon, weather text and footer, replacing the
				// random slogan and text set by initSlogan.
				tvHomeWeath.setText(swf.getWeather());// weather
				int ivWeathId = WeatherUtil.getWeatherResIDByName(swf.getIcon());
				ivHomeHeart.setImageResource(ivWeathId);
				tvHomeUp.setText(swf.getWeatherText());
				tvHomeDown.setText(swf.getFooter());// footer
				// The index is saved only for a known icon; a null icon or an index of -1 leaves
				// the earlier saved entry as it is. Calendar.MONTH is 0-based here, and the index
				// is the sixth value passed, which updateWeatherYahoo later reads as
				// weatherInfo[5].
				if(swf.getIcon() != null){
					int weatherIndex = WeatherUtil.getWeatherIndex(swf.getIcon());
					if(weatherIndex != -1){
						Calendar cal = Calendar.getInstance();
						WeatherUtil.saveWeatherInfo(MainActivity.this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), weatherIndex);
					}
				}
				break;
			}
		}

	};

	/**
	 * Only the language part of the locale counts, compared without case: zh_CN and zh_TW both
	 * give "zh-Hans", while fr_FR or any other language gives "en".
	 */
	private String getLanguage() {

		String language = Locale.getDefault().getLanguage();
		Log.d(TAG, language);

		if (language != null && "zh".equalsIgnoreCase(language)) {
			return "zh-Hans";
		} else {
			return "en";
		}

	}

	/**
	 * Android does not allow network reads on the main thread, so the request runs on a new
	 * thread; try-with-resources closes the stream, and any failure is only logged, leaving the
	 * views as they were.
	 */
	private void getWeatherDescrip(final String request) {

		new Thread() {
			@Override
			public void run() {
				try (InputStream is = HttpUtil.getWeather(request)) {
					YahooWeatherParser parser = new YahooWeatherParser(
							mHandler);
					parser.parseWeath(is);
				} catch (Exception e) {
					Log.e(TAG, "getWeatherDescrip:", e);
				}
			}
		}.start();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(this);
		// A null skin, or a skin that fails to be set, falls back to moments_home_page; themeView
		// always tracks the view actually shown, because findViews searches inside it.
		View skinView = ThemeUtil.getSkinLayoutByActivity(MainActivity.this,
				1006);
		View view = null;
		if (skinView != null) {
			try{
				setContentView(skinView);
				themeView = skinView;
			}catch(Exception e){
				view = inflater.inflate(R.layout.moments_home_page, null);
				setContentView(view);
				themeView = view;
			}
		} else {
			view = inflater.inflate(R.layout.moments_home_page, null);
			setContentView(view);
			themeView = view;
		}

		// The adapter is shared through MomentsApplication and opened only once; the exit dialog
		// closes it.
		if (MomentsApplication.adapter == null) {
			// 数据库打开
			MomentsApplication.adapter = new MyDataBaseAdapter(this);
			MomentsApplication.adapter.open();
		}

		// A skin without one of the expected views makes findViews throw, so the default layout
		// replaces it and the views are looked up again; a second failure is not caught.
		try {
			findViews();
		} catch (Exception e) {
			view = inflater.inflate(R.layout.moments_home_page, null);
			setContentView(view);
			themeView = view;
			findViews();
		}
		// Click wiring needs the views found above, and the weather update overwrites the
		// placeholder icon and text that findViews sets.
		addClickListener();
		// 加载天气图片
		updateWeatherYahoo();
		initFontMap();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v("nanoha", "onDestory MainActivity");
		Util.unbindDrawables(findViewById(R.id.rootLayout));
		System.gc();
	}

	private void initFontMap() {
		new Thread() {
			@Override
			public void run() {
				// The map is created once for the whole app and filled only while empty, so later
				// activities reuse the fonts until finish clears it; an unreadable sdcard file is
				// stored with a null typeface.
				if (MomentsApplication.typefaceMap == null) {
					MomentsApplication.typefaceMap = new HashMap<String, Typeface>();
				}
				if (MomentsApplication.typefaceMap.isEmpty()) {
					List<FontInfo> nowList = getInfoList();
					for (FontInfo fontInfo : nowList) {
						MomentsApplication.typefaceMap.put(fontInfo.getPath(),
								getTypefaceByPath(fontInfo.getPath()));
					}
				}
			}
		}.start();
	}

	/**
	 * Prefix "0" loads from assets and "1" from a file. Any other prefix, or a file that is no
	 * font, returns null.
	 */
	protected Typeface getTypefaceByPath(String path) {
		Typeface typeface = null;
		// The path must contain '|', which is escaped because split takes a regex; for example
		// "1|/sdcard/fonts/a.ttf" loads the file "/sdcard/fonts/a.ttf". Only the file branch
		// catches errors.
		if (path.startsWith("0")) {
			String dir = path.split("\\|")[1];
			typeface = Typeface.createFromAsset(getAssets(), dir);
		} else if (path.startsWith("1")) {
			String dir = path.split("\\|")[1];
			try {
				typeface = Typeface.createFromFile(dir);
			} catch (RuntimeException e) {
				// a file that is no font gives no typeface
			}
		}
		return typeface;
	}

	/**
	 * Collects fonts from the assets and from the fonts directory on the sdcard.
	 */
	private List<FontInfo> getInfoList() {
		// Asset fonts come first, then sdcard fonts; each name is cut at its first dot, so
		// "snFontP2.TTF" is listed as "snFontP2".
		final List<FontInfo> nowFontList = new ArrayList<FontInfo>();
		try {
			String[] namesList = getAssets().list(FONTS_DIR);
			if (namesList != null) {
				for (String name : namesList) {
					nowFontList.add(new FontInfo(name.split("\\.")[0],
							FONTS_PREFIX_MODE_PRIVATE + name));
				}
			}
		} catch (IOException e) {
			// A failing asset listing is only logged, and the sdcard is still scanned.
			Log.w("Fonts", "Fonts direction is not exists.");
		}
		// show sdcard files
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			// Only reached when external storage is mounted; fonts are read from the fonts folder
			// at its top level.
			String baseDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			File file = new File(baseDir + File.separator + FONTS_DIR);
			if (file.exists() && file.isDirectory()) {
				String[] files = file.list();
				if (files != null) {
					for (String name : files) {
						Log.d(TAG, baseDir + "|" + name.split("\\.")[0]);
						// Mode 1 marks a file path, such as "1|/sdcard/fonts/a.ttf", which
						// getTypefaceByPath passes to createFromFile.
						nowFontList.add(new FontInfo(name.split("\\.")[0], "1"
								+ "|" + baseDir + File.separator + FONTS_DIR
								+ File.separator + name));
					}
				}
			}
		} else {
			Log.w(TAG, "SDcard is not exists.");
		}
		return nowFontList;
	}

	@Override
	protected void onStart() {
		// 连接服务
        Intent mIntent = new Intent(this, AppUpgradeService.class);
        // Binding here and unbinding in onStop ties the connection to visibility; each start leads
        // to a new onServiceConnected and so a new upgrade check, still limited by the show-count
        // check.
        bindService(mIntent, serviceConnection, BIND_AUTO_CREATE);
		super.onStart();
	}

	@Override
	protected void onPause() {
		// 设置可用
		btnNewDiary.setEnabled(true);
		btnOldDiary.setEnabled(true);
		ivHomeHeart.setEnabled(true);
		btnHomeSetting.setEnabled(true);
		btnHomeSkin.setEnabled(true);
		super.onPause();
	}

	@Override
	protected void onStop() {
		// 取消绑定服务
		unbindService(serviceConnection);
		super.onStop();
	}

	/**
	 * 新建日记
	 */
	private void addNewDiary() {
		// The enabled check stops a second tap from starting the screen twice before onPause
		// enables the button again.
		if (btnNewDiary.isEnabled()) {
			// 设置不可用
			btnNewDiary.setEnabled(false);
			// 获得当前时间
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			// Calendar months start at 0, so March gives 2 + 1 = 3 in the extra.
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DAY_OF_MONTH);
			// 建立日记
			Intent mIntent = new Intent(MainActivity.this,
					NewDiaryActivity.class);
			mIntent.putExtra(NewDiaryActivity.DIARY_INIT_TYPE_KEY, NewDiaryActivity.DIARY_INIT_TYPE_NEW_FROM_MAIN_PAGE);
			mIntent.putExtra("year", year);
			mIntent.putExtra("month", month);
			mIntent.putExtra("day", day);
			startActivity(mIntent);
			// Build.VERSION.SDK is the API level as a string; the slide animation is used only
			// from ECLAIR, level 5, upward.
			final int version = Integer.valueOf(android.os.Build.VERSION.SDK);
			if (version >= android.os.Build.VERSION_CODES.ECLAIR) {
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		}
	}

	private void addClickListener() {
		/**
		 * 添加老日记监听
		 */
		btnOldDiary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same guard, disable and launch steps as addNewDiary, with an analytics event
				// logged first.
				if (btnOldDiary.isEnabled()) {
					FlurryAgent.logEvent("homepage_olddiaries");
					// 设置不可用
					btnOldDiary.setEnabled(false);
					Intent mIntent = new Intent(MainActivity.this,
							DiaryReviewActivity.class);
					startActivity(mIntent);
					final int version = Integer
							.valueOf(android.os.Build.VERSION.SDK);
					if (version >= android.os.Build.VERSION_CODES.ECLAIR) {
						overridePendingTransition(R.anim.right_in,
								R.anim.left_out);
					}
				}
			}
		});
		/**
		 * 添加日记微笑监听
		 */
		ivHomeHeart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens NewDiaryActivity with no init type or date extras, unlike the new-diary
				// button.
				if (ivHomeHeart.isEnabled()) {
					// 设置不可用
					ivHomeHeart.setEnabled(false);
					Intent mIntent = new Intent(MainActivity.this,
							NewDiaryActivity.class);
					startActivity(mIntent);
					final int version = Integer
							.valueOf(android.os.Build.VERSION.SDK);
					if (version >= android.os.Build.VERSION_CODES.ECLAIR) {
						overridePendingTransition(R.anim.right_in,
								R.anim.left_out);
					}
				}
			}
		});

		/**
		 * 添加设置
		 */
		btnHomeSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (btnHomeSetting.isEnabled()) {
					FlurryAgent.logEvent("homepage_settings");
					btnHomeSetting.setEnabled(false);
					Intent mIntent = new Intent(MainActivity.this,
							SettingAccountActivity.class);
					startActivity(mIntent);
					final int version = Integer
							.valueOf(android.os.Build.VERSION.SDK);
					if (version >= android.os.Build.VERSION_CODES.ECLAIR) {
						overridePendingTransition(R.anim.right_in,
								R.anim.left_out);
					}
				}

			}
		});
		/**
		 * 添加皮肤设置
		 */
		btnHomeSkin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (btnHomeSkin.isEnabled()) {
					FlurryAgent.logEvent("homepage_theme");
					btnHomeSkin.setEnabled(false);
					Intent mIntent = new Intent(MainActivity.this,
							SkinManagerActivity.class);
					mIntent.putExtra("startType", 101);
					// Started for a result with REQUEST_CODE_SKIN_REPLACE and with the reverse
					// slide, left in and right out.
					startActivityForResult(mIntent, REQUEST_CODE_SKIN_REPLACE);
					final int version = Integer
							.valueOf(android.os.Build.VERSION.SDK);
					if (version >= android.os.Build.VERSION_CODES.ECLAIR) {
						overridePendingTransition(R.anim.left_in,
								R.anim.right_out);
					}
				}

			}
		});

	}

	@SuppressWarnings("deprecation")
	private void findViews() {
		// Every lookup searches themeView, so it must be set first; a missing view throws here
		// when a listener or text is set on it, which onCreate catches.
		rootLayout = (RelativeLayout) themeView.findViewById(R.id.rootLayout);
		btnNewDiary = (ImageView) themeView.findViewById(R.id.btnHomeNewDiary);
		btnNewDiary.setOnClickListener(onClickListener);
		btnOldDiary = (Button) themeView.findViewById(R.id.btnHomeOldDiary);
		tvDate = (TextView) themeView.findViewById(R.id.tvHomeDate);
		// isEnglish is set here and also picks the date text's language.
		isEnglish = LanguageUtil.isEnglish();
		tvDate.setText(CalendarUtil.getCurrentDate(isEnglish));
		ivHomeHeart = (ImageView) themeView.findViewById(R.id.ivHomeHeart);
		// Placeholder icon and index-0 weather text, shown until updateWeatherYahoo replaces them.
		ivHomeHeart.setImageResource(R.drawable.weather_2);
		tvHomeWeath = (TextView) themeView.findViewById(R.id.tvHomeWeath);
		tvHomeWeath.setText(WeatherUtil.getWeatherIndexStr(0,
				LanguageUtil.isEnglish()));
		// 获取天气图标异步线程
		weathTask = new WeatherIconAsyncTask(MainActivity.this, ivHomeHeart);

		tvHomeUp = (TextView) themeView.findViewById(R.id.tvAdContentUp);
		tvHomeDown = (TextView) themeView.findViewById(R.id.tvAdConDown);
		btnHomeSetting = (Button) themeView.findViewById(R.id.btnHomeSetting);
		btnHomeSkin = (Button) themeView.findViewById(R.id.btnHomeSkin);

		// add last slogan
		Typeface adTypeface = FontUtil.getTypfaceByPath(this,
				"0|fonts/snFontP2.TTF");
		if (adTypeface != null) {
			tvHomeDown.setTypeface(adTypeface);
		}

		initSlogan();
	}

	/**
	 * Shows a random slogan and a random weather text.
	 */
	private void initSlogan() {
		String[] sloganArray = getResources()
				.getStringArray(R.array.slogan);
		// Math.random() is in [0, 1), so the index runs from 0 to length - 1; with 5 slogans, 0.99
		// gives 4. Both arrays must not be empty.
		int sloganRandom = (int) (Math.random() * sloganArray.length);
		tvHomeDown.setText(sloganArray[sloganRandom]);
		// weather randomly
		String[] weatherTextArray = getResources()
				.getStringArray(R.array.weather_text);
		int weatherTextRandom = (int) (Math.random()
				* weatherTextArray.length);
		tvHomeUp.setText(weatherTextArray[weatherTextRandom]);
	}

	/**
	 * update weather by yahoo icon and descript
	 */
	private void updateWeatherYahoo() {
		// When isPassTwoHours returns true, an asynchronous fetch starts and reports through
		// mHandler; otherwise the saved index is shown at once.
		int[] weatherInfo = WeatherUtil.getWeatherInfo(MainActivity.this);
		boolean passTwoHours = WeatherUtil.isPassTwoHours(weatherInfo);
		if (passTwoHours) {
			WeatherUtilYahoo.updateWeatherYahoo(MainActivity.this, mHandler);
		} else {
			// use the saved weather index
			int weatherIndex = weatherInfo[5];
			// getWeatherDesByIndex gives the picker position, as NewDiaryActivity uses it.
			int ivWeathId = WeatherUtil.getWeatherIds()[WeatherUtil.getWeatherDesByIndex(weatherIndex)];
			ivHomeHeart.setImageResource(ivWeathId);
			tvHomeWeath.setText(WeatherUtil.getWeatherIndexStr(weatherIndex,
					LanguageUtil.isEnglish()));
		}
	}

	/**
	 * 点击按钮的监听器
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only btnHomeNewDiary uses this shared listener; any other id does nothing.
			int vid = v.getId();
			switch (vid) {
			/**
			 * 新建按钮监听
			 */
			case R.id.btnHomeNewDiary:
				FlurryAgent.logEvent("homepage_newdiary");
				addNewDiary();
				break;
			}
		}
	};

	/**
	 * 捕捉退回按钮
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, opening the exit dialog; every other key goes on to the system.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// Confirming closes the shared database adapter, finishes the activity and ends the
			// process; cancelling only dismisses the dialog.
			new AlertDialog.Builder(MainActivity.this)
					.setMessage(R.string.exitDialogMess)
					.setPositiveButton(R.string.exitOK,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									MomentsApplication.adapter.close();
									MainActivity.this.finish();
									System.exit(0);
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							})
					.setNegativeButton(R.string.exitCancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		// Clearing the shared font map makes initFontMap load the fonts again on the next
		// onCreate.
		if (MomentsApplication.typefaceMap != null) {
			MomentsApplication.typefaceMap.clear();
		}
		super.finish();
	}

	/**
	 * 绑定服务
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		// Left empty, so upgradeBinder keeps its last value after a disconnect.
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast needs the binder object itself, which onBind returns when the service runs
			// in this process.
			upgradeBinder = (AppUpgradeService.UpgradeBinder) service;
			// The listener is set before the check starts, because the worker thread reads it
			// after its request.
			if (upgradeBinder != null && upgradeBinder.isBinderAlive()) {
				// 设置监听
				upgradeBinder.setOnAppUpgradeListener(MainActivity.this);
				// 检测app信息
				upgradeBinder.checkAppUpgradeInfo();
			}
		}
	};

	private AppUpgradeService.UpgradeBinder upgradeBinder;

	boolean isEnglish = true;

	@Override
	public void showAppUpgradeRem(boolean isUpgradeApp) {
		// Called on the service's worker thread; the work is posted to mHandler so the dialog is
		// built on the main thread.
		final boolean isUpgrade = isUpgradeApp;
		this.mHandler.post(new Runnable() {
			@Override
			public void run() {
				// determine whether display count than max
				boolean isShow = VelbeBexSupport
						.isShowAppUpgradeShowCount(MainActivity.this);
				// The show-count check runs again here, and a false isUpgrade shows nothing.
				if (isShow) {
					if (isUpgrade) {
						// build dialog
						String title = VelbeBexSupport
								.getAppUpgradeAlertTitle(MainActivity.this);
						String content = VelbeBexSupport
								.getAppUpgradeAlertContent(MainActivity.this);
						// 显示之前判断activity是否结束
						AlertDialog dialog = new AlertDialog.Builder(
								MainActivity.this).setTitle(title)
								.setMessage(content)
								.setPositiveButton(R.string.app_upgrade_rem_dialog_btn_upgrade_text,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												try {
													// direct
													// open browser
													Intent mIntent = new Intent(
															"android.intent.action.VIEW",
															Uri.parse(getString(
																	R.string.moments_google_appstore_download_url)));
													startActivity(mIntent);
												} catch (ActivityNotFoundException e) {
													// open url not find
													// activity
													Toast.makeText(MainActivity.this,
															R.string.app_upgrade_rem_not_open_url,
															Toast.LENGTH_LONG).show();
												}
											}
										})
										.setNegativeButton(R.string.app_upgrade_rem_dialog_btn_cancel_text,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {

													}
												}).create();
						// The dialog is shown only while the activity is not finishing, since a
						// dialog on a finishing activity's window can fail.
						if (dialog != null && !isFinishing() && !dialog.isShowing()) {
							dialog.show();
						}
					}
				}
			}
		});
	}

}
