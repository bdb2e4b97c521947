package com.velbebex.moments.diary;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.home.FontInfo;
import com.velbebex.moments.home.ServerWeatherInfo;
import com.velbebex.moments.home.WeatherInfo;
import com.velbebex.moments.util.ImgUtil;
import com.velbebex.moments.util.LanguageUtil;
import com.velbebex.moments.util.StringUtils;
import com.velbebex.moments.util.Util;
import com.velbebex.moments.util.WeatherUtil;
import com.velbebex.moments.wheel.WheelView;
import com.velbebex.moments.wheeladapter.WheelViewAdapter;
import com.velbebex.moments.widget.ClickableImageSpan;
import com.velbebex.moments.widget.ClipListener;
import com.velbebex.moments.widget.EnterEditText;
import com.velbebex.moments.widget.HeartGridView;
import com.velbebex.moments.widget.HorizontalListView;
import com.velbebex.moments.widget.KeyboardLayout;
import com.velbebex.moments.widget.MyPageControl;
import java.util.List;
import java.util.Map;

import uk.co.jasonfry.android.tools.ui.PageControl;
import uk.co.jasonfry.android.tools.ui.SwipeView;

@SuppressLint("HandlerLeak")
public class NewDiaryActivity extends BaseActivity implements AsynLoadDiaryResource, ClipListener, OnIAPLoadListener,
		GestureDetector.OnGestureListener{
	private static final String TAG = "NewDiaryActivity";

	private static final String INTENT_EXTRA_KEY_CREATE_DATE = "createDate";
	private static final String OLD_DIARY_ROW_ID = "rowId";

	public static final String DIARY_INIT_TYPE_KEY = "diaryInitTypeKey";
	/**
	 * These three values are compared as one key, so each must stay distinct from the other two.
	 */
	public static final int DIARY_INIT_TYPE_NEW_FROM_CAL_LIST = 173;
	public static final int DIARY_INIT_TYPE_NEW_FROM_MAIN_PAGE = 284;
	public static final int DIARY_INIT_TYPE_REVIEW = 395;

	private static final String CACHE_SAVE_INSTANCE_DIARY = "Diary";
	private static final String CACHE_SAVE_INSTANCE_EDIT_STATE = "editState";

	/**
	 * Handler message codes must stay distinct from one another, from MSG_START_LOADRESTASK below
	 * and from the plain codes 1 and 2 that the weather cases use.
	 */
	static final int MSG_TOAST_MESSAGE = 1004;
	private static final int MSG_UPDATE_EDITTEXT = 1006;
	static final int MSG_CANCEL_SHARE_DIALOG = 1002;
	static final int MSG_UPDATE_SHARE_DIALOGMESSAGE = 1003;
	private static final int MSG_DISMISS_POPWINDOW = 1000;
	/**
	 * Each request code picks a branch when a result comes back, so no two may share a value.
	 */
	private static final int REQUEST_CODE_PIC = 125;
	private static final int REQUEST_CODE_AUDIO = 425;
	private static final int REQUEST_CODE_DOODLE = 325;
	private static final int REQUEST_CODE_MAP = 500;
	private static final int REQUEST_CODE_VIDEO = 600;
	private static final int REQUEST_CODE_EMOJ_MANAGE = 409;
	private static final int REQUEST_CODE_HEART_MANAGE = 510;
	private static final int REQUEST_CODE_PAPER_MANAGE = 931;

	public static final int RES_TYPE_CARD = 2;
	private static final int RES_TYPE_FACE = 3;
	private static final int RES_TYPE_WALLPAPER = 4;
	private static final String DEFAULT_FONT_COLOR_NAME = "color_01";
	private static final String WALLPAPER_WTH_BACKGROUND = "wallpaper-header-android.png";
	private static final String WALLPAPER_DIARY_CONTENT_BACKGROUND = "wallpaper-footer.png";
	private static final String EDITTEXT_DEFAULT_COLOR_NAME = "color_01";

	/**
	 * This field is not final, so any code in the package can change the default for every
	 * instance.
	 */
	private static String DEFAULT_HEART_STR = "card_none";

	private static final String DEFAULT_RECODE_ICON_NAME = "media_record_2";
	private static final String DEFAULT_MUSIC_ICON_NAME = "media_music_2";

	/**
	 * The numbering skips some values, so this list cannot be rebuilt from a simple numeric range.
	 */
	public static String[] imgIdsStr = {"card_1", "card_2", "card_3", "card_4", "card_5", "card_6", "card_7", "card_8",
			"card_9", "card_10", "card_11", "card_12", "card_13", "card_14", "card_15", "card_16", "card_17", "card_18",
			"card_19", "card_20", "card_21", "card_22", "card_23", "card_24", "card_37", "card_38", "card_39",
			"card_40", "card_41", "card_48", "card_49", "card_50", "card_51", "card_52", "card_53", "card_54",
			"card_55", "card_56", "card_57", "card_58", "card_59", "card_60", "card_61", "card_62", "card_63",
			"card_64", "card_65", "card_66", "card_67", "card_68", "card_69", "card_70", "card_71", "card_72",
			"card_73", "card_74", "card_75", "card_76", "card_77", "card_78", "card_79"};

	TextView tvTitle;
	TextView tvHMS, tvWeek, tvToday;
	TextView tvCurrentFont, tvDownCardRem, tvDownEmojRem,
			tvDownPaperRem;
	 PageControl mPageControl;
	SwipeView mSwipeView;
	ImageView ivNewHeart, ivNewWeather, ivContentShading, ivContentClick, ivNewBigPlus;
	Button btnPaper, btnFont, btnNewDiary, btnKeyEmoj, btnKeyboardDown;
	Button btnHomePage, btnFlag, btnShare,btnMediaPhoto,btnMediaHand;
	LinearLayout keyboardLayout, keyboardContentLayout, keyboardAllLayout,
			DateSetLayout;
	RelativeLayout keyboardTopLayout;
	LinearLayout TimeSetLayout, WeatherSetLayout, HeartSetLayout,
			fontSetLayout, paperSetLayout;
	LinearLayout defaultHeartLayout, favHeartLayout;
	LinearLayout normalEmojLayout, defaultEmojLayout, favEmojLayout,
			bottomBgLayout;
	HorizontalListView lvWeatherSet, fontColorPopLV, defaultPaperLV,
			favPaperLV;
	SeekBar fontSizeSeekBar;
	RadioButton btnDefaultPaper, btnFavPaper, btnDefaultHeart, btnFavHeart,
			btnNormalEmoj, btnDefaultEmoj, btnFavEmoj;
	FrameLayout sharePopLayout, WTHSetLayout, keyFontPaperShareLayout;
	LinearLayout fontPaperShareLayout;
	RelativeLayout redLayout;
	SwipeView favHeartSwipeView, favEmojSwipeView, defaultEmojSwipeView, emojSwipeView;

	List<String> favHeartList, favEmojList, defaultEmojList, normalEmojList;

	MyPageControl favHeartPageControl, favEmojPageControl;
	PageControl defaultEmojPageControl, emojPageControl;
	FontColorHorizontalListViewAdapter fontColorAdapter;
	HorizontalListViewAdapter defaultPaperAdapter;
	WeatherAdapter mWeatherAdapter;
	PaperHorizontalLVAdapter favPaperAdapter;
	RelativeLayout WTHLayout;
	Button btnFontLeft, btnFontRight, btnDel, btnMediaMap, btnPaperManage,btnMediaVideo;
	Button btnHeartManage, btnEmojDelete, btnEmojManage,btnMediaAudio;
	Button btnShareTenc, btnShareSina, btnShareEmail, btnSharePDF;

	Intent mIntent;
	InputMethodManager imm;

	int defaultInputType;

	EnterEditText etNewContent;
	KeyboardLayout rootLayout;
	WheelView hourWheel;
	WheelView minWheel;
	WheelView periWheel;
	WheelView apWheel;

	WheelViewAdapter hourWheelAdapter;
	WheelViewAdapter minWheelAdapter;
	WheelViewAdapter periWheelAdapter;
	WheelViewAdapter apWheelAdapter;

	private GestureDetector detector;

	ScrollView diaryContentScrollView;
	Diary diary;
	Rect heartRect;

	SpannableStringBuilder builder;
	SpannableStringBuilder spaceBuilder;
	SpannableStringBuilder endSpaceBuilder;
	Map<String, Bitmap> diaryContentBitmap;
	List<FontInfo> fontList;
	Map<String, Integer> fontMap;
	ClickableImageSpan mClickableImageSpan;
	AlertDialog networkDialog;
	Editable saveText;
	private ShareWaitDialog shareDialog;
	ShareEmailDiary tmpDiary;

	boolean isStartFromMainPage = false;
	boolean isResultOk = false;
	
	PopupWindow smallPlusPop;

	// Inserts the selected face into the diary content
	private AdapterView.OnItemClickListener faceItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HeartGridView gvEmoj = (HeartGridView) parent;
			EmojImageAdapter adapter = (EmojImageAdapter) gvEmoj.getAdapter();
			List<String> imgList = adapter.getImgList();
			String path = imgList.get(position);
			if (!StringUtils.isEmpty(path)) {
				// A path missing from the adapter cache is still inserted, with a null bitmap.
				Bitmap bitmap = null;
				if (adapter.getBitmapCache().containsKey(path)) {
					bitmap = (Bitmap) adapter.getBitmapCache().get(path);
				}
				// The note id is 0 when no diary is loaded yet.
				long noteId = 0L;
				if (diary != null) {
					noteId = diary.getNoteID();
				}
				FlurryAgent.logEvent("diary_edit_keyboard_emoticon_select:" + path);
				// The inserted token wraps the path, so path "x" becomes
				// "[moments_heart_x_moments]".
				onClick_RandomInsertFace(path, bitmap, "[moments_heart_" + path + "_moments]",
						NewDiaryActivity.this, 3260, noteId, etNewContent);
			}
		}
	};

	// Inserts the selected emoticon into the diary content
	private AdapterView.OnItemClickListener emojItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HeartGridView gvEmoj = (HeartGridView) parent;
			EmojImageAdapter adapter = (EmojImageAdapter) gvEmoj.getAdapter();
			List<String> imgList = adapter.getImgList();
			String path = imgList.get(position);
			if (!StringUtils.isEmpty(path)) {
				Bitmap bitmap = null;
				if (adapter.getBitmapCache().containsKey(path)) {
					bitmap = (Bitmap) adapter.getBitmapCache().get(path);
				}
				long noteId = 0L;
				if (diary != null) {
					noteId = diary.getNoteID();
				}
				// Same token format as faces, with "emoj" in place of "heart", for example
				// "[moments_emoj_x_moments]".
				onClick_RandomInsertEmoj(path, bitmap, "[moments_emoj_" + path + "_moments]",
						NewDiaryActivity.this, 937, noteId, etNewContent);
			}
		}
	};

	// Uses the selected cached card image as the diary heart
	private AdapterView.OnItemClickListener cardItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HeartGridView gvEmoj = (HeartGridView) parent;
			EmojImageAdapter adapter = (EmojImageAdapter) gvEmoj.getAdapter();
			List<String> imgList = adapter.getImgList();
			String path = imgList.get(position);
			// A card that has not been cached yet is ignored, so nothing changes until its bitmap
			// has loaded.
			if (!StringUtils.isEmpty(path) && adapter.getBitmapCache().containsKey(path)) {
				Bitmap bitmap = (Bitmap) adapter.getBitmapCache().get(path);
				ivNewHeart.setBackgroundDrawable(new BitmapDrawable(bitmap));
				// Unlike the other pickers, this one does not check diary for null before using
				// it.
				diary.setHeart(path);
			}
		}
	};

	// Uses the selected built-in sticker as the diary heart
	private AdapterView.OnItemClickListener heartItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HeartGridView gvHeart = (HeartGridView) parent;
			HeartImageAdapter adapter = (HeartImageAdapter) gvHeart.getAdapter();
			List<String> imgList = adapter.getImgList();
			FlurryAgent.logEvent("diary_edit_sticker_select:" + imgList.get(position));
			int drawableId = ImgUtil.getDrawableIdByName(imgList.get(position));
			ivNewHeart.setBackgroundResource(drawableId);
			if (diary != null) {
				diary.setHeart(imgList.get(position));
			}
			// Choosing a sticker while in view mode also switches the screen back to editing.
			if (!isEdit) {
				returnToEditState();
			}
		}
	};

	boolean isEdit = true;
	Bitmap heartBitmap = null;

	/**
	 * Both methods report the current isEdit, whatever states are passed in.
	 */
	public OnEditStateChangedListener mOnEditStateChangeListener = new OnEditStateChangedListener() {
		@Override
		public boolean onEditStateChange(boolean oldState, boolean newState) {
			return isEdit;
		}

		@Override
		public boolean isEditState() {
			return isEdit;
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every click closes the open paper, font or share panel first, including clicks that
			// do nothing else.
			setVisibileForPaperFontShareSetLayout(-1);
			int vid = v.getId();
			switch (vid) {
			case R.id.btnExpPDF:
				FlurryAgent.logEvent("diary_edit_toolkit_share_pdf");
				// The argument 1 selects the PDF branch of gotoShareDiary.
				gotoShareDiary(1);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Delayed messages, such as the one-second resource poll, keep this activity reachable until
	 * they run.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {				
			case 1:
				WeatherInfo weather = (WeatherInfo) msg.obj;
				// A null weather result is dropped, and no description is requested.
				if (weather != null) {
					String language = LanguageUtil.getCurrentLanguage();
					String request = "http://api.diary-weather.example/iPhone/MM/text.php?weather="
							+ weather.getStatus() + "&language=" + language;
					getWeatherDescrip(request);

				}
				break;
			case 2:
				ServerWeatherInfo info = (ServerWeatherInfo) msg.obj;
				// Only Sunny, Rain, Cloudy and Snow are matched, ignoring case. Any other icon
				// leaves the weather image and the stored value as they were.
				String weathInfo = info.getIcon();
				Log.i("weatherInfo", weathInfo);
				//根据获取到的信息设置对应天气的图标
				if ("Sunny".equalsIgnoreCase(weathInfo)) {
					ivNewWeather.setBackgroundResource(R.drawable.weather_2);
					// The stored index (0 to 3) and the adapter position come from the same index,
					// so the picker and the icon stay in step.
					diary.setWeather(0);
					mWeatherAdapter.setSelectPosition(WeatherUtil.getWeatherPosByIndex(0));
					mWeatherAdapter.notifyDataSetChanged();
				} else if ("Rain".equalsIgnoreCase(weathInfo)) {
					ivNewWeather.setBackgroundResource(R.drawable.weather_5);
					diary.setWeather(1);
					mWeatherAdapter.setSelectPosition(WeatherUtil.getWeatherPosByIndex(1));
					mWeatherAdapter.notifyDataSetChanged();
				} else if ("Cloudy".equalsIgnoreCase(weathInfo)) {
					ivNewWeather.setBackgroundResource(R.drawable.weather_3);
					diary.setWeather(2);
					mWeatherAdapter.setSelectPosition(WeatherUtil.getWeatherPosByIndex(2));
					mWeatherAdapter.notifyDataSetChanged();
				} else if ("Snow".equalsIgnoreCase(weathInfo)) {
					ivNewWeather.setBackgroundResource(R.drawable.weather_6);
					diary.setWeather(3);
					mWeatherAdapter.setSelectPosition(WeatherUtil.getWeatherPosByIndex(3));
					mWeatherAdapter.notifyDataSetChanged();
				}
				break;
			case MSG_DISMISS_POPWINDOW:
				if (smallPlusPop != null) {
					smallPlusPop.dismiss();
				}
				break;
			case MSG_CANCEL_SHARE_DIALOG:
				if (shareDialog != null) {
					shareDialog.cancel();
				}
				break;
			case MSG_UPDATE_SHARE_DIALOGMESSAGE:
				String message = (String) msg.obj;
				// shareDialog is used without a null check here, so this message may only be sent
				// while the dialog exists.
				shareDialog.setMessage(message);
				break;
			case MSG_TOAST_MESSAGE:
				String toastMsg = (String) msg.obj;
				Toast.makeText(NewDiaryActivity.this, toastMsg,
						Toast.LENGTH_LONG).show();
				break;	
			case MSG_START_LOADRESTASK:
				Log.d("nanoha", "MSG_START_LOADRESTASK");
				// While startLoadResTask returns true, the check is repeated every 1000 ms.
				boolean stillLoad = startLoadResTask();
				if (stillLoad) {
					mHandler.sendEmptyMessageDelayed(MSG_START_LOADRESTASK, 1000L);
				} else {
					// Only tasks still in PENDING are started, because AsyncTask throws if execute
					// is called twice on one task.
					for (int i = 0; i < loadResTask.size(); i++) {
						LoadResAsynTask lrat = loadResTask.get(i);
						if (lrat.getStatus() == AsyncTask.Status.PENDING) {
							lrat.execute("");
						}
					}
				}
				break;
			case MSG_UPDATE_EDITTEXT:
				etNewContent.append(builder);
				// The cursor goes to offset builder.length(), which is the end of the text only
				// when the field was empty before the append.
				etNewContent.setSelection(builder.length());
				// shareDialog must exist when this message is handled, because it is dismissed
				// without a null check.
				shareDialog.dismiss();
				break;
			default:
				break;
			}
		}
	};

	private static final int MAX_LOADRES_COUNT = 5;
	private boolean hasAsynLoadTask = false;
	private List<LoadResAsynTask> loadResTask;
	private List<LoadResAsynTask> failLoadResTaskList;

	/**
	 * 1005 lies inside the same range as the other MSG_ codes, so it must not be reused for a new
	 * message.
	 */
	private static final int MSG_START_LOADRESTASK = 1005;
	private int oldResSynState = 2200;
	/**
	 * This starts true and only the loading code should clear it.
	 */
	private boolean isAllResourceLoadComplete = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.closeOtherApp(this);
		setContentView(R.layout.moments_new_diary_write);
		// The activity is its own OnGestureListener, so gesture callbacks arrive on this class.
		detector = new GestureDetector(this);
		mIntent = getIntent();
		// A restored instance is closed instead of being rebuilt
		if (savedInstanceState != null) {
			finish();
		}
		// finish() only asks for the activity to close and onCreate keeps running, so views are
		// still found and themed on this pass.
		findViews();
		setThemeBackground();
	}

}
