/*
 * Runs one diary screen that either writes a new entry or shows a stored one; init() picks the
 * path from the init-type intent extra. onCreate calls findViews, which looks up the views, builds
 * the sticker, emoji, paper, font and weather panels, wires the listeners, and then creates or
 * loads the Diary. The fields diary, isEdit and etNewContent are shared by many handlers. The text
 * is kept as plain strings holding bracketed markers such as "[moments_photo_<path>_moments]", and
 * ClickableImageSpan turns each marker into an image span. A missing media file is downloaded by
 * LoadResAsynTask and swapped in by replaceSpanForDiaryContent. Saves go through saveNewDiary or
 * autoSaveDiary into MomentsApplication.adapter, and mHandler carries background results back to
 * the UI thread.
 */
package com.velbebex.moments.diary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.velbebex.moments.MomentsApplication;
import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.account.VelbeBexSupport;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.home.FontInfo;
import com.velbebex.moments.home.ServerWeatherInfo;
import com.velbebex.moments.home.WeatherInfo;
import com.velbebex.moments.iap.EmojHelper;
import com.velbebex.moments.iap.EmojManageActivity;
import com.velbebex.moments.iap.HeartHelper;
import com.velbebex.moments.iap.HeartManageActivity;
import com.velbebex.moments.iap.PaperManageActivity;
import com.velbebex.moments.media.PlayActivity;
import com.velbebex.moments.paint.HandWritingEditActivity;
import com.velbebex.moments.paint.PaintEditActivity;
import com.velbebex.moments.photo.PhotoCheckActivity;
import com.velbebex.moments.richmedia.RichMediaMapChooseActivity;
import com.velbebex.moments.richmedia.RichMediaPaintChooseActivity;
import com.velbebex.moments.richmedia.RichMediaPhotoChooseActivity;
import com.velbebex.moments.richmedia.RichMediaRecordChooseActivity;
import com.velbebex.moments.richmedia.RichMediaVideoChooseActivity;
import com.velbebex.moments.setting.FontInfoSupport;
import com.velbebex.moments.share.ShareHelper;
import com.velbebex.moments.syn.ServerNoteService;
import com.velbebex.moments.syn.ServerNoteServiceImpl;
import com.velbebex.moments.syn.SynService;
import com.velbebex.moments.theme.ThemeUtil;
import com.velbebex.moments.util.CalendarUtil;
import com.velbebex.moments.util.FontUtil;
import com.velbebex.moments.util.HttpUtil;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.ImgUtil;
import com.velbebex.moments.util.LanguageUtil;
import com.velbebex.moments.util.NetworkUtil;
import com.velbebex.moments.util.StringUtils;
import com.velbebex.moments.util.Util;
import com.velbebex.moments.util.WeatherUtil;
import com.velbebex.moments.util.YahooWeatherParser;
import com.velbebex.moments.wheel.OnWheelScrollListener;
import com.velbebex.moments.wheel.WheelView;
import com.velbebex.moments.wheeladapter.ArrayWheelAdapter;
import com.velbebex.moments.wheeladapter.DayArrayForMAXAdapter;
import com.velbebex.moments.wheeladapter.NumericWheelAdapter;
import com.velbebex.moments.wheeladapter.WheelViewAdapter;
import com.velbebex.moments.widget.ClickableImageSpan;
import com.velbebex.moments.widget.ClipListener;
import com.velbebex.moments.widget.EnterEditText;
import com.velbebex.moments.widget.HeartGridView;
import com.velbebex.moments.widget.HorizontalListView;
import com.velbebex.moments.widget.KeyboardLayout;
import com.velbebex.moments.widget.MyPageControl;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;

import uk.co.jasonfry.android.tools.ui.PageControl;
import uk.co.jasonfry.android.tools.ui.SwipeView;

/**
 * <p>新建/修改日记页</p>
 * 日记的编辑界面。同时也是日记改变字体大小，字体颜色以及信纸的设置界面。
 * <p>
 * Screen for writing a new diary entry or viewing a saved one. Paper, font, colour and weather
 * selections are kept in the adapters' selected positions.
 * <p>
 * Screen for writing or viewing one diary entry. isEdit decides whether taps on media spans open
 * players and whether horizontal swipes move to a neighbouring entry.
 * <p>
 * Diary editing screen; it receives clip events from the content field and IAP load callbacks from
 * the favourites adapters.
 * <p>
 * Diary editor with sticker, emoji keyboard and share panels. mHandler carries delayed posts and
 * the messages from the PDF worker thread.
 */
