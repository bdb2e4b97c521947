package com.velbebex.moments.diary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.iap.EmojHelper;
import com.velbebex.moments.iap.HeartHelper;
import com.velbebex.moments.paint.HandWritingEditActivity;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.StringUtils;
import com.velbebex.moments.widget.ClickableImageSpan;
import com.velbebex.moments.widget.ClipListener;
import com.velbebex.moments.widget.EnterEditText;
import com.velbebex.moments.widget.HeartGridView;
import com.velbebex.moments.widget.HorizontalListView;
import com.velbebex.moments.widget.MyPageControl;

import java.io.File;
import java.util.List;
import uk.co.jasonfry.android.tools.ui.SwipeView;

@SuppressLint("HandlerLeak")
public class NewDiaryActivity extends BaseActivity implements AsynLoadDiaryResource, ClipListener, OnIAPLoadListener, GestureDetector.OnGestureListener {

	/**
	 * 頁面中的input映射
	 */
	EnterEditText etNewContent;

	ClickableImageSpan mClickableImageSpan;

	SwipeView favEmojSwipeView;
	MyPageControl favEmojPageControl;
	SwipeView favHeartSwipeView;
	MyPageControl favHeartPageControl;

	List<String> favEmojList;
	List<String> favHeartList;

	HorizontalListView favPaperLV;
	PaperHorizontalLVAdapter favPaperAdapter;

	InputMethodManager imm;

	/**
	 * 新建日记
	 */
	Diary diary;

	Intent mIntent;

	boolean isEdit = true;
	Editable saveText;

	SpannableStringBuilder builder;

	private boolean isAllResourceLoadComplete = true;

	/**
	 * Runs off the UI thread and only posts an invalidate of etNewContent back through mHandler.
	 */
	class UIUpdateThread implements Runnable{
		Runnable mUpdateResults = new Runnable() {
			public void run() 
			{
				etNewContent.invalidate();
			}
		};

