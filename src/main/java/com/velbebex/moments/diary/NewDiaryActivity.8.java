package com.velbebex.moments.diary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.MomentsApplication;
import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.util.CalendarUtil;
import com.velbebex.moments.util.HttpUtil;
import com.velbebex.moments.util.LanguageUtil;
import com.velbebex.moments.util.XmlParserUtil;
import com.velbebex.moments.wheel.WheelView;
import com.velbebex.moments.widget.ClipListener;
import com.velbebex.moments.widget.EnterEditText;
import com.velbebex.moments.widget.HorizontalListView;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;

@SuppressLint("HandlerLeak")
public class NewDiaryActivity extends BaseActivity implements AsynLoadDiaryResource, ClipListener, OnIAPLoadListener,
		GestureDetector.OnGestureListener {

	private List<LoadResAsynTask> loadResTask;

	boolean isResultOk = false;

	boolean isEdit = true;

	LinearLayout DateSetLayout;

	LinearLayout WeatherSetLayout;
	
	LinearLayout fontSetLayout;

	LinearLayout paperSetLayout;
	
	LinearLayout HeartSetLayout;
	
	FrameLayout sharePopLayout;

	TextView tvTitle;

	TextView tvWeek;

	TextView tvToday;
 
	TextView tvHMS;

	Button btnNewDiary;
	
	WheelView periWheel;

	WheelView hourWheel;

	WheelView minWheel;

	WheelView apWheel;

	HorizontalListViewAdapter defaultPaperAdapter;

	PaperHorizontalLVAdapter favPaperAdapter;

	HorizontalListView favPaperLV;

	HorizontalListView defaultPaperLV;

	Diary diary;

	EnterEditText etNewContent;

	int defaultInputType;

	InputMethodManager imm;
	
	Intent mIntent;

	@SuppressWarnings("deprecation")
	public void setVisibileForPaperFontShareSetLayout(int type) {
		// Type -1 hides the font, paper and share panels. Types 0, 1 and 2 toggle paper, font and
		// share, closing the other two.
		switch (type) {
			case -1:
				fontSetLayout.setVisibility(View.GONE);
				paperSetLayout.setVisibility(View.GONE);
				sharePopLayout.setVisibility(View.GONE);
				break;
			case 0:
				fontSetLayout.setVisibility(View.GONE);
				sharePopLayout.setVisibility(View.GONE);
				if (paperSetLayout.getVisibility() == View.VISIBLE) {
					paperSetLayout.setVisibility(View.GONE);
				} else {
					FlurryAgent.logEvent("diary_edit_toolkit_letterpaper");
					paperSetLayout.setVisibility(View.VISIBLE);
					notifyPaperAdapterDataChanged();
				}
				break;
			case 1:
				paperSetLayout.setVisibility(View.GONE);
				sharePopLayout.setVisibility(View.GONE);
				if (fontSetLayout.getVisibility() == View.VISIBLE) {
					fontSetLayout.setVisibility(View.GONE);
				} else {
					FlurryAgent.logEvent("diary_edit_toolkit_font");
					fontSetLayout.setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				fontSetLayout.setVisibility(View.GONE);
				paperSetLayout.setVisibility(View.GONE);
				if (sharePopLayout.getVisibility() == View.VISIBLE) {
					sharePopLayout.setVisibility(View.GONE);
				} else {
					sharePopLayout.setVisibility(View.VISIBLE);	
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Only the list currently visible is refreshed. If neither is visible, nothing is.
	 */
	private void notifyPaperAdapterDataChanged() {
		if (defaultPaperLV.getVisibility() == View.VISIBLE) {
			defaultPaperAdapter.notifyDataSetChanged();
		} else if (favPaperLV.getVisibility() == View.VISIBLE) {
			favPaperAdapter.notifyDataSetChanged();
		}
	}

	protected void returnToEditState() {

		// Acts only when leaving review state, and restores the saved input type and arrow-key
		// movement.
		if (!isEdit) {
			isEdit = true;
			btnNewDiary.setText(R.string.new_diary_save_btn_text);
			etNewContent.setCursorVisible(true);
			etNewContent.setInputType(defaultInputType);
			etNewContent.setSelected(false);
			etNewContent.setSelection(0,0);
			etNewContent.setMovementMethod(ArrowKeyMovementMethod.getInstance());
		}
	}

	protected void editDiary() {

		etNewContent.setSelected(false);
		etNewContent.setSelection(0, 0);
		isEdit = true;
		btnNewDiary.setText(R.string.new_diary_save_btn_text);
		setCurrentStateForDiary(false);
	}

	protected boolean saveNewDiary() {

		// 判断是新日记还是通过查看日记的编辑功能进入的新日记页面
		boolean isNewDiary = isNewDiary();

		// The text is copied before clearSpans so the spans shown in the edit box are left intact.
		// Only plain text is saved.
		SpannableStringBuilder builder = new SpannableStringBuilder(etNewContent.getText());
		builder.clearSpans();
		String content = builder.toString();
		content = content == null ? "" : content;
		// The shared database adapter is created and opened on first use.
		if (MomentsApplication.adapter == null) {
			MomentsApplication.adapter = new MyDataBaseAdapter(this);
			MomentsApplication.adapter.open();
		}
		Calendar cal = Calendar.getInstance();

		String summary = getSummary(content);
		long userId = getCurrentUserId();

		// A null diary is only expected for a new diary. Reaching the edit path without one is
		// treated as an error and the screen exits without saving.
		if (diary == null) {
			if (!isNewDiary) {
				initErrorRemAndExit();
				return false;
			}

			long createDate = cal.getTimeInMillis();
			long lastModify = 0;
			String group = CalendarUtil.getYearMonthForGroup(createDate);

			// The create date is stored in seconds (milliseconds / 1000), and lastModify starts at
			// 0.
			diary = new Diary(0, content, "0|fonts/snFontP2.TTF", -1, "fontColor",
					"card_none", 1361, createDate / 1000, lastModify, userId, summary, group, "wallpaper_icon");
			diary.setResourceState(2200);


		} else {
			diary.setContent(content);
			diary.setUserId(userId);
			diary.setSummary(summary);
		}


		// An id of -1 means the diary has never been stored, so it is inserted rather than
		// updated.
		if (-1 == diary.getId()) {

			diary.setVersion(-1L);
			
			long tempId = MomentsApplication.adapter.insertData(diary);
			
			diary.setId(tempId);
			
			// insertData's result replaces the id, so -1 here means the insert failed.
			if (-1 != diary.getId()) {
				isResultOk = true;
				// 保存成功
				
				makeToast(R.string.succInsert);

				// On success the screen switches to read-only review and the button offers "edit".
				// On failure it stays editable.
				setCurrentStateForDiary(true);
				btnNewDiary.setText(R.string.new_diary_edit_btn_text);
				isEdit = false;
				
				gotoSynDiary();
				
				return true;
			} else {
				isEdit = true;
				btnNewDiary.setText(R.string.new_diary_save_btn_text);
				// 保存失败
				makeToast(R.string.failInsert);
				return false;
			}
		} else {
			// Seconds since the epoch, in the same unit as createDate.
			diary.setLastModified(getLastModifyTime());
			
			// On update, a logged-in user's id is overwritten from OauthUtil.
			if (GetLoginInfoHelper.isLogin(this)) {
				diary.setUserId(OauthUtil.getUserID(this));
			}
			
			// Updates use the same operation code that new diaries are constructed with.
			diary.setOperation(1361);

			if (MomentsApplication.adapter.updateData(diary)) {
				isResultOk = true;
				// 修改或保存成功
				makeToast(R.string.succInsert);

				setCurrentStateForDiary(true);
				btnNewDiary.setText(R.string.new_diary_edit_btn_text);
				isEdit = false;
				
				gotoSynDiary();
				
				return true;
			} else {
				isEdit = true;
				btnNewDiary.setText(R.string.new_diary_save_btn_text);
				makeToast(R.string.failInsert);
				return false;
			}
		}
	}

	private void makeToast(int resId) {

		Toast toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private boolean isNewDiary() {

		// Only an intent whose "diaryInitTypeKey" extra is 395 counts as coming from the view
		// page's edit action. A missing intent, missing extras, or a missing key (which defaults
		// to 284) all count as a new diary.
		return (mIntent == null || mIntent.getExtras() == null) || // 非查看日记进入编辑页面,就是新日记创建进入编辑页面
				mIntent.getIntExtra("diaryInitTypeKey", 284) != 395; // 判断是否是通过查看日记页面的编辑功能进入新日记页面。
	}

	/**
	 * In review, input is disabled and links in the content become clickable. Otherwise typing is
	 * restored and the keyboard is shown.
	 */
	private void setCurrentStateForDiary(boolean isReview) {

		if (isReview) {
			imm.hideSoftInputFromWindow(etNewContent.getWindowToken(), 0);// 隐藏软键盘

			etNewContent.setCursorVisible(false);
			etNewContent.setInputType(InputType.TYPE_NULL);
			etNewContent.setMovementMethod(LinkMovementMethod.getInstance()); // 设置编辑框内容可以点击
		} else {
			etNewContent.setInputType(defaultInputType);
			etNewContent.setMovementMethod(ArrowKeyMovementMethod.getInstance());
			etNewContent.setCursorVisible(true);
			setVisibileForKeyboardAndEmojLayout(2);
			imm.toggleSoftInputFromWindow(etNewContent.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	protected String getCurrentDateTime() {

		Calendar cal = Calendar.getInstance();
		SharedPreferences sp = getSharedPreferences("currentDate", Context.MODE_PRIVATE);
		int year = sp.getInt("year", cal.get(Calendar.YEAR));
		// Calendar months are 0-based, hence + 1 for the stored default.
		int month = sp.getInt("month", cal.get(Calendar.MONTH) + 1);
		int day = sp.getInt("day", cal.get(Calendar.DATE));
		int week = sp.getInt("week", cal.get(Calendar.DAY_OF_WEEK));
		int hour = sp.getInt("hour", cal.get(Calendar.HOUR_OF_DAY));
		int min = sp.getInt("min", cal.get(Calendar.MINUTE));
		int apm = sp.getInt("apm", cal.get(Calendar.AM_PM));
		return CalendarUtil.getNowDate(LanguageUtil.isEnglish(), year, month, week, day, hour, min, apm);
	}

	protected long getLastModifyTime() {
		return Calendar.getInstance().getTimeInMillis() / 1000;
	}

	private long getCurrentUserId() {
		// -1 when no user is logged in.
		return GetLoginInfoHelper.isLogin(this) ? OauthUtil.getOauthLoginInfo(this).getUserId() : -1L;
	}

	private String getSummary(String content) {
		content = DiaryHelper.getSummaryForDiary(this, content);
		// Line breaks are removed so the summary is a single line.
		return content = content.replaceAll("\n", "").replaceAll("\r", "");
	}

	protected void updateDateTimeLayout(boolean isAddYear, boolean isDecYear, boolean isPeri, boolean isHour, boolean isMin, boolean isAPM) {

		// the date wheel counts days starting 100 years back
		Calendar cal = Calendar.getInstance();
		// Wheel item 0 is the date 100 years before now, and each item adds one day. Year up/down
		// is applied after that offset.
		cal.add(Calendar.YEAR, -100);
		cal.add(Calendar.DAY_OF_YEAR, periWheel.getCurrentItem());

		if (isAddYear) {
			cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
		} else if (isDecYear) {
			cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
		}
		
		if (isPeri) {
			String day = cal.get(Calendar.DATE) + "";
			// Shows "today" or "yesterday" where they apply, otherwise the day of the month.
			if (CalendarUtil.isCurrentDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE))) {
				tvToday.setText(getResources().getString(R.string.listToday));
			} else if (CalendarUtil.isLastDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE))) {
				tvToday.setText(getResources().getString(R.string.listYesterday));
			} else {
				tvToday.setText(day);
			}

			// Any language other than "zh" is treated as English.
			boolean isEnglish = Locale.getDefault().getLanguage().equalsIgnoreCase("zh") ? false : true;
			String weekDay = CalendarUtil.getStrWeek(cal.get(Calendar.DAY_OF_WEEK), isEnglish);
			tvWeek.setText(weekDay);

			String title = DiaryHelper.getTitle(-1, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE),
					CalendarUtil.getStrWeek(cal.get(Calendar.DAY_OF_WEEK), isEnglish), isEnglish);
			tvTitle.setText(title);

			// Only the date part is passed here, with -1 for hour, minute and AM/PM.
			DiaryHelper.setCurrentDate(this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), cal.get(Calendar.DAY_OF_WEEK), -1,
					-1, -1);
		} else if (isHour || isMin || isAPM) {
			if (apWheel.getCurrentItem() == 0) {

				// AM hours are item + 1, so items 0..11 show 1..12.
				String hour = (hourWheel.getCurrentItem() + 1) + "";
				String min = "";

				// Minutes below 10 are zero-padded, so 5 shows as "05".
				if (minWheel.getCurrentItem() < 10) {
					min = "0" + minWheel.getCurrentItem();
				} else {
					min = minWheel.getCurrentItem() + "";
				}

				tvHMS.setText(hour + ":" + min);

				DiaryHelper.setCurrentDate(this, -1, -1, -1, -1, hourWheel.getCurrentItem() + 1, minWheel.getCurrentItem(), Calendar.AM);
			} else {
				// PM hours are item + 1 + 12, so item 0 shows 13 and item 11 reaches 24, which is
				// shown as "00".
				int tempHour = (hourWheel.getCurrentItem() + 1 + 12);
				String hour = "";
				if (tempHour < 24) {
					hour = tempHour + "";
				} else {
					hour = "00";
				}

				String s = "";
				if (minWheel.getCurrentItem() < 10) {
					s = "0" + minWheel.getCurrentItem();
				} else {
					s = minWheel.getCurrentItem() + "";
				}
				tvHMS.setText(hour + ":" + s);
				DiaryHelper.setCurrentDate(this, -1, -1, -1, -1, hourWheel.getCurrentItem() + 1 + 12, minWheel.getCurrentItem(),
						Calendar.PM);
			}
		}

		// After any change, the diary's create date (in seconds) and its year-month group are
		// recomputed from the saved date.
		if (diary != null) {
			long createDate = DiaryHelper.getCurrentSaveDate(this);
			diary.setCreateDate(createDate / 1000);
			diary.setGroup(CalendarUtil.getYearMonthForGroup(createDate));
		}
	}

	/**
	 * Iterates over a snapshot so changes to loadResTask during the loop don't affect it. Pending
	 * tasks are started, and running and started tasks are counted. Once the count passes 5 the
	 * loop stops and true is returned, leaving later pending tasks unstarted.
	 */
	private boolean startLoadResTask() {
		boolean ret = false;
		int count = 0;
		List<LoadResAsynTask> tmpList = new ArrayList<NewDiaryActivity.LoadResAsynTask>();
		tmpList.addAll(loadResTask);

		for (int i = 0; i < tmpList.size(); i++) {
			LoadResAsynTask lrat = tmpList.get(i);
			if (lrat.getStatus() == AsyncTask.Status.RUNNING)
				count++;
			else if (lrat.getStatus() == AsyncTask.Status.PENDING) {
				count++;
				lrat.execute("");
			}
			if (count > 5) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Type 0 is weather, 1 is date and 2 is heart. If a different panel is open, the press only
	 * closes it and returns without auto-saving. Otherwise the chosen panel toggles and the diary
	 * is auto-saved.
	 */
	private void setVisibileForWTH(int type) {
		switch (type) {
			case 0:
				if (DateSetLayout.getVisibility() == View.VISIBLE || HeartSetLayout.getVisibility() == View.VISIBLE) {
					setBackgroundForWTHSetLayoutVisibile(false);
					HeartSetLayout.setVisibility(View.GONE);
					DateSetLayout.setVisibility(View.GONE);
					return;
				}
				DateSetLayout.setVisibility(View.GONE);
				HeartSetLayout.setVisibility(View.GONE);
				if (WeatherSetLayout.getVisibility() == View.VISIBLE) {
					setBackgroundForWTHSetLayoutVisibile(false);
					WeatherSetLayout.setVisibility(View.GONE);
					Log.d("NewDiaryActivity", "weather layout gone and go to auto-save.");
				} else {
					setBackgroundForWTHSetLayoutVisibile(true);
					WeatherSetLayout.setVisibility(View.VISIBLE);
					imm.hideSoftInputFromWindow(etNewContent.getWindowToken(), 0);// 隐藏软键盘
					Log.d("NewDiaryActivity", "weather layout visible and go to auto-save.");
				}
				break;
			case 1:
				if (WeatherSetLayout.getVisibility() == View.VISIBLE || HeartSetLayout.getVisibility() == View.VISIBLE) {
					setBackgroundForWTHSetLayoutVisibile(false);
					HeartSetLayout.setVisibility(View.GONE);
					WeatherSetLayout.setVisibility(View.GONE);
					return;
				}
				HeartSetLayout.setVisibility(View.GONE);
				WeatherSetLayout.setVisibility(View.GONE);
				if (DateSetLayout.getVisibility() == View.VISIBLE) {
					setBackgroundForWTHSetLayoutVisibile(false);
					DateSetLayout.setVisibility(View.GONE);
					Log.d("NewDiaryActivity", "date set layout gone and go to auto-save.");
				} else {
					FlurryAgent.logEvent("diary_edit_datatime");
					setBackgroundForWTHSetLayoutVisibile(true);
					DateSetLayout.setVisibility(View.VISIBLE);
					imm.hideSoftInputFromWindow(etNewContent.getWindowToken(), 0);// 隐藏软键盘
					Log.d("NewDiaryActivity", "date set layout visible and go to auto-save.");
				}
				break;
			case 2:
				if (WeatherSetLayout.getVisibility() == View.VISIBLE || DateSetLayout.getVisibility() == View.VISIBLE) {
					setBackgroundForWTHSetLayoutVisibile(false);
					WeatherSetLayout.setVisibility(View.GONE);
					DateSetLayout.setVisibility(View.GONE);
					return;
				}
				WeatherSetLayout.setVisibility(View.GONE);
				DateSetLayout.setVisibility(View.GONE);
				if (HeartSetLayout.getVisibility() == View.VISIBLE) {
					setBackgroundForWTHSetLayoutVisibile(false);
					HeartSetLayout.setVisibility(View.GONE);
					Log.d("NewDiaryActivity", "heart set layout gone and go to auto-save.");
				} else {
					setBackgroundForWTHSetLayoutVisibile(true);
					HeartSetLayout.setVisibility(View.VISIBLE);
					imm.hideSoftInputFromWindow(etNewContent.getWindowToken(), 0);// 隐藏软键盘
					Log.d("NewDiaryActivity", "heart set layout visible and go to auto-save.");
				}
				break;
			default:
				setBackgroundForWTHSetLayoutVisibile(false);
				WeatherSetLayout.setVisibility(View.GONE);
				DateSetLayout.setVisibility(View.GONE);
				HeartSetLayout.setVisibility(View.GONE);
				Log.d("NewDiaryActivity", "date&weather&heart set layout gone and go to auto-save.");
				break;
		}
		
		autoSaveDiary();
	}
	
	private void getWeatherDescrip(final String request) {
		// Fetching and parsing run off the UI thread, and results go through mHandler. Any
		// exception is only printed.
		new Thread() {
			@Override
			public void run() {

				try {
					InputStream is = HttpUtil.getWeather(request);
					XmlParserUtil parser = new XmlParserUtil(mHandler);
					parser.parseWeath(is);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private List<String> getImgList(int begin, int num) {
		List<String> imgList = new ArrayList<String>();

		// Stops at the end of imgIdsStr, so a begin past the end gives an empty list.
		for(int i = begin; i < begin + num && i < imgIdsStr.length; i++) {
			imgList.add(imgIdsStr[i]);
		}
		return imgList;
	}

}
