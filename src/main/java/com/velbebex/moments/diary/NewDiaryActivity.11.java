package com.velbebex.moments.diary;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.MomentsApplication;
import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.media.PlayActivity;
import com.velbebex.moments.util.CalendarUtil;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.Util;
import com.velbebex.moments.widget.ClickableImageSpan;
import com.velbebex.moments.widget.ClipListener;
import com.velbebex.moments.widget.EnterEditText;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Screen for writing or viewing one diary entry. isEdit decides whether taps on media spans open
 * players and whether horizontal swipes move to a neighbouring entry.
 */
@SuppressLint("HandlerLeak")
public class NewDiaryActivity extends BaseActivity implements AsynLoadDiaryResource
,ClipListener , OnIAPLoadListener,GestureDetector.OnGestureListener{
	EnterEditText etNewContent;
	boolean isResultOk =false;
	SpannableStringBuilder builder;
	Diary diary;
	Map<String, Bitmap> diaryContentBitmap;

	boolean isEdit = true;
	
	Intent mIntent;
	
	RadioButton btnFavHeart;
	RadioButton btnFavEmoj;
	RadioButton btnFavPaper;
	
	LinearLayout HeartSetLayout;
	TextView tvDownCardRem;
	TextView tvDownEmojRem;
	TextView tvDownPaperRem; 
	
	
	/**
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

	
	private ShareWaitDialog shareDialog;




	private List<LoadResAsynTask> loadResTask;
	
	Rect heartRect;
	
	/**
	 * The background thread does not touch the view itself; it posts the invalidate through
	 * mHandler.
	 */
	class UIUpdateThread implements Runnable {
		Runnable mUpdateResults = new Runnable() {
			public void run() {
				etNewContent.invalidate();
			}
		};
		
		public void run() {
			mHandler.post(mUpdateResults);
		}
	}
	
	ClickableImageSpan mClickableImageSpan;
	public SpannableStringBuilder getClickImageSpanForVideo(String uri, String source,NewDiaryActivity eActivity,
			final int diaryMediaResourceTypeVideo,final long noteId,EnterEditText etNewContent) {
		// One ClickableImageSpan is created lazily and shared by every media-span builder and by
		// paste handling.
		if(mClickableImageSpan == null)
			mClickableImageSpan = new ClickableImageSpan(this);
		
		final String videoUri = uri;
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpanForVideo(
				uri, source,
				new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						// Media taps act only in view mode; while editing, a tap on the span does
						// nothing.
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
			String source,NewDiaryActivity NewDiaryActivity,
			final int diaryMediaResourceTypeRecord,
			final long noteId,EnterEditText etNewContent) {
		if(mClickableImageSpan == null)
			mClickableImageSpan = new ClickableImageSpan(this);
		
		final String tempUri = uri;
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpan(
				"media_record_2", source, 
				new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						if (!isEdit) {
							// Record playback needs the SD card, so a toast is shown instead when
							// it is absent.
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
			String source,NewDiaryActivity NewDiaryActivity,
			final int diaryMediaResourceTypePaint,final long noteId
			,EnterEditText etNewContent) {
		SpannableStringBuilder builder = getClickPaintSpan(uri, source, this, diaryMediaResourceTypePaint, noteId,etNewContent);
		return builder;
	}

	public SpannableStringBuilder getClickImageSpanForMusic(String uri,
			String source,NewDiaryActivity NewDiaryActivity,
			final int diaryMediaResourceTypeMusic,
			final long noteId,EnterEditText etNewContent) {
		if(mClickableImageSpan == null)
			mClickableImageSpan = new ClickableImageSpan(this);
		
		final String tempUri = uri;
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpan(
				"media_music_2", source,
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
			String source, NewDiaryActivity NewDiaryActivity,
			final int diaryMediaResourceTypeMap,
			final long noteId,EnterEditText etNewContent) {
		if(mClickableImageSpan == null)
			mClickableImageSpan = new ClickableImageSpan(this);
		
		final String mapUri = uri;
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpanForMap(
				mapUri, source,
				new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						// The Maps check runs before the edit check, so the toast appears in edit
						// mode too.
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
								String[] arrs = mapUri.split("&@&");
								Log.d("nanoha", "map click:" + arrs + " mapUri=" + mapUri);
								// The map uri needs at least four "&@&" fields, or the tap does
								// nothing. For "x&@&31.2&@&121.5&@&Up&@&Down", index 1 is "31.2",
								// index 4 is "Down", and index 0 is never read.
								if(arrs.length >= 4)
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
	
	/**
	 * Probes for the Maps library by loading its class. A missing library can raise a checked
	 * exception or a linkage Error, so both are caught and mean false.
	 */
	public static boolean isSupportGoogleMapForApp()
	{
		try
		{   
		  Class.forName("com.google.android.maps.MapActivity");
		  return true;
		}
		catch( Exception ee )
		{  
		}catch(Error re)
		{
		}
		return false;
	}
	
	/**
	 * Rebuilds media spans from pasted text for the current diary's note id, so diary must already
	 * be set.
	 */
	@Override
	public SpannableStringBuilder pasteMediaText(CharSequence text) {
		if(mClickableImageSpan == null)
			mClickableImageSpan = new ClickableImageSpan(this);
		
		SpannableStringBuilder buidler = mClickableImageSpan.findAndSetImageSpanStringForReview(text.toString(),
				mOnEditStateChangeListener, 
				this,
				diary.getNoteID(),	etNewContent);
		return buidler;
	}
	
	/**
	 * Types 2, 3 and 4 belong to the heart, emoji and paper tabs. The download hint shows only
	 * when that list is empty and its tab is checked; other types are ignored.
	 */
	@Override
	public void onIAPLoad(int type, boolean isEmpty) {
		switch (type) {
		case 2:
			if(isEmpty && 
					btnFavHeart.isChecked())
			{
				tvDownCardRem.setVisibility(View.VISIBLE);
			}else
			{
				tvDownCardRem.setVisibility(View.GONE);
			}
			break;
		case 3:
			if(isEmpty && 
					btnFavEmoj.isChecked())
			{
				tvDownEmojRem.setVisibility(View.VISIBLE);
			}else
			{
				tvDownEmojRem.setVisibility(View.GONE);
			}
			break;
		case 4:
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

	Editable saveText;

	/**
	 * Calls autoSaveDiary every 10 seconds on this background thread. An interrupt only ends the
	 * sleep early; the loop stops only when isGoingSave is false, checked after each save.
	 */
	public class AutoSaveThread extends Thread
	{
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
	
	private void showNextDiary() {
		FlurryAgent.logEvent("diary_edit_swipe_right");
		if(MomentsApplication.adapter == null)
		{
			MomentsApplication.adapter = new MyDataBaseAdapter(this);
			MomentsApplication.adapter.open();
		}
		// rowId -1 means the entry was not opened from a stored row, so swiping does nothing.
		long rowId = mIntent.getLongExtra("rowId", -1);
		if (rowId != -1) {
			long nextId = MomentsApplication.adapter.getNextDiaryRowId(
					NewDiaryActivity.this, rowId);
			if (nextId == -1)
				Toast.makeText(NewDiaryActivity.this, R.string.no_next_diary, Toast.LENGTH_SHORT)
						.show();
			else {
				// The neighbour is opened as a fresh instance and this one finishes; a neighbour
				// id of -1 means no further entry and only shows a toast.
				Intent nextIntent = new Intent(NewDiaryActivity.this,
						NewDiaryActivity.class);
				nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				nextIntent.putExtra("diaryInitTypeKey", 395);
				nextIntent.putExtra("rowId", nextId);
				startActivity(nextIntent);
				finish();
				overridePendingTransition(R.anim.in_right_left,
						R.anim.out_right_left);
			}
		}
	}

	private void showPreDiary() {
		FlurryAgent.logEvent("diary_edit_swipe_left");
		if(MomentsApplication.adapter == null)
		{
			MomentsApplication.adapter = new MyDataBaseAdapter(this);
			MomentsApplication.adapter.open();
		}
		long rowId = mIntent.getLongExtra("rowId", -1);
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
				preIntent.putExtra("diaryInitTypeKey", 395);
				preIntent.putExtra("rowId", preId);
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
		// A vertical travel over 120 px makes this a vertical gesture, never a diary switch.
		int vy = (int) (e2.getY() - e1.getY());
		boolean result = false;
		if (vy < -120 || vy > 120) {
			return result;
		}

		// window coordinates of the heart settings panel, so swipes on it don't switch diaries
		if (heartRect == null && HeartSetLayout.getVisibility() == View.VISIBLE) {
			// Computed once and cached; only the vertical window offset is added to the drawing
			// rect.
			heartRect = new Rect();
			HeartSetLayout.getDrawingRect(heartRect);
			int[] location = new int[2];
			HeartSetLayout.getLocationInWindow(location);
			heartRect.top += location[1];
			heartRect.bottom += location[1];
		}
		boolean isHeartFling = HeartSetLayout.getVisibility() == View.VISIBLE ? heartRect
				.contains((int) e1.getX(), (int) e1.getY()) : false;
		// Swipes are ignored while editing or when they start on the heart panel.
		if (isEdit || isHeartFling) {
			return result;
		}
		
		int vx = (int) (e2.getX() - e1.getX());
		// Left swipe of over 120 px goes to the next entry, right swipe to the previous.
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
	 * Returns true only when the entry was stored. It saves nothing when not editing, when the
	 * text is empty, or when there is no diary and the entry is not new.
	 */
	protected boolean autoSaveDiary(){
		if(!isEdit) return false;
		Log.d("NewDiaryActivity", "execute auto save.");
			
			final boolean isNewDiary = isNewDiary();
			
			SpannableStringBuilder builder = new SpannableStringBuilder(
					etNewContent.getText());
			builder.clearSpans();
			String content = builder.toString();
			if(content == null)
				content = "";
			
			if( "".equalsIgnoreCase(content)){
				Log.d("NewDiaryActivity", "execute auto save:false.");
				return false;
			}else{
				// The shared adapter is opened lazily here, as in the swipe handlers.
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
								Log.d("NewDiaryActivity", "execute auto save:false.");
								return false;
							}
							long createDate = cal.getTimeInMillis();
							long lastModify = 0;
							String group = CalendarUtil
									.getYearMonthForGroup(createDate);
							// Creation time is stored in seconds: 1,700,000,000,123 ms becomes
							// 1,700,000,000.
							diary = new Diary(0, content,
									"0|fonts/snFontP2.TTF",
									Color.WHITE,
									"fontColor", "card_none",
									1361, // operation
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
					
					// Id -1 means the entry has no database row yet. insertData returns -1 on
					// failure, leaving isResultOk unchanged.
					if (-1 == diary.getId()) {
						diary.setVersion(-1);
						long tempId = MomentsApplication.adapter.insertData(diary);
						diary.setId(tempId);
						if (-1 != diary.getId()) {
							isResultOk = true;
							Log.d("NewDiaryActivity", "execute auto save:true.");
							return true;
						}
					} else {
						long lastModifyTime = getLastModifyTime();
						diary.setLastModified(lastModifyTime);
						// A logged-in account's id overrides the id set above before updating.
						if(GetLoginInfoHelper.isLogin(this))
						{
							diary.setUserId(OauthUtil.getUserID(this));
						}
						diary.setOperation(1361);
						if (MomentsApplication.adapter.updateData(diary)) {
							isResultOk = true;
							Log.d("NewDiaryActivity", "execute auto save:true.");
							return true;
						}
					}
			}
			Log.d("NewDiaryActivity", "execute auto save:false.");
			return false;
	}
	
	
	protected void onStart() {
		super.onStart();
	};

	

	@Override
	protected void onResume() {
		super.onResume();
		// Restores the text captured in onStop, then forces a redraw so image spans repaint.
		if(saveText != null)
		{
			etNewContent.setText(saveText);
			Thread thread = new Thread(new UIUpdateThread());
			thread.start();
		}
	}
	@Override
	protected void onStop() {
		if(mClickableImageSpan != null)
			mClickableImageSpan.isOnStop = true;
		// Resource loads are cancelled before the final save so they stop touching the text.
		if(loadResTask != null)
		{
			for(LoadResAsynTask task : loadResTask)
			{
				task.cancel(true);
			}
		}
		// autoSaveDiary itself returns at once when not editing.
		if (isResultOk || isEdit) {
			Log.d("NewDiaryActivity", "onStop: auto save");
			autoSaveDiary();
		}
		// Captured for onResume to put back into the editor.
		saveText = etNewContent.getText();
		
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// Tasks are cancelled and the list dropped so no load runs against the destroyed screen.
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
				// Bitmaps already recycled elsewhere are skipped; the map is then cleared and
				// released.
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
		// Drawables are unbound from the root layout before requesting a collection.
		Util.unbindDrawables(findViewById(R.id.new_diary_root_layout));
		System.gc();
	}
	

}
