package com.velbebex.moments.diary;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.method.ArrowKeyMovementMethod;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.setting.FontInfoSupport;
import com.velbebex.moments.util.CalendarUtil;
import com.velbebex.moments.util.FontUtil;
import com.velbebex.moments.util.ImgUtil;
import com.velbebex.moments.util.LanguageUtil;
import com.velbebex.moments.util.StringUtils;
import com.velbebex.moments.util.WeatherUtil;
import com.velbebex.moments.widget.ClickableImageSpan;
import com.velbebex.moments.widget.ClipListener;
import com.velbebex.moments.widget.EnterEditText;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * Screen for writing a new diary entry or viewing a saved one. Paper, font, colour and weather
 * selections are kept in the adapters' selected positions.
 */
@SuppressLint("HandlerLeak")
public class NewDiaryActivity extends BaseActivity implements AsynLoadDiaryResource, ClipListener, OnIAPLoadListener, GestureDetector.OnGestureListener {
	private static String DEFAULT_HEART_STR = "card_none";
	Diary diary;
	TextView tvToday, tvWeek, tvTitle;
	EnterEditText etNewContent;
	Button btnNewDiary;
	boolean isEdit = true;
	Intent mIntent;
	private ShareWaitDialog shareDialog;
	int defaultInputType;
	
	TextView tvHMS, tvCurrentFont;
	
	SeekBar fontSizeSeekBar;
	ImageView ivNewHeart, ivNewWeather;
	
	RelativeLayout WTHLayout, keyboardTopLayout;
	RelativeLayout redLayout;
	
	HorizontalListViewAdapter defaultPaperAdapter;	
	PaperHorizontalLVAdapter favPaperAdapter;	
	
	FontColorHorizontalListViewAdapter fontColorAdapter;
	WeatherAdapter mWeatherAdapter;
	
	ImageView ivContentClick;
	
	ScrollView diaryContentScrollView;
	
	//----表情支持
	SpannableStringBuilder builder;	
	ClickableImageSpan mClickableImageSpan;	
	//---------------卡片点击事件
	public OnEditStateChangedListener mOnEditStateChangeListener = new OnEditStateChangedListener() {
		@Override
		public boolean onEditStateChange(boolean isEdit, boolean isEditState) {
			return NewDiaryActivity.this.isEdit;
		}

		@Override
		public boolean isEditState() {
			return NewDiaryActivity.this.isEdit;
		}
	};
	/**
	 * Starts at 2200, the same resource state a new diary is given.
	 */
	private int oldResSynState = 2200;
	