@SuppressLint("HandlerLeak")
public class NewDiaryActivity extends BaseActivity implements AsynLoadDiaryResource, ClipListener, OnIAPLoadListener,
		GestureDetector.OnGestureListener{
	private static final String TAG = "NewDiaryActivity";

	/**
	 * Key of the created-date extra that showDeleteRemDialog and remWhetherToSave put into their
	 * result Intents, so the caller can tell which day changed.
	 */
	private static final String INTENT_EXTRA_KEY_CREATE_DATE = "createDate";
	/**
	 * Row-id extra read by initOldDiary and by the swipe navigation. The value -1, which is also
	 * the default when the extra is absent, means there is no stored row.
	 */
	private static final String OLD_DIARY_ROW_ID = "rowId";

	/**
	 * Read by init() and isNewDiary. When the extra is absent, both treat the screen as opened
	 * from the main page.
	 */
	public static final String DIARY_INIT_TYPE_KEY = "diaryInitTypeKey";
	/**
	 * Of the three start types, only REVIEW loads a stored row. The two new-diary types differ
	 * only in isStartFromMainPage, which decides whether setResult is called on leaving.
	 */
	public static final int DIARY_INIT_TYPE_NEW_FROM_CAL_LIST = 173;
	public static final int DIARY_INIT_TYPE_NEW_FROM_MAIN_PAGE = 284;
	public static final int DIARY_INIT_TYPE_REVIEW = 395;

	/**
	 * Bundle keys that onSaveInstanceState writes and onRestoreInstanceState reads.
	 */
	private static final String CACHE_SAVE_INSTANCE_DIARY = "Diary";
	private static final String CACHE_SAVE_INSTANCE_EDIT_STATE = "editState";

	/**
	 * Message codes read by mHandler. The toast, cancel and update-message codes are
	 * package-visible and are sent from the PDF export thread. MSG_UPDATE_EDITTEXT comes from the
	 * parsing thread in initOldDiary. MSG_DISMISS_POPWINDOW is posted 500 ms after a media button
	 * is pressed.
	 */
	static final int MSG_TOAST_MESSAGE = 1004;
	private static final int MSG_UPDATE_EDITTEXT = 1006;
	static final int MSG_CANCEL_SHARE_DIALOG = 1002;
	static final int MSG_UPDATE_SHARE_DIALOGMESSAGE = 1003;
	private static final int MSG_DISMISS_POPWINDOW = 1000;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. The media
	 * codes return chooser results, and the three manage codes make onActivityResult reload a
	 * favourites list. Spans also start screens with the plain codes 0 (photo viewer) and 1 (paint
	 * and handwriting editors), which onActivityResult matches by value.
	 */
	private static final int REQUEST_CODE_PIC = 125;
	private static final int REQUEST_CODE_AUDIO = 425;
	private static final int REQUEST_CODE_DOODLE = 325;
	private static final int REQUEST_CODE_MAP = 500;
	private static final int REQUEST_CODE_VIDEO = 600;
	private static final int REQUEST_CODE_EMOJ_MANAGE = 409;
	private static final int REQUEST_CODE_HEART_MANAGE = 510;
	private static final int REQUEST_CODE_PAPER_MANAGE = 931;

	/**
	 * Resource kinds passed to onIAPLoad. Each one picks the hint view to toggle: cards use
	 * tvDownCardRem, faces use tvDownEmojRem and wallpapers use tvDownPaperRem.
	 */
	public static final int RES_TYPE_CARD = 2;
	private static final int RES_TYPE_FACE = 3;
	private static final int RES_TYPE_WALLPAPER = 4;
	/**
	 * R.color field name that getColorIDByName substitutes when a diary stores the placeholder
	 * colour "fontColor".
	 */
	private static final String DEFAULT_FONT_COLOR_NAME = "color_01";
	/**
	 * File names that replacePaperResource looks for inside a favourite paper's folder. The header
	 * image goes behind WTHLayout and the footer image behind ivContentShading. A missing one is
	 * requested through loadResource with type 2159 (header) or 2260 (footer).
	 */
	private static final String WALLPAPER_WTH_BACKGROUND = "wallpaper-header-android.png";
	private static final String WALLPAPER_DIARY_CONTENT_BACKGROUND = "wallpaper-footer.png";
	private static final String EDITTEXT_DEFAULT_COLOR_NAME = "color_01";

	/**
	 * Heart given to each diary created in initNewDiary. A heart without a path separator is read
	 * back as a drawable name.
	 */
	private static String DEFAULT_HEART_STR = "card_none";

	/**
	 * Drawable names shown for record and music spans. Those spans therefore show a fixed icon
	 * instead of decoding the audio file named in the marker.
	 */
	private static final String DEFAULT_RECODE_ICON_NAME = "media_record_2";
	private static final String DEFAULT_MUSIC_ICON_NAME = "media_music_2";

	/**
	 * Built-in sticker drawable names, shown 18 per page in mSwipeView. The 61 names make 4 pages
	 * holding 18, 18, 18 and 7. heartItemClickListener stores the chosen name as the diary heart.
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
	//显示当前日记心情的imgV
	ImageView ivNewHeart, ivNewWeather, ivContentShading, ivContentClick, ivNewBigPlus;
	Button btnPaper, btnFont, btnNewDiary, btnKeyEmoj, btnKeyboardDown;
	Button btnHomePage, btnFlag, btnShare,btnMediaPhoto,btnMediaHand;
	// 底部布局相关声明
	LinearLayout keyboardLayout, keyboardContentLayout, keyboardAllLayout,
			DateSetLayout;
	RelativeLayout keyboardTopLayout;
	LinearLayout TimeSetLayout, WeatherSetLayout, HeartSetLayout,
			fontSetLayout, paperSetLayout;
	// 卡片布局相关声明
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
	// 分享区域相关声明
	Button btnShareTenc, btnShareSina, btnShareEmail, btnSharePDF;

	Intent mIntent;
	InputMethodManager imm;

	/**
	 * Input type taken from the field in findViews. Review mode sets TYPE_NULL, and
	 * setCurrentStateForDiary(false), returnToEditState and both init methods restore this value
	 * so typing works again.
	 */
	int defaultInputType;

	//要显示日记的对象
	/**
	 * 頁面中的input映射
	 */
	EnterEditText etNewContent;
	//处理键盘的布局管理器
	KeyboardLayout rootLayout;
	WheelView hourWheel;
	WheelView minWheel;
	WheelView periWheel;
	WheelView apWheel;

	WheelViewAdapter hourWheelAdapter;
	WheelViewAdapter minWheelAdapter;
	WheelViewAdapter periWheelAdapter;
	WheelViewAdapter apWheelAdapter;

	/**
	 * Receives every touch from dispatchTouchEvent. Only onFling acts: in review mode it switches
	 * to the next or previous diary.
	 */
	private GestureDetector detector;

	ScrollView diaryContentScrollView;
	// 编辑区域相关声明
	/**
	 * 新建日记
	 */
	Diary diary;
	/**
	 * Window rectangle of the sticker panel. It is built the first time onFling runs while the
	 * panel is visible and reused afterwards, so a fling that starts inside the panel does not
	 * switch diaries.
	 */
	Rect heartRect;

	//----表情支持
	SpannableStringBuilder builder;
	SpannableStringBuilder spaceBuilder;
	SpannableStringBuilder endSpaceBuilder;
	/**
	 * Bitmaps used by face and emoji spans, one per resource name. onClick_RandomInsertFace fills
	 * it, so inserting the same emoji twice reuses the stored bitmap. onDestroy recycles every
	 * entry and drops the map.
	 */
	Map<String, Bitmap> diaryContentBitmap;
	/**
	 * Font list and its path-to-index map. Both are loaded on the first tap of either font arrow
	 * and reused after that.
	 */
	List<FontInfo> fontList;
	Map<String, Integer> fontMap;
	/**
	 * Span builder shared by every insert and reload path; each user creates it when it is still
	 * null. Its isOnStop flag is set in onStop and cleared again in initOldDiary.
	 */
	ClickableImageSpan mClickableImageSpan;
	AlertDialog networkDialog;
	/**
	 * Content captured in onStop and put back in onResume. onActivityResult clears it first: it
	 * runs before onResume, and media inserted there would otherwise be replaced by the older
	 * captured text.
	 */
	Editable saveText;
	/**
	 * One wait dialog reused for loading a stored diary and for every share path. Background
	 * threads reach it only through mHandler messages.
	 */
	private ShareWaitDialog shareDialog;
	/**
	 * Packed diary produced on the PDF export thread and handed to ShareHelper for the PDF.
	 */
	ShareEmailDiary tmpDiary;

	// 是否由父Activity启动,默认为false
	boolean isStartFromMainPage = false;
	//用于控制最后返回的结果是否删除，或者是否更新。
	//给父Activity的结果标识,当创建新日记或者当前日记有改动时，赋值为true
	boolean isResultOk = false;
	
	/**
	 * Popup holding the five media buttons. initSmallPopView builds it, and it opens under the
	 * plus icon.
	 */
	PopupWindow smallPlusPop;

	// Inserts the selected face into the diary content
	private AdapterView.OnItemClickListener faceItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HeartGridView gvEmoj = (HeartGridView) parent;
			EmojImageAdapter adapter = (EmojImageAdapter) gvEmoj.getAdapter();
			List<String> imgList = adapter.getImgList();
			// The item's resource name. An empty entry is ignored.
			String path = imgList.get(position);
			if (!StringUtils.isEmpty(path)) {
				Bitmap bitmap = null;
				// The adapter's cache holds the decoded image once a cell has drawn it. When it is
				// missing, bitmap stays null and onClick_RandomInsertFace builds the span from the
				// name, which may start a download.
				if (adapter.getBitmapCache().containsKey(path)) {
					bitmap = adapter.getBitmapCache().get(path);
				}
				long noteId = 0L;
				if (diary != null) {
					noteId = diary.getNoteID();
				}
				FlurryAgent.logEvent("diary_edit_keyboard_emoticon_select:" + path);
				// The saved content keeps the marker text, so name "dir/a.png" is stored as
				// "[moments_heart_dir/a.png_moments]". Type 3260 is the code that
				// getDefaultResIconFlag and LoadResAsynTask handle as a face image.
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
					bitmap = adapter.getBitmapCache().get(path);
				}
				long noteId = 0L;
				if (diary != null) {
					noteId = diary.getNoteID();
				}
				// Normal-set emoji get an "emoj" marker instead of "heart" but go through the same
				// insertion via onClick_RandomInsertEmoj.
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
			// A card can be picked only after its image is in the adapter cache. Until the cell
			// has loaded its bitmap, a tap does nothing.
			if (!StringUtils.isEmpty(path) && adapter.getBitmapCache().containsKey(path)) {
				Bitmap bitmap = adapter.getBitmapCache().get(path);
				ivNewHeart.setBackgroundDrawable(new BitmapDrawable(bitmap));
				if (diary != null) {
					// The card is stored as its file path. Because the path holds a separator,
					// initOldDiary later loads it as a file, not as a drawable.
					diary.setHeart(path);
				}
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
			// The sticker name is resolved to a drawable for the header icon. The diary stores the
			// name, and initOldDiary resolves it again.
			int drawableId = ImgUtil.getDrawableIdByName(imgList.get(position));
			ivNewHeart.setBackgroundResource(drawableId);
			if (diary != null) {
				diary.setHeart(imgList.get(position));
			}
			// In review mode a change also switches back to edit mode, because autoSaveDiary does
			// nothing while isEdit is false.
			if (!isEdit) {
				returnToEditState();
			}
		}
	};

	// 是否是编辑状态,默认为true
	boolean isEdit = true;
	Bitmap heartBitmap = null;

	//---------------卡片点击事件
	/**
	 * Both methods report the current isEdit, whatever states are passed in.
	 * Both callbacks ignore their arguments and report the activity's current isEdit, so spans
	 * built from pasted text follow the live mode.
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

	/**
	 * Listener used only by the PDF export button; other ids fall through to default.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Closes the font, paper and share sub-panels before the export starts.
			setVisibileForPaperFontShareSetLayout(-1);
			int vid = v.getId();
			switch (vid) {
			case R.id.btnExpPDF:
				FlurryAgent.logEvent("diary_edit_toolkit_share_pdf");
				gotoShareDiary(1);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs on the UI thread and takes work from background threads and delayed posts: weather
	 * lookups (codes 1 and 2), popup dismissal, share-dialog updates, toasts, resource-task
	 * scheduling and the content rebuilt by initOldDiary.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {				
			case 1:
				// Code 1 carries a WeatherInfo. Its status is turned into a request URL for the
				// current language, which getWeatherDescrip fetches on a worker thread.
				WeatherInfo weather = (WeatherInfo) msg.obj;
				if (weather != null) {
					String language = LanguageUtil.getCurrentLanguage();
					// The host is the server setting, as on the home screen.
					String request = VelbeBexSupport.getWeatherTextUrl(NewDiaryActivity.this,
							weather.getStatus(), language);
					getWeatherDescrip(request);

				}
				break;
			case 2:
				// Code 2 carries the parsed server answer. Four icon words are recognised,
				// ignoring case. Each one sets the header icon, stores weather index 0 to 3 and
				// moves the weather list to the matching position. For "rain" the index is 1 and
				// the icon is weather_5; any other word changes nothing.
				ServerWeatherInfo info = (ServerWeatherInfo) msg.obj;
				String weathInfo = info.getIcon();
				Log.i("weatherInfo", weathInfo);
				//根据获取到的信息设置对应天气的图标
				if ("Sunny".equalsIgnoreCase(weathInfo)) {
					ivNewWeather.setBackgroundResource(R.drawable.weather_2);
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
			// Arrives 500 ms after a media button press, once the chooser has been started.
			case MSG_DISMISS_POPWINDOW:
				if (smallPlusPop != null) {
					smallPlusPop.dismiss();
				}
				break;
			// Sent by the PDF thread when the export ends or packing fails.
			case MSG_CANCEL_SHARE_DIALOG:
				if (shareDialog != null) {
					shareDialog.cancel();
				}
				break;
			case MSG_UPDATE_SHARE_DIALOGMESSAGE:
				// Sent from the PDF thread to change the dialog text while the export runs.
				String message = (String) msg.obj;
				shareDialog.setMessage(message);
				break;
			case MSG_TOAST_MESSAGE:
				// Shows a long toast whose text was built on the PDF thread.
				String toastMsg = (String) msg.obj;
				Toast.makeText(NewDiaryActivity.this, toastMsg,
						Toast.LENGTH_LONG).show();
				break;	
			// While startLoadResTask reports more than MAX_LOADRES_COUNT tasks busy, the check
			// repeats after one second. Once the count is under the limit, every task still
			// PENDING is executed.
			case MSG_START_LOADRESTASK:
				Log.d("nanoha", "MSG_START_LOADRESTASK");
				boolean stillLoad = startLoadResTask();
				if (stillLoad) {
					mHandler.sendEmptyMessageDelayed(MSG_START_LOADRESTASK, 1000L);
				} else {
					// Every task in the list is checked; only tasks that never started are
					// executed.
					for (int i = 0; i < loadResTask.size(); i++) {
						LoadResAsynTask lrat = loadResTask.get(i);
						if (lrat.getStatus() == AsyncTask.Status.PENDING) {
							lrat.execute("");
						}
					}
				}
				break;
			case MSG_UPDATE_EDITTEXT:
				// The parsing thread in initOldDiary filled builder; it is appended here because
				// views may be changed only on the UI thread. The loading dialog shown by
				// initOldDiary is closed.
				etNewContent.append(builder);
				// The cursor goes to the end of the text.
				etNewContent.setSelection(etNewContent.length());
				shareDialog.dismiss();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Limit on running or pending resource tasks counted by startLoadResTask; the check trips on
	 * the sixth. loadResTask gets one task per loadResource call and loses it in onPostExecute on
	 * the normal path. failLoadResTaskList collects tasks whose download failed.
	 */
	private static final int MAX_LOADRES_COUNT = 5;
	/**
	 * Set by the first loadResource call. remWhetherToSave writes the resource state back only
	 * when this is true.
	 */
	private boolean hasAsynLoadTask = false;
	//异步线程queue
	//加载资源的异步任务
	private List<LoadResAsynTask> loadResTask;
	//加载失败的资源任务链表
	private List<LoadResAsynTask> failLoadResTaskList;

	private static final int MSG_START_LOADRESTASK = 1005;
	/**
	 * Starts at 2200, the same resource state a new diary is given.
	 * 2200 is the starting value compared against 2000 in remWhetherToSave.
	 */
	private int oldResSynState = 2200;
	//是否资源加载成功！！
	/**
	 * This starts true and only the loading code should clear it.
	 * Starts true. It is cleared when a task is pending or failed, or when loading is attempted
	 * offline.
	 */
	private boolean isAllResourceLoadComplete = true;

	/**
	 * mIntent is read before findViews because findViews and init take the start type and dates
	 * from it. finish() on a restored instance only schedules the close, so the rest of onCreate
	 * still runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.closeOtherApp(this);
		setContentView(R.layout.moments_new_diary_write);
		// The activity itself is the gesture listener, and dispatchTouchEvent sends every event
		// here first.
		detector = new GestureDetector(this);
		mIntent = getIntent();
		// A restored instance is closed instead of being rebuilt
		if (savedInstanceState != null) {
			finish();
		}
		// findViews also creates or loads the diary through init.
		findViews();
		// Runs after findViews because it restyles views that findViews looks up.
		setThemeBackground();
	}

	/**
	 * Restyles the header, toolbar and backgrounds from the skin context that ThemeUtil returns.
	 * With no skin context nothing changes, and the layout's own drawables stay.
	 */
	private void setThemeBackground() {
		Context mContext = ThemeUtil.getSkinContext(this);
		if (mContext != null) {
			Resources res = mContext.getResources();
			// setBackgroundForWTHSetLayoutVisibile later switches the root between white and a
			// shading drawable as header panels open and close.
			rootLayout.setBackgroundColor(Color.WHITE);
	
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
	
	/**
	 * Looks up the views, then builds in a fixed order: card and bottom views, listeners,
	 * initExtraAdapter, init, initDateWheel. init needs the paper, colour and weather adapters
	 * that initExtraAdapter creates, and initDateWheel reads the create date that init sets.
	 */
	private void findViews() {
		ivContentShading = (ImageView) findViewById(R.id.ivDiaryContentBg);

		redLayout = (RelativeLayout) findViewById(R.id.new_diary_top_layout);
		diaryContentScrollView = (ScrollView) findViewById(R.id.diaryContentScrollView);
		rootLayout = (KeyboardLayout) findViewById(R.id.new_diary_root_layout);
		btnHomePage = (Button) findViewById(R.id.btnHomePage);
		// init() below sets isStartFromMainPage, so the label reads the same init type it does.
		if(mIntent.getIntExtra(DIARY_INIT_TYPE_KEY, DIARY_INIT_TYPE_NEW_FROM_MAIN_PAGE) != DIARY_INIT_TYPE_NEW_FROM_MAIN_PAGE) {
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
		// Clip events from the content field come back to this activity, and pasteMediaText turns
		// pasted marker text into spans.
		etNewContent.setClipListener(this);
		// Saved before anything can switch the field to TYPE_NULL, so edit mode can restore it.
		defaultInputType = etNewContent.getInputType();	
		etNewContent.setCursorVisible(true);
		ivContentClick = (ImageView) findViewById(R.id.ivClickContent);
		//小加号弹出框的主题布局，没有则使用默认布局
		View skinView = ThemeUtil.getSkinLayoutByActivity(this, 1015);
		View view = null;
		if (skinView != null) {
			view = skinView;
		} else {
			view = LayoutInflater.from(this).inflate(
					R.layout.moments_small_plus_pop_view, null);
		}
		// If the skin layout lacks an expected button id, initSmallPopView throws. The default
		// layout is then inflated and used instead.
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
		// Card views and bottom views must exist before addClickListeners and initExtraAdapter
		// attach to them.
		findCardLayoutViews();
		findBottomViews();
		addClickListeners();
		initExtraAdapter();
		// Runs after initExtraAdapter because both init paths read the adapters' item lists and
		// set their selections.
		init();
		// Reads the create date that init sets, so it must follow init.
		initDateWheel();
		//每次都要查找分享到那些平台
		checkShareMenu();
	}

	/**
	 * Shows the normal-emoji tab and the PDF button according to memory, in the units Util
	 * reports. At a total of 100 or less, available memory decides: 200 or more shows both, 150 to
	 * 199 shows only emoji, less hides both. Otherwise the total decides with limits 1024 and 768;
	 * a total of 900 shows emoji and hides PDF.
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
		boolean isEnglish = LanguageUtil.isEnglish();
		// In English the first image-share button is hidden. The second one stays visible in both
		// branches.
		if (isEnglish) {
			btnShareSina.setVisibility(View.GONE);
			btnShareTenc.setVisibility(View.VISIBLE);
		} else {
			btnShareSina.setVisibility(View.VISIBLE);
			btnShareTenc.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds smallPlusPop around the given view and binds the five media buttons. With the empty
	 * BitmapDrawable background, the focusable popup closes on outside touches. The key listener
	 * closes it on Back, and returning false lets the key event continue.
	 */
	private void initSmallPopView(View view) {
		
		btnMediaPhoto = (Button) view.findViewById(R.id.small_plus_add_camera);
		btnMediaAudio = (Button) view.findViewById(R.id.small_plus_add_record);
		btnMediaHand = (Button) view.findViewById(R.id.small_plus_add_doodle);
		btnMediaVideo = (Button) view.findViewById(R.id.small_plus_add_video);
		btnMediaMap = (Button) view.findViewById(R.id.small_plus_add_loc);		
		// WRAP_CONTENT in both directions sizes the popup to its buttons.
		smallPlusPop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		smallPlusPop.setBackgroundDrawable(new BitmapDrawable());
		smallPlusPop.setFocusable(true);
		smallPlusPop.update();
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					smallPlusPop.dismiss();
				}
				return false;
			}
		});
		
	}
	/**
	 * Chooses the start path from the start-type extra, defaulting to the main-page value. Only
	 * the main-page path sets isStartFromMainPage, and that flag stops setResult from being called
	 * when leaving or deleting.
	 */
	private void init() {
		int initType = mIntent.getIntExtra(DIARY_INIT_TYPE_KEY, DIARY_INIT_TYPE_NEW_FROM_MAIN_PAGE);
		switch (initType) {
		case DIARY_INIT_TYPE_NEW_FROM_MAIN_PAGE:
			isStartFromMainPage = true;
			initNewDiary();
			break;

		case DIARY_INIT_TYPE_NEW_FROM_CAL_LIST: 
			isStartFromMainPage = false;
			initNewDiary();
			break;
			
		case DIARY_INIT_TYPE_REVIEW:
			isStartFromMainPage = false;
			initOldDiary();
			break;
			
		// An unknown start type builds no diary, so diary stays null.
		default:
			break;
		}
	}
	
	/**
	 * Builds the weather list and the built-in sticker pager. The page count is the ceiling of
	 * imgIdsStr.length / 18, but only pages 0 and 1 get a grid here; SwipeImageLoader fills and
	 * empties the others as the user pages. The favourite cards and the font, paper and emoji
	 * panels follow.
	 */
	private void initExtraAdapter() {
		mWeatherAdapter = new WeatherAdapter(this, WeatherUtil.getWeatherIds());
		lvWeatherSet.setAdapter(mWeatherAdapter);
		int numHeartPage;
		// Ceiling division: 61 names give 61 / 18 = 3 with remainder 7, so 4 pages.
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
		// getImgList(0, 18) gives names 0 to 17, and getImgList(18, 18) gives names 18 to 35.
		HeartImageAdapter adapter = new HeartImageAdapter(this,
				getImgList(0, 18));
		gvHeart1.setAdapter(adapter);
		gvHeart1.setOnItemClickListener(heartItemClickListener);
		HeartGridView gvHeart2 = new HeartGridView(this);
		HeartImageAdapter adapter2 = new HeartImageAdapter(this,
				getImgList(18, 18));
		gvHeart2.setAdapter(adapter2);
		gvHeart2.setOnItemClickListener(heartItemClickListener);

		((FrameLayout) mSwipeView.getChildContainer().getChildAt(0))
		.addView(gvHeart1);
		((FrameLayout) mSwipeView.getChildContainer().getChildAt(1))
		.addView(gvHeart2);
		// The loader adds and removes grids on neighbouring pages as the pager moves.
		SwipeImageLoader mSwipeImageLoader = new SwipeImageLoader();
		mSwipeView.setOnPageChangedListener(mSwipeImageLoader);
		mSwipeView.setPageControl(mPageControl);
		initPageControlSelectAndUnSelectDrawable(mPageControl);
		initExtraCartLayout();
		initExtraOtherLayout();
	}
	private void initPageControlSelectAndUnSelectDrawable(PageControl pageControl) {
	}

	/**
	 * Fills the font colour list, the size bar, both paper lists and the three emoji pagers. Each
	 * pager is built like the sticker pager: one container per 18 entries, grids only for the
	 * first two pages, and a loader for the rest.
	 */
	private void initExtraOtherLayout() {
		fontColorAdapter = new FontColorHorizontalListViewAdapter(
				this, DiaryHelper.getSpanColorArray(),
				R.layout.font_color_select_item);
		fontColorPopLV.setAdapter(fontColorAdapter);
		// Progress is used directly as the text size in sp, so sizes run from 0 to 60.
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
		// The favourites adapter reports through onIAPLoad whether it has anything to show, which
		// toggles the download hint.
		favPaperAdapter.setOnIAPLoadListener(this);
		if(btnFavPaper.isChecked()) {
			favPaperAdapter.notifyDataSetChanged();
		}
		int numEmojPage;
		//默认emoj
		defaultEmojList = EmojHelper.getDefaultEmojList(this);
		if (defaultEmojList.size() % 18 == 0)
			numEmojPage = defaultEmojList.size() / 18;
		else
			numEmojPage = defaultEmojList.size() / 18
			+ 1;
		for (int i = 0; i < numEmojPage; i++) {
			LinearLayout contentLayout = new LinearLayout(this);
			contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			contentLayout.setPadding(13, 20, 0, 0);
			defaultEmojSwipeView.addView(contentLayout);
		}
		HeartGridView gvDefaultEmoj1 = new HeartGridView(this);
		EmojImageAdapter defaultEmojAdapter1 = new EmojImageAdapter(this,
				getEmojList(defaultEmojList,0, 18));
		// Cell width for every emoji grid, taken from the intrinsic width of a model drawable.
		int width = this.getResources().getDrawable(R.drawable.face_model_width)
				.getIntrinsicWidth();
		defaultEmojAdapter1.setWidth(width);	
		gvDefaultEmoj1.setAdapter(defaultEmojAdapter1);
		gvDefaultEmoj1.setOnItemClickListener(faceItemClickListener);
		((LinearLayout) defaultEmojSwipeView.getChildContainer().getChildAt(0))
		.addView(gvDefaultEmoj1);
		// A second page grid is added only when the list has more than 18 entries.
		if (defaultEmojList.size() > 18) {
			HeartGridView gvDefaultEmoj2 = new HeartGridView(this);
			EmojImageAdapter defaultEmojAdapter2 = new EmojImageAdapter(this,
					getEmojList(defaultEmojList,18, 18));
			defaultEmojAdapter2.setWidth(width);
			gvDefaultEmoj2.setAdapter(defaultEmojAdapter2);
			gvDefaultEmoj2.setOnItemClickListener(faceItemClickListener);
			((LinearLayout) defaultEmojSwipeView.getChildContainer()
					.getChildAt(1)).addView(gvDefaultEmoj2);
		}
		// Manages grids on pages beyond the first two as the default pager moves.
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
		HeartGridView gvNormalEmoj1 = new HeartGridView(this);
		gvNormalEmoj1.setVerticalSpacing(8);
		EmojImageAdapter normalEmojAdapter1 = new EmojImageAdapter(this,
				getEmojList(normalEmojList,0, 18));
		normalEmojAdapter1.setWidth(width);
		gvNormalEmoj1.setAdapter(normalEmojAdapter1);
		gvNormalEmoj1.setOnItemClickListener(emojItemClickListener);
		((LinearLayout) emojSwipeView.getChildContainer().getChildAt(0))
		.addView(gvNormalEmoj1);
		if (normalEmojList.size() > 18) {
			HeartGridView gvNormalEmoj2 = new HeartGridView(this);
			gvNormalEmoj2.setVerticalSpacing(8);
			EmojImageAdapter normalEmojAdapter2 = new EmojImageAdapter(this,
					getEmojList(normalEmojList,18, 18));
			normalEmojAdapter2.setWidth(width);
			gvNormalEmoj2.setAdapter(normalEmojAdapter2);
			gvNormalEmoj2.setOnItemClickListener(emojItemClickListener);
			((LinearLayout) emojSwipeView.getChildContainer()
					.getChildAt(1)).addView(gvNormalEmoj2);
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
		// With no favourite emoji there are no pages and no grids. onIAPLoad(…, true) then shows
		// the download hint if the favourites tab is checked.
		if(numEmojPage > 0) {
			HeartGridView gvFavEmoj1 = new HeartGridView(this);
			gvFavEmoj1.setVerticalSpacing(8);
			EmojImageAdapter favEmojAdapter1 = new EmojImageAdapter(this,
					getEmojList(favEmojList,0, 18));
			favEmojAdapter1.setWidth(width);
			gvFavEmoj1.setAdapter(favEmojAdapter1);
			gvFavEmoj1.setOnItemClickListener(faceItemClickListener);
			((LinearLayout) favEmojSwipeView.getChildContainer().getChildAt(0))
			.addView(gvFavEmoj1);
			if (favEmojList.size() > 18) {
				HeartGridView gvFavEmoj2 = new HeartGridView(this);
				gvFavEmoj2.setVerticalSpacing(8);
				EmojImageAdapter favEmojAdapter2 = new EmojImageAdapter(this,
						getEmojList(favEmojList,18, 18));
				favEmojAdapter2.setWidth(width);
				gvFavEmoj2.setAdapter(favEmojAdapter2);
				gvFavEmoj2.setOnItemClickListener(faceItemClickListener);
				((LinearLayout) favEmojSwipeView.getChildContainer()
						.getChildAt(1)).addView(gvFavEmoj2);
			}
			SwipeFavEmojImageLoader mSwipeFavEmojImageLoader = new SwipeFavEmojImageLoader(favEmojSwipeView);
			favEmojSwipeView.setOnPageChangedListener(mSwipeFavEmojImageLoader);
			onIAPLoad(RES_TYPE_FACE,false);
		}
		else{
			onIAPLoad(RES_TYPE_FACE,true);
		}
		
		// The page control is attached whether or not any page was built.
		favEmojSwipeView.setPageControl(favEmojPageControl);
	}

    /**
     * Builds the favourite cards with the same paging scheme: one zero-padded container per 18
     * cards, grids only for the first two pages, and cell width from face_none.
     * cardItemClickListener handles taps, so a tap sets the diary heart to the card's file path.
     */
    private void initExtraCartLayout() {
        favHeartList = HeartHelper.getFavHeartList(this, mHandler);
        int pageNum;
        if(favHeartList.size() % 18 == 0) {
            pageNum = favHeartList.size() / 18;
        } else {
            pageNum = favHeartList.size() / 18 + 1;
        }
        
        for(int i = 0; i < pageNum; i ++) {
            LinearLayout contentLayout = new LinearLayout(this);
            contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            contentLayout.setPadding(0, 0, 0, 0);
            favHeartSwipeView.addView(contentLayout);
        }
        
        if(pageNum > 0) {
            HeartGridView gvEmoj1 = new HeartGridView(this);
            gvEmoj1.setVerticalSpacing(8);
            EmojImageAdapter adapter = new EmojImageAdapter(this, getEmojList(favHeartList, 0, 18));
            
            // Logged for debugging; the same width is used for both card grids.
            int defaultHeartWidth = getResources().getDrawable(R.drawable.face_none).getIntrinsicWidth();
            Log.d(TAG, String.valueOf(defaultHeartWidth));
            adapter.setWidth(defaultHeartWidth);
            
            gvEmoj1.setAdapter(adapter);
            gvEmoj1.setOnItemClickListener(cardItemClickListener);
            ((LinearLayout)favHeartSwipeView.getChildContainer().getChildAt(0)).addView(gvEmoj1);
            
            if(favHeartList.size() > 18) {
                HeartGridView gvEmoj2 = new HeartGridView(this);
                gvEmoj2.setVerticalSpacing(8);
                EmojImageAdapter adapter2 = new EmojImageAdapter(this, getEmojList(favHeartList, 18, 18));
                adapter2.setWidth(defaultHeartWidth);
                gvEmoj2.setAdapter(adapter2);
                gvEmoj2.setOnItemClickListener(cardItemClickListener);
                ((LinearLayout)favHeartSwipeView.getChildContainer().getChildAt(1)).addView(gvEmoj2);
            }
            
            SwipeFavHeartImageLoader mSwipeFavHeartImageLoader = new SwipeFavHeartImageLoader(favHeartSwipeView);
            favHeartSwipeView.setOnPageChangedListener(mSwipeFavHeartImageLoader);
            onIAPLoad(RES_TYPE_CARD, false);
        } else {
            onIAPLoad(RES_TYPE_CARD, true);
        }
        favHeartSwipeView.setPageControl(favHeartPageControl);
        initPageControlSelectAndUnSelectDrawable(favHeartPageControl);
    }
    
    private void findBottomViews() {
        fontSetLayout = (LinearLayout) findViewById(R.id.fontSetPopLayout);
        btnFontLeft = (Button) findViewById(R.id.btnFontLeft);
        btnFontRight = (Button) findViewById(R.id.btnFontRight);
        tvCurrentFont = (TextView) findViewById(R.id.tvFontMid);
        fontColorPopLV = (HorizontalListView) findViewById(R.id.fontPopColorLV);
        fontSizeSeekBar = (SeekBar) findViewById(R.id.sbPaintSize);

        paperSetLayout = (LinearLayout) findViewById(R.id.paperSelectLayout);
        defaultPaperLV = (HorizontalListView) findViewById(R.id.defaultPaperLV);
        favPaperLV = (HorizontalListView) findViewById(R.id.favPaperLV);
        btnDefaultPaper = (RadioButton) findViewById(R.id.btnDefaultPaper);
        btnFavPaper = (RadioButton) findViewById(R.id.btnFavPaper);
        btnPaperManage = (Button) findViewById(R.id.btnManage);

        sharePopLayout = (FrameLayout) findViewById(R.id.diaryShareContentLayout);
        btnShareEmail = (Button) findViewById(R.id.btnSendEmail);
        btnSharePDF = (Button) findViewById(R.id.btnExpPDF);
        btnShareSina = (Button) findViewById(R.id.btnProShareSina);
        btnShareTenc = (Button) findViewById(R.id.btnProShareTeno);

        keyboardAllLayout = (LinearLayout) findViewById(R.id.keyBoardAllLayout);
        keyboardTopLayout = (RelativeLayout) findViewById(R.id.keyBoardLayout);
        keyboardContentLayout = (LinearLayout) findViewById(R.id.emojAllLayout);
        btnKeyEmoj = (Button) findViewById(R.id.btnKeyboardEmoj);
        btnKeyboardDown = (Button) findViewById(R.id.btnKeyboardDown);
        
        defaultEmojLayout = (LinearLayout) findViewById(R.id.defaultEmojLayout);
        defaultEmojSwipeView = (SwipeView) findViewById(R.id.default_swipe_view);
        defaultEmojPageControl = (PageControl) findViewById(R.id.default_page_control);
        
        normalEmojLayout = (LinearLayout) findViewById(R.id.normalEmojLayout);
        emojSwipeView = (SwipeView) findViewById(R.id.normal_swipe_view);
        emojPageControl = (PageControl) findViewById(R.id.normal_page_control);
        
        favEmojLayout = (LinearLayout) findViewById(R.id.favEmojLayout);
        favEmojSwipeView = (SwipeView) findViewById(R.id.fav_swipe_view);
        favEmojPageControl = (MyPageControl) findViewById(R.id.fav_page_control);
        btnEmojManage = (Button) findViewById(R.id.btnEmojManage);
        btnEmojDelete = (Button) findViewById(R.id.btnEmojDelete);
        btnDefaultEmoj = (RadioButton) findViewById(R.id.btnDefaultEmoj);
        btnNormalEmoj = (RadioButton) findViewById(R.id.btnNormalEmoj);
        btnFavEmoj = (RadioButton) findViewById(R.id.btnFavEmoj);
        
        tvDownEmojRem = (TextView) findViewById(R.id.tvDownEmojRem);
        tvDownPaperRem = (TextView) findViewById(R.id.tvDownPaperRem);
    }

    
    /**
     * Type 0 shows the default emoji panel, 1 the normal panel and 2 the favourites panel, hiding
     * the other two. Any other value hides all three.
     */
    public void setVisibileForEmojLayout(int type) {
        switch (type) {
        case 0: // default Emoj
            normalEmojLayout.setVisibility(View.GONE);
            favEmojLayout.setVisibility(View.GONE);
            defaultEmojLayout.setVisibility(View.VISIBLE);
            break;
        case 1: // normal emoj
            defaultEmojLayout.setVisibility(View.GONE);
            favEmojLayout.setVisibility(View.GONE);
            normalEmojLayout.setVisibility(View.VISIBLE);
            break;
        case 2:  //fav emoj
            defaultEmojLayout.setVisibility(View.GONE);
            normalEmojLayout.setVisibility(View.GONE);
            favEmojLayout.setVisibility(View.VISIBLE);
            break;
        default:
            defaultEmojLayout.setVisibility(View.GONE);
            normalEmojLayout.setVisibility(View.GONE);
            favEmojLayout.setVisibility(View.GONE);
            break;
            
        }
    }
    
    /**
     * Type 0 shows the built-in stickers and 1 the favourite cards. Any other value hides both.
     */
    public void setVisibileForHeartLayout(int type) {
        switch (type) {
        case 0:
            favHeartLayout.setVisibility(View.GONE);
            defaultHeartLayout.setVisibility(View.VISIBLE);
            break;
        case 1:
            defaultHeartLayout.setVisibility(View.GONE);
            favHeartLayout.setVisibility(View.VISIBLE);
            break;
        default:
            favHeartLayout.setVisibility(View.GONE);
            defaultHeartLayout.setVisibility(View.GONE);
            break;
        }
    }
    
    
    /**
     * Returns up to emojNum entries from beginIndex, stopping at the list's end. For a 40-entry
     * list, (18, 18) gives entries 18 to 35 and (36, 18) gives 36 to 39. A start outside the list,
     * or a negative count, returns an empty list; page loaders get that past the last page.
     */
    private List<String> getEmojList(List<String> emojList, int beginIndex, int emojNum) {
        List<String> tempEmojList = new ArrayList<String>();
        if(beginIndex < 0 || beginIndex >= emojList.size() || emojNum < 0) {
            return tempEmojList;
        }
        // When the slice reaches the end, only the remaining entries are copied.
        if(beginIndex + emojNum >= emojList.size()) {
            for(int i = beginIndex; i < emojList.size(); i ++) {
                tempEmojList.add(emojList.get(i));
            }
        } else {
            for(int i = beginIndex; i < beginIndex + emojNum; i ++) {
                tempEmojList.add(emojList.get(i));
            }
        }
        return tempEmojList;
    }

    //type:0  show all  1:hide all 2:only show top
    private void setVisibileForKeyboardAndEmojLayout(int type) {
        // Type 0 closes the soft keyboard and shows the strip with the emoji grid and the face
        // icon. Type 1 hides the whole strip. Type 2 shows only the top bar, with the keyboard
        // icon. Other values change nothing.
        switch (type) {
        case 0:
            //fall down the keyboard at first
            imm.hideSoftInputFromWindow(etNewContent.getWindowToken(), 0);
            
            //set down emoj icon
            btnKeyEmoj.setBackgroundResource(R.drawable.keyboard_face_icon);
            
            //show keyboard and emoj layout
            keyboardAllLayout.setVisibility(View.VISIBLE);
            keyboardTopLayout.setVisibility(View.VISIBLE);
            keyboardContentLayout.setVisibility(View.VISIBLE);
            break;
        case 1:
            keyboardAllLayout.setVisibility(View.GONE);
            break;
        case 2:
            //set down keyboard icon
            btnKeyEmoj.setBackgroundResource(R.drawable.keyboard_keyboard_icon);
            
            keyboardAllLayout.setVisibility(View.VISIBLE);
            keyboardTopLayout.setVisibility(View.VISIBLE);
            keyboardContentLayout.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }
    
    public void setVisibileForBottomToolBgLayout(boolean isVisibile) {
        if(isVisibile) {
            bottomBgLayout.setVisibility(View.VISIBLE);
        } else {
            bottomBgLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Inserts a face or emoji span at the cursor. With no bitmap, the span is built from the
     * resource name, with this activity as loader so a missing file can be fetched. With a bitmap,
     * diaryContentBitmap keeps one instance per name, made with Bitmap.createBitmap on first use.
     * One space is appended after the span before insertion.
     */
    public void onClick_RandomInsertFace(String drawResName, Bitmap bitmap, CharSequence showName, AsynLoadDiaryResource adr,
                                         int resType, long folderId, EditText desET) {
        if(mClickableImageSpan == null) {
            mClickableImageSpan = new ClickableImageSpan(this);
        }
        SpannableStringBuilder builder = null;
        Bitmap tempBm = null;
        // A null bitmap means the grid had no decoded image yet.
        if(bitmap == null) {
            builder = mClickableImageSpan.getImageSpanString(drawResName, showName, adr, resType, folderId, desET);
        } else {
            if(diaryContentBitmap == null) {
                diaryContentBitmap = new HashMap<String, Bitmap>();
            }
            if(diaryContentBitmap.containsKey(drawResName)) {
                tempBm = diaryContentBitmap.get(drawResName);
            } else {
                tempBm = Bitmap.createBitmap(bitmap);
                diaryContentBitmap.put(drawResName, tempBm);
            }
            builder = mClickableImageSpan.getImageSpanEmojString(drawResName, tempBm, showName);
        }
        
        // getSelectionStart returns -1 when there is no cursor; insertion then starts at 0.
        int index = etNewContent.getSelectionStart();
        if(index < 0) {
            index = 0;
        }
        builder.append(" ");
        SpannableStringBuilder s = (SpannableStringBuilder) etNewContent.getText();
        int length = s.length();
        // Inside the text, the span is inserted into the field's own Editable and the whole text
        // is set again. At the end it is simply appended.
        if(index < length) {
            s.insert(index, builder);
            etNewContent.setText(null);
            etNewContent.append(s);
        } else {
            etNewContent.append(builder);
        }
        // The cursor goes after the inserted run: at index 5 with a 31-character run it lands at
        // 36. If that position is rejected, the cursor falls back to the end of the text.
        try {
            etNewContent.setSelection(index + builder.length());
        } catch (Exception e) {
            etNewContent.setSelection(etNewContent.getText().length());
        }
        // Arrow-key movement is used while editing; LinkMovementMethod is used only in review
        // mode, so that spans can be tapped.
        etNewContent.setMovementMethod(ArrowKeyMovementMethod.getInstance());
    }
    
    public void onClick_RandomInsertEmoj(String drawResName, Bitmap bitmap, CharSequence showName, AsynLoadDiaryResource adr,
            int resType, long folderId, EditText desET) {
        // Inserting an emoji is the same operation as inserting a face.
        onClick_RandomInsertFace(drawResName, bitmap, showName, adr, resType, folderId, desET);
    }

    /**
     * The day wheel lists days starting 100 years before today, so an item index is a day count
     * from that base, and updateDateTimeLayout adds the index back to the same base. The time
     * wheels hold hour, minute and AM/PM. DiaryHelper.setCurrentDate receives the chosen day
     * together with a time of day.
     */
    private void initDateWheel() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, -100);
        periWheelAdapter = new DayArrayForMAXAdapter(this, cal);
        periWheel.setViewAdapter(periWheelAdapter);
        
        Calendar desCal = cal;
        int itemNums;
        
        // A new diary, or one with no create date, selects today, roughly 36,500 items past the
        // base. A stored diary selects its own day.
        if (diary == null || diary.getCreateDate() == 0) {
            itemNums = CalendarUtil.getDaysForTwoCal(cal, Calendar.getInstance());
        } else {
            Calendar anoCal = Calendar.getInstance();
            // Create dates are kept in seconds, so they are multiplied by 1000 for Calendar.
            anoCal.setTimeInMillis(diary.getCreateDate() * 1000);
            itemNums = CalendarUtil.getDaysForTwoCal(anoCal, cal);
            desCal = anoCal;
        }
        periWheel.setCurrentItem(itemNums);

        // Hours run from 1 to 12, so the item index is the 12-hour value minus one. Cyclic wheels
        // wrap from 12 to 1 and from 59 to 0.
        hourWheelAdapter =  new NumericWheelAdapter(this, 1, 12);
        hourWheel.setViewAdapter(hourWheelAdapter);
        hourWheel.setCyclic(true);
        // Until initCurrentDate runs, the time wheels show the current clock time.
        hourWheel.setCurrentItem(cal.get(Calendar.HOUR) - 1);

        // Minute strings 0 to 59, so the item index equals the minute.
        minWheelAdapter = new ArrayWheelAdapter<String>(this, StringUtils.getStrArr(0, 59));
        minWheel.setViewAdapter(minWheelAdapter);
        minWheel.setCyclic(true);
        minWheel.setCurrentItem(cal.get(Calendar.MINUTE));
        
        apWheelAdapter = new ArrayWheelAdapter<String>(this, new String[]{"AM", "PM"});
        apWheel.setViewAdapter(apWheelAdapter);
        apWheel.setCurrentItem(cal.get(Calendar.AM_PM));
        
        // Calendar months are 0-based, hence the +1. The day comes from desCal and the time of day
        // from cal, which was moved back 100 years but keeps the current clock time.
        DiaryHelper.setCurrentDate(this, desCal.get(Calendar.YEAR), desCal.get(Calendar.MONTH)+1, desCal.get(Calendar.DAY_OF_MONTH), desCal.get(Calendar.DAY_OF_WEEK), 
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.AM_PM));
        // initCurrentDate then sets the header labels and moves the time wheels to the diary's own
        // time.
        initCurrentDate();
    }
    
    /**
     * Shows the diary's date in the header and on the time wheels, or today's date for a diary
     * without a create date, and records it with DiaryHelper.setCurrentDate.
     */
    private void initCurrentDate() {
        Calendar cal = Calendar.getInstance();
        // A create date of 0 counts as no date.
        if (diary != null && diary.getCreateDate() != 0) {
            cal.setTimeInMillis(diary.getCreateDate() * 1000);
        }
        
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int weekDay = cal.get(Calendar.DAY_OF_WEEK);
        String week = CalendarUtil.getStrWeek(weekDay, LanguageUtil.isEnglish());
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int apm = cal.get(Calendar.AM_PM);
        String hourAndMin = CalendarUtil.getCurrentHourAndMin(hour, min);
        
        // Today shows a localised word. Any other day shows the two-digit day number, so 7 becomes
        // "07".
        boolean isToday = DiaryHelper.isToday(year, month, day);
        if(isToday) {
            tvToday.setText(getResources().getString(R.string.listToday));
        } else {
            String date = (day < 10 ? "0" : "") + day;
            tvToday.setText(date);
        }
        tvWeek.setText(week);
        tvHMS.setText(hourAndMin);
        // Calendar.HOUR runs 0 to 11, and the wheel item is set to that value minus one.
        hourWheel.setCurrentItem(cal.get(Calendar.HOUR) - 1);
        minWheel.setCurrentItem(min);
        apWheel.setCurrentItem(apm);

        DiaryHelper.setCurrentDate(this, year, month, day, weekDay, hour, min, apm);
    }

	/**
	 * Sets up a diary being written. An existing diary only has its paper selection restored.
	 * Otherwise a Diary is created with the user's saved font size, colour and typeface, the
	 * default heart and wallpaper, weather index 0 and resource state 2200. Then the intent's
	 * date, that date's weather and the font settings are applied, and the field is left editable.
	 */
	private void initNewDiary(){	
		ivContentClick.setVisibility(View.VISIBLE);		
		isEdit = true;
		// An existing diary keeps its own font and colour; only the paper lists are selected
		// again.
		if(diary != null) {
			String userID = null;
			if(GetLoginInfoHelper.isLogin(this)) {
				userID = OauthUtil.getUserID(this) + "";				
			}
			
			boolean isDefault = false;
			// The paper currently in use for this user, or for no user when logged out. It is
			// searched for in the default list first, then among favourites.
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
			
			// When it is not a default paper, the default list is unselected and favourites select
			// the match. If the last favourite does not match either, favourites are unselected
			// too, so neither list shows a selection. An empty favourites list keeps its earlier
			// selection.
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
					
					if(i == favPaperList.size() - 1) {
						favPaperAdapter.setSelectPosition(-1);
					}
				}
			}			
		}else{
			diary = new Diary();					
			
			diary.setHeart(DEFAULT_HEART_STR);
			// New diaries are flagged for synchronisation from the start.
			diary.setOperation(MyDataBaseAdapter.OPERATION_NEED_SYN);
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
		
		// Each of year, month and day defaults to today's value. The create date is built in
		// milliseconds and stored in seconds, and the group key comes from the millisecond value.
		// Without extras, year, month and day stay -1 and isToday stays true.
		if(mIntent != null && mIntent.getExtras() != null) {
			year = mIntent.getIntExtra("year", cal.get(Calendar.YEAR));
			month = mIntent.getIntExtra("month", cal.get(Calendar.MONTH) + 1);
			day = mIntent.getIntExtra("day", cal.get(Calendar.DAY_OF_MONTH));		
			long createDate = DiaryHelper.getCreateDateForNewDiary(100, year, month, day);
			diary.setCreateDate(createDate / 1000);
			diary.setGroup(CalendarUtil.getYearMonthForGroup(createDate));
			//---判断所选日期是否是今天
			isToday = DiaryHelper.isToday(year, month, day);
		}
			
		// Today's labels use the current time. Another day builds a Calendar for that date with a
		// 0-based month, so month 3 becomes Calendar value 2.
		if(isToday) {
			tvToday.setText(R.string.today);
			String weekStr = DiaryHelper.getDateForDetail(Calendar.DAY_OF_WEEK, Calendar.getInstance(), LanguageUtil.isEnglish());
			tvWeek.setText(weekStr);
			tvHMS.setText(DiaryHelper.getDateForDetail(Calendar.HOUR_OF_DAY, Calendar.getInstance(), LanguageUtil.isEnglish()));
			tvTitle.setText(DiaryHelper.getTitle(0, 0, 0, 0, weekStr, LanguageUtil.isEnglish()));
		}else {	
			String s = null;
			if (day < 10) {
				s ="0" + day;
			}else {
				s = ""+ day;
			}
			tvToday.setText(s);	//日
			
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			String weekStr = DiaryHelper.getDateForDetail(Calendar.DAY_OF_WEEK, cal, LanguageUtil.isEnglish());//星期
			tvWeek.setText(weekStr);				
			tvHMS.setText(DiaryHelper.getDateForDetail(Calendar.HOUR_OF_DAY, cal, LanguageUtil.isEnglish()));
			tvTitle.setText(DiaryHelper.getTitle(-1, year, month, day, weekStr, LanguageUtil.isEnglish()));
		}
		
		// The weather recorded for the date, or -1 when there is none. The stored index becomes an
		// icon position through getWeatherDesByIndex before it indexes the icon array. With no
		// record, the diary gets index 0 and its icon.
		int weather = WeatherUtil.getWeatherForDate(this, year, month, day);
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
		
		
		// A size of 0 or -1 means no size was set. The bar then shows 15, the text is drawn at 25
		// sp, and -1 is stored. Any other size is used for both the bar and the text.
		int size = diary.getCharacterSize();				
		if(size == 0 || size == -1){
			fontSizeSeekBar.setProgress(15);	//默认字体大小为15
            fontSizeSeekBar.setSecondaryProgress(0);
		}else {
			fontSizeSeekBar.setProgress(size);
			fontSizeSeekBar.setSecondaryProgress(0);
		}
		
		// An empty font path falls back to the built-in default path string, which the font arrows
		// and saveNewDiary also use.
		String typeface_path = diary.getFonts();
		if(StringUtils.isEmpty(typeface_path)) {
			typeface_path = "0|fonts/snFontP2.TTF";
			diary.setFonts(typeface_path);
		}
		Typeface desTypeFace = FontUtil.getTypfaceByPath(this, typeface_path);
		tvCurrentFont.setTypeface(desTypeFace);
		etNewContent.setTypeface(desTypeFace);		
		
		// "fontColor" stands for the default colour: the field uses color_01 and the colour list
		// selects position 0. Any other stored name is looked up in R.color, and its list position
		// is selected.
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
			etNewContent.setTextColor(getResources().getColor(getColorIDByName(EDITTEXT_DEFAULT_COLOR_NAME)));	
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
		// isEdit was set true at the start of this method, so this branch makes the field
		// editable.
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
		// Makes the field at least tall enough to fill the screen below the header bars.
		initEditTextMinLines();
	}
	
	/**
	 * Sets the field's line count to ceil((screen height - visible bars) / line height). With an
	 * 800 px screen and 160 px of bars, 40 px lines give 16 lines, and 41 px lines also give 16
	 * (15 full plus one). Before layout the bars report height 0, so a call during onCreate uses
	 * the whole screen height. A line height of 0 leaves the field unchanged.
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
		if(lineHeight > 0) {
			int lines;
			if(editHeight % lineHeight == 0) {
				lines = editHeight / lineHeight;	
			}else {
				lines = editHeight / lineHeight + 1;
			}			
			
			etNewContent.setMinLines(lines);
			etNewContent.setLines(lines);
		}	
	}
	/**
	 * Loads the stored diary named by the row-id extra and shows it read-only. A -1 row id or an
	 * empty cursor shows an error and finishes with RESULT_CANCELED. The row's columns fill a new
	 * Diary. Paper, date, heart, weather, font and wallpaper are then shown, and the content's
	 * markers become spans on a worker thread.
	 */
	private void initOldDiary() {
		isEdit = false;
		if(mIntent != null && mIntent.getExtras() != null){
			// -1 is also the default when the extra is missing.
			long rowId = mIntent.getLongExtra(OLD_DIARY_ROW_ID, -1);
			if(rowId == -1) {
				initErrorRemAndExit();
				return;
			}
			
			MyDataBaseAdapter adapter = new MyDataBaseAdapter(this);
			adapter.open();
			Cursor cursor = adapter.fetchData(rowId);
			// The database adapter is closed on each early exit.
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
			// Each row builds a fresh Diary, so if more than one row came back the last one is
			// used.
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
				// Weather and version are stored as text and parsed here. Text that is not a
				// number throws NumberFormatException.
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
		// The state read from the database, kept so remWhetherToSave can tell whether loading
		// changed it.
		oldResSynState = diary.getResourceState();
//----设置UI --start		
		String userID = null;
		if(GetLoginInfoHelper.isLogin(this)) {
			userID = OauthUtil.getUserID(this) + "";				
		}
		// Paper selection uses the same default-then-favourites search as initNewDiary.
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
		// A heart without a path separator is a drawable name; an unknown name makes
		// getDrawableIdByName throw, and the empty face is shown. A heart with a separator is a
		// card file, decoded at the width of face_none.
		if(!StringUtils.isEmpty(heart)) {
			if(!heart.contains(File.separator)) {	//表情
				try{
					ivNewHeart.setBackgroundResource(ImgUtil.getDrawableIdByName(heart));
				}catch(Exception e) {
					ivNewHeart.setBackgroundResource(R.drawable.face_none);
				}				
			}else {	//心情卡片
				int diemens = getResources().getDrawable(R.drawable.face_none).getIntrinsicWidth();
				Bitmap bitmap = ImgUtil.getBitmapByPath(heart, diemens);
				if(bitmap != null) {
					ivNewHeart.setBackgroundDrawable(new BitmapDrawable(bitmap));	
				}else {		
					ivNewHeart.setBackgroundResource(R.drawable.face_none);
					long noteId = diary.getNoteID();
					// A card file that is not on disk shows the empty face and is requested with
					// type 1048. The path is split at its last separator: "dir/pack/a.png" gives
					// folder "dir/pack" and file "a.png".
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
		// A stored index is mapped to its list position before it selects the list item and
		// indexes the icon array. A negative index is replaced by 0 and shown with weather_2, and
		// the list selects position 1.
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
		// Cleared so the span builder works normally again after an earlier onStop set the flag.
		mClickableImageSpan.isOnStop = false;
		
		// Loading dialog that stays up until MSG_UPDATE_EDITTEXT appends the parsed content.
		if(shareDialog == null) {
			shareDialog = new ShareWaitDialog(this);
		}
		shareDialog.setMessage(getString(R.string.loading));  
		shareDialog.show();
		
	    //---内容起线程
		new Thread() {
			@Override
			public void run() {
				// The note id is read on the worker thread; it is 0 when there is no diary.
				long noteId = 0;
				if(diary != null) {
					noteId = diary.getNoteID();
				}
				// Parses the stored text off the UI thread and leaves the result in the field
				// builder. mOnEditStateChangeListener lets each span ask for the live mode when
				// tapped, and this activity is the loader for files that must be downloaded.
				builder = mClickableImageSpan.findAndSetImageSpanStringForReview(diary.getContent(),
						mOnEditStateChangeListener, NewDiaryActivity.this, noteId,etNewContent);
				// Only the message crosses to the UI thread; the handler reads builder there.
				mHandler.sendEmptyMessage(MSG_UPDATE_EDITTEXT);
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
			// isEdit is false at this point, so the field is switched to review mode.
			setCurrentStateForDiary(true);
			
			setVisibileForPaperFontShareLayout(-1);
			setVisibileForKeyboardAndEmojLayout(1);
		}
		
		// In review mode, a size of 0 or -1 is shown at 25 sp, and 25 is stored in the diary.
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
			etNewContent.setTextColor(getResources().getColor(getColorIDByName(EDITTEXT_DEFAULT_COLOR_NAME)));	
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
		// Restores the diary's own paper. The selection from the search above stays unless this
		// finds a matching favourite.
		initWallPaperForDiary(wallPaper);
//------end 设置UI
		
		
		isEdit = false;		
		// Review mode is applied again at the very end. The size bar's listener was attached
		// before init ran, and it calls returnToEditState when setProgress changes the value.
		// Without this step, the diary could open in edit mode.
		btnNewDiary.setText(R.string.new_diary_edit_btn_text);	
		setCurrentStateForDiary(true);
		
		setVisibileForPaperFontShareLayout(-1);
		setVisibileForKeyboardAndEmojLayout(1);	
		
		// Sizes the field for the layout now in place.
		initEditTextMinLines();
	}
	
	/**
	 * A wallpaper with a path separator is a favourite paper folder, so "dir/paperA" is looked up
	 * among favourites as "dir/paperA/icon.png". On a match, replacePaperResource loads its header
	 * and footer; if either is missing, default position 0 is selected instead. A name without a
	 * separator selects default position 0. An empty wallpaper, or a folder not among favourites,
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
		// The caller sees the load as cancelled.
		Toast.makeText(this, R.string.load_diary_error_rem, 3000).show();
		// The caller gets RESULT_CANCELED, and the screen closes.
		setResult(RESULT_CANCELED);
		finish();
	}

    /**
     * The gesture detector sees every event first. When it reports a fling, the views never get
     * the event. Otherwise the views get it, but the return value is still the detector's false.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = detector.onTouchEvent(ev);
        if (!ret) super.dispatchTouchEvent(ev);
        return ret;
    }

    /**
     * Resolves a colour name to its R.color id by reflection, mapping "fontColor" to color_01. A
     * name with no matching field leaves -1, and Resources.getColor(-1) in the callers then throws
     * Resources.NotFoundException.
     */
    private int getColorIDByName(String color) {
        if (color.equalsIgnoreCase("fontColor")) color = DEFAULT_FONT_COLOR_NAME;
        int colorID = -1;
        try {
            // R.color fields are static ints, so get(null) returns the id, which is parsed back
            // from its string form.
            Field field = R.color.class.getField(color);
            colorID = Integer.parseInt(field.get(null).toString());
        } catch (Exception e) {
        }
        return colorID;
    }

    /**
     * Wires the header, toolbar and content listeners. Many panel toggles pass through
     * setVisibileForWTH, which ends with an auto-save, so opening or closing a header panel also
     * stores the text.
     */
    private void addClickListeners() {
        // Tapping the header bar closes any open header panel and removes the shading.
        WTHLayout.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                setBackgroundForWTHSetLayoutVisibile(false);
                setVisibileForWTH(3);
            }
        });
        // The home or back button leaves the screen the same way as the Back key.
        btnHomePage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                remWhetherToSave();
            }
        });
        btnNewDiary.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // In edit mode the button saves, and on success switches to review mode. In review
                // mode it starts editing and shows the keyboard strip.
                if (isEdit) {
                    // Focus moves off the field before its text is saved.
                    etNewContent.clearFocus();
                    btnNewDiary.requestFocus();
                    saveNewDiary();
                    setVisibileForPaperFontShareLayout(-1);
                    setVisibileForKeyboardAndEmojLayout(1);
                } else {
                    // editDiary opens the keyboard, the header panels and toolbar close, and the
                    // strip shows its top bar.
                    editDiary();
                    setVisibileForWTH(3);
                    setVisibileForPaperFontShareLayout(-1);
                    setVisibileForKeyboardAndEmojLayout(2);
                }
            }
        });
        // Toggles the weather panel and closes the bottom toolbar and the keyboard strip.
        ivNewWeather.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setVisibileForWTH(0);
                setVisibileForPaperFontShareLayout(-1);
                setVisibileForKeyboardAndEmojLayout(1);
            }
        });

        lvWeatherSet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FlurryAgent.logEvent("diary_edit_weather");
                if (position != mWeatherAdapter.getSelectPosition()) {
                    mWeatherAdapter.setSelectPosition(position);
                    mWeatherAdapter.notifyDataSetChanged();
                }
                // The list position indexes the icon array directly. The diary stores the index
                // that getWeatherIndexByPos returns, not the position itself.
                ivNewWeather.setBackgroundResource(WeatherUtil.getWeatherIds()[position]);

                if (diary != null) {
                    diary.setWeather(WeatherUtil.getWeatherIndexByPos(position));
                }
                if (!isEdit)
                    returnToEditState();
            }
        });

        periWheel.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // Each wheel passes only its own flag, so updateDateTimeLayout recalculates just
                // the day or just the time, then stores the new create date.
                updateDateTimeLayout(false, false, true, false, false, false);
                if (!isEdit)
                    returnToEditState();
            }
        });
        hourWheel.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                updateDateTimeLayout(false, false, false, true, false, false);
                if (!isEdit)
                    returnToEditState();
            }
        });
        minWheel.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                updateDateTimeLayout(false, false, false, false, true, false);
                if (!isEdit)
                    returnToEditState();
            }
        });
        apWheel.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                updateDateTimeLayout(false, false, false, false, false, true);
                if (!isEdit)
                    returnToEditState();
            }
        });

        // Toggles the date and time panel.
        TimeSetLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setVisibileForWTH(1);
                setVisibileForPaperFontShareLayout(-1);
                setVisibileForKeyboardAndEmojLayout(1);
            }
        });

        // Toggles the sticker panel.
        ivNewHeart.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("diary_edit_sticker");
                setVisibileForWTH(2);
                setVisibileForPaperFontShareLayout(-1);
                setVisibileForKeyboardAndEmojLayout(1);
            }
        });

        // When a header panel or the bottom toolbar is open, the tap only closes them. Otherwise
        // an open emoji grid collapses to its top bar, and the media popup is toggled.
        ivNewBigPlus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (DateSetLayout.getVisibility() == View.VISIBLE || HeartSetLayout.getVisibility() == View.VISIBLE || WeatherSetLayout.getVisibility() == View.VISIBLE
                        || fontPaperShareLayout.getVisibility() == View.VISIBLE) {
                    setBackgroundForWTHSetLayoutVisibile(false);
                    setVisibileForWTH(3);
                    setVisibileForPaperFontShareLayout(-1);
                } else {
                    if (keyboardContentLayout.getVisibility() == View.VISIBLE)
                        setVisibileForKeyboardAndEmojLayout(2);
                    if (smallPlusPop.isShowing()) {
                        smallPlusPop.dismiss();
                    } else {
                        FlurryAgent.logEvent("diary_edit_plus");
                        smallPlusPop.showAsDropDown(v, 0, 0);
                    }
                }
            }
        });

        // Each media button switches a read-only diary to edit mode with the cursor at the end,
        // auto-saves the text, opens its chooser, and closes the popup 500 ms later through
        // MSG_DISMISS_POPWINDOW. onActivityResult inserts the chooser's answer.
        btnMediaPhoto.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("diary_edit_plus_photo");
                if (!isEdit) {
                    returnToEditState();
                    int selection = etNewContent.getText().length();
                    if (selection < 0) selection = 0;
                    etNewContent.setSelection(selection);
                }
                Log.d(TAG, "press photo button and go to auto-save.");
                autoSaveDiary();
                Intent mIntent = new Intent(NewDiaryActivity.this, RichMediaPhotoChooseActivity.class);
                startActivityForResult(mIntent, REQUEST_CODE_PIC);
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_POPWINDOW,500);
            }
        });
        btnMediaAudio.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isEdit) {
                    returnToEditState();
                    int selection = etNewContent.getText().length();
                    if (selection < 0) selection = 0;
                    etNewContent.setSelection(selection);
                }
                Log.d(TAG, "press audio button and go to auto-save.");
                autoSaveDiary();
                Intent mIntent = new Intent(NewDiaryActivity.this, RichMediaRecordChooseActivity.class);
                startActivityForResult(mIntent, REQUEST_CODE_AUDIO);
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_POPWINDOW,500);
            }
        });
        btnMediaHand.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("diary_edit_plus_doodle");
                if (!isEdit) {
                    returnToEditState();
                    int selection = etNewContent.getText().length();
                    if (selection < 0) selection = 0;
                    etNewContent.setSelection(selection);
                }
                Log.d(TAG, "press doodling button and go to auto-save.");
                autoSaveDiary();
                Intent mIntent = new Intent(NewDiaryActivity.this, RichMediaPaintChooseActivity.class);
                startActivityForResult(mIntent, REQUEST_CODE_DOODLE);
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_POPWINDOW,500);
            }
        });
        btnMediaVideo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("diary_edit_plus_video");
                if (!isEdit) {
                    returnToEditState();
                    int selection = etNewContent.getText().length();
                    if (selection < 0) selection = 0;
                    etNewContent.setSelection(selection);
                }
                Log.d(TAG, "press video button and go to auto-save.");
                autoSaveDiary();
                Intent mIntent = new Intent(NewDiaryActivity.this, RichMediaVideoChooseActivity.class);
                startActivityForResult(mIntent, REQUEST_CODE_VIDEO);
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_POPWINDOW,500);
            }
        });
        btnMediaMap.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The map chooser opens only when the maps library class can be loaded.
                if (!isSupportGoogleMapForApp()) {
                    Toast toast = Toast.makeText(NewDiaryActivity.this, R.string.not_support_google_map_rem_text, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                FlurryAgent.logEvent("diary_edit_plus_location");
                if (!isEdit) {
                    returnToEditState();
                    int selection = etNewContent.getText().length();
                    if (selection < 0) selection = 0;
                    etNewContent.setSelection(selection);
                }
                Log.d(TAG, "press map button and go to auto-save.");
                autoSaveDiary();
                Intent mIntent = new Intent(NewDiaryActivity.this, RichMediaMapChooseActivity.class);
                startActivityForResult(mIntent, REQUEST_CODE_MAP);
                mHandler.sendEmptyMessageDelayed(MSG_DISMISS_POPWINDOW,500);
            }
        });
        etNewContent.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setVisibileForWTH(3);
                setVisibileForPaperFontShareLayout(-1);
                // In review mode a tap only closes panels, and LinkMovementMethod handles taps on
                // spans.
                if (isEdit)
                    setVisibileForKeyboardAndEmojLayout(2);
            }
        });
        etNewContent.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.d(TAG, "keycode:" + keyCode + ",event:" + event.describeContents());
                final int action = event.getAction();
                // On the key-down of Delete, the span or character before the cursor is removed
                // here. Every Delete event, down or up, is reported as handled, so the field's own
                // delete never runs as well.
                if (keyCode == KeyEvent.KEYCODE_DEL && action == KeyEvent.ACTION_DOWN) {
                    delEmojFromDiaryContent();
                }
                return keyCode == KeyEvent.KEYCODE_DEL;

            }
        });
        etNewContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Typing hides the tap hint. Fewer than 13 text lines count as 13, otherwise 5
                // lines are added. The minimum becomes the larger of that and the screen-filling
                // count: 20 text lines on a screen fitting 16 give 25, and 8 text lines give 16.
                if (ivContentClick.getVisibility() == View.VISIBLE)
                    ivContentClick.setVisibility(View.GONE);
                int lineCount = etNewContent.getLineCount();
                if (lineCount < 13) {
                    lineCount = 13;
                } else {
                    lineCount = lineCount + 5;
                }

                //获取整个屏幕的高度
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                // Screen height minus the visible header bars, divided by the line height and
                // rounded up, gives the screen-filling line count.
                int screenHeight = wm.getDefaultDisplay().getHeight();
                int viewHeight = 0;
                if(redLayout.getVisibility() == View.VISIBLE){
                    viewHeight += redLayout.getHeight();
                }
                if(WTHLayout.getVisibility() == View.VISIBLE){
                    viewHeight += WTHLayout.getHeight();
                }
                if(keyboardTopLayout.getVisibility() == View.VISIBLE){
                    viewHeight += keyboardTopLayout.getHeight();
                }
                //etNewContent的行高
                int height = etNewContent.getLineHeight();
                if(height > 0){
                    int shuLineNum;
                    if((screenHeight - viewHeight) % height == 0){
                        shuLineNum = (screenHeight - viewHeight) / height;
                    }else{
                        shuLineNum = (screenHeight - viewHeight) / height + 1;
                    }
                    if(lineCount > shuLineNum){
                        etNewContent.setMinLines(lineCount);
                    }else{
                        etNewContent.setMinLines(shuLineNum);
                    }
                }else{
                    etNewContent.setMinLines(lineCount);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // Every text change closes the header panels. setVisibileForWTH ends in
                // autoSaveDiary, so each change also runs an auto-save.
                setVisibileForWTH(3);
                setVisibileForPaperFontShareLayout(-1);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etNewContent.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long press on a read-only diary starts editing and consumes the press. In edit
                // mode the field handles the press itself.
                if (!isEdit) {
                    editDiary();
                    setVisibileForWTH(3);
                    setVisibileForPaperFontShareLayout(-1);
                    setVisibileForKeyboardAndEmojLayout(2);
                    return true;
                } else {
                    return false;
                }

            }
        });
        btnFlag.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // If the soft keyboard is up, it is closed first and the toolbar opens 300 ms
                // later. Otherwise the toolbar opens at once. The keyboard strip is hidden in both
                // cases.
                if (rootLayout.ismHasKeybord()) {
                    imm.hideSoftInputFromWindow(etNewContent.getWindowToken(),
                            0);
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            setVisibileForKeyboardAndEmojLayout(1);
                            setVisibileForPaperFontShareLayout(0);

                        }
                    }, 300);
                } else {
                    FlurryAgent.logEvent("diary_edit_toolkit");
                    setVisibileForKeyboardAndEmojLayout(1);
                    setVisibileForPaperFontShareLayout(0);

                }
            }
        });
        // Toggles the font panel; the paper and share buttons toggle their panels the same way.
        btnFont.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setVisibileForPaperFontShareSetLayout(1);

            }
        });
        btnPaper.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setVisibileForPaperFontShareSetLayout(0);

            }
        });
        btnShare.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("diary_edit_toolkit_share");
                setVisibileForPaperFontShareSetLayout(2);

            }
        });

        addFontSetClickListeners();
        addPaperSetClickListeners();
        addShareSetClickListeners();
        addKeyboardClickListeners();
        addCardLayoutClickListeners();
        
        // In edit mode, keyboard state changes drive the tap hint: state -3 hides it, -2 shows it
        // again only when the field is empty, and any other state shows it.
        rootLayout.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener() {
            @Override
            public void onKeyBoardStateChange(int state) {
                if (isEdit) {
                    switch (state) {
                        case -3:
                            if (ivContentClick.getVisibility() == View.VISIBLE)
                                ivContentClick.setVisibility(View.GONE);
                            break;
                        case -2:
                            if (ivContentClick.getVisibility() == View.GONE && "".equals(etNewContent.getText().toString()))
                                ivContentClick.setVisibility(View.VISIBLE);
                            break;
                        default:
                            ivContentClick.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        });
    }

	private void findCardLayoutViews() {
		defaultHeartLayout = (LinearLayout) findViewById(R.id.defaultHeartLayout);
		favHeartLayout = (LinearLayout) findViewById(R.id.favHeartLayout);
		favHeartSwipeView = (SwipeView) findViewById(R.id.fav_heart_swipe_view);
		favHeartPageControl = (MyPageControl) findViewById(R.id.fav_heart_page_control);
		tvDownCardRem = (TextView) findViewById(R.id.tvDownCardRem);
		
	}

	/**
	 * Switches between built-in stickers and favourite cards. Checking favourites shows the
	 * download hint only when the list is empty. Unchecking calls onIAPLoad with true, which hides
	 * the hint because it shows only while the favourites button is checked.
	 */
	private void addCardLayoutClickListeners() {
		
		// 默认卡片选择
		btnDefaultHeart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							FlurryAgent.logEvent("diary_edit_sticker_default");
							FlurryAgent.logEvent("diary_edit_sticker_useronly_click");
							setVisibileForHeartLayout(0);
							
						}
					}
				});

		// 收藏夹卡片选择
		btnFavHeart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					FlurryAgent.logEvent("diary_edit_sticker_favorite");
					
					setVisibileForHeartLayout(1);

					if (favHeartList == null || favHeartList.size() == 0) {
						onIAPLoad(RES_TYPE_CARD, true);

					} else {
						onIAPLoad(RES_TYPE_CARD, false);
					}

				} else {
					onIAPLoad(RES_TYPE_CARD, true);
				}
			}
		});

		// Opens the card manager. onActivityResult rebuilds the favourite cards when it returns
		// RESULT_OK.
		btnHeartManage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("diary_edit_sticker_manage");
				Intent mIntent = new Intent(NewDiaryActivity.this,
						EmojManageActivity.class);
				startActivityForResult(mIntent, REQUEST_CODE_HEART_MANAGE);
			}
		});
		
		tvDownCardRem.setOnClickListener(new View.OnClickListener() {
            
			@Override
			public void onClick(View v) {
				// Tapping the hint does the same as the manage button.
				btnHeartManage.performClick();
			}
		});
	}

	/**
	 * Wires the keyboard strip. The icon toggles between the soft keyboard and the emoji grid, the
	 * arrow hides everything, and the radio buttons pick an emoji panel.
	 */
	private void addKeyboardClickListeners() {
		
		// emoji按钮切换键盘和emoj
		btnKeyEmoj.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("diary_edit_keyboard_emoticon");
				
				// Grid visible: hide it, show the keyboard icon and force the soft keyboard open.
				if (keyboardContentLayout.getVisibility() == View.VISIBLE) {
					FlurryAgent.logEvent("diary_edit_keyboard_system");
					
					keyboardContentLayout.setVisibility(View.GONE);
					// 切换为键盘图标
					btnKeyEmoj
							.setBackgroundResource(R.drawable.keyboard_keyboard_icon);
					// 切换到键盘
					imm.showSoftInput(etNewContent, InputMethodManager.SHOW_FORCED);
					
				} else {
					// Grid hidden: close the soft keyboard and show the grid. If the keyboard is
					// still on screen, the grid appears 300 ms later. The text is auto-saved each
					// time the grid opens.
					FlurryAgent.logEvent("diary_edit_keyboard_emoticon_emoji");
					
					// 隐藏键盘
					imm.hideSoftInputFromWindow(etNewContent.getWindowToken(),
							0);
					// 切换为表情图标
					btnKeyEmoj.setBackgroundResource(R.drawable.keyboard_face_icon);

					// 系统键盘还在时，稍后再显示emoj区域
					if(rootLayout.ismHasKeybord() == true) {
						mHandler.postDelayed(new Runnable() {
							public void run() {
								keyboardContentLayout.setVisibility(View.VISIBLE);
							}
						}, 300);
					} else {
						keyboardContentLayout.setVisibility(View.VISIBLE);
					}
					
					// auto-save the diary when the emoj keyboard is displayed
					Log.d(TAG, "emoj keyboard visible and go to auto-save.");
					autoSaveDiary();
				}
			}
		});

		// 点击箭头隐藏键盘
		btnKeyboardDown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(etNewContent.getWindowToken(), 0);
				setVisibileForKeyboardAndEmojLayout(1);
			}
		});

		// 删除emoj
		btnEmojDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delEmojFromDiaryContent();
			}
		});

		// 默认emoj选择
		btnDefaultEmoj
				.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// The checked emoji tab's text turns black, and an unchecked one turns
						// white.
						if (isChecked) {
							FlurryAgent.logEvent("diary_edit_keyboard_emoticon_default");
							setVisibileForEmojLayout(0);
							buttonView.setTextColor(Color.BLACK);
						} else {
							buttonView.setTextColor(Color.WHITE);
						}
					}
				});

		// 普通emoj选择
		btnNormalEmoj
				.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							setVisibileForEmojLayout(1);
							buttonView.setTextColor(Color.BLACK);
						} else {
							buttonView.setTextColor(Color.WHITE);
						}
					}
				});

		// 收藏夹emoj选择
		btnFavEmoj.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					FlurryAgent.logEvent("diary_edit_keyboard_emoticon_favorite");
					
					setVisibileForEmojLayout(2);
					buttonView.setTextColor(Color.BLACK);

					// The hint appears only when favourites are empty; leaving the tab hides it.
					if (favEmojList == null || favEmojList.size() == 0) {
						onIAPLoad(RES_TYPE_FACE, true);

					} else {
						onIAPLoad(RES_TYPE_FACE, false);
					}

				} else {
					onIAPLoad(RES_TYPE_FACE, true);
					buttonView.setTextColor(Color.WHITE);
				}
			}
		});

		// 收藏夹emoj管理
		btnEmojManage.setOnClickListener(new View.OnClickListener() {

			// Opens the manager whose RESULT_OK makes onActivityResult reload the favourite emoji.
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("diary_edit_keyboard_emoticon_manage");
				
				Intent mIntent = new Intent(NewDiaryActivity.this,
						HeartManageActivity.class);
				startActivityForResult(mIntent, REQUEST_CODE_EMOJ_MANAGE);
			}
		});
		
		tvDownEmojRem.setOnClickListener(new View.OnClickListener() {
            
			@Override
			public void onClick(View v) {
				btnEmojManage.performClick();
			}
		});
	}
	
	/**
	 * Deletes whatever is just before the cursor: a whole image span when one ends exactly there,
	 * otherwise one character. For "hi" followed by a 26-character marker span at 2 to 28, a
	 * cursor at 28 removes all 26 characters and moves to 2. A cursor at 1 removes "h" and moves
	 * to 0. Only the selection start is used.
	 */
	private void delEmojFromDiaryContent() {
		
		FlurryAgent.logEvent("diary_edit_keyboard_emoticon_delete");
		
		// 当前的内容
		SpannableStringBuilder contentBuilder = (SpannableStringBuilder) etNewContent.getText();
		// An empty field has nothing to delete.
		if (contentBuilder.length() == 0) {
			return;
		}

		// 删除光标前的一个字符或表情
		int selIndex = etNewContent.getSelectionStart();
		// 没有光标或光标在开头时不删除
		if (selIndex == -1 || selIndex == 0) {
			// With no cursor, or the cursor at the start, there is nothing before it to delete.
			return;
		}

		boolean isEmoj = false;

		// All image spans are checked, and the first one that ends at the cursor is removed.
		ImageSpan[] spans = contentBuilder.getSpans(0,
				contentBuilder.length(), ImageSpan.class);
		for (ImageSpan span : spans) {
			int start = contentBuilder.getSpanStart(span);
			int end = contentBuilder.getSpanEnd(span);

			// 对于ImageSpan，要么选中的是整个表情，要么没选中表情！
			if (end == selIndex) { // 光标前是表情
				// The span and its marker text are removed together, so no half marker remains in
				// the saved content.
				contentBuilder.removeSpan(span);
				contentBuilder.delete(start, end);

				isEmoj = true;
				selIndex = start;
				break;
			}
		}

		if (!isEmoj) {
			// Plain text: only the one character before the cursor is removed.
			contentBuilder.delete(selIndex - 1, selIndex);
			selIndex--;
		}

		// 重新设置内容
		etNewContent.setText(null);
		// The remaining text is set again, and the cursor goes back to the deletion point.
		etNewContent.append(contentBuilder);

		if (selIndex >= 0) {
			etNewContent.setSelection(selIndex);
		}
		
		// if the state is not edit, return to edit state
		if(!isEdit) {
			// A deletion in review mode also switches to editing.
			returnToEditState();
		}

	}
	/**
	 * Each share button calls gotoShareDiary with its id; the PDF button goes through
	 * onClickListener.
	 */
	private void addShareSetClickListeners() {
		btnSharePDF.setOnClickListener(onClickListener);
		btnShareEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoShareDiary(0);
			}
		});
		btnShareSina.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoShareDiary(2);
			}
		});
		btnShareTenc.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoShareDiary(3);
			}
		});
	}
	
	// shareId: 0 email, 1 pdf, 2 sina weibo, 3 tencent weibo
	protected void gotoShareDiary(int shareId) {
		// Every share except PDF needs a network connection, and all of them need external
		// storage.
		if (shareId != 1) {
			if (!NetworkUtil.existNetwork(NewDiaryActivity.this)) {
				showNetworkDisableDialog();
				return;
			}
		}
		
		if(!IOUtil.existSDCard()) {
			Toast.makeText(NewDiaryActivity.this,R.string.sdcardRem, 3000).show();
			return;
		}
		
		String shareContent = null, imgPath = null;
		switch (shareId) {
		// Email: ShareHelper packs the text, then compresses it, and the mail share starts after
		// 1.5 s, when the dialog closes. A null pack or an empty compressed path shows a toast and
		// stops. If the pack has no items, shareContent stays null and the mail share still
		// starts, with a null path.
		case 0:
			if(shareDialog == null) {
				shareDialog = new ShareWaitDialog(this); 
			}
			shareDialog.setMessage(getString(R.string.share_email_rem_progress_dialog_message));
			if(shareDialog != null && !shareDialog.isShowing()) {
				shareDialog.show();
			}
			
			//转成zip文件
			String summary = etNewContent.getText().toString();
			final ShareEmailDiary emailDiary = ShareHelper.shareDiaryToZIP(NewDiaryActivity.this, summary, true);
			
			//说明转zip文件失败
			if(emailDiary == null) {
				if(shareDialog.isShowing()) {
					shareDialog.cancel();
				}
				
				Toast.makeText(NewDiaryActivity.this,R.string.share_email_rem_progress_dialog_message, 3000).show();
				
			} else {
				if(emailDiary.getShareDiaryList() != null && emailDiary.getShareDiaryList().size() > 0) {
					if(!IOUtil.existSDCard()) {
						if(shareDialog.isShowing()) {
							shareDialog.cancel();
						}
						
						Toast.makeText(NewDiaryActivity.this,R.string.sdcardRem, 3000).show();
						return;
					}
					
					shareContent =  ShareHelper.ZIPCompressShareDiary(NewDiaryActivity.this, emailDiary);
					
					if(StringUtils.isEmpty(shareContent)) {
						if(shareDialog.isShowing()) {
							shareDialog.cancel();
						}
						
						Toast.makeText(NewDiaryActivity.this,R.string.share_email_rem_progress_dialog_message, 3000).show();
						// break leaves the switch, so the delayed mail share is not scheduled.
						break;
					}
				} 

				final String tempEmailPath = shareContent;
				final String diaryContent = emailDiary.getContent();
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						ShareHelper.shareToWeibo(NewDiaryActivity.this, ShareHelper.SHARE_TYPE_EMAIL, tempEmailPath, null, null, null, diaryContent);
						if(shareDialog.isShowing()) {
							shareDialog.cancel();
						}
					}
				}, 1500L);
				
			}
			
			break;
		// Image shares take a screenshot. After 1.5 s it is shared with a one-line summary of the
		// text. A failed capture shows a toast instead.
		case 3:
			if(shareDialog == null) {
				shareDialog = new ShareWaitDialog(this); 
			}
			shareDialog.setMessage(getString(R.string.share_weibo_tenc_rem_message));
			if(shareDialog != null && !shareDialog.isShowing()) {
				shareDialog.show();
			}
			
			imgPath = getScreenCapture();
			if(StringUtils.isEmpty(imgPath)) {
				if(shareDialog.isShowing()) {
					shareDialog.cancel();
				}
				
				Toast.makeText(NewDiaryActivity.this,R.string.share_rem_failure, 3000).show();
				break;
			}
			
			// Final copy for use inside the delayed runnable.
			final String tempTencPath = imgPath;
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					String summary = etNewContent.getText().toString();
					summary = getSummary(summary);
					ShareHelper.shareToWeibo(NewDiaryActivity.this, ShareHelper.SHARE_TYPE_TENC, tempTencPath, null, null, null, summary);
					if(shareDialog.isShowing()) {
						shareDialog.cancel();
					}
				}
			}, 1500L);
			
			break;
		case 2:
			if(shareDialog == null) {
				shareDialog = new ShareWaitDialog(this); 
			}
			shareDialog.setMessage(getString(R.string.share_weibo_sina_rem_message));
			if(shareDialog != null && !shareDialog.isShowing()) {
				shareDialog.show();
			}
			
			imgPath = getScreenCapture();
			if(StringUtils.isEmpty(imgPath)) {
				if(shareDialog.isShowing()) {
					shareDialog.cancel();
				}
				
				Toast.makeText(NewDiaryActivity.this,R.string.share_rem_failure, 3000).show();
				break;
				
			}
			final String tempPath = imgPath;
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					String summary = etNewContent.getText().toString();
					summary = getSummary(summary);
					ShareHelper.shareToWeibo(NewDiaryActivity.this, ShareHelper.SHARE_TYPE_SINA, tempPath, null, null, null, summary);
					if(shareDialog.isShowing()) {
						shareDialog.cancel();
					}
				}
			}, 1500L);
			
			break;
		// PDF: the dialog is reset and shown. A worker thread then auto-saves, packs the diary,
		// and writes a file named from the current milliseconds, such as moments_<millis>.pdf, in
		// the PDF share folder. Results reach the UI through mHandler messages.
		case 1:
			if(shareDialog == null) {
				shareDialog = new ShareWaitDialog(this); 
			}
			if(shareDialog != null && !isFinishing() && shareDialog.isShowing()) {
				shareDialog.dismiss();
			}
			
			shareDialog.setMessage(getString(R.string.share_pdf_rem_title));
			
			try {
				if(shareDialog != null && !isFinishing() && !shareDialog.isShowing()) {
					
					shareDialog.show();
				}
			} catch (Exception e) {
				// If showing the dialog throws, the field is cleared and a new dialog is made next
				// time.
				shareDialog = null;
			}
			
			//生成pdf文件
			final Diary thisDiary = this.diary;
			// The diary reference is captured before the thread starts and passed to ShareHelper
			// from there.
			new Thread() {

				@Override
				public void run() {
					
					//save this diary when selected pdf share
					Log.d(TAG, "press export pdf button and go to auto-save.");
					// This auto-save runs on the worker thread.
					autoSaveDiary();
					
					String summary = etNewContent.getText().toString();
					tmpDiary = ShareHelper.shareDiaryToZIP(NewDiaryActivity.this, summary, false);
					//说明转zip文件失败
					if(tmpDiary == null) {
						mHandler.sendEmptyMessage(MSG_CANCEL_SHARE_DIALOG);
						
						mHandler.obtainMessage(MSG_TOAST_MESSAGE, getString(R.string.share_pdf_rem_failure)).sendToTarget();
					} else {
						String pdfPath = IOUtil.getDiarySharePDFDir() + File.separator + "moments_" + Calendar.getInstance().getTimeInMillis() + ".pdf";

						mHandler.obtainMessage(MSG_UPDATE_SHARE_DIALOGMESSAGE, getString(R.string.share_pdf_rem_title)).sendToTarget();
						// ShareHelper gets the PDF background image, the target path, the packed
						// diary and the Diary; its boolean result picks the toast.
						boolean flag = ShareHelper.shareToWeibo(NewDiaryActivity.this, ShareHelper.SHARE_TYPE_PDF, IOUtil.getPDFBgImgPath(), pdfPath, tmpDiary, thisDiary, null);
						mHandler.sendEmptyMessage(MSG_CANCEL_SHARE_DIALOG);
						if(flag) {
							mHandler.obtainMessage(MSG_TOAST_MESSAGE, getString(R.string.share_pdf_rem_suc)).sendToTarget();
						} else {
							mHandler.obtainMessage(MSG_TOAST_MESSAGE, getString(R.string.share_pdf_rem_failure)).sendToTarget();
						}
					}
				
				}
			}.start();
			break;
		}
	}

	/**
	 * Creates the no-network dialog on first use and reuses it afterwards. Its button only closes
	 * it.
	 */
	private void showNetworkDisableDialog() {
		if(networkDialog == null) {
			networkDialog = new AlertDialog.Builder(this).setTitle(R.string.network_disable_title)
					.setMessage(R.string.network_disable_message)
					.setPositiveButton(R.string.network_disable_btn_text, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
		}
		
		if(!networkDialog.isShowing()) {
			networkDialog.show();
		}
	}
	
		
	/**
	 * Captures the screen to a PNG with a random UUID name in the share image folder and returns
	 * the path. The toolbar panels close and three header buttons are hidden during the capture.
	 * Missing storage, a capture error, a null bitmap or a failed save each return null.
	 */
	private String getScreenCapture() {
		String filePath = null;
		if(!IOUtil.existSDCard()) {
			Toast.makeText(NewDiaryActivity.this,R.string.sdcardRem, 3000).show();
			return null;
		}
		
		String diaryShareImgDir = IOUtil.getDiaryShareImgDir();
		String fileName = UUID.randomUUID().toString() + ".png";
		filePath = diaryShareImgDir + File.separator + fileName;
		
		setVisibileForPaperFontShareLayout(-1);
		setVisibileForPaperFontShareSetLayout(-1);
		
		Bitmap bitmap;
		// The buttons are restored in finally, so they come back even when the capture throws.
		try {
			//截图前隐藏按钮
			btnHomePage.setVisibility(View.INVISIBLE);
			btnNewDiary.setVisibility(View.INVISIBLE);
			ivNewBigPlus.setVisibility(View.INVISIBLE);
			
			bitmap = getShareDiaryBitmap();
		} catch (Exception e) {
			Log.e(TAG, "Exception:getScreenCapture", e);
			return null;
		} finally {
			//截图后恢复按钮
			btnHomePage.setVisibility(View.VISIBLE);
			btnNewDiary.setVisibility(View.VISIBLE);
			ivNewBigPlus.setVisibility(View.VISIBLE);
		}
		
		if(bitmap == null) {
			return null;
		}
		
		//保存为图片
		boolean flag = IOUtil.savePicToShareDir(bitmap, diaryShareImgDir, filePath);
		if(flag) {
			return filePath;
		}
		
		return null;
	}

	/**
	 * Builds a share image from three drawing caches: the content field, the date bar and the top
	 * bar. Each cache is copied at its view's size, the cache is destroyed, and the original is
	 * recycled when it is a different object. ImgUtil.mergeBitmap joins the date bar with the
	 * content, then the top bar with that result. In edit mode the cursor is hidden meanwhile.
	 */
	public Bitmap getShareDiaryImg() {
		Bitmap desBitmap = null;
		try {
			if (isEdit) {
				etNewContent.setCursorVisible(false);
			}
			// textView内容
			etNewContent.setDrawingCacheEnabled(true);
			etNewContent.buildDrawingCache();
			Bitmap bitmap = etNewContent.getDrawingCache();
			if (bitmap == null) {
				return desBitmap;
			}
			int w = etNewContent.getWidth();
			int h = etNewContent.getHeight();
			Bitmap tempBm = null;
			tempBm = Bitmap.createBitmap(bitmap, 0, 0, w, h);
			etNewContent.destroyDrawingCache();
			if (bitmap != null && bitmap != tempBm && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			bitmap = tempBm;
			// 日期
			WTHLayout.setDrawingCacheEnabled(true);
			WTHLayout.buildDrawingCache();
			Bitmap WTHLayoutBitmap = WTHLayout.getDrawingCache();
			// A missing cache returns what has been built so far, which is still null at this
			// step.
			if (WTHLayoutBitmap == null) {
				return desBitmap;
			}
			w = WTHLayout.getWidth();
			h = WTHLayout.getHeight();
			tempBm = null;
			tempBm = Bitmap.createBitmap(WTHLayoutBitmap, 0, 0, w, h);
			WTHLayout.destroyDrawingCache();
			if (WTHLayoutBitmap != null
					&& WTHLayoutBitmap != tempBm
					&& !WTHLayoutBitmap.isRecycled()) {
				WTHLayoutBitmap.recycle();
			}
			WTHLayoutBitmap = tempBm;
			// 第一次合并
			desBitmap = ImgUtil.mergeBitmap(WTHLayoutBitmap, bitmap);
			// 红线
			redLayout.setDrawingCacheEnabled(true);
			redLayout.buildDrawingCache();
			Bitmap redLayoutBitmap = redLayout.getDrawingCache();
			if (redLayoutBitmap == null) {
				return null;
			}
			w = redLayout.getWidth();
			h = redLayout.getHeight();
			tempBm = null;
			tempBm = Bitmap.createBitmap(redLayoutBitmap, 0, 0, w, h);
			redLayout.destroyDrawingCache();
			if (redLayoutBitmap != null && redLayoutBitmap != tempBm
					&& !redLayoutBitmap.isRecycled()) {
				redLayoutBitmap.recycle();
			}
			redLayoutBitmap = tempBm;
			// 第二次合并，加上红线
			desBitmap = ImgUtil.mergeBitmap(redLayoutBitmap, desBitmap);
		} catch (Exception e) {
			Log.e(TAG, "getShareDiaryImg: get diary share screen shot "
					+ "error.", e);
			desBitmap = null;
		} finally {
			btnHomePage.setVisibility(View.VISIBLE);
			btnNewDiary.setVisibility(View.VISIBLE);
			ivNewBigPlus.setVisibility(View.VISIBLE);
			if (isEdit) {
				etNewContent.setCursorVisible(true);
			}
		}
		return desBitmap;

	}

	/**
	 * Captures the whole window from the decor view's drawing cache and cuts off the status bar.
	 * With a 1280 px display and a 50 px status bar, the result is 1230 rows starting at row 50. A
	 * null cache makes Bitmap.createBitmap throw, and getScreenCapture catches that.
	 */
	public Bitmap getShareDiaryBitmap() {
		View view = getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		Rect frame = new Rect();
		view.getWindowVisibleDisplayFrame(frame);
		// frame.top is the height taken by the status bar above the visible window area.
		int statusBarHeight = frame.top;
		int w = getWindowManager().getDefaultDisplay().getWidth();
		int h = getWindowManager().getDefaultDisplay().getHeight();
		Bitmap desBitmap = Bitmap.createBitmap(bitmap, 0, statusBarHeight, w,
				h - statusBarHeight);
		view.destroyDrawingCache();
		if (bitmap != null && desBitmap != bitmap && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		bitmap = desBitmap;
		return bitmap;
	}
	
	/**
	 * Wires the paper tabs, the manage button and both paper lists. A paper change is accepted
	 * only when replacePaperResource succeeds; otherwise an alert is shown and the old selection
	 * stays.
	 */
	private void addPaperSetClickListeners() {
		btnDefaultPaper.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (defaultPaperLV.getVisibility() == View.GONE) {
					FlurryAgent.logEvent("diary_edit_toolkit_letterpaper_default");
					favPaperLV.setVisibility(View.GONE);
					defaultPaperLV.setVisibility(View.VISIBLE);
					defaultPaperAdapter.notifyDataSetChanged();
				}
				// The download hint belongs to favourites, so tapping the default tab hides it.
				onIAPLoad(RES_TYPE_WALLPAPER, true);
			}
		});
		
		btnFavPaper.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (favPaperLV.getVisibility() == View.GONE) {
					FlurryAgent.logEvent("diary_edit_toolkit_letterpaper_favourite");
					defaultPaperLV.setVisibility(View.GONE);
					favPaperLV.setVisibility(View.VISIBLE);
					favPaperAdapter.notifyDataSetChanged();
				}
			}
		});
		
		btnPaperManage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("diary_edit_toolkit_letterpaper_manage");
				Intent mIntent = new Intent(NewDiaryActivity.this,
						PaperManageActivity.class);
				startActivityForResult(mIntent, REQUEST_CODE_PAPER_MANAGE);
				// SDK holds the API level as a string. The slide transition is used from API level
				// 5 on.
				if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
		});
		
		tvDownPaperRem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnPaperManage.performClick();
			}
		});
		
		defaultPaperLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the paper that is already selected changes nothing.
				if (position != defaultPaperAdapter.getSelectPosition()) {
					// A null path restores the built-in header and footer drawables and returns
					// true.
					boolean flag = replacePaperResource(null);
					if (!flag) {
						remPaperReplaceForFailure();
						return;
					}
					defaultPaperAdapter.setSelectPosition(position);
					defaultPaperAdapter.notifyDataSetChanged();
					String wallpaper = defaultPaperAdapter.getImgIds().get(
							position);
					FlurryAgent
							.logEvent("diary_edit_toolkit_letterpaper_select:"
									+ wallpaper);
					// Default papers are stored by their id name.
					diary.setWallPaper(wallpaper);
					if (!isEdit) {
						returnToEditState();
					}
				}
				if (favPaperAdapter.getSelectPosition() != -1) {
					favPaperAdapter.setSelectPosition(-1);
				}
			}
		});
		
		favPaperLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position != favPaperAdapter.getSelectPosition()) {
					// The favourite entry is the icon path; replacePaperResource loads the header
					// and footer from its folder.
					boolean flag = replacePaperResource(favPaperAdapter
							.getImgIds().get(position));
					if (!flag) {
						remPaperReplaceForFailure();
						return;
					}
					favPaperAdapter.setSelectPosition(position);
					favPaperAdapter.notifyDataSetChanged();
					String path = favPaperAdapter.getImgIds().get(position);
					// The diary stores the folder, so "dir/paperA/icon.png" becomes "dir/paperA".
					path = path.substring(0, path.lastIndexOf(File.separator));
					FlurryAgent
							.logEvent("diary_edit_toolkit_letterpaper_select:"
									+ path);
					diary.setWallPaper(path);
					if (!isEdit) {
						returnToEditState();

					}

				}
				// Choosing from one list clears the other list's selection.
				if (defaultPaperAdapter.getSelectPosition() != -1) {
					defaultPaperAdapter.setSelectPosition(-1);
				}
			}
		});
		btnDel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDeleteRemDialog();
			}
		});

	}

	/**
	 * Asks before deleting. A diary with id -1 was never inserted, so the screen just closes.
	 * Otherwise the row is deleted: by deleteData when logged in, or by
	 * deleteSpecialServerDiaryByRowID otherwise. Unless the screen was started from the main page,
	 * a result with type 100 and the create date is set. Synchronisation then starts.
	 */
	private void showDeleteRemDialog() {
		new AlertDialog.Builder(this).setMessage(
				R.string.delete_diary_rem_dialog_message).setPositiveButton(
				R.string.delete_diary_rem_dialog_pos_btn_text,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						FlurryAgent
						.logEvent("diary_edit_toolkit_delete");
						long id = diary.getId();
						boolean flag = false;
						if (id == -1) {
							if(!isStartFromMainPage)
							{
								isResultOk=false;
								setResult(RESULT_CANCELED);
							}
							finish();
						} else {
							// The shared database adapter is opened on first use, as in the save
							// paths.
							if (MomentsApplication.adapter == null) {
								MomentsApplication.adapter = new MyDataBaseAdapter(
										NewDiaryActivity.this);
								MomentsApplication.adapter.open();
							}
							if (GetLoginInfoHelper.isLogin(NewDiaryActivity.this)) {
								flag = MomentsApplication.adapter.deleteData(id);
							} else {
								flag = MomentsApplication.adapter
										.deleteSpecialServerDiaryByRowID(id);
							}
							if(!isStartFromMainPage)
							{
								if (flag) {
									isResultOk=true;
									Intent data=new Intent();
									data.putExtra("type", 100);
									data.putExtra(INTENT_EXTRA_KEY_CREATE_DATE, diary.getCreateDate());			
									setResult(RESULT_OK,data);
								} else {
									isResultOk=false;
									setResult(RESULT_CANCELED);
								}
							}
							gotoSynDiary();
							finish();
						}

					}
				}).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						//nothing
					}
				}).show();
	}

	/**
	 * 开启同步任务
	 */
	private void gotoSynDiary() {
		// Starts SynService in its automatic mode; called after each save or delete.
		Intent mIntent = new Intent(this, SynService.class);
		mIntent.putExtra(SynService.SYN_STATUS_KEY, SynService.SYN_STATUS_AUTO);
		startService(mIntent);
	}

	/**
	 * Alert shown when a favourite paper's header or footer is not on disk yet.
	 */
	protected void remPaperReplaceForFailure() {
		new AlertDialog.Builder(this).setTitle(R.string.replace_paper_failure_rem_message).setMessage(
				R.string.replace_paper_failure_rem_message).setNeutralButton(
				R.string.repalce_paper_failure_rem_netrul_btn_text,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//nothing
					}
				}).create().show();
	}

	/**
	 * 替换信笺样式。
	 * @param path 资源路径。为空表示使用默认资源。
	 * @return 布尔值。true表示操作成功，false表示失败。
	 */
	protected boolean replacePaperResource(String path) {
		boolean flag = true;
		if (StringUtils.isEmpty(path)) {
			ivContentShading
					.setBackgroundResource(R.drawable.diary_content_shading);
			WTHLayout.setBackgroundResource(R.drawable.operate_bar_bg);
		} else {
			// For a favourite, path is the icon file and its folder holds the header and footer.
			// "dir/paperA/icon.png" looks for "dir/paperA/wallpaper-footer.png" and
			// "dir/paperA/wallpaper-header-android.png". Both are checked so both downloads can
			// start, and either one missing gives a default drawable and a false result. Without
			// external storage, a toast is shown and false returned with nothing changed.
			if (IOUtil.existSDCard()) {
				File file = new File(path);
				String basicPath = file.getParent();
				// 尾部背景
				File paperFootFile = new File(basicPath
						+ File.separator
						+ WALLPAPER_DIARY_CONTENT_BACKGROUND);
				if (paperFootFile.exists()) {
					Bitmap contentShading = BitmapFactory
							.decodeFile(paperFootFile.getAbsolutePath());
					ivContentShading
							.setBackgroundDrawable(new BitmapDrawable(
									contentShading));
				} else {
					long noteId = diary.getNoteID();
					String wallPaperFootFileName = WALLPAPER_DIARY_CONTENT_BACKGROUND;
					ivContentShading
							.setBackgroundResource(R.drawable.diary_content_shading);
					// After this download succeeds, replaceSpanForDiaryContent calls this method
					// again with the diary's wallpaper folder plus "/icon.png".
					loadResource(2260,
							noteId, wallPaperFootFileName, basicPath, etNewContent);
					// A missing footer or header makes the call report failure, so the caller keeps
					// the old selection.
					flag = false;
				}
				// 头部背景
				File paperHeadFile = new File(basicPath
						+ File.separator
						+ WALLPAPER_WTH_BACKGROUND);
				if (paperHeadFile.exists()) {

					Bitmap wthTag = BitmapFactory.decodeFile(paperHeadFile
							.getAbsolutePath());
					WTHLayout.setBackgroundDrawable(new BitmapDrawable(wthTag));
				} else {
					long noteId = diary.getNoteID();
					String wallPaperHeadFileName = WALLPAPER_WTH_BACKGROUND;
					WTHLayout.setBackgroundResource(R.drawable.operate_bar_bg);
					loadResource(2159,
							noteId, wallPaperHeadFileName, basicPath, etNewContent);
					flag = false;
				}
			} else {
				Toast.makeText(this, R.string.sdcardRem, 3000)
						.show();
				return false;
			}
		}
		return flag;
	}

	/**
	 * Wires the font arrows, the colour list and the size bar. Each change is applied to the field
	 * at once and stored in diary, and it switches a read-only diary to edit mode.
	 */
	private void addFontSetClickListeners() {

		btnFontLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// fontMap gives each font path its index in fontList. The left arrow moves to
				// index - 1 when index is at least 1, and the right arrow moves to index + 1 while
				// that is inside the list. With three fonts at index 0, left does nothing and
				// right selects index 1.
				if (fontList == null) {
					fontList = FontUtil.getFontList(NewDiaryActivity.this);
				}
				if (fontMap == null) {
					fontMap = FontUtil.getFontMapForList(fontList);
				}
				String font = diary.getFonts();
				if (StringUtils.isEmpty(font)) {
					font = "0|fonts/snFontP2.TTF";
				}
				int index = fontMap.get(font);
				if (index - 1 >= 0 && index < fontList.size()) {
					font = fontList.get(index - 1).getPath();
					diary.setFonts(font);
					Typeface tempTF;
					// A cached typeface is reused; otherwise the typeface is loaded from its path.
					if (FontUtil.existTypeface(font)) {
						tempTF = FontUtil.getTypefaceFromCache(font);
					} else {
						tempTF = FontUtil.getTypfaceByPath(
								NewDiaryActivity.this, font);
					}
					tvCurrentFont.setTypeface(tempTF);
					etNewContent.setTypeface(tempTF);
					if (!isEdit) {
						returnToEditState();

					}
				}

			}
		});
		btnFontRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fontList == null) {
					fontList = FontUtil.getFontList(NewDiaryActivity.this);
				}
				if (fontMap == null) {
					fontMap = FontUtil.getFontMapForList(fontList);
				}
				if (fontMap != null) {
					String font = diary.getFonts();
					if (StringUtils.isEmpty(font)) {
						font = "0|fonts/snFontP2.TTF";
					}
					int index = fontMap.get(font);
					if (index >= 0 && index + 1 < fontList.size()) {
						font = fontList.get(index + 1).getPath();
						diary.setFonts(font);
						Typeface tempTF;
						if (FontUtil.existTypeface(font)) {
							tempTF = FontUtil.getTypefaceFromCache(font);
						} else {
							tempTF = FontUtil.getTypfaceByPath(
									NewDiaryActivity.this, font);
						}
						tvCurrentFont.setTypeface(tempTF);
						etNewContent.setTypeface(tempTF);
						if (!isEdit) {
							returnToEditState();
						}
					}
				}
			}
		});

		fontColorPopLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position >= 0
						&& position != fontColorAdapter.getSelectPosition()) {
					fontColorAdapter.setSelectPosition(position);
					fontColorAdapter.notifyDataSetChanged();
					// The adapter item's text is the R.color field name, which is also what the
					// diary stores.
					String color = fontColorAdapter.getItem(position)
							.toString();
					etNewContent.setTextColor(getResources().getColor(
							getColorIDByName(color)));
					if (diary != null) {
						diary.setColor(color);
					}
					if (!isEdit) {
						returnToEditState();

					}
				}
			}
		});

		fontSizeSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Every change, including setProgress calls during init, applies the size
						// in sp and stores it. Progress 0 stores 0, which the init methods read as
						// "no size set".
						int size = seekBar.getProgress();
						// 设置编辑框的字体大小
						etNewContent.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								size);
						// 给diary的字体大小赋值
						diary.setCharacterSize(size);
						seekBar.setSecondaryProgress(0);
						if (!isEdit) {
							returnToEditState();
						}
					}
				});
	}

	/**
	 * 设置下面的类型设置的界面的是否可见
	 * 
	 * @param type
	 *            为0表示切换显示与隐藏，大于0表示显示，小于0表示隐藏
	 */
	protected void setVisibileForPaperFontShareLayout(int type) {
		// Type 0 toggles the bottom toolbar. Opening shows the background strip, closes the header
		// panels (which auto-saves) and hides the soft keyboard. Closing also hides the font,
		// paper and share panels. Other positive values always open the toolbar, and negative
		// values always close it.
		switch (type) {
		case 0: {
			if (fontPaperShareLayout.getVisibility() == View.VISIBLE) {

				setVisibileForPaperFontShareSetLayout(-1);
				fontPaperShareLayout.setVisibility(View.GONE);
				setVisibileForBottomToolBgLayout(false);
			} else {
				
				setVisibileForBottomToolBgLayout(true);
				fontPaperShareLayout.setVisibility(View.VISIBLE);
				setVisibileForWTH(3);
				imm.hideSoftInputFromWindow(etNewContent.getWindowToken(),
						0);
			}
			break;
		}
		default: {
			if (type > 0) {
				
				setVisibileForBottomToolBgLayout(true);
				fontPaperShareLayout.setVisibility(View.VISIBLE);
				setVisibileForWTH(3);
				imm.hideSoftInputFromWindow(etNewContent.getWindowToken(),
						0);
			} else {
				fontPaperShareLayout.setVisibility(View.GONE);
				setVisibileForPaperFontShareSetLayout(-1);
				setVisibileForBottomToolBgLayout(false);
			}
			break;
		}
		}
	}

	@SuppressWarnings("deprecation")
	public void setVisibileForPaperFontShareSetLayout(int type) {
		// -1 hides the font, paper and share panels. 0, 1 and 2 toggle the paper, font or share
		// panel and hide the other two. Opening the paper panel refreshes whichever paper list is
		// visible.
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

	private void notifyPaperAdapterDataChanged() {
		if (defaultPaperLV.getVisibility() == View.VISIBLE) {
			defaultPaperAdapter.notifyDataSetChanged();
		} else if (favPaperLV.getVisibility() == View.VISIBLE) {
			favPaperAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Switches a read-only diary to editing without opening the keyboard. The save label, cursor,
	 * typing and arrow movement come back, and the cursor moves to position 0. In edit mode it
	 * does nothing.
	 */
	protected void returnToEditState() {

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

	/**
	 * Unlike returnToEditState, this runs in either mode and also opens the keyboard strip and
	 * soft keyboard through setCurrentStateForDiary(false).
	 */
	protected void editDiary() {

		etNewContent.setSelected(false);
		etNewContent.setSelection(0, 0);
		isEdit = true;
		btnNewDiary.setText(R.string.new_diary_save_btn_text);
		setCurrentStateForDiary(false);
	}

	/**
	 * Saves the text and switches to review on success. Spans are cleared from a copy, so the
	 * stored content is the plain marker text, such as "[moments_photo_dir/p.jpg_moments]". A
	 * diary with id -1 is inserted and others are updated. Success shows a toast, enters review
	 * mode and starts synchronisation; failure shows a toast and stays in edit mode.
	 */
	protected boolean saveNewDiary() {

		// 判断是新日记还是通过查看日记的编辑功能进入的新日记页面
		boolean isNewDiary = isNewDiary();

		SpannableStringBuilder builder = new SpannableStringBuilder(etNewContent.getText());
		builder.clearSpans();
		String content = builder.toString();
		content = content == null ? "" : content;
		if (MomentsApplication.adapter == null) {
			MomentsApplication.adapter = new MyDataBaseAdapter(this);
			MomentsApplication.adapter.open();
		}
		Calendar cal = Calendar.getInstance();

		String summary = getSummary(content);
		long userId = getCurrentUserId();

		// With no diary object, a new entry gets the default font, colour, heart and wallpaper and
		// the current time. A reviewed entry without one shows the error and closes.
		if (diary == null) {
			if (!isNewDiary) {
				initErrorRemAndExit();
				return false;
			}

			long createDate = cal.getTimeInMillis();
			long lastModify = 0;
			String group = CalendarUtil.getYearMonthForGroup(createDate);

			diary = new Diary(0, content, "0|fonts/snFontP2.TTF", -1, "fontColor",
					"card_none", MyDataBaseAdapter.OPERATION_NEED_SYN, createDate / 1000, lastModify, userId, summary, group, "wallpaper_icon");
			diary.setResourceState(2200);


		} else {
			diary.setContent(content);
			diary.setUserId(userId);
			diary.setSummary(summary);
		}


		// -1 marks a diary never inserted; the row id from insertData replaces it.
		if (-1 == diary.getId()) {

			// New rows get version -1.
			diary.setVersion(-1L);
			
			long tempId = MomentsApplication.adapter.insertData(diary);
			
			diary.setId(tempId);
			
			if (-1 != diary.getId()) {
				isResultOk = true;
				// 保存成功
				
				makeToast(R.string.succInsert);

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
			// Updates record the time in seconds, the logged-in user id and the need-sync flag.
			diary.setLastModified(getLastModifyTime());
			
			if (GetLoginInfoHelper.isLogin(this)) {
				diary.setUserId(OauthUtil.getUserID(this));
			}
			
			diary.setOperation(MyDataBaseAdapter.OPERATION_NEED_SYN);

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

	/**
	 * Any start type other than review counts as a new diary, and so does an intent with no
	 * extras.
	 */
	private boolean isNewDiary() {

		return (mIntent == null || mIntent.getExtras() == null) || // 非查看日记进入编辑页面,就是新日记创建进入编辑页面
				mIntent.getIntExtra(DIARY_INIT_TYPE_KEY, DIARY_INIT_TYPE_NEW_FROM_MAIN_PAGE) != DIARY_INIT_TYPE_REVIEW; // 判断是否是通过查看日记页面的编辑功能进入新日记页面。
	}

	/**
	 * Review mode closes the soft keyboard, hides the cursor and sets TYPE_NULL so nothing can be
	 * typed; LinkMovementMethod passes taps to ClickableSpans. Edit mode restores the saved input
	 * type and arrow movement, shows the strip's top bar and toggles the soft keyboard.
	 */
	private void setCurrentStateForDiary(boolean isReview) {

		if (isReview) {
			imm.hideSoftInputFromWindow(etNewContent.getWindowToken(), 0);// 隐藏软键盘

			etNewContent.setCursorVisible(false);
			etNewContent.setInputType(InputType.TYPE_NULL);
			etNewContent.setSingleLine(false); // TYPE_NULL alone makes the field one line
			etNewContent.setMovementMethod(LinkMovementMethod.getInstance()); // 设置编辑框内容可以点击
		} else {
			etNewContent.setInputType(defaultInputType);
			etNewContent.setMovementMethod(ArrowKeyMovementMethod.getInstance());
			etNewContent.setCursorVisible(true);
			setVisibileForKeyboardAndEmojLayout(2);
			imm.toggleSoftInputFromWindow(etNewContent.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * Formats the date saved in the "currentDate" shared preferences. Each key that is missing
	 * falls back to the current value.
	 */
	protected String getCurrentDateTime() {

		Calendar cal = Calendar.getInstance();
		SharedPreferences sp = getSharedPreferences("currentDate", Context.MODE_PRIVATE);
		int year = sp.getInt("year", cal.get(Calendar.YEAR));
		int month = sp.getInt("month", cal.get(Calendar.MONTH) + 1);
		int day = sp.getInt("day", cal.get(Calendar.DATE));
		int week = sp.getInt("week", cal.get(Calendar.DAY_OF_WEEK));
		int hour = sp.getInt("hour", cal.get(Calendar.HOUR_OF_DAY));
		int min = sp.getInt("min", cal.get(Calendar.MINUTE));
		int apm = sp.getInt("apm", cal.get(Calendar.AM_PM));
		return CalendarUtil.getNowDate(LanguageUtil.isEnglish(), year, month, week, day, hour, min, apm);
	}

	/**
	 * Seconds since the epoch, the unit used for create dates.
	 */
	protected long getLastModifyTime() {
		return Calendar.getInstance().getTimeInMillis() / 1000;
	}

	/**
	 * -1 when logged out.
	 */
	private long getCurrentUserId() {
		return GetLoginInfoHelper.isLogin(this) ? OauthUtil.getOauthLoginInfo(this).getUserId() : -1L;
	}

	/**
	 * The summary from DiaryHelper, with every newline and carriage return removed.
	 */
	private String getSummary(String content) {
		content = DiaryHelper.getSummaryForDiary(this, content);
		return content = content.replaceAll("\n", "").replaceAll("\r", "");
	}

	/**
	 * Turns the wheels back into a date and time and stores them as the diary's create date. The
	 * day is the base date 100 years ago plus the day wheel's item count. Only the part named by
	 * the flags is recalculated. The parts not given are passed to DiaryHelper.setCurrentDate as
	 * -1, and getCurrentSaveDate then returns the create date in milliseconds.
	 */
	protected void updateDateTimeLayout(boolean isAddYear, boolean isDecYear, boolean isPeri, boolean isHour, boolean isMin, boolean isAPM) {

		// the date wheel counts days starting 100 years back
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, -100);
		// Adding days through DAY_OF_YEAR rolls over into later months and years.
		cal.add(Calendar.DAY_OF_YEAR, periWheel.getCurrentItem());

		if (isAddYear) {
			cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
		} else if (isDecYear) {
			cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
		}
		
		// The day label is the localised word for today or yesterday, otherwise the day number.
		// Any language other than zh counts as English here.
		if (isPeri) {
			String day = cal.get(Calendar.DATE) + "";
			if (CalendarUtil.isCurrentDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE))) {
				tvToday.setText(getResources().getString(R.string.listToday));
			} else if (CalendarUtil.isLastDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE))) {
				tvToday.setText(getResources().getString(R.string.listYesterday));
			} else {
				tvToday.setText(day);
			}

			boolean isEnglish = Locale.getDefault().getLanguage().equalsIgnoreCase("zh") ? false : true;
			String weekDay = CalendarUtil.getStrWeek(cal.get(Calendar.DAY_OF_WEEK), isEnglish);
			tvWeek.setText(weekDay);

			String title = DiaryHelper.getTitle(-1, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE),
					CalendarUtil.getStrWeek(cal.get(Calendar.DAY_OF_WEEK), isEnglish), isEnglish);
			tvTitle.setText(title);

			DiaryHelper.setCurrentDate(this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), cal.get(Calendar.DAY_OF_WEEK), -1,
					-1, -1);
		} else if (isHour || isMin || isAPM) {
			// The wheel item plus one is the 12-hour value. In AM it is shown as is: item 2 with
			// minute 5 shows "3:05". In PM, 12 is added, so item 11 gives 24 and shows "00", while
			// setCurrentDate still gets 24.
			if (apWheel.getCurrentItem() == 0) {

				String hour = (hourWheel.getCurrentItem() + 1) + "";
				String min = "";

				if (minWheel.getCurrentItem() < 10) {
					min = "0" + minWheel.getCurrentItem();
				} else {
					min = minWheel.getCurrentItem() + "";
				}

				tvHMS.setText(hour + ":" + min);

				DiaryHelper.setCurrentDate(this, -1, -1, -1, -1, hourWheel.getCurrentItem() + 1, minWheel.getCurrentItem(), Calendar.AM);
			} else {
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

		// The milliseconds are stored as seconds, and the group key is recomputed from them.
		if (diary != null) {
			long createDate = DiaryHelper.getCurrentSaveDate(this);
			diary.setCreateDate(createDate / 1000);
			diary.setGroup(CalendarUtil.getYearMonthForGroup(createDate));
		}
	}

	/**
	 * Walks a copy of loadResTask, counting tasks that are RUNNING or PENDING and executing each
	 * PENDING task it reaches. It returns true once the count passes MAX_LOADRES_COUNT. With seven
	 * pending tasks, six are started and the sixth makes it return true.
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
			if (count > MAX_LOADRES_COUNT) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Shows one header panel: 0 weather, 1 date and time, 2 stickers; any other value closes all
	 * three. When another panel is open, the first tap only closes it and returns early, skipping
	 * the auto-save. Every other path toggles the chosen panel, switches the root shading and ends
	 * in autoSaveDiary.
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
					Log.d(TAG, "weather layout gone and go to auto-save.");
				} else {
					setBackgroundForWTHSetLayoutVisibile(true);
					WeatherSetLayout.setVisibility(View.VISIBLE);
					imm.hideSoftInputFromWindow(etNewContent.getWindowToken(), 0);// 隐藏软键盘
					Log.d(TAG, "weather layout visible and go to auto-save.");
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
					Log.d(TAG, "date set layout gone and go to auto-save.");
				} else {
					FlurryAgent.logEvent("diary_edit_datatime");
					setBackgroundForWTHSetLayoutVisibile(true);
					DateSetLayout.setVisibility(View.VISIBLE);
					imm.hideSoftInputFromWindow(etNewContent.getWindowToken(), 0);// 隐藏软键盘
					Log.d(TAG, "date set layout visible and go to auto-save.");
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
					Log.d(TAG, "heart set layout gone and go to auto-save.");
				} else {
					setBackgroundForWTHSetLayoutVisibile(true);
					HeartSetLayout.setVisibility(View.VISIBLE);
					imm.hideSoftInputFromWindow(etNewContent.getWindowToken(), 0);// 隐藏软键盘
					Log.d(TAG, "heart set layout visible and go to auto-save.");
				}
				break;
			default:
				setBackgroundForWTHSetLayoutVisibile(false);
				WeatherSetLayout.setVisibility(View.GONE);
				DateSetLayout.setVisibility(View.GONE);
				HeartSetLayout.setVisibility(View.GONE);
				Log.d(TAG, "date&weather&heart set layout gone and go to auto-save.");
				break;
		}
		
		autoSaveDiary();
	}
	
	/**
	 * Downloads the weather text on a new thread and gives the parser mHandler to report through.
	 * Any failure is printed and dropped, so the header icon stays as it was.
	 */
	private void getWeatherDescrip(final String request) {
		new Thread() {
			@Override
			public void run() {

				try {
					InputStream is = HttpUtil.getWeather(request);
					YahooWeatherParser parser = new YahooWeatherParser(mHandler);
					try {
						parser.parseWeath(is);
					} finally {
						is.close();
					}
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

	/**
	 * Slice of imgIdsStr: (54, 18) returns the last seven names, 54 to 60, and a start past the
	 * end returns an empty list.
	 */
	private List<String> getImgList(int begin, int num) {
		List<String> imgList = new ArrayList<String>();

		for(int i = begin; i < begin + num && i < imgIdsStr.length; i++) {
			imgList.add(imgIdsStr[i]);
		}
		return imgList;
	}

	/**
	 * Handles results from every screen this activity started. Chooser results are inserted at the
	 * cursor as marker spans with their type code: photo 159, music 826, record 593, paint 260,
	 * handwriting 371, video 604 and map 482. Manager results rebuild a favourites panel. Codes 1
	 * and 0 replace or remove an existing paint, handwriting or photo span.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cleared because onResume runs after this method and would otherwise restore the text
		// captured in onStop, losing what is inserted here.
		saveText=null;
		// Spans are created with the diary's note id, or 0 when there is no diary.
		long noteId = 0L;
		if (diary != null)
		{
			noteId = diary.getNoteID();
		}
		if (requestCode == REQUEST_CODE_PIC)
		{//拍照结果
			if (resultCode == Activity.RESULT_OK) 
			{
				if (data == null || data.getExtras() == null)
				{
					return;
				}
				String picUri = data.getExtras().getString("photoUri");//图片路径
				if (!StringUtils.isEmpty(picUri))
				{
					onClick_RandomInsertPhoto(picUri, "[moments_photo_"+picUri+"_moments]", this, 159, noteId, etNewContent);
				}
			}
		}
		else if (requestCode == REQUEST_CODE_AUDIO)
		{//同音乐接口
			if (resultCode == Activity.RESULT_OK) 
			{
				if (data == null || data.getExtras() == null)
				{
					return;
				}
				// A music result takes priority; otherwise the record path is used.
				String musicUri = data.getExtras().getString("musicUri");
				if (!StringUtils.isEmpty(musicUri))
				{//音乐
					onClick_RandomInsertMusic(musicUri, "[moments_music_"+musicUri+"_moments]", this, 826, noteId, etNewContent);
				}
				else
				{//录音
					String recordUri = data.getExtras().getString("recordUri");
					onClick_RandomInsertRecord(recordUri, "[moments_record_"+recordUri+"_moments]", this, 593, noteId, etNewContent);
				}
			}
		}
		else if (requestCode == REQUEST_CODE_DOODLE)
		{//同画笔接口
			FlurryAgent.logEvent("diary_edit_plus_doodle_back");
			if (resultCode == Activity.RESULT_OK) 
			{
				if (data == null || data.getExtras() == null)
				{
					return;
				}
				String paintUri = data.getExtras().getString("paintUri");
				if (!StringUtils.isEmpty(paintUri))
				{//画笔内容
					onClick_RandomInsertPaint(paintUri, "[moments_paint_"+paintUri+"_moments]", this, 260, noteId, etNewContent);
				}
				else
				{//手写内容
					String handUri = data.getExtras().getString("handUri");
					onClick_RandomInsertHand(handUri,"[moments_hand_"+handUri+"_moments]", this, 371, noteId, etNewContent);
				}
			}
		}
		else if (requestCode == REQUEST_CODE_VIDEO)
		{//同视频接口
			if (resultCode == Activity.RESULT_OK) 
			{
				if (data == null || data.getExtras() == null)
				{
					return;
				}
				String videoUri = data.getExtras().getString("videoUri");
				if (!StringUtils.isEmpty(videoUri))
				{//视频
					onClick_RandomInsertVideo(videoUri, "[moments_video_"+videoUri+"_moments]", this, 604, noteId, etNewContent);
				}
			}
		}
		else if (requestCode == REQUEST_CODE_MAP)
		{//同地图接口
			FlurryAgent.logEvent("diary_edit_plus_location_back");
			if (resultCode == Activity.RESULT_OK) 
			{
				if (data == null || data.getExtras() == null)
				{
					return;
				}
				String mapUri = data.getExtras().getString("mapUri");
				String latitude = data.getExtras().getString("mapInfoLatitude");
				String longtitude = data.getExtras().getString("mapInfoLongtitude");
				String addressNameUp = data.getExtras().getString("mapInfoAddressNameUp");
				String addressNameDown = data.getExtras().getString("mapInfoAddressNameDown");
				// The map marker packs the map file and four place fields separated by "&@&",
				// leaving missing fields empty: "m.png&@&10.5&@&20.5&@&Up&@&" has no lower address
				// line. The map span click handlers split it back.
				StringBuffer buff = new StringBuffer(mapUri);
				buff.append("&@&").append(latitude == null ? "" : latitude)
				.append("&@&").append(longtitude==null?"" : longtitude)
				.append("&@&").append(addressNameUp==null?"" : addressNameUp)
				.append("&@&").append(addressNameDown==null?"" : addressNameDown);
				if (!StringUtils.isEmpty(mapUri))
				{//地图
					onClick_RandomInsertMap(mapUri, "[moments_map_"+buff.toString()+"_moments]", this, 482, noteId, etNewContent);
				}
			}
		}

		else if (requestCode == ShareHelper.SHARE_TYPE_EMAIL)
		{
			Log.d("nanoha","activity result:SHARE_TYPE_EMAIL");
			// After the mail share returns, focus and the soft keyboard go back to the field.
			if (imm != null)
			{
				etNewContent.requestFocus();
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		else if (requestCode == REQUEST_CODE_PAPER_MANAGE)
		{//收藏背景
			if (resultCode == Activity.RESULT_OK) 
			{
				// The selected favourite is remembered by path, the list is reloaded, and the same
				// path is selected again. If the path is gone, or nothing was selected, favourites
				// end up unselected. The list is redrawn only while it is visible.
				String path = null;
				//获取当前选中的item的Id
				if (favPaperAdapter.getSelectPosition() !=-1)
				{
					path = favPaperAdapter.getImgIds().get(favPaperAdapter.getSelectPosition());
				}
				//重新获取收藏的背景列表
				List<String> paperList = PaperHelper.getFavPaperIds(this, mHandler);
				//重新更新
				favPaperAdapter.setImgIds(paperList);
				//再将选中id恢复
				int i=-1;
				for (String tempPath : paperList)
				{
					i++;
					if (tempPath.equalsIgnoreCase(path))
					{
						favPaperAdapter.setSelectPosition(i);
						break;
					}
					else if (i==paperList.size()-1)
					{
						favPaperAdapter.setSelectPosition(-1);
					}
				}
				//只有可见时才更新通知
				if (favPaperLV.getVisibility() == View.VISIBLE)
				{
					favPaperAdapter.notifyDataSetChanged();
				}
			}
		}
		else if (requestCode == REQUEST_CODE_EMOJ_MANAGE)
		{//收藏表情
			if (resultCode == Activity.RESULT_OK) 
			{
				List<String> emojList = EmojHelper.getFavEmojList(this,mHandler);
				// The list is refilled in place when it exists, so the page loaders, which read
				// this field, see the new entries.
				if (favEmojList == null)
				{
					favEmojList = emojList;
				}
				else
				{//替换List中的内容
					favEmojList.clear();
					favEmojList.addAll(emojList);
				}
				// Old grid bitmaps are cleared before the pages are removed. The pager is then
				// rebuilt as in initExtraOtherLayout and scrolled to page 0.
				releaseSwipeViewCache(favEmojSwipeView);
				favEmojSwipeView.getChildContainer().removeAllViews();
				favEmojPageControl.reset();

				int pageNum = 0;
				if (favEmojList.size()%18 == 0)
					pageNum = favEmojList.size()/18;
				else
					pageNum = favEmojList.size()/18+1;
				//添加页卡LinearLayout
				for (int i=0;i<pageNum;i++)
				{
					LinearLayout contentLayout = new LinearLayout(this);
					contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					contentLayout.setPadding(13, 20, 0, 0);
					favEmojSwipeView.addView(contentLayout);
				}

				if (pageNum>0)
				{
					HeartGridView gvEmoj1 = new HeartGridView(this);
					gvEmoj1.setVerticalSpacing(8);
					EmojImageAdapter adapter = new EmojImageAdapter(this, this.getEmojList(favEmojList, 0, 18));
					int defaultEmojWidth = getResources().getDrawable(R.drawable.face_model_width).getIntrinsicWidth();
					Log.d("emoj-width", String.valueOf(defaultEmojWidth));
					adapter.setWidth(defaultEmojWidth);
					gvEmoj1.setAdapter(adapter);
					gvEmoj1.setOnItemClickListener(faceItemClickListener);
					((LinearLayout)favEmojSwipeView.getChildContainer().getChildAt(0)).addView(gvEmoj1);
					if (favEmojList.size()>18)
					{
						HeartGridView gvFavEmoj2 = new HeartGridView(this);
						gvFavEmoj2.setVerticalSpacing(8);
						EmojImageAdapter favEmojAdapter2 = new EmojImageAdapter(this, getEmojList(favEmojList, 18, 18));
						favEmojAdapter2.setWidth(defaultEmojWidth);
						gvFavEmoj2.setAdapter(favEmojAdapter2);
						gvFavEmoj2.setOnItemClickListener(faceItemClickListener);
						((LinearLayout)favEmojSwipeView.getChildContainer().getChildAt(1)).addView(gvFavEmoj2);
					}

					//设置加载监听器
					SwipeFavEmojImageLoader mSwipeFavEmojImageLoader = new SwipeFavEmojImageLoader(favEmojSwipeView);
					favEmojSwipeView.setOnPageChangedListener(mSwipeFavEmojImageLoader);
					onIAPLoad(RES_TYPE_FACE, false);
				}
				else
				{
					onIAPLoad(RES_TYPE_FACE, true);
				}
				//绑定pagecontrol
				favEmojSwipeView.setPageControl(favEmojPageControl);
				//默认是第一屏
				if (pageNum>0)
				{
					favEmojSwipeView.scrollToPage(0);
				}
			}
		}
		else if (requestCode == REQUEST_CODE_HEART_MANAGE)
		{//收藏贺卡
			if (resultCode == Activity.RESULT_OK) 
			{
				// Favourite cards are rebuilt the same way, with cardItemClickListener and the
				// face_none cell width.
				List<String> heartList = HeartHelper.getFavHeartList(this, mHandler);
				if (favHeartList == null)
				{
					favHeartList = heartList;
				}
				else
				{//替换List中的内容
					favHeartList.clear();
					favHeartList.addAll(heartList);
				}
				releaseSwipeViewCache(favHeartSwipeView);
				favHeartSwipeView.getChildContainer().removeAllViews();
				favHeartPageControl.reset();

				int pageNum = 0;
				if (favHeartList.size()%18 == 0)
					pageNum = favHeartList.size()/18;
				else
					pageNum = favHeartList.size()/18+1;
				//添加页卡LinearLayout
				for (int i=0;i<pageNum;i++)
				{
					LinearLayout contentLayout = new LinearLayout(this);
					contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					contentLayout.setPadding(0, 0, 0, 0);
					favHeartSwipeView.addView(contentLayout);
				}

				if (pageNum>0)
				{
					HeartGridView gvEmoj1 = new HeartGridView(this);
					gvEmoj1.setVerticalSpacing(8);
					EmojImageAdapter adapter = new EmojImageAdapter(this, this.getEmojList(favHeartList, 0, 18));
					int defaultWidth = getResources().getDrawable(R.drawable.face_none).getIntrinsicWidth();
					adapter.setWidth(defaultWidth);
					gvEmoj1.setAdapter(adapter);
					gvEmoj1.setOnItemClickListener(cardItemClickListener);
					((LinearLayout)favHeartSwipeView.getChildContainer().getChildAt(0)).addView(gvEmoj1);
					if (favHeartList.size()>18)
					{
						HeartGridView gvEmoj2 = new HeartGridView(this);
						gvEmoj2.setVerticalSpacing(8);
						EmojImageAdapter adapter2 = new EmojImageAdapter(this, getEmojList(favHeartList, 18, 18));
						adapter2.setWidth(defaultWidth);
						gvEmoj2.setAdapter(adapter2);
						gvEmoj2.setOnItemClickListener(cardItemClickListener);
						((LinearLayout)favHeartSwipeView.getChildContainer().getChildAt(1)).addView(gvEmoj2);
					}

					//设置加载监听器
					SwipeFavHeartImageLoader mSwipeFavHeartImageLoader = new SwipeFavHeartImageLoader(favHeartSwipeView);
					favHeartSwipeView.setOnPageChangedListener(mSwipeFavHeartImageLoader);
					onIAPLoad(RES_TYPE_CARD, false);
				}
				else
				{
					onIAPLoad(RES_TYPE_CARD, true);
				}
				//绑定pagecontrol
				favHeartSwipeView.setPageControl(favHeartPageControl);
				//默认是第一屏
				if (pageNum>0)
				{
					favHeartSwipeView.scrollToPage(0);
				}
			}
		}
		else if (requestCode == 1)
		{//更新手写的list中的一项
			// The paint or handwriting editor returns the edited file. Its old thumbnail is
			// deleted, the span whose marker matches (ignoring case) is replaced with a fresh one,
			// and the text is set again.
			if (resultCode == Activity.RESULT_OK) 
			{
				if (data == null || data.getExtras() == null)
				{
					return;
				}
				String paintUri = data.getStringExtra("paintUri");
				//判断sdcard是否存在
				if (!IOUtil.existSDCard())
				{
					Toast.makeText(this, R.string.sdcardRem, 3000).show();
					return;
				}
				SpannableStringBuilder builder = new SpannableStringBuilder(etNewContent.getText());
				String text = etNewContent.getText().toString();
				ImageSpan[] image_spans =
						builder.getSpans(0, builder.length(), ImageSpan.class);
				if (!StringUtils.isEmpty(paintUri))
				{
					//删除缓存文件
					deleteThumbPic(paintUri);
					String desUri = "[moments_paint_"+paintUri+"_moments]";
					for (ImageSpan span : image_spans)
					{
						int start = builder.getSpanStart(span);
						int end = builder.getSpanEnd(span);
						String source = text.substring(start, end);
						if (desUri.equalsIgnoreCase(source))
						{
							builder.delete(start, end);
							SpannableStringBuilder newText = 
									this.getClickPaintSpan(paintUri, desUri, this, 
											260, noteId, etNewContent);
							builder.insert(start, newText);
							// The rebuilt span may need its file loaded again, so resources are no
							// longer counted as complete.
							isAllResourceLoadComplete = false;//标志资源未下载成功
							etNewContent.setText(null);
							etNewContent.append(builder);
							break;
						}
					}
				}
				else
				{
					String handUri = data.getStringExtra("handUri");
					if (!StringUtils.isEmpty(handUri))
					{
						if (!IOUtil.existSDCard())
						{
							Toast.makeText(this, R.string.sdcardRem, 3000).show();
							return;
						}
						String desUri = "[moments_hand_"+handUri+"_moments]";
						for (ImageSpan span : image_spans)
						{
							int start = builder.getSpanStart(span);
							int end = builder.getSpanEnd(span);
							String source = text.substring(start, end);
							if (desUri.equalsIgnoreCase(source))
							{
								builder.delete(start, end);
								SpannableStringBuilder newText = 
										this.getClickSpanForHand(handUri, desUri, this, 
												371, noteId, etNewContent);
								builder.insert(start, newText);
								isAllResourceLoadComplete = false;//标志资源未下载成功
								etNewContent.setText(null);
								etNewContent.append(builder);
								break;
							}
						}
					}
				}
			}
		}
		else if (requestCode == 0) 
		{//编辑图片
			// The photo viewer returns the photo and a type. The span with the matching marker is
			// removed and rebuilt only when type is "edit", so any other type leaves the photo
			// deleted. The cursor moves to where the span was, and editing is switched on.
			if (resultCode == Activity.RESULT_OK) 
			{
				if (data == null || data.getExtras() == null)
					return;
				String picUri = data.getExtras().getString("photoUri");
				String type = data.getStringExtra("type");
				SpannableStringBuilder builder = new SpannableStringBuilder(etNewContent.getText());
				String text = etNewContent.getText().toString();
				ImageSpan[] image_spans =
						builder.getSpans(0, builder.length(), ImageSpan.class);
				String desUri = "[moments_photo_"+picUri+"_moments]";
				for (ImageSpan span : image_spans)
				{
					int start = builder.getSpanStart(span);
					int end = builder.getSpanEnd(span);
					String source = text.substring(start, end);
					if (desUri.equalsIgnoreCase(source))
					{
						builder.delete(start, end);
						if ("edit".equalsIgnoreCase(type))
						{
							SpannableStringBuilder newText = 
									this.getClickImageSpanForPhoto(picUri, desUri, this, 
											159, noteId, etNewContent);
							builder.insert(start, newText);
						}
						isAllResourceLoadComplete = false;//标志资源未下载成功
						etNewContent.setText(null);
						etNewContent.append(builder);
						etNewContent.setSelection(start);
						//适时改变页面状态
						returnToEditState();
						break;
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 删除缩略图片
	 * @param paintUri
	 */
	private void deleteThumbPic(String paintUri) {
		// The thumbnail has the same file name inside the thumbnail folder: "a/b/p1.png" maps to
		// thumbDir + "/p1.png".
		String thumbDir = IOUtil.getPicThumbPath();
		String fileName = paintUri.substring(paintUri.lastIndexOf(File.separator)+1, paintUri.length());
		String desFilePath = thumbDir + File.separator + fileName;
		File desFile = new File(desFilePath);
		if (desFile.exists())
		{
			desFile.delete();
		}
	}
	/**
	 * 插入手写
	 * @param handUri
	 */
	private void onClick_RandomInsertHand(
			final String handUri, String text, AsynLoadDiaryResource adr, int resType, 
			long noteId, EditText desET
			) {
		// Builds the handwriting span and inserts it on its own line.
		SpannableStringBuilder builder = getClickSpanForHand(handUri, text, adr, resType, noteId, desET);
		insertRichMediaToEditText(builder);
	}
	/**
	 * 获取手写的Span
	 * @return
	 */
	private SpannableStringBuilder getClickSpanForHand(final String handUri, String text, AsynLoadDiaryResource adr, int resType, 
			long noteId, EditText desET)
	{
		if (mClickableImageSpan == null)
		{
			mClickableImageSpan = new ClickableImageSpan(this);
		}
		// In review mode a tap opens the handwriting editor for the file; its result comes back as
		// request code 1.
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpan(handUri, text, new ClickableSpan() {
			public void onClick(View widget) 
			{
				if (!isEdit) 
				{
					Intent mIntent = new Intent(NewDiaryActivity.this,HandWritingEditActivity.class);
					mIntent.putExtra("handUri",handUri);
					startActivityForResult(mIntent,1);
				}
			}
		}, adr, resType, noteId, desET);
		return builder;
	}
	
	/**
	 * 随机点击插入地图
	 */
	private void onClick_RandomInsertMap(
			final String mapUri, String text, AsynLoadDiaryResource adr, int resType, 
			long noteId, EditText desET
			) {
		if (mClickableImageSpan == null)
		{
			mClickableImageSpan = new ClickableImageSpan(this);
		}
		// strip the "[moments_map_" prefix and "_moments]" suffix
		final String uri  = text.substring(13, text.length()-9);
		// The map span keeps the packed place fields. substring(13, length - 9) drops the
		// 13-character prefix "[moments_map_" and the 9-character suffix "_moments]".
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpanForMap(mapUri, text, new ClickableSpan() {
			public void onClick(View widget) 
			{
				if (!isSupportGoogleMapForApp())
				{
					Toast.makeText(NewDiaryActivity.this, R.string.not_support_google_map_rem_text, 3000).show();
				}
				else if (!isEdit) 
				{
					Intent mIntent = new Intent(NewDiaryActivity.this, RichMediaMapShowActivity.class);
					// String.split drops trailing empty fields, so when the address parts were
					// stored as empty strings the array is shorter. That is why only indexes 3 and
					// 4 are length-checked. For example "u&@&1.5&@&2.5&@&&@&" splits to three
					// elements. A place without latitude and longitude is not opened.
					String[] arrs = uri.split("&@&");
					if (arrs.length < 3) {
						return;
					}
					String latitude = arrs[1];
					latitude =  latitude == null?"":latitude;
					String longtitude = arrs[2];
					longtitude = longtitude == null?"":longtitude;
					String addressNameUp = arrs.length>3?arrs[3]:null;
					addressNameUp = addressNameUp == null?"":addressNameUp;
					String addressNameDown = arrs.length>4?arrs[4]:null;
					addressNameDown = addressNameDown == null?"":addressNameDown;
					mIntent.putExtra("mapInfoLatitude", latitude);
					mIntent.putExtra("mapInfoLongtitude", longtitude);
					mIntent.putExtra("mapInfoAddressNameUp", addressNameUp);
					mIntent.putExtra("mapInfoAddressNameDown", addressNameDown);
					startActivity(mIntent);
				}
			}
		}, adr, resType, noteId, desET);
		insertRichMediaToEditText(builder);
	}
	/**
	 * 随机点击插入视频
	 */
	private void onClick_RandomInsertVideo(
			final String videoUri, String text, AsynLoadDiaryResource adr, int resType, 
			long noteId, EditText desET
			) {
		if (mClickableImageSpan == null)
		{
			mClickableImageSpan = new ClickableImageSpan(this);
		}
		final String uri = videoUri;
		// In review mode a tap asks the system to play the file as video/mp4.
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpanForVideo(videoUri, text, new ClickableSpan() {
			public void onClick(View widget) 
			{
				if (!isEdit) 
				{
					Intent mIntent = new Intent(Intent.ACTION_VIEW);
					mIntent.setDataAndType(Uri.parse(uri), "video/mp4");
					startActivity(mIntent);
				}
			}
		}, adr, resType, noteId, desET);
		insertRichMediaToEditText(builder);
	}

	/**
	 * 在光标处插入富媒体内容，前后各加换行
	 */
	private void insertRichMediaToEditText(SpannableStringBuilder builder)
	{
		// Puts the span on its own line. Inside the text, a newline is inserted at the cursor and
		// the span plus a trailing newline after it; at the end, both are appended. The cursor
		// then sits after the block: at index 10 with a 40-character span plus newline, it goes to
		// 10 + 1 + 41 = 52. An invalidate is then posted through UIUpdateThread.
		int index = etNewContent.getSelectionStart();
		if (index < 0)
		{
			index = 0;
		}
		SpannableStringBuilder s = (SpannableStringBuilder) etNewContent.getText();
		int length = s.length();
		if (index < length)
		{
			s.insert(index, "\n");
			builder.append("\n");
			s.insert(index + 1, builder);
			etNewContent.setText(null);
			etNewContent.append(s);
		}
		else
		{
			etNewContent.append("\n");
			builder.append("\n");
			etNewContent.append(builder);
		}
		try
		{
			etNewContent.setSelection(index + 1 + builder.length());
		}
		catch (Exception e)
		{
			etNewContent.setSelection(etNewContent.getText().length());
		}
		etNewContent.setMovementMethod(ArrowKeyMovementMethod.getInstance());
		new Thread(new UIUpdateThread()).start();
	}

	/**
	 * 涂鸦点击事件
	 * @param paintUri	只包含文件名
	 */
	private void onClick_RandomInsertPaint(String paintUri,String source,AsynLoadDiaryResource adr,int resType,long noteId,EditText desET){
		// Builds the paint span and inserts it on its own line.
		SpannableStringBuilder builder = getClickPaintSpan(paintUri, source,adr,resType,noteId,desET);
		//将SpannableStringBuilder对象插入到日记编辑框中，实际上此方法是插入到光标所在位置
		insertRichMediaToEditText(builder);
	}
	
	/**
	 * 获取点击涂鸦的SpannableStringBuilder
	 * @param paintUri
	 * @param source			本来的字符串
	 * @param adr
	 * @param resType
	 * @param noteId
	 * @param desET
	 * @return
	 */
	private SpannableStringBuilder getClickPaintSpan(String paintUri, String source,AsynLoadDiaryResource adr,int resType,long noteId,EditText desET){
		if(mClickableImageSpan==null){
			mClickableImageSpan = new ClickableImageSpan(this);
		}
		
		final String uri = paintUri;
		// In review mode a tap opens the paint editor on the file with request code 1.
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpan(paintUri, source, new ClickableSpan() {
			
			public void onClick(View widget) {
				if(isEdit == false){
					Intent mIntent = new Intent(NewDiaryActivity.this,PaintEditActivity.class);
					mIntent.putExtra("paintUri", uri);
					startActivityForResult(mIntent, 1);
				}
			}
		}, adr, resType, noteId, desET);
	
		return builder;
	}
	
	
	/**
	 * 语音图片点击事件
	 * @param recordUri	只包含文件名
	 */
	private void onClick_RandomInsertRecord(String recordUri,String source,AsynLoadDiaryResource adr,int resType,long noteId,EditText desET){
		if(mClickableImageSpan==null){
			mClickableImageSpan = new ClickableImageSpan(this);
		}
		
		final String tempUri = recordUri;
		// Record spans show a fixed icon. In review mode a tap plays the file in PlayActivity when
		// external storage is present.
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpan(DEFAULT_RECODE_ICON_NAME, source, new ClickableSpan() {
			
			public void onClick(View widget) {
				if(isEdit == false){
					if(!IOUtil.existSDCard()){
						Toast.makeText(NewDiaryActivity.this, R.string.sdcardRem, Toast.LENGTH_LONG).show();
						return;
					}
					Intent mIntent = new Intent(NewDiaryActivity.this,PlayActivity.class);
					mIntent.putExtra("musicUri", tempUri);
					startActivity(mIntent);
				}
			}
		}, adr, resType, noteId, desET);
		
		//将SpannableStringBuilder对象插入到日记编辑框中，实际上此方法是插入到光标所在位置
		insertRichMediaToEditText(builder);
	}
	
	/**
	 * 音乐图片点击事件
	 * @param musicUri 只包含文件名
	 */
	private void onClick_RandomInsertMusic(String musicUri,String source,AsynLoadDiaryResource adr,int resType,long noteId,EditText desET){
		if(mClickableImageSpan==null){
			mClickableImageSpan = new ClickableImageSpan(this);
		}
		
		final String tempUri = musicUri;
		// Works like record spans but with the music icon.
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpan(DEFAULT_MUSIC_ICON_NAME, source, new ClickableSpan() {
			
			public void onClick(View widget) {
				if(isEdit == false){
					if(!IOUtil.existSDCard()){
						Toast.makeText(NewDiaryActivity.this, R.string.sdcardRem, Toast.LENGTH_LONG).show();
						return;
					}
					Intent mIntent = new Intent(NewDiaryActivity.this,PlayActivity.class);
					mIntent.putExtra("musicUri", tempUri);
					startActivity(mIntent);
				}
			}
		}, adr, resType, noteId, desET);
		//将SpannableStringBuilder对象插入到日记编辑框中，实际上此方法是插入到光标所在位置
		insertRichMediaToEditText(builder);
	}
	
	
	/**
	 * 获取点击图片的SpannableStringBuilder
	 * @param picUri 只包含文件名
	 * @param source
	 * @param adr
	 * @param resType
	 * @param noteId
	 * @param desET
	 * @return
	 */
	private SpannableStringBuilder getClickImageSpanForPhoto(String picUri,String source,AsynLoadDiaryResource adr,int resType,long noteId,EditText desET){
		if(mClickableImageSpan==null){
			mClickableImageSpan = new ClickableImageSpan(this);
		}
		
		final String uri = picUri;
		// In review mode a tap opens the photo viewer with request code 0; its result can edit or
		// remove this span. From API level 5 on it zooms in.
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpan(picUri, source, new ClickableSpan() {
				
			public void onClick(View widget) {
				if(isEdit == false){
						Intent mIntent = new Intent(NewDiaryActivity.this,PhotoCheckActivity.class);
						mIntent.putExtra("photoUri", uri);
						startActivityForResult(mIntent, 0);
						if(Integer.valueOf((Build.VERSION.SDK)) >= Build.VERSION_CODES.ECLAIR) {
							overridePendingTransition(R.anim.scale_in, 0);
						}
				    }
				}
			}, adr, resType, noteId, desET);
		
		return builder;
	}
	
	
	/**
	 * 照片点击事件
	 * @param picUri	只包含文件名
	 */
	private void onClick_RandomInsertPhoto(String picUri,String source,AsynLoadDiaryResource adr,int resType,long noteId,EditText desET){
		if(mClickableImageSpan==null){
			mClickableImageSpan = new ClickableImageSpan(this);
		}
		
		final String uri = picUri;
		// Same span as getClickImageSpanForPhoto, inserted on its own line.
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpan(picUri, source, new ClickableSpan() {
			
			public void onClick(View widget) {
				if(isEdit == false){
						Intent mIntent = new Intent(NewDiaryActivity.this,PhotoCheckActivity.class);
						mIntent.putExtra("photoUri", uri);
						startActivityForResult(mIntent, 0);
						if(Integer.valueOf((Build.VERSION.SDK)) >= Build.VERSION_CODES.ECLAIR) {
							overridePendingTransition(R.anim.scale_in, 0);
						}
				    }
				}
			}, adr, resType, noteId, desET);
		//将SpannableStringBuilder对象插入到日记编辑框中，实际上此方法是插入到光标所在位置
		insertRichMediaToEditText(builder);
	}
	
	/**
	 * Open header panels get a shading background; closing them puts back white.
	 */
	private void setBackgroundForWTHSetLayoutVisibile(boolean isVisibile){
		if(isVisibile){
			rootLayout.setBackgroundResource(R.drawable.diary_heart_shading);
		}else{
			rootLayout.setBackgroundResource(R.drawable.white);
		}
	}
	
	/**
	 * 记录当前的状态，比如是编辑状态还是只读状态等的设置或判断
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//把输入框中当前的文字内容设置到Diray对象中
		diary.setContent(etNewContent.getText().toString());
		// The Diary is stored with its plain text, markers included, together with the edit mode.
		outState.putSerializable(CACHE_SAVE_INSTANCE_DIARY, diary);
		outState.putBoolean(CACHE_SAVE_INSTANCE_EDIT_STATE, isEdit);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * 从Bundle中恢复保存的日记和编辑状态
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		//从Bundle中取出数据，保存到diary中
		diary = (Diary)savedInstanceState.get(CACHE_SAVE_INSTANCE_DIARY);
		// Restores the Diary and edit mode stored by onSaveInstanceState.
		isEdit = savedInstanceState.getBoolean(CACHE_SAVE_INSTANCE_EDIT_STATE);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * 释放SwipeView中的资源
	 * @param swipeView
	 */
	private void releaseSwipeViewCache(SwipeView swipeView){
		// Clears the bitmap cache of the grid on each page. Each page's first child is taken to be
		// the grid, and a page without one is skipped.
		int count = swipeView.getPageCount();
		for(int i = 0; i < count; i++){
			HeartGridView gvDefaultEmoj = (HeartGridView)((LinearLayout)swipeView.getChildContainer().getChildAt(i)).getChildAt(0);
			if(gvDefaultEmoj != null){
				EmojImageAdapter adapter = (EmojImageAdapter)gvDefaultEmoj.getAdapter();
				if(adapter != null){
					adapter.clearCache();
				}
			}
		}
	}

	/**
	 * 按返回键时判断是否保存并退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and leaves through remWhetherToSave; other keys get the default
		// handling.
		boolean flag = false;
		switch(event.getKeyCode()){
			case KeyEvent.KEYCODE_BACK:
				remWhetherToSave();
				flag = true;
				break;
			default:
				flag = super.onKeyDown(keyCode, event);
				break;
		}
		return flag;
	}
	
	/**
	 * 判断是否要保存，并退出当前页面
	 */
	private void remWhetherToSave(){
		// Leaves the screen. In edit mode the text is auto-saved, and synchronisation starts if
		// that saved. Unless started from the main page, the result is OK with the create date
		// when anything was saved, else CANCELED. In review mode the resource state may be written
		// back, and the result is OK with the create date unless started from the main page.
		if(isEdit){
			boolean isSave = autoSaveDiary();
			//有保存，则同步日记
			if(isSave){
				gotoSynDiary();
			}
			if(!isStartFromMainPage){
				if(isResultOk){
					Intent data = new Intent();
					data.putExtra(INTENT_EXTRA_KEY_CREATE_DATE, diary.getCreateDate());
					setResult(RESULT_OK,data);
				}else{
					setResult(RESULT_CANCELED);
				}
			}
			finish();
			overridePendingTransition(R.anim.left_in,R.anim.right_out);
		}else{
			
			// The diary's current resource state is read before the checks below.
			int synState = 2200;
			if(diary!=null){
				synState = diary.getResourceState();
			}
			//判断异步读取任务的执行情况
			if(null!=loadResTask&&loadResTask.size() > 0){
				// Tasks that are still listed or have failed mean loading did not finish.
				isAllResourceLoadComplete = false;
				
			}
			if(null!=failLoadResTaskList && failLoadResTaskList.size() > 0){
				isAllResourceLoadComplete = false;
			}
			
			if(hasAsynLoadTask){
				// The state is written only when loading was started and its outcome differs from
				// the stored state: stored 2000 with everything loaded, or stored other than 2000
				// with something missing. A diary stored at 2200 whose download failed is written
				// back.
				if((oldResSynState==2000&&isAllResourceLoadComplete)||(oldResSynState!=2000&&!isAllResourceLoadComplete)){	//如果同步状态和之前不同,则同步数据库
					if(MomentsApplication.adapter==null){
						MomentsApplication.adapter = new MyDataBaseAdapter(this);
						MomentsApplication.adapter.open();
					}
					long rowId = -1;
					if(diary != null){
						rowId = diary.getId();
					}
					MomentsApplication.adapter.updateResourceSynState(rowId, synState);
					isResultOk = true;
				}
			}

			if(!isStartFromMainPage){
				Intent data = new Intent();
				data.putExtra(INTENT_EXTRA_KEY_CREATE_DATE, diary.getCreateDate());
				setResult(RESULT_OK,data);
			}
			finish();
			overridePendingTransition(R.anim.left_in,R.anim.right_out);
		}

	}
	
	/**
	 * 用来接收带名字的资源Uri然后开启异步线程到服务器上拉取资源,没有网络时替换成默认图片
	 * @param type 用来标识资源的类型
	 * @param noteId 此参数代表当前资源所属日记的Id
	 * @param fileName 文件的名字，主要用来开启异步线程到服务器上拉取资源
	 * @param basicPath 文件在本地的路径
	 */
	@Override
	public void loadResource(int type,long noteId,String fileName,String basicPath,EditText desET) {
		// Marks that resource loading was attempted.
		hasAsynLoadTask = true;
		
		//判断网络是否连接
		if(!NetworkUtil.existNetwork(this)){
			//纸张和心情不替换为默认图片
			if(type==2159||type==2260||type==1048){
				// Offline, paper and heart downloads are dropped. Other media get their error
				// image after 3 s, and the diary's resource state becomes 2000.
				return ;
			}
			
			final int resType = type;
			final String name = fileName;
			final String path = basicPath;
			final long noteID = noteId;
			mHandler.postDelayed(new Runnable() {
				public void run() {
					Bitmap resBitmap = getDefaultResIconFlag(resType);
					replaceSpanForDiaryContent(resType,false,name,path,resBitmap,noteID);
				}
			}, 3 * 1000);
			//设置同步状态
			isAllResourceLoadComplete = false;
			diary.setResourceState(2000);
			return;
		}
		
		//判断是否login
		if(!GetLoginInfoHelper.isLogin(this)){
			// When logged out, nothing is downloaded.
			return;
		}
		
		// The task is listed before it starts so the cancels in onStop and onDestroy reach it. It
		// runs at once, without the limit in startLoadResTask.
		LoadResAsynTask lrat = new LoadResAsynTask(type, noteId, fileName, basicPath);
		if(null==loadResTask){
			loadResTask = new ArrayList<NewDiaryActivity.LoadResAsynTask>();
		}
		loadResTask.add(lrat);
		lrat.execute(fileName);
	}
	
	 /**
     * 当在异步线程里与服务器交互失败或者没有网络时的默认显示资源,
     */
	public Bitmap getDefaultResIconFlag(int resType){
	   // Face types return the face error bitmap. Photo, paint, handwriting, map and video return
	   // the media error image scaled to the display width minus 40 px, keeping its aspect. Record
	   // and music get the audio error image scaled the same way; a 480 px display and a 200 by
	   // 100 image give 440 by 220. Heart cards reset the header icon and return null, as papers
	   // do.
	   int picWidth = 0;
	   int picHeight = 0;
	   Bitmap bitmap = null;
	   Drawable drawable = null;
	   WindowManager wm=(WindowManager)getSystemService(Context.WINDOW_SERVICE);  
	   int displayWidth = wm.getDefaultDisplay().getWidth();  
	   switch(resType){
		   case 715:
		   case 3260:
			   //心情图片
			   int modelWidth = getResources().getDrawable(R.drawable.face_model_width).getIntrinsicWidth();
			   drawable = getResources().getDrawable(R.drawable.diary_default_face_error);
			   // setBounds changes only the drawable's drawing size; the returned bitmap is the
			   // drawable's own bitmap.
			   drawable.setBounds(0, 0, modelWidth,modelWidth);
			   bitmap = ((BitmapDrawable)drawable).getBitmap();
			   break;
		   case 1048:
			   //更新状态栏心情,心情为空图
			   ivNewHeart.setBackgroundResource(R.drawable.face_none);
			   bitmap = null;
			   break;
		   case 159:
		   case 260:
		   case 371:
		   case 482:
		   case 604:
			   //照片、涂鸦、手写、地图、视频
			   drawable = getResources().getDrawable(R.drawable.diary_default_media_error);
			   picWidth = displayWidth - 20 - 20;
			   picHeight = (int) (picWidth * drawable.getIntrinsicHeight() * 1.0f / drawable.getIntrinsicWidth());
				drawable.setBounds(0, 0, picWidth, picHeight);
				bitmap = Bitmap.createScaledBitmap(((BitmapDrawable)drawable).getBitmap(), picWidth, picHeight, true);
			   break;
		   case 593:
		   case 826:
			   //录音和音乐文件
			   drawable = getResources().getDrawable(R.drawable.diary_default_audio_error);
			   picWidth = displayWidth - 20 - 20;
			   picHeight = (int) (picWidth * drawable.getIntrinsicHeight() * 1.0f / drawable.getIntrinsicWidth());
				drawable.setBounds(0, 0, picWidth, picHeight);
				bitmap = Bitmap.createScaledBitmap(((BitmapDrawable)drawable).getBitmap(), picWidth, picHeight, true);
			   break;
		   case 2159:
		   case 2260:
			   //纸张图片
			   bitmap = null;
			   break;
		   // Other types get the audio error image without scaling.
		   default:
			   drawable = getResources().getDrawable(R.drawable.diary_default_audio_error);
			   picWidth = displayWidth - 20 - 20;
				picHeight = (int) (picWidth * drawable.getIntrinsicHeight() * 1.0f / drawable.getIntrinsicWidth());
				drawable.setBounds(0, 0, picWidth, picHeight);
				bitmap = ((BitmapDrawable)drawable).getBitmap();
			   break;
	   }
	   
	   return bitmap;
   }
	
	
	/**
	 * 完成对日记文本内容的替换
	 * @param resType 用来标识加载哪一类型的资源,代表不同类型的标识符
	 * @param isReLoading 标示此时用来处理两中不同的情况
	 * true:表示真实资源加载完成后调用此函数进行替换
	 * false:表示真实资源加载失败或者没有网络时调用此方法进行替换默认 错误占位图片
	 * @param drawResName  资源的文件名
	 * @param heartPath 心情图片的本地路径
	 * @param bitmap 加载失败时显示的图片，为空时使用默认错误图片
	 * @param noteId	资源所属日记的Id
	 */
	public void replaceSpanForDiaryContent(int resType,boolean isReLoading,String drawResName,String heartPath,Bitmap bitmap,long noteId){
		// Finds the span for a downloaded or failed file and rebuilds it. The marker is the type's
		// prefix, then the type's folder and the file name: type 159 with "p1.jpg" gives
		// "[moments_photo_" + photo folder + "/p1.jpg_moments]". Heart cards and papers are
		// handled separately and return early. For other types, the first span whose text matches
		// is replaced: with its clickable span when isReLoading is true, or with an error image
		// over the same text.
		String desUri = null;
		String basicPath = null;
		switch(resType){
			case 715:
				case 3260:
					basicPath = heartPath;
					desUri = new StringBuilder().append("[moments_heart_").append(basicPath).append(File.separator).append(drawResName).append("_moments]").toString();
					break;
			case 159:
					basicPath = IOUtil.getPhotoSaveDir();
					desUri = new StringBuilder().append("[moments_photo_").append(basicPath).append(File.separator).append(drawResName).append("_moments]").toString();
					break;
			case 260:
					basicPath = IOUtil.getPhotoSaveDir();
					desUri = new StringBuilder().append("[moments_paint_").append(basicPath).append(File.separator).append(drawResName).append("_moments]").toString();
					break;
			case 826:
					basicPath = IOUtil.getRecordOrMusicSaveDir();
					desUri = new StringBuilder().append("[moments_music_").append(basicPath).append(File.separator).append(drawResName).append("_moments]").toString();
					break;
			case 593:
					basicPath = IOUtil.getRecordOrMusicSaveDir();
					desUri = new StringBuilder().append("[moments_record_").append(basicPath).append(File.separator).append(drawResName).append("_moments]").toString();
					break;
			case 482:
					basicPath = IOUtil.getMapSaveDir();
					// Map markers carry place fields after the file name, so this marker has no
					// suffix and is matched with startsWith.
					desUri = new StringBuilder().append("[moments_map_").append(basicPath).append(File.separator).append(drawResName).toString();
					break;
			case 604:
					basicPath = IOUtil.getVideoSaveDir();
					desUri = new StringBuilder().append("[moments_video_").append(basicPath).append(File.separator).append(drawResName).append("_moments]").toString();
					break;
			case 371:
					basicPath = IOUtil.getRecordOrMusicSaveDir();
					desUri = new StringBuilder().append("[moments_hand_").append(basicPath).append(File.separator).append(drawResName).append("_moments]").toString();
					break;
			// Refreshes the header heart from diary: a drawable name, a card file decoded at
			// face_none width, or the empty face when neither loads.
			case 1048:
				//替换心情，比较特殊，单独实现
				if(null!=diary){
					String heart = diary.getHeart();
					if(!StringUtils.isEmpty(heart)){
						//网络心情图片
						if(!heart.contains(File.separator)){
							int imgId;
							try {
								imgId= ImgUtil.getDrawableIdByName(heart);
								ivNewHeart.setBackgroundResource(imgId);
							} catch (Exception e) {
								ivNewHeart.setBackgroundResource(R.drawable.face_none);
							}						
						}else{	
							//本地心情图片
							//获取原始宽度
							int width = getResources().getDrawable(R.drawable.face_none).getIntrinsicWidth();
							Bitmap bm = ImgUtil.getBitmapByPath(heart, width);
							if(null!=bm){
								Drawable heartDrawable = new BitmapDrawable(bm);
								ivNewHeart.setBackgroundDrawable(heartDrawable);
							}else{
								//当读数据出现异常时，显示空心情图片
								ivNewHeart.setBackgroundResource(R.drawable.face_none);
							}
						}					
					}else{
						//显示空白心情
						ivNewHeart.setBackgroundResource(R.drawable.face_none);
					}
				}			
				return ;
				
			case 2159:
			case 2260:
				// Papers are applied again only after a successful download.
				if(isReLoading){
					if(null!=diary){
						String paperPath = diary.getWallPaper();
						if(!StringUtils.isEmpty(paperPath)){
							paperPath = paperPath+File.separator+"icon.png";
						}
						replacePaperResource(paperPath);
					}
				}
				return ;
		}
		
		//更新日记内容中的图片
		if(!StringUtils.isEmpty(desUri)){
			// File path used by the rebuilt span.
			String uri = new StringBuilder().append(basicPath).append(File.separator).append(drawResName).toString();
			//构造含有占位图片的日记内容
			//Spannable是Android提供的专门用于文字文本添加的动态更新
			SpannableStringBuilder builder = new SpannableStringBuilder(etNewContent.getText());
			String text =etNewContent.getText().toString();
			ImageSpan[] image_spans = builder.getSpans(0,builder.length(), ImageSpan.class);  
			for (ImageSpan span : image_spans)  {  
				int start = builder.getSpanStart(span);
				int end = builder.getSpanEnd(span);
				String source = text.substring(start, end);
				//处理地图
				if(resType==482){
					if(source.startsWith(desUri)){
						//删除原占位
						builder.delete(start, end);
						if(isReLoading){
							builder.insert(start, getClickImageSpanForMap(uri, source,this,482,noteId,etNewContent));
						}else{				
							if(null==bitmap){
								bitmap = getDefaultResIconFlag(resType);
							}
							// The error span covers the marker text, so a later save still stores
							// the same marker.
							ImageSpan errorSpan = new ImageSpan(bitmap);
							SpannableStringBuilder tempSpanBuilder = new SpannableStringBuilder();
							tempSpanBuilder.append(source);
							// SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed next to the marker out of
							// the span.
							tempSpanBuilder.setSpan(errorSpan, 0, source.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							builder.insert(start, tempSpanBuilder);
						}
						//清空原有内容
						etNewContent.setText(null);
						//添加新内容
						etNewContent.append(builder);
						break;
					}
				}else{
					//先找到相应的指定位置的占位标识符
						if (desUri.equalsIgnoreCase(source)){
						//先删除S字符，完成S与spanS的剥离，再插入Span_S
						builder.delete(start, end);
						// Each type gets the same clickable span that its insertion created; faces
						// get a plain image span.
						if(isReLoading){
							switch(resType){
								case 159:
										//点击照片
										builder.insert(start, getClickImageSpanForPhoto(uri, source,this,159,noteId,etNewContent));
										break;
								case 826:
										//点击音乐
										builder.insert(start, getClickImageSpanForMusic(uri, source,this,826,noteId,etNewContent));
										break;
								case 593:
										//点击录音
										builder.insert(start, getClickImageSpanForRecord(uri, source,this,593,noteId,etNewContent));
										break;
								case 604:
										//点击视屏
										builder.insert(start, getClickImageSpanForVideo(uri, source,this,604,noteId,etNewContent));
										break;
								case 371:
										builder.insert(start, getClickImageSpanForHandwrite(uri, source,this,371,noteId,etNewContent));
										break;
								case 260:
										//点击涂鸦
										builder.insert(start, getClickImageSpanForPaint(uri, source,this,260,noteId,etNewContent));
										break;
								case 715:
								case 3260:
									//点击心情
									builder.insert(start, getImageSpanForHeart(uri, source,this,3260,noteId,etNewContent));
									break;
							}
						}else{
							if(null==bitmap){
								bitmap = getDefaultResIconFlag(resType);
							}
							//加载错误时，替换为错误图片
							ImageSpan errorSpan = new ImageSpan(bitmap);
							SpannableStringBuilder tempSpanBuilder = new SpannableStringBuilder();
							tempSpanBuilder.append(source);
							tempSpanBuilder.setSpan(errorSpan, 0, source.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							builder.insert(start, tempSpanBuilder);
						}
						//清空原有内容
						etNewContent.setText(null);
						//添加新内容
						etNewContent.append(builder);
						//插入即退出
						break;
					}
				}
			}
		}
	}
	
	
	
	/**
	 * 手写日记的点击事件
	 * @param uri	资源路径
	 */
	public SpannableStringBuilder getClickImageSpanForHandwrite(String uri,String source,NewDiaryActivity newDiaryActivity,int diaryMediaResourceTypeHandwriting,long noteId,EnterEditText etNewContent){
		// Delegates to getClickSpanForHand; the activity passed in is ignored in favour of this
		// one.
		SpannableStringBuilder builder = getClickSpanForHand(uri, source, this, diaryMediaResourceTypeHandwriting, noteId, etNewContent);
		return builder;
	}
	
	/**
	 * 心情图片的显示方式，不可点击
	 * @param uri	资源路径
	 */
	public SpannableStringBuilder getImageSpanForHeart(String uri,String source,NewDiaryActivity newDiaryActivity,int diaryMediaResourceTypeHeart,long noteId,EnterEditText etNewContent){
		// Faces get a plain image span, and tapping it does nothing.
		if(mClickableImageSpan == null)
			mClickableImageSpan = new ClickableImageSpan(this);
		SpannableStringBuilder builder =mClickableImageSpan.getImageSpanString(uri, source,this,diaryMediaResourceTypeHeart,noteId,etNewContent);
		return builder;
	}

	public SpannableStringBuilder getClickImageSpanForVideo(String uri, String source,NewDiaryActivity newDiaryActivity,
			final int diaryMediaResourceTypeVideo,final long noteId,EnterEditText etNewContent) {
		if(mClickableImageSpan == null)
			mClickableImageSpan = new ClickableImageSpan(this);
		
		// In review mode a tap plays the file as video/mp4.
		final String videoUri = uri;
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpanForVideo(
				uri, source,
				new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						if (!isEdit) {
							Intent mIntent = new Intent(Intent.ACTION_VIEW);
							mIntent.setDataAndType(
									Uri.parse(videoUri),
									"video/mp4");
							startActivity(mIntent);
						}
					}
				},this, diaryMediaResourceTypeVideo,noteId,etNewContent);
		return builder;
	}

	public SpannableStringBuilder getClickImageSpanForRecord(String uri,
			String source,NewDiaryActivity newDiaryActivity,
			final int diaryMediaResourceTypeRecord,
			final long noteId,EnterEditText etNewContent) {
		if(mClickableImageSpan == null)
			mClickableImageSpan = new ClickableImageSpan(this);
		
		final String tempUri = uri;
		// Uses the fixed record icon. In review mode a tap plays the file once external storage is
		// confirmed.
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpan(
				DEFAULT_RECODE_ICON_NAME, source, 
				new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						if (!isEdit) {
							if (!IOUtil.existSDCard()) {
								Toast.makeText(NewDiaryActivity.this,
										R.string.sdcardRem,
										3000).show();
							} else {
								Intent mIntent = new Intent(
										NewDiaryActivity.this,
										PlayActivity.class);
								mIntent.putExtra("musicUri",
										tempUri);
								startActivity(mIntent);
							}
						}
					}
				},this, diaryMediaResourceTypeRecord,noteId,etNewContent);
		return builder;
	}

	public SpannableStringBuilder getClickImageSpanForPaint(String uri,
			String source,NewDiaryActivity newDiaryActivity,
			final int diaryMediaResourceTypePaint,final long noteId
			,EnterEditText etNewContent) {
		// Delegates to getClickPaintSpan.
		SpannableStringBuilder builder = getClickPaintSpan(uri, source, this, diaryMediaResourceTypePaint, noteId,etNewContent);
		return builder;
	}

	public SpannableStringBuilder getClickImageSpanForMusic(String uri,
			String source,NewDiaryActivity newDiaryActivity,
			final int diaryMediaResourceTypeMusic,
			final long noteId,EnterEditText etNewContent) {
		if(mClickableImageSpan == null)
			mClickableImageSpan = new ClickableImageSpan(this);
		
		final String tempUri = uri;
		// Uses the fixed music icon; otherwise it works like record spans.
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpan(
				DEFAULT_MUSIC_ICON_NAME, source,
				new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						if (!isEdit) {
							if (!IOUtil.existSDCard()) {
								Toast.makeText(NewDiaryActivity.this,
										R.string.sdcardRem,
										3000).show();
							} else {
								Intent mIntent = new Intent(
										NewDiaryActivity.this,
										PlayActivity.class);
								mIntent.putExtra("musicUri",
										tempUri);
								startActivity(mIntent);
							}
						}
					}
				},this, diaryMediaResourceTypeMusic,noteId,etNewContent);
		return builder;
	}

	public SpannableStringBuilder getClickImageSpanForMap(String uri,
			String source, NewDiaryActivity newDiaryActivity,
			final int diaryMediaResourceTypeMap,
			final long noteId,EnterEditText etNewContent) {
		if(mClickableImageSpan == null)
			mClickableImageSpan = new ClickableImageSpan(this);
		
		final String mapUri = uri;
		// Rebuilt map span. Without the maps library a tap only shows a toast; in review mode it
		// opens the place view.
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpanForMap(
				mapUri, source,
				new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						if(!isSupportGoogleMapForApp())
						{
							Toast.makeText(NewDiaryActivity.this, R.string.not_support_google_map_rem_text,3000).show();
						}
						else
						{
							if (!isEdit) {
								Intent mIntent = new Intent(
										NewDiaryActivity.this,                               
							RichMediaMapShowActivity.class);
								
								// fields: [1] latitude, [2] longitude, [3] upper address, [4] lower address
								String[] arrs = source.substring(13, source.length()-9).split("&@&");
								// The array is logged by reference, not by content.
								Log.d("nanoha", "map click:" + arrs + " mapUri=" + mapUri);
								// The packed place comes from the span text, since uri is only the
								// map file. It needs a latitude and a longitude, or the tap does
								// nothing. For "x&@&31.2&@&121.5&@&Up&@&Down", index 1 is "31.2",
								// index 4 is "Down", and index 0 is never read.
								if(arrs.length >= 3)
								{
									String mapInfoAddressNameUp;
									String mapInfoAddressNameDown;
									String mapInfoLatitude;
									String mapInfoLongtitude;
									mapInfoLatitude = arrs[1];
									if (mapInfoLatitude == null) {
										mapInfoLatitude = "";
									}
									mapInfoLongtitude = arrs[2];
									if (mapInfoLongtitude == null) {
										mapInfoLongtitude = "";
									}
									mapInfoAddressNameUp = arrs.length > 3 ? arrs[3] : null;
									if (mapInfoAddressNameUp == null) {
										mapInfoAddressNameUp = "";
									}
									mapInfoAddressNameDown = arrs.length > 4 ? arrs[4] : null;
									if (mapInfoAddressNameDown == null) {
										mapInfoAddressNameDown = "";
									}
									mIntent.putExtra("mapInfoLatitude", mapInfoLatitude);
									mIntent.putExtra("mapInfoLongtitude", mapInfoLongtitude);
									mIntent.putExtra("mapInfoAddressNameUp", mapInfoAddressNameUp);
									mIntent.putExtra("mapInfoAddressNameDown", mapInfoAddressNameDown);
									startActivity(mIntent);
								}
							}
						}
					}
				},this, diaryMediaResourceTypeMap,noteId,etNewContent);
		return builder;
	}
	
	public static boolean isSupportGoogleMapForApp()
	{
		try
		{   
		  // Maps support is detected by loading the library class. Errors such as
		  // NoClassDefFoundError are caught as well, so any failure reports false.
		  Class.forName("com.google.android.maps.MapActivity");
		  return true;
		}
		catch( Exception e )
		{  
		}catch(Error error)
		{
		}
		return false;
	}
	
	/**
	 * Rebuilds media spans from pasted text for the current diary's note id (0 while there is no
	 * diary).
	 */
	@Override
	public SpannableStringBuilder pasteMediaText(CharSequence text) {
		if(mClickableImageSpan == null)
			mClickableImageSpan = new ClickableImageSpan(this);
		
		SpannableStringBuilder buidler = mClickableImageSpan.findAndSetImageSpanStringForReview(text.toString(),
				mOnEditStateChangeListener, 
				this,
				diary == null ? 0L : diary.getNoteID(),	etNewContent);
		return buidler;
	}
	
	@Override
	public void onIAPLoad(int type, boolean isEmpty) {
		// Each hint shows only when its favourites are empty and its favourites button is checked;
		// any other call hides it. Unknown types are ignored.
		switch (type) {
		case RES_TYPE_CARD:
			if(isEmpty && 
					btnFavHeart.isChecked())
			{
				tvDownCardRem.setVisibility(View.VISIBLE);
			}else
			{
				tvDownCardRem.setVisibility(View.GONE);
			}
			break;
		case RES_TYPE_FACE:
			if(isEmpty && 
					btnFavEmoj.isChecked())
			{
				tvDownEmojRem.setVisibility(View.VISIBLE);
			}else
			{
				tvDownEmojRem.setVisibility(View.GONE);
			}
			break;
		case RES_TYPE_WALLPAPER:
			if(isEmpty && 
					btnFavPaper.isChecked())
			{
				tvDownPaperRem.setVisibility(View.VISIBLE);
			}else
			{
				tvDownPaperRem.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	public class AutoSaveThread extends Thread
	{
		/**
		 * The loop runs until isGoingSave is cleared, auto-saving every 10 s. An interrupt only
		 * ends one sleep early.
		 */
		boolean isGoingSave = true;
		public void run()
		{
			while(isGoingSave)
			{
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
				autoSaveDiary();
			}
			super.run();
		}
	}
	
	/**
	 * Opens the next stored diary in a new review screen and closes this one. The row id comes
	 * from the intent, so a screen without a row id does not navigate. -1 from the database means
	 * there is no next diary, and a toast says so.
	 */
	private void showNextDiary() {
		FlurryAgent.logEvent("diary_edit_swipe_right");
		if(MomentsApplication.adapter == null)
		{
			MomentsApplication.adapter = new MyDataBaseAdapter(this);
			MomentsApplication.adapter.open();
		}
		long rowId = mIntent.getLongExtra(OLD_DIARY_ROW_ID, -1);
		if (rowId != -1) {
			long nextId = MomentsApplication.adapter.getNextDiaryRowId(
					NewDiaryActivity.this, rowId);
			if (nextId == -1)
				Toast.makeText(NewDiaryActivity.this, R.string.no_next_diary, Toast.LENGTH_SHORT)
						.show();
			else {
				Intent nextIntent = new Intent(NewDiaryActivity.this,
						NewDiaryActivity.class);
				nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				nextIntent.putExtra(DIARY_INIT_TYPE_KEY, DIARY_INIT_TYPE_REVIEW);
				nextIntent.putExtra(OLD_DIARY_ROW_ID, nextId);
				startActivity(nextIntent);
				finish();
				overridePendingTransition(R.anim.in_right_left,
						R.anim.out_right_left);
			}
		}
	}

	/**
	 * Opens the previous diary the same way, with the opposite slide.
	 */
	private void showPreDiary() {
		FlurryAgent.logEvent("diary_edit_swipe_left");
		if(MomentsApplication.adapter == null)
		{
			MomentsApplication.adapter = new MyDataBaseAdapter(this);
			MomentsApplication.adapter.open();
		}
		long rowId = mIntent.getLongExtra(OLD_DIARY_ROW_ID, -1);
		if (rowId != -1) {
			long preId = MomentsApplication.adapter.getPrevDiaryRowId(
					NewDiaryActivity.this, rowId);
			if (preId == -1)
				Toast.makeText(NewDiaryActivity.this, R.string.no_pre_diary,
						Toast.LENGTH_SHORT).show();
			else {
				Intent preIntent = new Intent(NewDiaryActivity.this,
						NewDiaryActivity.class);
				preIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				preIntent.putExtra(DIARY_INIT_TYPE_KEY, DIARY_INIT_TYPE_REVIEW);
				preIntent.putExtra(OLD_DIARY_ROW_ID, preId);
				startActivity(preIntent);
				finish();
				overridePendingTransition(R.anim.in_left_right,
						R.anim.out_left_right);
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A fling with more than 120 px of vertical travel is ignored, and so is one in edit mode
		// or one starting inside the sticker panel. Otherwise more than 120 px to the left opens
		// the next diary and more than 120 px to the right the previous one: a move of -200 in x
		// and 30 in y opens the next.
		int vy = (int) (e2.getY() - e1.getY());
		boolean result = false;
		if (vy < -120 || vy > 120) {
			return result;
		}

		// window coordinates of the heart settings panel, so swipes on it don't switch diaries
		if (heartRect == null && HeartSetLayout.getVisibility() == View.VISIBLE) {
			heartRect = new Rect();
			HeartSetLayout.getDrawingRect(heartRect);
			int[] location = new int[2];
			HeartSetLayout.getLocationInWindow(location);
			// Only the top and bottom edges are moved into window coordinates.
			heartRect.top += location[1];
			heartRect.bottom += location[1];
		}
		boolean isHeartFling = HeartSetLayout.getVisibility() == View.VISIBLE ? heartRect
				.contains((int) e1.getX(), (int) e1.getY()) : false;
		if (isEdit || isHeartFling) {
			return result;
		}
		
		int vx = (int) (e2.getX() - e1.getX());
		if (vx < -120) {
			result = true;
			showNextDiary();
		} else if (vx > 120) {
			result = true;
			showPreDiary();
		}
		return result;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * Stores the text quietly while editing. It skips review mode and an empty field, builds a
	 * default Diary when needed, then inserts (id -1) or updates the row as saveNewDiary does, but
	 * without a toast, a mode change or synchronisation. It returns true only when the database
	 * write succeeded, and then sets isResultOk.
	 */
	protected boolean autoSaveDiary(){
		if(!isEdit) return false;
		Log.d(TAG, "execute auto save.");
			
			final boolean isNewDiary = isNewDiary();
			
			SpannableStringBuilder builder = new SpannableStringBuilder(
					etNewContent.getText());
			// A span-free copy, so the marker text is what gets stored.
			builder.clearSpans();
			String content = builder.toString();
			if(content == null)
				content = "";
			
			if( "".equalsIgnoreCase(content)){
				Log.d(TAG, "execute auto save:false.");
				return false;
			}else{
				if(MomentsApplication.adapter == null)
				{
					MomentsApplication.adapter = new MyDataBaseAdapter(this);
					MomentsApplication.adapter.open();
				}
					
					Calendar cal = Calendar.getInstance();
					final String summary = getSummary(content);
					final long userId = getCurrentUserId();
					
						if(diary == null) {
							if(!isNewDiary) {
								Log.d(TAG, "execute auto save:false.");
								return false;
							}
							long createDate = cal.getTimeInMillis();
							long lastModify = 0;
							String group = CalendarUtil
									.getYearMonthForGroup(createDate);
							diary = new Diary(0, content,
									"0|fonts/snFontP2.TTF",
									-1,
									"fontColor", "card_none",
									MyDataBaseAdapter.OPERATION_NEED_SYN, // operation
									createDate / 1000, lastModify, userId, summary, group,
									"wallpaper_icon");

							diary.setResourceState(2200);
						}
						else
						{
							diary.setContent(content);
							diary.setUserId(userId);
							diary.setSummary(summary);
						}
					
					// If insertData returns -1, the id stays -1 and the next save tries to insert
					// again.
					if (-1 == diary.getId()) {
						diary.setVersion(-1);
						long tempId = MomentsApplication.adapter.insertData(diary);
						diary.setId(tempId);
						if (-1 != diary.getId()) {
							isResultOk = true;
							Log.d(TAG, "execute auto save:true.");
							return true;
						}
					} else {
						long lastModifyTime = getLastModifyTime();
						diary.setLastModified(lastModifyTime);
						if(GetLoginInfoHelper.isLogin(this))
						{
							diary.setUserId(OauthUtil.getUserID(this));
						}
						diary.setOperation(MyDataBaseAdapter.OPERATION_NEED_SYN);
						if (MomentsApplication.adapter.updateData(diary)) {
							isResultOk = true;
							Log.d(TAG, "execute auto save:true.");
							return true;
						}
					}
			}
			Log.d(TAG, "execute auto save:false.");
			return false;
	}
	
	
	protected void onStart() {
		super.onStart();
	};

	

	@Override
	protected void onResume() {
		super.onResume();
		if(saveText != null)
		{
			etNewContent.setText(saveText);
			Thread thread = new Thread(new UIUpdateThread());
			thread.start();
		}
	}
	@Override
	protected void onStop() {
		// Marks the span helper stopped and cancels every download task. It auto-saves when there
		// is something to save (autoSaveDiary itself skips review mode), then captures the text
		// for onResume.
		if(mClickableImageSpan != null)
			mClickableImageSpan.isOnStop = true;
		if(loadResTask != null)
		{
			for(LoadResAsynTask task : loadResTask)
			{
				task.cancel(true);
			}
		}
		if (isResultOk || isEdit) {
			Log.d(TAG, "onStop: auto save");
			autoSaveDiary();
		}
		saveText = etNewContent.getText();
		
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		if(loadResTask != null)
		{
			for(LoadResAsynTask task : loadResTask)
			{
				task.cancel(true);
			}
			loadResTask = null;
		}
		if(diaryContentBitmap != null)
		{
			Iterator<String> it = diaryContentBitmap.keySet().iterator();
			while(it.hasNext())
			{
				String key = it.next();
				Bitmap bm = diaryContentBitmap.get(key);
				if(bm != null && !bm.isRecycled())
				{
					bm.recycle();
				}
			}
			diaryContentBitmap.clear();
			diaryContentBitmap = null;
		}
		super.onDestroy();
		if (shareDialog != null && shareDialog.isShowing()) {
			shareDialog.dismiss();
			shareDialog = null;
		}
		Log.v("nanoha", "onDestory NewDiaryActivity");
		Util.unbindDrawables(findViewById(R.id.new_diary_root_layout));
		System.gc();
	}

	/**
	 * Keeps only the current sticker page and its neighbours filled. Moving forward fills the page
	 * after the new one, unless the new one is last, and empties the page before the old one;
	 * moving back does the reverse. With 4 pages, going from 1 to 2 fills page 3 with names 54 to
	 * 60 and empties page 0.
	 */
	private class SwipeImageLoader implements SwipeView.OnPageChangedListener {

		@Override
		public void onPageChanged(int oldPage, int newPage) {
			if (newPage > oldPage) {
				if (newPage != mSwipeView.getPageCount() - 1) {
					HeartGridView gvHeart = new HeartGridView(
							NewDiaryActivity.this);
					HeartImageAdapter adapter = new HeartImageAdapter(
							NewDiaryActivity.this, getImgList((newPage + 1)
									* 18,
									18));
					gvHeart.setAdapter(adapter);
					gvHeart.setOnItemClickListener(heartItemClickListener);
					((FrameLayout) mSwipeView.getChildContainer()
							.getChildAt(newPage + 1)).addView(gvHeart);
				}
				if (oldPage != 0) {
					((FrameLayout) mSwipeView.getChildContainer().getChildAt(
							oldPage - 1)).removeAllViews();
				}
			} else {
				if (newPage != 0) {
					HeartGridView gvHeart = new HeartGridView(
							NewDiaryActivity.this);
					HeartImageAdapter adapter = new HeartImageAdapter(
							NewDiaryActivity.this, getImgList((newPage - 1)
									* 18,
									18));
					gvHeart.setAdapter(adapter);
					gvHeart.setOnItemClickListener(heartItemClickListener);
					((FrameLayout) mSwipeView.getChildContainer()
							.getChildAt(newPage - 1)).addView(gvHeart);
				}
				if (oldPage != mSwipeView.getPageCount() - 1) {
					((FrameLayout) mSwipeView.getChildContainer().getChildAt(
							oldPage + 1)).removeAllViews();
				}
			}
		}
	}

	/**
	 * Same paging window for the default emoji set. It reads defaultEmojList and reloads it when
	 * null, and the pagers here use the one-argument constructor.
	 */
	protected class SwipeEmojImageLoader implements SwipeView.OnPageChangedListener {
		SwipeView currentSwipeView;

		public SwipeEmojImageLoader() {
			super();
			initWidth();
		}

		int width;
		private void initWidth(){
			width = getResources().getDrawable(R.drawable.face_model_width).getIntrinsicWidth();
		}
		public SwipeEmojImageLoader(SwipeView swipeView) {
			currentSwipeView = swipeView;
			initWidth();
		}

		@Override
		public void onPageChanged(int oldPage, int newPage) {
			if (newPage > oldPage) {
				if (newPage != currentSwipeView.getPageCount() - 1) {
					HeartGridView gvEmoj = new HeartGridView(NewDiaryActivity.this); 
					if(defaultEmojList==null){
						defaultEmojList = EmojHelper.getDefaultEmojList(NewDiaryActivity.this);
					}
					EmojImageAdapter adapter = new EmojImageAdapter(NewDiaryActivity.this, getEmojList(defaultEmojList, (newPage + 1)* 18,
									18));
					adapter.setWidth(width);
					gvEmoj.setAdapter(adapter);
					gvEmoj.setOnItemClickListener(faceItemClickListener);
					((LinearLayout)currentSwipeView.getChildContainer().getChildAt(newPage + 1)).addView(gvEmoj);
				}
				if (oldPage != 0) {
					((LinearLayout)currentSwipeView.getChildContainer().getChildAt(oldPage - 1)).removeAllViews();
				}
			} else {
				if (newPage != 0) {
					HeartGridView gvHeart = new HeartGridView(
							NewDiaryActivity.this);
					if(defaultEmojList==null){
						defaultEmojList = EmojHelper.getDefaultEmojList(NewDiaryActivity.this);
					}
					EmojImageAdapter adapter = new EmojImageAdapter(NewDiaryActivity.this, getEmojList(defaultEmojList, (newPage - 1)
									* 18,
									18));
					adapter.setWidth(width);
					gvHeart.setAdapter(adapter);
					gvHeart.setOnItemClickListener(faceItemClickListener);
					((LinearLayout)currentSwipeView.getChildContainer().getChildAt(newPage - 1)).addView(gvHeart);
				}
				if (oldPage != currentSwipeView.getPageCount() - 1) {
					((LinearLayout)currentSwipeView.getChildContainer().getChildAt(oldPage + 1)).removeAllViews();
				}
			}
		}
	}

	/**
	 * Same paging window for the normal emoji set, using emojItemClickListener and 8 px row
	 * spacing.
	 */
	protected class SwipeNormalEmojImageLoader implements SwipeView.OnPageChangedListener {
		SwipeView currentSwipeView;

		public SwipeNormalEmojImageLoader() {
			super();
			initWidth();
		}
		int width;
		private void initWidth(){
			width = getResources().getDrawable(R.drawable.face_model_width).getIntrinsicWidth();
		}
		public SwipeNormalEmojImageLoader(SwipeView swipeView) {
			currentSwipeView = swipeView;
			initWidth();
		}

		@Override
		public void onPageChanged(int oldPage, int newPage) {
			if (newPage > oldPage) {
				if (newPage != currentSwipeView.getPageCount() - 1) {
					HeartGridView gvEmoj = new HeartGridView(
							NewDiaryActivity.this);
					gvEmoj.setVerticalSpacing(8);
					if(normalEmojList==null){
						normalEmojList = EmojHelper.getNormalEmojList(NewDiaryActivity.this);
					}
					EmojImageAdapter adapter = new EmojImageAdapter(NewDiaryActivity.this, getEmojList(normalEmojList, (newPage + 1)
									* 18,
									18));
					adapter.setWidth(width);
					gvEmoj.setAdapter(adapter);
					gvEmoj.setOnItemClickListener(emojItemClickListener);
					((LinearLayout)currentSwipeView.getChildContainer()
							.getChildAt(newPage + 1)).addView(gvEmoj);
				}
				if (oldPage != 0) {
					((LinearLayout)currentSwipeView.getChildContainer().getChildAt(
							oldPage - 1)).removeAllViews();
				}
			} else {
				if (newPage != 0) {
					HeartGridView gvHeart = new HeartGridView(
							NewDiaryActivity.this);
					gvHeart.setVerticalSpacing(8);
					if(normalEmojList==null){
						normalEmojList = EmojHelper.getNormalEmojList(NewDiaryActivity.this);
					}
					EmojImageAdapter adapter = new EmojImageAdapter(NewDiaryActivity.this, getEmojList(normalEmojList, (newPage - 1)
									* 18,
									18));
					adapter.setWidth(width);
					gvHeart.setAdapter(adapter);
					gvHeart.setOnItemClickListener(emojItemClickListener);
					((LinearLayout)currentSwipeView.getChildContainer().getChildAt(
							newPage - 1)).addView(gvHeart);
				}
				if (oldPage != currentSwipeView.getPageCount() - 1) {
					((LinearLayout)currentSwipeView.getChildContainer().getChildAt(oldPage + 1))
							.removeAllViews();
				}
			}
		}
	}

	/**
	 * Same paging window for favourite cards, using cardItemClickListener and the face_none cell
	 * width.
	 */
	protected class SwipeFavHeartImageLoader implements
			SwipeView.OnPageChangedListener {
		SwipeView currentSwipeView;

		public SwipeFavHeartImageLoader() {
			super();
			initWidth();
		}
		int width;
		private void initWidth(){
			width = getResources().getDrawable(R.drawable.face_none).getIntrinsicWidth();
		}
		public SwipeFavHeartImageLoader(SwipeView swipeView) {
			currentSwipeView = swipeView;
			initWidth();
		}

		@Override
		public void onPageChanged(int oldPage, int newPage) {
			if (newPage > oldPage) {
				if (newPage != currentSwipeView.getPageCount() - 1) {
					HeartGridView gvEmoj = new HeartGridView(
							NewDiaryActivity.this);
					gvEmoj.setVerticalSpacing(8);
					if(favHeartList==null){
						favHeartList = HeartHelper.getFavHeartList(NewDiaryActivity.this,  mHandler);
					}
					EmojImageAdapter adapter = new EmojImageAdapter(
							NewDiaryActivity.this, getEmojList(favHeartList, (newPage + 1)
									* 18,
									18));
					adapter.setWidth(width);
					gvEmoj.setAdapter(adapter);
					gvEmoj.setOnItemClickListener(cardItemClickListener);
					((LinearLayout)currentSwipeView.getChildContainer()
							.getChildAt(newPage + 1)).addView(gvEmoj);
				}
				if (oldPage != 0) {
					((LinearLayout)currentSwipeView.getChildContainer().getChildAt(
							oldPage - 1)).removeAllViews();
				}
			} else {
				if (newPage != 0) {
					HeartGridView gvHeart = new HeartGridView(
							NewDiaryActivity.this);
					gvHeart.setVerticalSpacing(8);
					if(favHeartList==null){
						favHeartList = HeartHelper.getFavHeartList(NewDiaryActivity.this,  mHandler);
					}
					EmojImageAdapter adapter = new EmojImageAdapter(NewDiaryActivity.this,getEmojList(favHeartList, (newPage - 1)
									* 18,
									18));
					adapter.setWidth(width);
					gvHeart.setAdapter(adapter);
					gvHeart.setOnItemClickListener(cardItemClickListener);
					((LinearLayout)currentSwipeView.getChildContainer().getChildAt(newPage - 1)).addView(gvHeart);
				}
				// On a backward move, a missing page container is skipped instead of emptied.
				if (oldPage != currentSwipeView.getPageCount() - 1) {
					LinearLayout cView = (LinearLayout)currentSwipeView.getChildContainer().getChildAt((oldPage + 1));
					if(cView!=null) cView.removeAllViews();
				}
			}
		}
	}

	/**
	 * Same paging window, filling favEmojList from the favourite emoji list and using
	 * faceItemClickListener.
	 */
	protected class SwipeFavEmojImageLoader implements
			SwipeView.OnPageChangedListener {
		SwipeView currentSwipeView;

		public SwipeFavEmojImageLoader() {
			super();
			initWidth();
		}
		int width;
		private void initWidth(){
			width = getResources().getDrawable(R.drawable.face_model_width).getIntrinsicWidth();
		}
		public SwipeFavEmojImageLoader(SwipeView swipeView) {
			currentSwipeView = swipeView;
			initWidth();
		}

		@Override
		public void onPageChanged(int oldPage, int newPage) {
			if (newPage > oldPage) {
				if (newPage != currentSwipeView.getPageCount() - 1) {
					HeartGridView gvEmoj = new HeartGridView(
							NewDiaryActivity.this);
					gvEmoj.setVerticalSpacing(8);
					if(favEmojList==null){
						favEmojList = EmojHelper.getFavEmojList(NewDiaryActivity.this, mHandler);
					}
					EmojImageAdapter adapter = new EmojImageAdapter(
							NewDiaryActivity.this, getEmojList(favEmojList, (newPage + 1)
									* 18,
									18));
					adapter.setWidth(width);
					gvEmoj.setAdapter(adapter);
					gvEmoj.setOnItemClickListener(faceItemClickListener);
					((LinearLayout)currentSwipeView.getChildContainer()
							.getChildAt(newPage + 1)).addView(gvEmoj);
				}
				if (oldPage != 0) {
					((LinearLayout)currentSwipeView.getChildContainer().getChildAt(
							oldPage - 1)).removeAllViews();
				}
			} else {
				if (newPage != 0) {
					HeartGridView gvHeart = new HeartGridView(
							NewDiaryActivity.this);
					gvHeart.setVerticalSpacing(8);
					if(favEmojList==null){
						favEmojList = EmojHelper.getFavEmojList(NewDiaryActivity.this, mHandler);
					}
					EmojImageAdapter adapter = new EmojImageAdapter(NewDiaryActivity.this,getEmojList(favEmojList, (newPage - 1)
									* 18,
									18));
					adapter.setWidth(width);
					gvHeart.setAdapter(adapter);
					gvHeart.setOnItemClickListener(faceItemClickListener);
					((LinearLayout)currentSwipeView.getChildContainer().getChildAt(newPage - 1)).addView(gvHeart);
				}
				if (oldPage != currentSwipeView.getPageCount() - 1) {
					LinearLayout cView = (LinearLayout)currentSwipeView.getChildContainer().getChildAt((oldPage + 1));
					if(cView!=null) cView.removeAllViews();
				}
			}
		}
	}
	
	/**
	 * Posts to mHandler so that invalidate runs on that handler's thread, whichever thread calls
	 * run().
	 * Runs off the UI thread and only posts an invalidate of etNewContent back through mHandler.
	 * The background thread does not touch the view itself; it posts the invalidate through
	 * mHandler.
	 */
	class UIUpdateThread implements Runnable {
		// 创建一个runnable，使用handler的post方法，将这个runnable加入到消息队列中
		Runnable mUpdateResults = new Runnable() {
			public void run() {
				etNewContent.invalidate();
			}
		};

		/**
		 * Only queues the invalidate on mHandler and does no other work.
		 */
		public void run() {
			mHandler.post(mUpdateResults);
		}
	}
	/************************** 资源文件加载 ***************************/

	class LoadResAsynTask extends AsyncTask<String, Integer ,Boolean> {
		/**
		 * Downloads one missing file into basicPath. For card, face and paper types it comes from
		 * the purchased-resource store, and for other media from the diary's own resources by note
		 * id. fileName and basicPath also let replaceSpanForDiaryContent rebuild the marker.
		 */
		private int type;
		private long noteId;//对应日记的ID
		private String fileName;
		private String basicPath;
		
		public LoadResAsynTask(int type, long noteId, String fileName,String basicPath) {
			super();
			this.type = type;
			this.noteId = noteId;
			this.fileName = fileName;
			this.basicPath = basicPath;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			InputStream in = null;
			ServerNoteService sns = new ServerNoteServiceImpl();
			String accessToken = OauthUtil.getOauthAccessToken(NewDiaryActivity.this);
			// For these four types, the server path is a store number, then basicPath relative to
			// the local store folder for that number, then the file name. For basicPath
			// getIAPSaveDir(3) + "/packA" and fileName "x.png", type 3260 gives "3/packA/x.png".
			if(type==3260||type==1048||type==2159||type==2260){
				String resPath = null;
				if(type==3260){
					String iapHeartPath = IOUtil.getIAPSaveDir(3);
					try{
						// A basicPath shorter than the store folder makes substring throw, and the
						// task fails.
						resPath = basicPath.substring(iapHeartPath.length()+1, basicPath.length());
					}catch (Exception e) {
						return false;
					}
					resPath = 3 + File.separator + resPath;
				}else if(type==1048){
					String iapCardPath = IOUtil.getIAPSaveDir(2);
					try{
						resPath = basicPath.substring(iapCardPath.length()+1, basicPath.length());
					}catch (Exception e) {
						return false;
					}
					resPath = 2 + File.separator + resPath;
				}else if(type==2159||type==2260){
					String iapPaperPath = IOUtil.getIAPSaveDir(4);
					try{
						resPath = basicPath.substring(iapPaperPath.length()+1, basicPath.length());
					}catch (Exception e) {
						return false;
					}
					resPath = 4 + File.separator + resPath;
				}
				resPath = resPath + File.separator + fileName;
				try {
					in = sns.downloadIAPResourceForDiary(NewDiaryActivity.this,-1, -1, null, resPath, accessToken);
				} catch (Exception e) {
				}
			}else{
				// Other media are fetched by note id and file name; a failure leaves the stream
				// null.
				try {
					in = sns.getResources(NewDiaryActivity.this, accessToken, noteId, fileName);
				} catch (Exception e) {
				}
			}
			// Nothing is saved unless there is both a stream and a target directory; a stream
			// that is not saved is closed.
			if(in!=null&&!StringUtils.isEmpty(basicPath)){
				return IOUtil.saveResourceToSpecialDir(in,basicPath,fileName);
			}
			try {
				if(in!=null) in.close();
			} catch (IOException e) {
			}
			return false;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		/**
		 * Runs on the UI thread. A failed task gets its type's error image and joins
		 * failLoadResTaskList; for papers and heart cards it stops there, still listed in
		 * loadResTask. Otherwise the span is rebuilt, the task is unlisted, and the diary's
		 * resource state is set to 2100 when everything is complete or 2000 when not, then written
		 * to the database.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			Bitmap bitmap = null;
			if(!result){//资源加载失败！
				bitmap = getDefaultResIconFlag(type);
				if(failLoadResTaskList==null) failLoadResTaskList = new ArrayList<LoadResAsynTask>();
				failLoadResTaskList.add(this);
				if(type==2159||type==2260||type==1048){
					//不显示错误信息
					return ;
				}
			}
			replaceSpanForDiaryContent(type,result,fileName,basicPath,bitmap,noteId);
			super.onPostExecute(result);
			loadResTask.remove(this);
			if(failLoadResTaskList!=null&&failLoadResTaskList.size()>0){
				isAllResourceLoadComplete = false;
			}
			
			if(diary!=null){
				// isAllResourceLoadComplete is never set back to true, so once anything has failed
				// or been marked incomplete, each later task writes 2000.
				diary.setResourceState(isAllResourceLoadComplete?2100:2000);
				if(MomentsApplication.adapter==null){//避免为null!
					MomentsApplication.adapter = new MyDataBaseAdapter(NewDiaryActivity.this);
					MomentsApplication.adapter.open();
				}
				long rowId = -1;
				int synState = 2200;
				if(diary!=null){
					rowId = diary.getId();
					synState = diary.getResourceState();
				}
				MomentsApplication.adapter.updateResourceSynState(rowId, synState);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
	}
	
	/************************ 资源文件结束 *******************************/
}
