package com.velbebex.moments.diary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.iap.EmojHelper;
import com.velbebex.moments.theme.ThemeUtil;
import com.velbebex.moments.util.LanguageUtil;
import com.velbebex.moments.util.Util;
import com.velbebex.moments.util.WeatherUtil;
import com.velbebex.moments.wheel.WheelView;
import com.velbebex.moments.widget.ClipListener;
import com.velbebex.moments.widget.EnterEditText;
import com.velbebex.moments.widget.HeartGridView;
import com.velbebex.moments.widget.HorizontalListView;
import com.velbebex.moments.widget.KeyboardLayout;
import com.velbebex.moments.widget.MyPageControl;
import java.util.List;

import uk.co.jasonfry.android.tools.ui.PageControl;
import uk.co.jasonfry.android.tools.ui.SwipeView;

/**
 * Diary editing screen; it receives clip events from the content field and IAP load callbacks from
 * the favourites adapters.
 */
@SuppressLint("HandlerLeak")
public class NewDiaryActivity extends BaseActivity implements
		AsynLoadDiaryResource, ClipListener,OnIAPLoadListener,GestureDetector.OnGestureListener
{
	LinearLayout DateSetLayout;
	LinearLayout HeartSetLayout;
	LinearLayout TimeSetLayout;
	RelativeLayout WTHLayout;
	FrameLayout WTHSetLayout;
	LinearLayout WeatherSetLayout;
	WheelView apWheel;
	WheelView hourWheel;
	WheelView minWheel;
	WheelView periWheel;
	Button btnHeartManage;
	Button btnHomePage;
	int defaultInputType;
	ImageView ivContentShading;
	ImageView ivNewHeart;
	HorizontalListView lvWeatherSet;
	WeatherAdapter mWeatherAdapter;
	RelativeLayout redLayout;
	TextView tvTitle;
	ImageView ivNewBigPlus;
	ImageView ivNewWeather;
	RadioButton btnNormalEmoj,btnFavPaper,btnDefaultHeart,btnFavHeart;
	EnterEditText etNewContent;
	InputMethodManager imm;
	KeyboardLayout rootLayout;
	Button btnSharePDF;
	Button btnShareSina;
	Button btnShareTenc;
	Button btnPaper;
	Button btnFont;
	Button btnShare;
	Button btnDel;
	ImageView ivContentClick;
	
	/**
	 * Theme styling runs only when a skin context is available; otherwise the views keep their
	 * layout defaults. The root background is forced to white whatever the skin is.
	 */
	private void setThemeBackground() {
		Context mContext = ThemeUtil.getSkinContext(this);
		if (mContext != null) {
			Resources res = mContext.getResources();
			rootLayout.setBackgroundColor(0xffffffff);
	
			WTHLayout.setBackgroundDrawable(res
					.getDrawable(R.drawable.operate_bar_bg));
			btnHomePage.setText(R.string.home_page);
			btnHomePage.setBackgroundDrawable(res
					.getDrawable(R.drawable.home_btn_selector));
			btnHomePage.setTextColor(res.getColor(R.color.theme_new_diary_top_btn_color));
			tvTitle.setTextColor(res.getColor(R.color.theme_new_diary_top_label_color));
			btnNewDiary.setText(R.string.new_save);
			btnNewDiary.setBackgroundDrawable(res
					.getDrawable(R.drawable.new_diary_btn_selector));
			btnNewDiary.setTextColor(res.getColor(R.color.theme_new_diary_top_btn_color));

			redLayout.setBackgroundDrawable(res
					.getDrawable(R.drawable.tab));
			ivNewBigPlus
			.setBackgroundDrawable(res.getDrawable(R.drawable.annex_five_btn));
			btnPaper.setBackgroundDrawable(res.getDrawable(R.drawable.diary_paper_selector));
			btnFont.setBackgroundDrawable(res.getDrawable(R.drawable.diary_font_selector));
			btnShare.setBackgroundDrawable(res.getDrawable(R.drawable.diary_share_selector));
			btnDel.setBackgroundDrawable(res.getDrawable(R.drawable.diary_delete_selector));
			bottomBgLayout.setBackgroundDrawable(res.getDrawable(R.drawable.diary_shading));
			//增加底部阴影效果
			ivContentShading.setBackgroundDrawable(res
					.getDrawable(R.drawable.wallpaper_footer));
		}
	}
	
	private void findViews() {
		ivContentShading = (ImageView) findViewById(R.id.ivDiaryContentBg);

		redLayout = (RelativeLayout) findViewById(R.id.new_diary_top_layout);
		diaryContentScrollView = (ScrollView) findViewById(R.id.diaryContentScrollView);
		rootLayout = (KeyboardLayout) findViewById(R.id.new_diary_root_layout);
		btnHomePage = (Button) findViewById(R.id.btnHomePage);
		// This label reads isStartFromMainPage before init() below assigns it, so it shows the
		// field's value as it stands when findViews runs.
		if(!isStartFromMainPage) {
			btnHomePage.setText(R.string.new_diary_btn_back_text);
			
		}
		else{
			btnHomePage.setText(R.string.new_diary_btn_home_text);
		}
		btnNewDiary = (Button) findViewById(R.id.btnNewAddDiary);
		tvTitle = (TextView) findViewById(R.id.tvNewDiaryTopTitle);
		WTHLayout = (RelativeLayout) findViewById(R.id.new_diary_top_info_layout);
		//心情，天气，+三个按钮
		ivNewHeart = (ImageView) findViewById(R.id.ivNewDiaryHeart);
		ivNewWeather = (ImageView) findViewById(R.id.ivNewWeather);
		ivNewBigPlus = (ImageView) findViewById(R.id.btnNewBigPlus);
		//顶部显示时间的区域
		TimeSetLayout = (LinearLayout) findViewById(R.id.new_time_set_layout);
		tvToday = (TextView) findViewById(R.id.tvNewCalDay);
		tvWeek = (TextView) findViewById(R.id.tvNewCalWeek);
		tvHMS = (TextView) findViewById(R.id.tvNewCalHMS);
		//点击天气与心情后，底部弹出的选择框
		WTHSetLayout = (FrameLayout) findViewById(R.id.WTHSetLayout);
		WeatherSetLayout = (LinearLayout) findViewById(R.id.newDiaryWeatherLayout);
		lvWeatherSet = (HorizontalListView) findViewById(R.id.newDiaryWeatherHorizontalLV);
		//time set layout
		DateSetLayout = (LinearLayout) findViewById(R.id.timeSetLayout);
		periWheel = (WheelView) findViewById(R.id.wheelNewPeri);
		apWheel = (WheelView) findViewById(R.id.wheelNewAP);
		hourWheel = (WheelView) findViewById(R.id.wheelNewHour);
		minWheel = (WheelView) findViewById(R.id.wheelNewMin);
		//heart set layout
		HeartSetLayout = (LinearLayout) findViewById(R.id.heartSetLayout);
		btnDefaultHeart = (RadioButton) findViewById(R.id.btnDefaultHeart);
		btnFavHeart = (RadioButton) findViewById(R.id.btnFavHeart);
		btnHeartManage = (Button) findViewById(R.id.btnHeartManage);
		//swipe viewpager
		mSwipeView = (SwipeView) findViewById(R.id.swipe_view);
		mPageControl = (PageControl) findViewById(R.id.page_control);
		//日记内容区域
		etNewContent = (EnterEditText) findViewById(R.id.etNewDiaryContent);
		etNewContent.setClipListener(this);
		// Kept so the field's input type can be set back to its original value after being
		// changed.
		defaultInputType = etNewContent.getInputType();	
		etNewContent.setCursorVisible(true);
		ivContentClick = (ImageView) findViewById(R.id.ivClickContent);
		//小加号弹出框的主题布局，没有则使用默认布局
		View friendview = ThemeUtil.getSkinLayoutByActivity(this, 1015);
		View view = null;
		if (friendview != null) {
			view = friendview;
		} else {
			view = LayoutInflater.from(this).inflate(
					R.layout.moments_small_plus_pop_view, null);
		}
		// If binding the themed layout throws, the default layout is bound instead. A failure on
		// this second attempt is not caught.
		try {
			initSmallPopView(view);
		} catch (Exception e) {
			view = LayoutInflater.from(this).inflate(
					R.layout.moments_small_plus_pop_view, null);
			initSmallPopView(view);
		}	
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		//字体，纸张，分享区域
		keyFontPaperShareLayout = (FrameLayout) findViewById(R.id.diaryKeyFontSetLayout);
		bottomBgLayout = (LinearLayout) findViewById(R.id.bottomToolLayout);
		fontPaperShareLayout = (LinearLayout) findViewById(R.id.fontPaperShareLayout);
		btnFlag = (Button) findViewById(R.id.btnFontSetFlag);
		btnPaper = (Button) findViewById(R.id.btnPaper);
		btnFont = (Button) findViewById(R.id.btnPropertyFont);
		btnShare = (Button) findViewById(R.id.btnPropertyShare);
		btnDel = (Button) findViewById(R.id.btnPropertyDel);
		// Setup calls come after every lookup above so that they see the found views.
		findCardLayoutViews();
		findBottomViews();
		addClickListeners();
		initExtraAdapter();
		// init() reads mIntent, so mIntent must be assigned before findViews is called.
		init();
		initDateWheel();
		//每次都要查找分享到那些平台
		checkShareMenu();
	}
	Button btnMediaPhoto;
	Button btnMediaHand;
	Button btnMediaMap;
	Button btnMediaAudio;
	Button btnMediaVideo;
	PopupWindow smallPlusPop;
	ScrollView diaryContentScrollView;
	LinearLayout bottomBgLayout;
	/**
	 * Decides which features to show from memory figures. When total is at most 100, available
	 * memory decides: 200 or more shows both, 150 to 199 shows emoji only, and below 150 hides
	 * both. Otherwise total decides: 1024 or more shows both, 768 to 1023 shows emoji only, and
	 * anything lower hides both. For example, a total of 900 shows emoji and hides PDF.
	 */
	protected void initMemoryFunction() {
		int totalMem = Util.getTotalMemory(this);
		if(totalMem <= 100) {
			int availMemory = Util.getAvailMemory(this);
			Log.v("nanoha", "Avail memory=" + availMemory);
			if(availMemory >= 200) {
				btnNormalEmoj.setVisibility(View.VISIBLE);	
				btnSharePDF.setVisibility(View.VISIBLE);
			}
			else if(availMemory >= 150) {
				btnNormalEmoj.setVisibility(View.VISIBLE);	
				btnSharePDF.setVisibility(View.GONE);
			}
			else {
				btnNormalEmoj.setVisibility(View.GONE);	
				btnSharePDF.setVisibility(View.GONE);
			}
		}
		else {
			Log.v("nanoha", "Total memory=" + totalMem);
			if(totalMem >= 1024) {
				btnNormalEmoj.setVisibility(View.VISIBLE);
				btnSharePDF.setVisibility(View.VISIBLE);
			}
			else if(totalMem >= 768) {
				btnNormalEmoj.setVisibility(View.VISIBLE);
				btnSharePDF.setVisibility(View.GONE);
			}
			else {
				btnNormalEmoj.setVisibility(View.GONE);
				btnSharePDF.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * 默认全部显示，如果检测为英文地区，则不显示微博分享
	 */
	private void checkShareMenu() {
		// Tencent sharing is always shown; only the Sina button depends on the language. This runs
		// on every findViews, so the visibility is reset each time.
		boolean isEnglish = LanguageUtil.isEnglish();
		if (isEnglish) {
			btnShareSina.setVisibility(View.GONE);
			btnShareTenc.setVisibility(View.VISIBLE);
		} else {
			btnShareSina.setVisibility(View.VISIBLE);
			btnShareTenc.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Binds the media buttons and builds a new popup for the given view, replacing any earlier
	 * one. On the fallback path it therefore runs twice.
	 */
	private void initSmallPopView(View view) {
		
		btnMediaPhoto = (Button) view.findViewById(R.id.small_plus_add_camera);
		btnMediaAudio = (Button) view.findViewById(R.id.small_plus_add_record);
		btnMediaHand = (Button) view.findViewById(R.id.small_plus_add_doodle);
		btnMediaVideo = (Button) view.findViewById(R.id.small_plus_add_video);
		btnMediaMap = (Button) view.findViewById(R.id.small_plus_add_loc);		
		smallPlusPop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A non-null background lets a focusable PopupWindow close on outside touches.
		smallPlusPop.setBackgroundDrawable(new BitmapDrawable());
		// Focusable so that key events reach the content view's key listener.
		smallPlusPop.setFocusable(true);
		smallPlusPop.update();
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					smallPlusPop.dismiss();
				}
				// Returning false leaves the back key unconsumed, so it keeps dispatching after
				// the popup is dismissed.
				return false;
			}
		});
		
	}
	private void init() {
		// A missing extra falls back to 284, which starts a new diary from the main page. 173 also
		// starts a new diary, and 395 loads an existing one. Any other value initializes nothing
		// and leaves isStartFromMainPage unchanged.
		int initType = mIntent.getIntExtra("diaryInitTypeKey", 284);
		switch (initType) {
		case 284:
			isStartFromMainPage = true;
			initNewDiary();
			break;

		case 173: 
			isStartFromMainPage = false;
			initNewDiary();
			break;
			
		case 395:
			isStartFromMainPage = false;
			initOldDiary();
			break;
			
		default:
			break;
		}
	}
	
	private void initExtraAdapter() {
		mWeatherAdapter = new WeatherAdapter(this, WeatherUtil.getWeatherIds());
		lvWeatherSet.setAdapter(mWeatherAdapter);
		// Page count is the ceiling of count/18. For example, 40 ids give 2 + 1 = 3 pages.
		int numHeartPage;
		if (imgIdsStr.length % 18 == 0)
			numHeartPage = imgIdsStr.length / 18;
		else
			numHeartPage = imgIdsStr.length / 18 + 1;
		//add swipe view
		for (int i = 0; i < numHeartPage; i++) {
			mSwipeView.addView(new FrameLayout(this));
		}
		//initialize child gridview
		HeartGridView gvHeart1 = new HeartGridView(this);
		HeartImageAdapter adapter = new HeartImageAdapter(this,
				getImgList(0, 18));
		gvHeart1.setAdapter(adapter);
		gvHeart1.setOnItemClickListener(heartItemClickListener);
		HeartGridView gvHeart2 = new HeartGridView(this);
		HeartImageAdapter adapter1 = new HeartImageAdapter(this,
				getImgList(18, 18));
		gvHeart2.setAdapter(adapter1);
		gvHeart2.setOnItemClickListener(heartItemClickListener);

		((FrameLayout) mSwipeView.getChildContainer().getChildAt(0))
		.addView(gvHeart1);
		((FrameLayout) mSwipeView.getChildContainer().getChildAt(1))
		.addView(gvHeart2);
		SwipeImageLoader mSwipeImageLoader = new SwipeImageLoader();
		mSwipeView.setOnPageChangedListener(mSwipeImageLoader);
		mSwipeView.setPageControl(mPageControl);
		initPageControlSelectAndUnSelectDrawable(mPageControl);
		initExtraCartLayout();
		initExtraOtherLayout();
	}
	private void initPageControlSelectAndUnSelectDrawable(PageControl pageControl) {
	}
	
	PageControl defaultEmojPageControl;
	PageControl emojPageControl;
	MyPageControl favEmojPageControl;
	HorizontalListView defaultPaperLV;
	HorizontalListView favPaperLV;
	List<String> defaultEmojList;
	List<String> normalEmojList;
	List<String> favEmojList;
	SwipeView defaultEmojSwipeView;
	SwipeView emojSwipeView;
	SwipeView favEmojSwipeView;
	HorizontalListViewAdapter defaultPaperAdapter;
	PaperHorizontalLVAdapter favPaperAdapter;
	HorizontalListView fontColorPopLV;
	FontColorHorizontalListViewAdapter fontColorAdapter;
	SeekBar fontSizeSeekBar;
	private void initExtraOtherLayout() {
		fontColorAdapter = new FontColorHorizontalListViewAdapter(
				this, DiaryHelper.getSpanColorArray(),
				R.layout.font_color_select_item);
		fontColorPopLV.setAdapter(fontColorAdapter);
		// Font size slider range is 0 to 60.
		fontSizeSeekBar.setMax(60);
		//初始化默认纸张的lv列表
		defaultPaperAdapter = new HorizontalListViewAdapter(this,
				PaperHelper.getDefaultPaperIds(),
				R.layout.paper_select_item);
		defaultPaperLV.setAdapter(defaultPaperAdapter);
		//初始化获取收藏的纸张
		favPaperAdapter = new PaperHorizontalLVAdapter(this,
				PaperHelper.getFavPaperIds(this,mHandler),
				R.layout.paper_select_item);
		favPaperLV.setAdapter(favPaperAdapter);
		favPaperAdapter.setOnIAPLoadListener(this);
		// The favourite paper list is refreshed only when its tab is already checked.
		if(btnFavPaper.isChecked()) {
			favPaperAdapter.notifyDataSetChanged();
		}
		int numEmojPage;
		//默认emoj
		defaultEmojList = EmojHelper.getDefaultEmojList(this);
		// Same ceiling rule as the heart pages: 18 emoji per page.
		if (defaultEmojList.size() % 18 == 0)
			numEmojPage = defaultEmojList.size() / 18;
		else
			numEmojPage = defaultEmojList.size() / 18
			+ 1;
		for (int i = 0; i < numEmojPage; i++) {
			LinearLayout contentLayout = new LinearLayout(this);
			contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			// Padding is in pixels: 13 left and 20 top.
			contentLayout.setPadding(13, 20, 0, 0);
			defaultEmojSwipeView.addView(contentLayout);
		}
		HeartGridView gvEmoj1 = new HeartGridView(this);
		EmojImageAdapter adapter = new EmojImageAdapter(this,
				getEmojList(defaultEmojList,0, 18));
		// The intrinsic width of this drawable sets the cell width for every emoji adapter below.
		int width = this.getResources().getDrawable(R.drawable.face_model_width)
				.getIntrinsicWidth();
		adapter.setWidth(width);	
		gvEmoj1.setAdapter(adapter);
		// Default and favourite emoji share faceItemClickListener. Normal emoji use
		// emojItemClickListener.
		gvEmoj1.setOnItemClickListener(faceItemClickListener);
		((LinearLayout) defaultEmojSwipeView.getChildContainer().getChildAt(0))
		.addView(gvEmoj1);
		// A second grid is added only when there are more than 18 items, so a one-page list never
		// touches child 1.
		if (defaultEmojList.size() > 18) {
			HeartGridView gvEmoj11 = new HeartGridView(this);
			EmojImageAdapter adapter1 = new EmojImageAdapter(this,
					getEmojList(defaultEmojList,18, 18));
			adapter1.setWidth(width);
			gvEmoj11.setAdapter(adapter1);
			gvEmoj11.setOnItemClickListener(faceItemClickListener);
			((LinearLayout) defaultEmojSwipeView.getChildContainer()
					.getChildAt(1)).addView(gvEmoj11);
		}
		SwipeEmojImageLoader mSwipeEmojImageLoader = new SwipeEmojImageLoader(defaultEmojSwipeView);
		defaultEmojSwipeView.setOnPageChangedListener(mSwipeEmojImageLoader);
		defaultEmojSwipeView.setPageControl(defaultEmojPageControl);
		//设置正常emoj表情
		normalEmojList = EmojHelper.getNormalEmojList(this);
		if (normalEmojList.size() % 18 == 0)
			numEmojPage = normalEmojList.size() / 18;
		else
			numEmojPage = normalEmojList.size() / 18
			+ 1;
		for (int i = 0; i < numEmojPage; i++) {
			LinearLayout contentLayout = new LinearLayout(this);
			contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			
			contentLayout.setPadding(13, 20, 0, 0);
			emojSwipeView.addView(contentLayout);
		}
		HeartGridView gvEmoj11 = new HeartGridView(this);
		gvEmoj11.setVerticalSpacing(8);
		EmojImageAdapter adapter11 = new EmojImageAdapter(this,
				getEmojList(normalEmojList,0, 18));
		adapter11.setWidth(width);
		gvEmoj11.setAdapter(adapter11);
		gvEmoj11.setOnItemClickListener(emojItemClickListener);
		((LinearLayout) emojSwipeView.getChildContainer().getChildAt(0))
		.addView(gvEmoj11);
		if (normalEmojList.size() > 18) {
			HeartGridView gvEmoj12 = new HeartGridView(this);
			gvEmoj12.setVerticalSpacing(8);
			EmojImageAdapter adapter12 = new EmojImageAdapter(this,
					getEmojList(normalEmojList,18, 18));
			adapter12.setWidth(width);
			gvEmoj12.setAdapter(adapter12);
			gvEmoj12.setOnItemClickListener(emojItemClickListener);
			((LinearLayout) emojSwipeView.getChildContainer()
					.getChildAt(1)).addView(gvEmoj12);
		}
		SwipeNormalEmojImageLoader mSwipeNormalEmojImageLoader = new SwipeNormalEmojImageLoader(emojSwipeView);
		emojSwipeView.setOnPageChangedListener(mSwipeNormalEmojImageLoader);
		emojSwipeView.setPageControl(emojPageControl);
		//收藏的emoj
		favEmojList = EmojHelper.getFavEmojList(this,mHandler);
		if (favEmojList.size() % 18 == 0)
			numEmojPage = favEmojList.size() / 18;
		else
			numEmojPage = favEmojList.size() / 18
			+ 1;
		for (int i = 0; i < numEmojPage; i++) {
			LinearLayout contentLayout = new LinearLayout(this);
			contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			
			contentLayout.setPadding(13, 20, 0, 0);
			favEmojSwipeView.addView(contentLayout);
		}
		// An empty favourites list creates no pages. The grid and page listener are skipped, and
		// onIAPLoad is told true instead of false.
		if(numEmojPage > 0) {
			HeartGridView gvEmoj12 = new HeartGridView(this);
			gvEmoj12.setVerticalSpacing(8);
			EmojImageAdapter adapter12 = new EmojImageAdapter(this,
					getEmojList(favEmojList,0, 18));
			adapter12.setWidth(width);
			gvEmoj12.setAdapter(adapter12);
			gvEmoj12.setOnItemClickListener(faceItemClickListener);
			((LinearLayout) favEmojSwipeView.getChildContainer().getChildAt(0))
			.addView(gvEmoj12);
			if (favEmojList.size() > 18) {
				HeartGridView gvEmoj13 = new HeartGridView(this);
				gvEmoj13.setVerticalSpacing(8);
				EmojImageAdapter adapter13 = new EmojImageAdapter(this,
						getEmojList(favEmojList,18, 18));
				adapter13.setWidth(width);
				gvEmoj13.setAdapter(adapter13);
				gvEmoj13.setOnItemClickListener(faceItemClickListener);
				((LinearLayout) favEmojSwipeView.getChildContainer()
						.getChildAt(1)).addView(gvEmoj13);
			}
			SwipeFavEmojImageLoader mSwipeFavEmojImageLoader = new SwipeFavEmojImageLoader(favEmojSwipeView);
			favEmojSwipeView.setOnPageChangedListener(mSwipeFavEmojImageLoader);
			onIAPLoad(3,false);
		}
		else{
			onIAPLoad(3,true);
		}
		
		// The page control is attached even when there are no favourite pages.
		favEmojSwipeView.setPageControl(favEmojPageControl);
	}
	
	
	Button btnNewDiary;
	FrameLayout keyFontPaperShareLayout;
	LinearLayout fontPaperShareLayout;
	Button btnFlag;	
	
	PageControl mPageControl;
	SwipeView mSwipeView;
	TextView tvToday;
	TextView tvWeek;
	TextView tvHMS;
	/**
	 * Must be set before findViews, since init() reads its extras.
	 */
	Intent mIntent;
	/**
	 * Stays false until init() handles a recognized init type.
	 */
	boolean isStartFromMainPage = false;
}