	private void initNewDiary(){	
		ivContentClick.setVisibility(View.VISIBLE);		
		isEdit = true;
		if(diary != null) {
			String userID = null;
			if(GetLoginInfoHelper.isLogin(this)) {
				userID = OauthUtil.getUserID(this) + "";				
			}
			
			boolean isDefault = false;
			// Paper ids are matched ignoring case, and the default list is searched before the
			// favorites. At most one of the two adapters ends up with a selection.
			String paperPath = PaperHelper.getUsedPaperIDInfo(this, userID);
			int i = -1;
			List<String> defaultPaperList = defaultPaperAdapter.getImgIds();
			for(String paper: defaultPaperList) {
				i++;
				if(paper.equalsIgnoreCase(paperPath)) {
					defaultPaperAdapter.setSelectPosition(i);
					favPaperAdapter.setSelectPosition(-1);
					isDefault = true;
					break;
				}				
			}		
			
			if(!isDefault) {
				defaultPaperAdapter.setSelectPosition(-1);
				List<String> favPaperList = favPaperAdapter.getImgIds();
				i = -1;
				for(String paper: favPaperList) {
					i++;
					if(paper.equalsIgnoreCase(paperPath)) {
						defaultPaperAdapter.setSelectPosition(-1);
						favPaperAdapter.setSelectPosition(i);
						break;
					}
					
					// Clears the favorites selection only after the last entry fails to match.
					// With an empty favorites list, the favorites selection keeps its earlier
					// value.
					if(i == favPaperList.size() - 1) {
						favPaperAdapter.setSelectPosition(-1);
					}
				}
			}			
		}else{
			diary = new Diary();					
			
			diary.setHeart(DEFAULT_HEART_STR);
			diary.setOperation(1361);
			int fontSize = FontInfoSupport.getFontSize(this);
			diary.setCharacterSize(fontSize);
			String color = FontInfoSupport.getFontColor(this);
			diary.setColor(color);
			String font = FontInfoSupport.getFontTypeface(this);
			diary.setFonts(font);
			diary.setWeather(0);
			diary.setWallPaper("wallpaper_icon");
			diary.setResourceState(2200);
			if(GetLoginInfoHelper.isLogin(this)){
				diary.setUserId(OauthUtil.getUserID(this));
			}
			//------设置默认纸张
			defaultPaperAdapter.setSelectPosition(0);			
			favPaperAdapter.setSelectPosition(-1);
		
		}
		
		int year = -1, month = -1, day = -1;
		boolean isToday = true;
		Calendar cal = Calendar.getInstance();
		
		// Without extras, year, month and day stay -1 and the diary counts as today's. The weather
		// lookup below then receives -1 for all three.
		if(mIntent != null && mIntent.getExtras() != null) {
			year = mIntent.getIntExtra("year", cal.get(Calendar.YEAR));
			month = mIntent.getIntExtra("month", cal.get(Calendar.MONTH) + 1);
			day = mIntent.getIntExtra("day", cal.get(Calendar.DAY_OF_MONTH));		
			long createDate = DiaryHelper.getCreateDateForNewDiary(100, year, month, day);
			// The extras carry a 1-based month. The date comes back in milliseconds and is stored
			// in seconds, e.g. 1,700,000,000,000 ms becomes 1,700,000,000. initOldDiary multiplies
			// it by 1000 again.
			diary.setCreateDate(createDate / 1000);
			diary.setGroup(CalendarUtil.getYearMonthForGroup(createDate));
			//---判断所选日期是否是今天
			isToday = DiaryHelper.isToday(year, month, day);
		}
			
		if(isToday) {
			tvToday.setText(R.string.today);
			String weekStr = DiaryHelper.getDateForDetail(Calendar.DAY_OF_WEEK, Calendar.getInstance(), LanguageUtil.isEnglish());
			tvWeek.setText(weekStr);
			tvHMS.setText(DiaryHelper.getDateForDetail(Calendar.HOUR_OF_DAY, Calendar.getInstance(), LanguageUtil.isEnglish()));
			tvTitle.setText(DiaryHelper.getTitle(0, 0, 0, 0, weekStr, LanguageUtil.isEnglish()));
		}else {	
			String s = null;
			// Pads single-digit days to two characters, e.g. 7 becomes "07".
			if (day < 10) {
				s ="0" + day;
			}else {
				s = ""+ day;
			}
			tvToday.setText(s);	//日
			
			cal.set(Calendar.YEAR, year);
			// Calendar months are 0-based while month is 1-based here.
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			String weekStr = DiaryHelper.getDateForDetail(Calendar.DAY_OF_WEEK, cal, LanguageUtil.isEnglish());//星期
			tvWeek.setText(weekStr);				
			tvHMS.setText(DiaryHelper.getDateForDetail(Calendar.HOUR_OF_DAY, cal, LanguageUtil.isEnglish()));
			tvTitle.setText(DiaryHelper.getTitle(-1, year, month, day, weekStr, LanguageUtil.isEnglish()));
		}
		
		int weather = WeatherUtil.getWeatherForDate(this, year, month, day);
		// -1 means there is no weather for that date, so the first weather entry is shown and 0 is
		// stored.
		if(weather != -1) {
			int weatherDesPos = WeatherUtil.getWeatherDesByIndex(weather);
			int weatherID = WeatherUtil.getWeatherIds()[weatherDesPos];
			ivNewWeather.setBackgroundResource(weatherID);			
			//----新建日记，默认取该日期的天气
			diary.setWeather(weather);
		}else {
			int weatherID = WeatherUtil.getWeatherIds()[WeatherUtil.getWeatherDesByIndex(0)];
			ivNewWeather.setBackgroundResource(weatherID);	
			diary.setWeather(0);
		}		
		
		
		// 0 and -1 mean no size was chosen. This value is read once here and reused by the
		// text-size check further down.
		int size = diary.getCharacterSize();				
		if(size == 0 || size == -1){
			fontSizeSeekBar.setProgress(15);	//默认字体大小为15
            fontSizeSeekBar.setSecondaryProgress(0);
		}else {
			fontSizeSeekBar.setProgress(size);
			fontSizeSeekBar.setSecondaryProgress(0);
		}
		
		String typeface_path = diary.getFonts();
		// An empty font is replaced by the default path and written back, so the saved diary
		// always has a font.
		if(StringUtils.isEmpty(typeface_path)) {
			typeface_path = "0|fonts/snFontP2.TTF";
			diary.setFonts(typeface_path);
		}
		Typeface desTypeFace = FontUtil.getTypfaceByPath(this, typeface_path);
		tvCurrentFont.setTypeface(desTypeFace);
		etNewContent.setTypeface(desTypeFace);		
		
		String color = diary.getColor();
		if(StringUtils.isEmpty(color)) {
			color = "fontColor";
			diary.setColor(color);
		}
	//---Begin 设置字体颜色
		int colorPos = 0;
		// "fontColor" is the default marker. It is drawn with color_01, and the color picker stays
		// at position 0.
		if(!color.equalsIgnoreCase("fontColor")) {
			etNewContent.setTextColor(getResources().getColor(getColorIDByName(color)));	
			colorPos = DiaryHelper.getColorPosByName(color);
		}else {
			etNewContent.setTextColor(getResources().getColor(getColorIDByName("color_01")));	
		}
		
		fontColorAdapter.setSelectPosition(colorPos);
		fontColorAdapter.notifyDataSetChanged();
	//---End 设置字体颜色	
				
		if(size==0 || size == -1) {
			etNewContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
			diary.setCharacterSize(-1);
		}else {
			etNewContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);	
		}		
		if(isEdit){	//新建日记，默认就进入编辑模式
			btnNewDiary.setText(R.string.new_diary_save_btn_text);
			etNewContent.setInputType(defaultInputType);
			etNewContent.setMovementMethod(ArrowKeyMovementMethod.getInstance());
			etNewContent.setCursorVisible(true);
		}else{
			saveNewDiary();
			
			setVisibileForPaperFontShareLayout(-1);
			setVisibileForKeyboardAndEmojLayout(1);
		}
		initEditTextMinLines();
	}
	
	/**
	 * Sizes the editor to fill the screen below the visible top bars. Hidden bars are not counted,
	 * and a bar that has not been laid out yet reports a height of 0.
	 */
	private void initEditTextMinLines() {
		int editHeight;
		int topViewHeight;

		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		int height = wm.getDefaultDisplay().getHeight();
		topViewHeight = 0;
		if (redLayout.getVisibility() == View.VISIBLE) {
			topViewHeight += redLayout.getHeight();
		}
		if(WTHLayout.getVisibility() == View.VISIBLE) {
			topViewHeight += WTHLayout.getHeight();
		}
		if(keyboardTopLayout.getVisibility() == View.VISIBLE) {
			topViewHeight += keyboardTopLayout.getHeight();	
		}
		editHeight = height - topViewHeight;
		
		int lineHeight = etNewContent.getLineHeight();
		// Line height 0 would divide by zero, so the editor is left unchanged then.
		if(lineHeight > 0) {
			int lines;
			// Rounds up so the lines cover the whole free height, e.g. a 1280 px screen minus 200
			// px of visible top bars leaves 1080 px; at 50 px per line that is 21.6, so 22 lines.
			if(editHeight % lineHeight == 0) {
				lines = editHeight / lineHeight;	
			}else {
				lines = editHeight / lineHeight + 1;
			}			
			
			etNewContent.setMinLines(lines);
			etNewContent.setLines(lines);
		}	
	}
	private void initOldDiary() {
		isEdit = false;
		if(mIntent != null && mIntent.getExtras() != null){
			long rowId = mIntent.getLongExtra("rowId", -1);
			// finish() does not end this method, so each failure path returns right after the
			// error exit.
			if(rowId == -1) {
				initErrorRemAndExit();
				return;
			}
			
			MyDataBaseAdapter adapter = new MyDataBaseAdapter(this);
			adapter.open();
			Cursor cursor = adapter.fetchData(rowId);
			if(cursor == null) {
				initErrorRemAndExit();
				adapter.close();
				return;
			}
			if(cursor.getCount() <= 0) {
				cursor.close();
				initErrorRemAndExit();
				adapter.close();
				return;
			}
			cursor.moveToFirst();
			// The loop keeps building a new Diary for every row, so only the last row's values
			// remain.
			while (!cursor.isAfterLast()) {// 使用循环将表中的数据取出来
				diary = new Diary();	
				diary.setId(cursor.getLong(cursor
						.getColumnIndex("_id")));
				diary.setNoteID(cursor.getLong(cursor
						.getColumnIndex("_noteid")));
				diary.setCharacterSize(cursor.getInt(cursor
						.getColumnIndex("_size")));
				diary.setContent(cursor.getString(cursor
						.getColumnIndex("_content")));
				diary.setCreateDate(cursor.getLong(cursor
						.getColumnIndex("_createdate")));
				diary.setLastModified(cursor.getInt(cursor
						.getColumnIndex("_lastmodified")));
				diary.setGroup(cursor.getString(cursor
						.getColumnIndex("_group")));
				diary.setFonts(cursor.getString(cursor
						.getColumnIndex("_fonts")));
				diary.setColor(cursor.getString(cursor
						.getColumnIndex("_color")));
				// The weather and version columns are read as strings and parsed. A null or
				// non-numeric value throws NumberFormatException.
				diary.setWeather(Integer.parseInt(cursor.getString(cursor
						.getColumnIndex("_weather"))));
				diary.setVersion(Long.parseLong(cursor.getString(cursor
						.getColumnIndex("_version"))));
				diary.setUserId(cursor.getLong(cursor
						.getColumnIndex("_userid")));
				diary.setSummary(cursor.getString(cursor
						.getColumnIndex("_summary")));
				diary.setOperation(cursor.getInt(cursor
						.getColumnIndex("_operation")));
				diary.setHeart(cursor.getString(cursor
						.getColumnIndex("_heart")));
				diary.setWallPaper(cursor.getString(cursor
						.getColumnIndex("_wallpaper")));
				diary.setResourceState(cursor.getInt(cursor
						.getColumnIndex("_resource_state")));
				cursor.moveToNext();
			}
			cursor.close();
			adapter.close();
		}
		// Keeps the resource state as loaded, before any of the UI steps below can change the
		// diary.
		oldResSynState = diary.getResourceState();
//----设置UI --start		
		String userID = null;
		if(GetLoginInfoHelper.isLogin(this)) {
			userID = OauthUtil.getUserID(this) + "";				
		}
		String paperPath = PaperHelper.getUsedPaperIDInfo(this, userID);
		boolean isDefault = false;
		int i = -1;
		List<String> defaultPaperList = defaultPaperAdapter.getImgIds();
		for (String paper : defaultPaperList) {
			i++;
			if (paper.equalsIgnoreCase(paperPath)) {
				defaultPaperAdapter.setSelectPosition(i);
				favPaperAdapter.setSelectPosition(-1);
				isDefault = true;
				break;
			}
		}

		if (!isDefault) {
			defaultPaperAdapter.setSelectPosition(-1);
			List<String> favPaperList = favPaperAdapter.getImgIds();
			i = -1;
			for (String paper : favPaperList) {
				i++;
				if (paper.equalsIgnoreCase(paperPath)) {
					defaultPaperAdapter.setSelectPosition(-1);
					favPaperAdapter.setSelectPosition(i);
					break;
				}
				if (i == favPaperList.size() - 1) {
					favPaperAdapter.setSelectPosition(-1);
				}
			}
		}

		int year, month, day;
		Calendar cal = Calendar.getInstance();
		// The stored creation date is in seconds, so it is scaled back to milliseconds for
		// Calendar.
		cal.setTimeInMillis(diary.getCreateDate() * 1000);
		
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH) + 1;
		day = cal.get(Calendar.DAY_OF_MONTH);
		//---判断日记日期是否是今天
		boolean isToday = DiaryHelper.isToday(year, month, day);
		if(!isToday) {
			String s = null;
			if (day < 10) {
				s ="0" + day;
			}else {
				s = ""+ day;
			}
			tvToday.setText(s);	//日	
			String weekStr = DiaryHelper.getDateForDetail(Calendar.DAY_OF_WEEK, cal, LanguageUtil.isEnglish());//星期
			tvWeek.setText(weekStr);				
			tvHMS.setText(DiaryHelper.getDateForDetail(Calendar.HOUR_OF_DAY, cal, LanguageUtil.isEnglish()));
			tvTitle.setText(DiaryHelper.getTitle(-1, year, month, day, weekStr, LanguageUtil.isEnglish()));
		}else {
			tvToday.setText(R.string.today);
			String weekStr = DiaryHelper.getDateForDetail(Calendar.DAY_OF_WEEK, Calendar.getInstance(), LanguageUtil.isEnglish());
			tvWeek.setText(weekStr);
			tvHMS.setText(DiaryHelper.getDateForDetail(Calendar.HOUR_OF_DAY, Calendar.getInstance(), LanguageUtil.isEnglish()));
			tvTitle.setText(DiaryHelper.getTitle(0, 0, 0, 0, weekStr, LanguageUtil.isEnglish()));
		}
		
		//---心情
		String heart = diary.getHeart();
		if(!StringUtils.isEmpty(heart)) {
			// A heart without a path separator is a drawable name; the default "card_none" is one
			// of these. A heart with a separator is a card image file.
			if(!heart.contains(File.separator)) {	//表情
				try{
					ivNewHeart.setBackgroundResource(ImgUtil.getDrawableIdByName(heart));
				}catch(Exception e) {
					ivNewHeart.setBackgroundResource(R.drawable.face_none);
				}				
			}else {	//心情卡片
				// Card images are decoded at the width of the face_none placeholder.
				int diemens = getResources().getDrawable(R.drawable.face_none).getIntrinsicWidth();
				Bitmap bitmap = ImgUtil.getBitmapByPath(heart, diemens);
				if(bitmap != null) {
					ivNewHeart.setBackgroundDrawable(new BitmapDrawable(bitmap));	
				}else {		
					ivNewHeart.setBackgroundResource(R.drawable.face_none);
					long noteId = diary.getNoteID();
					// Splits at the last separator to get the directory and the file name, e.g.
					// "a/b/c.png" gives "a/b" and "c.png". The placeholder stays until
					// loadResource finishes.
					String basicCardPath = heart.substring(0,heart.lastIndexOf(File.separator));
					String fileName = heart.substring(heart.lastIndexOf(File.separator) + 1, heart.length());
					loadResource(1048, noteId, fileName, basicCardPath, etNewContent);
				}
			}
		}else {
			ivNewHeart.setBackgroundResource(R.drawable.face_none);
		}
		//---天气
		int index = diary.getWeather();
		// A negative weather index shows weather_2, stores 0 and selects adapter position 1.
		if(index >= 0) {
			int weatherDesPos = WeatherUtil.getWeatherPosByIndex(index);
			mWeatherAdapter.setSelectPosition(weatherDesPos);
			mWeatherAdapter.notifyDataSetChanged();
			int weatherID = WeatherUtil.getWeatherIds()[weatherDesPos];
			ivNewWeather.setBackgroundResource(weatherID);
		}else {
			ivNewWeather.setBackgroundResource(R.drawable.weather_2);
			diary.setWeather(0);
			mWeatherAdapter.setSelectPosition(1);
			mWeatherAdapter.notifyDataSetChanged();
		}
		
		//-----更新内容
		if(mClickableImageSpan == null) {
			mClickableImageSpan = new ClickableImageSpan(this);
		}
		mClickableImageSpan.isOnStop = false;
		
		if(shareDialog == null) {
			shareDialog = new ShareWaitDialog(this);
		}
		// The loading dialog is shown before the thread starts. The thread assigns builder and
		// only then posts message 1006 to mHandler.
		shareDialog.setMessage(getString(R.string.loading));  
		shareDialog.show();
		
	    //---内容起线程
		new Thread() {
			@Override
			public void run() {
				long noteId = 0;
				// noteId stays 0 if diary is null when the thread runs.
				if(diary != null) {
					noteId = diary.getNoteID();
				}
				builder = mClickableImageSpan.findAndSetImageSpanStringForReview(diary.getContent(),
						mOnEditStateChangeListener, NewDiaryActivity.this, noteId,etNewContent);
				mHandler.sendEmptyMessage(1006);
			}
		}.start();
		
		//---内容回到顶部
        diaryContentScrollView.smoothScrollTo(0, 0);
        
		if(isEdit){
			btnNewDiary.setText(R.string.new_diary_save_btn_text);	
			etNewContent.setInputType(defaultInputType);
			etNewContent.setMovementMethod(ArrowKeyMovementMethod.getInstance());
			etNewContent.setCursorVisible(true);
		}else{
			btnNewDiary.setText(R.string.new_diary_edit_btn_text);	
			setCurrentStateForDiary(true);
			
			setVisibileForPaperFontShareLayout(-1);
			setVisibileForKeyboardAndEmojLayout(1);
		}
		
		int size = diary.getCharacterSize();				
		if(size == 0 || size == -1){
			fontSizeSeekBar.setProgress(15);	//默认字体大小为15
			fontSizeSeekBar.setSecondaryProgress(0);
		}else {
			fontSizeSeekBar.setProgress(size);
			fontSizeSeekBar.setSecondaryProgress(0);
		}
		
		String typeface_path = diary.getFonts();
		if(StringUtils.isEmpty(typeface_path)) {
			typeface_path = "0|fonts/snFontP2.TTF";
			diary.setFonts(typeface_path);
		}		
		Typeface desTypeFace = FontUtil.getTypfaceByPath(this, typeface_path);
		tvCurrentFont.setTypeface(desTypeFace);	
		etNewContent.setTypeface(desTypeFace);
		
		String color = diary.getColor();
		if(StringUtils.isEmpty(color)) {
			color = "fontColor";
			diary.setColor(color);
		}
	//---Begin 设置字体颜色
		int colorPos = 0;
		if(!color.equalsIgnoreCase("fontColor")) {
			etNewContent.setTextColor(getResources().getColor(getColorIDByName(color)));	
			colorPos = DiaryHelper.getColorPosByName(color);
		}else {
			etNewContent.setTextColor(getResources().getColor(getColorIDByName("color_01")));	
		}
		
		fontColorAdapter.setSelectPosition(colorPos);
		fontColorAdapter.notifyDataSetChanged();
	//---End 设置字体颜色	
				
		if(size==0 || size == -1) {
			etNewContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
			diary.setCharacterSize(25);
		}else {
			etNewContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}
		
		String wallPaper = diary.getWallPaper();
		initWallPaperForDiary(wallPaper);