		public void run()
		{
			mHandler.post(mUpdateResults);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any saved text is dropped whenever a result comes back.
		saveText=null;
		// Stays 0 while no diary object exists yet.
		long noteId = 0L;
		if (diary != null)
		{
			noteId = diary.getNoteID();
		}
		if (requestCode == 125)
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
		else if (requestCode == 425)
		{//同音乐接口
			if (resultCode == Activity.RESULT_OK) 
			{
				if (data == null || data.getExtras() == null)
				{
					return;
				}
				String musicUri = data.getExtras().getString("musicUri");
				if (!StringUtils.isEmpty(musicUri))
				{//音乐
					onClick_RandomInsertMusic(musicUri, "[moments_music_"+musicUri+"_moments]", this, 593, noteId, etNewContent);
				}
				else
				{//录音
					String recordUri = data.getExtras().getString("recordUri");
					onClick_RandomInsertRecord(recordUri, "[moments_record_"+recordUri+"_moments]", this, 593, noteId, etNewContent);
				}
			}
		}
		else if (requestCode == 325)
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
		else if (requestCode == 600)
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
		else if (requestCode == 500)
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
				StringBuffer buff = new StringBuffer(mapUri);
				// Packs the map result as mapUri&@&lat&@&lng&@&addressUp&@&addressDown, with null
				// parts written as empty. This keeps field positions fixed for the split done when
				// the span is clicked.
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

		else if (requestCode == 1000)
		{
			Log.d("nanoha","activity result:SHARE_TYPE_EMAIL");
			// After returning from the share screen, focus and the soft keyboard come back only
			// when imm has been set.
			if (imm != null)
			{
				etNewContent.requestFocus();
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		else if (requestCode == 931)
		{//收藏背景
			if (resultCode == Activity.RESULT_OK) 
			{
				String path = null;
				//获取当前选中的item的Id
				if (favPaperAdapter.getSelectPosition() !=-1)
				{
					// Read the selected path before the adapter list is replaced, because the
					// position refers to the old list.
					path = (String) favPaperAdapter.getImgIds().get(favPaperAdapter.getSelectPosition());
				}
				//重新获取收藏的背景列表
				List<String> paperList = PaperHelper.getFavPaperIds(this, mHandler);
				//重新更新
				favPaperAdapter.setImgIds(paperList);
				//再将选中id恢复
				int i=-1;
				// Restores the selection by matching the old path case-insensitively in the new
				// list. If it is not found, or the old path was null, the last iteration sets the
				// selection to -1.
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
					// The adapter is notified only while the paper list is visible.
					favPaperAdapter.notifyDataSetChanged();
				}
			}
		}
		else if (requestCode == 409)
		{//收藏表情
			if (resultCode == Activity.RESULT_OK) 
			{
				List<String> emojList = EmojHelper.getFavEmojList(this,mHandler);
				if (favEmojList == null)
				{
					// On the first load the returned list is kept as is. After that its contents
					// are replaced in place, so anything holding this list object sees the new
					// items.
					favEmojList = emojList;
				}
				else
				{//替换List中的内容
					favEmojList.clear();
					favEmojList.addAll(emojList);
				}
				// The cached pages and the page control are cleared before rebuilding, so old
				// pages are not left next to the new ones.
				releaseSwipeViewCache(favEmojSwipeView);
				favEmojSwipeView.getChildContainer().removeAllViews();
				favEmojPageControl.reset();

				int pageNum = 0;
				// Page count is the ceiling of size / 18: 0 items give 0 pages, 18 give 1 and 19
				// give 2.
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

				// Only pages 0 and 1 get a grid here. Any later page containers are added empty
				// before the page-change listener is attached.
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
						HeartGridView gvEmoj11 = new HeartGridView(this);
						gvEmoj11.setVerticalSpacing(8);
						EmojImageAdapter adapter1 = new EmojImageAdapter(this, getEmojList(favEmojList, 18, 18));
						adapter1.setWidth(defaultEmojWidth);
						gvEmoj11.setAdapter(adapter1);
						gvEmoj11.setOnItemClickListener(faceItemClickListener);
						((LinearLayout)favEmojSwipeView.getChildContainer().getChildAt(1)).addView(gvEmoj11);
					}

					//设置加载监听器
					SwipeFavEmojImageLoader mSwipeFavEmojImageLoader = new SwipeFavEmojImageLoader(favEmojSwipeView);
					favEmojSwipeView.setOnPageChangedListener(mSwipeFavEmojImageLoader);
					// The second argument is true only when the favourite list produced no pages.
					onIAPLoad(3, false);
				}
				else
				{
					onIAPLoad(3, true);
				}
				//绑定pagecontrol
				favEmojSwipeView.setPageControl(favEmojPageControl);
				//默认是第一屏
				if (pageNum>0)
				{
					// Scrolling to the first page happens only when at least one page exists.
					favEmojSwipeView.scrollToPage(0);
				}
			}
		}
		else if (requestCode == 510)
		{//收藏贺卡
			if (resultCode == Activity.RESULT_OK) 
			{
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
						HeartGridView gvEmoj11 = new HeartGridView(this);
						gvEmoj11.setVerticalSpacing(8);
						EmojImageAdapter adapter1 = new EmojImageAdapter(this, getEmojList(favHeartList, 18, 18));
						adapter1.setWidth(defaultWidth);
						gvEmoj11.setAdapter(adapter1);
						gvEmoj11.setOnItemClickListener(cardItemClickListener);
						((LinearLayout)favHeartSwipeView.getChildContainer().getChildAt(1)).addView(gvEmoj11);
					}

					//设置加载监听器
					SwipeFavHeartImageLoader mSwipeFavHeartImageLoader = new SwipeFavHeartImageLoader(favHeartSwipeView);
					favHeartSwipeView.setOnPageChangedListener(mSwipeFavHeartImageLoader);
					onIAPLoad(2, false);
				}
				else
				{
					onIAPLoad(2, true);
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
			if (resultCode == Activity.RESULT_OK) 
			{
				if (data == null || data.getExtras() == null)
				{
					return;
				}
				String paintUri = data.getStringExtra("paintUri");
				if (StringUtils.isEmpty(paintUri))
				{
					return;
				}
				//判断sdcard是否存在
				if (!IOUtil.existSDCard())
				{
					Toast.makeText(this, R.string.sdcardRem, 3000).show();
					return;
				}
				//删除缓存文件
				deleteThumbPic(paintUri);
				SpannableStringBuilder builder = new SpannableStringBuilder(etNewContent.getText());
				String text = etNewContent.getText().toString();
				ImageSpan[] image_spans =
						builder.getSpans(0, builder.length(), ImageSpan.class);
				if (!StringUtils.isEmpty(paintUri))
				{
					String desUri = "[moments_paint_"+paintUri+"_moments]";
					// Spans are matched by their source text, so only the first span whose text
					// equals desUri is replaced. The new span is inserted at the same start so the
					// content keeps its position.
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
							isAllResourceLoadComplete = false;//标志资源未下载成功
							// The text is cleared and re-appended so the edit box rebuilds its
							// content from the modified builder.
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
						// Only type "edit" puts the photo span back. Any other type leaves it
						// deleted, which removes the photo from the text.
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
						// The cursor goes where the photo span started.
						etNewContent.setSelection(start);
						//适时改变页面状态
						returnToEditState();
						break;
					}
				}
			}
		}
		// The early returns above skip this super call.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 删除缩略图片
	 * @param paintUri
	 */
	private void deleteThumbPic(String paintUri) {
		String thumbDir = IOUtil.getPicThumbPath();
		// Keeps the part after the last separator: "/a/b/c.png" gives "c.png". A path with no
		// separator is used whole, since lastIndexOf returns -1.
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
		// One ClickableImageSpan is created lazily and shared by all insert and replace calls.
		if (mClickableImageSpan == null)
		{
			mClickableImageSpan = new ClickableImageSpan(this);
		}
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpan(handUri, text, new ClickableSpan() {
			public void onClick(View widget) 
			{
				// Clicks open the handwriting editor only when not in edit mode. The result
				// returns under request code 1, which replaces this span.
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
		// The uri above holds everything between the 13-character "[moments_map_" prefix and the
		// 9-character "_moments]" suffix, so it is the packed string built in onActivityResult,
		// not mapUri alone.
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpanForMap(mapUri, text, new ClickableSpan() {
			public void onClick(View widget) 
			{
				// Without map support a click only shows a message, whatever the edit state.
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
					// elements.
					String[] arrs = uri.split("&@&");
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
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpanForVideo(videoUri, text, new ClickableSpan() {
			public void onClick(View widget) 
			{
				if (!isEdit) 
				{
					Intent mIntent = new Intent(Intent.ACTION_VIEW);
					// The MIME type is always "video/mp4", whatever the file.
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
		int index = etNewContent.getSelectionStart();
		// A negative selection start means there is no cursor, so insertion falls back to the
		// start of the text.
		if (index < 0)
		{
			index = 0;
		}
		// The cast relies on the EditText's Editable being a SpannableStringBuilder.
		SpannableStringBuilder s = (SpannableStringBuilder) etNewContent.getText();
		int length = s.length();
		// In mid-text the media is wrapped in newlines on both sides. For "ab" with the cursor at
		// 1 the result is "a\nM\nb". At the end only a leading newline is appended before the
		// media.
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
			// This puts the cursor just past the media's trailing newline, since builder already
			// includes it. If the position is out of range, setSelection throws and the cursor
			// goes to the end instead.
			etNewContent.setSelection(index + 1 + builder.length());
		}
		catch (Exception e)
		{
			etNewContent.setSelection(etNewContent.getText().length());
		}
		etNewContent.setMovementMethod(ArrowKeyMovementMethod.getInstance());
		// The invalidate is posted to mHandler from a separate thread, so the redraw runs later on
		// the handler's thread, after this insertion returns.
		new Thread(new UIUpdateThread()).start();
	}
}