//------end 设置UI
		
		
		isEdit = false;		
		btnNewDiary.setText(R.string.new_diary_edit_btn_text);	
		setCurrentStateForDiary(true);
		
		setVisibileForPaperFontShareLayout(-1);
		setVisibileForKeyboardAndEmojLayout(1);	
		
		initEditTextMinLines();
	}
	
	/**
	 * A wallpaper with a separator is a folder, matched against favorites by its icon.png path. If
	 * it is not in the favorites, both selections are left as they were. An empty wallpaper
	 * changes nothing.
	 */
	private void initWallPaperForDiary(String wallPaper) {
		if(!StringUtils.isEmpty(wallPaper)){
			if(wallPaper.contains(File.separator)) {
				String s = wallPaper + File.separator + "icon.png";
				//---先去我的收藏找，如果有直接设置
				List<String> arr = favPaperAdapter.getImgIds();
				int len = arr.size();
				for(int i=0;i<len;i++) {
					String str = arr.get(i);
					if(s.equalsIgnoreCase(str)) {
						boolean flag = replacePaperResource(s);
						// If the paper cannot be applied, the selection falls back to the first
						// default paper.
						if(flag) {
							favPaperAdapter.setSelectPosition(i);
							defaultPaperAdapter.setSelectPosition(-1);
						}else{
							defaultPaperAdapter.setSelectPosition(0);
							favPaperAdapter.setSelectPosition(-1);
						}
						break;
					}					
				}				
			}else {
				defaultPaperAdapter.setSelectPosition(0);
				favPaperAdapter.setSelectPosition(-1);
			}				
		}
	}
	private void initErrorRemAndExit() {		
		// setResult(0) is RESULT_CANCELED, so the caller sees the load as cancelled.
		Toast.makeText(this, R.string.load_diary_error_rem, 3000).show();
		setResult(0);
		finish();
	}
}
