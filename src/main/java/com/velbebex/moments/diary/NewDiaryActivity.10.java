package com.velbebex.moments.diary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.MomentsApplication;
import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.media.PlayActivity;
import com.velbebex.moments.paint.PaintEditActivity;
import com.velbebex.moments.photo.PhotoCheckActivity;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.ImgUtil;
import com.velbebex.moments.util.NetworkUtil;
import com.velbebex.moments.util.StringUtils;
import com.velbebex.moments.widget.ClickableImageSpan;
import com.velbebex.moments.widget.ClipListener;
import com.velbebex.moments.widget.EnterEditText;
import com.velbebex.moments.widget.HeartGridView;
import com.velbebex.moments.widget.KeyboardLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import uk.co.jasonfry.android.tools.ui.SwipeView;

/**
 * <p>新建/修改日记页</p>
 */
@SuppressLint("HandlerLeak")
public class NewDiaryActivity extends BaseActivity implements AsynLoadDiaryResource,ClipListener,OnIAPLoadListener,GestureDetector.OnGestureListener{

	EnterEditText etNewContent; 						//要显示日记的对象
	
	boolean isStartFromMainPage = false;		// 是否由父Activity启动,默认为false
	boolean isResultOk = false;					//给父Activity的结果标识,当创建新日记或者当前日记有改动时，赋值为true
	boolean isEdit = true;				// 是否是编辑状态,默认为true
	
	ClickableImageSpan mClickableImageSpan;
	SpannableStringBuilder builder;
	Intent mIntent;
	Diary diary;
	
	KeyboardLayout rootLayout;			//处理键盘的布局管理器
	ImageView ivNewHeart;					//显示当前日记心情的imgV
	
	//异步线程queue
	private List<NewDiaryActivity.LoadResAsynTask> failLoadResTaskList;
	private List<NewDiaryActivity.LoadResAsynTask> loadResTask;
	private boolean hasAsynLoadTask = false;
	/**
	 * 2200 is the starting value compared against 2000 in remWhetherToSave.
	 */
	private int oldResSynState = 2200;
	/**
	 * Starts true. It is cleared when a task is pending or failed, or when loading is attempted
	 * offline.
	 */
	private boolean isAllResourceLoadComplete = true;
	
	/**
	 * 涂鸦点击事件
	 * @param paintUri	只包含文件名
	 */
	private void onClick_RandomInsertPaint(String paintUri,String source,AsynLoadDiaryResource adr,int resType,long noteId,EditText desET){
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
		// The span helper is created lazily and shared by all insert and rebuild methods.
		if(mClickableImageSpan==null){
			mClickableImageSpan = new ClickableImageSpan(this);
		}
		
		final String uri = paintUri;
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpan(paintUri, source, new ClickableSpan() {
			
			public void onClick(View widget) {
				// The span acts only in read-only mode (isEdit false). While editing, taps do
				// nothing.
				if(isEdit == false){
					Intent mIntent = new Intent(NewDiaryActivity.this,PaintEditActivity.class);
					mIntent.putExtra("paintUri", uri);
					// Request code 1 is used for paint results, and 0 for photo results below.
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
		// A fixed icon name is shown for the span, while tempUri is what PlayActivity receives.
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpan("media_record_2", source, new ClickableSpan() {
			
			public void onClick(View widget) {
				if(isEdit == false){
					// Playback requires an SD card. Without one, a toast is shown and nothing
					// starts.
					if(!IOUtil.existSDCard()){
						Toast.makeText(NewDiaryActivity.this, R.string.sdcardRem, 3000).show();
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
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpan("media_music_2", source, new ClickableSpan() {
			
			public void onClick(View widget) {
				if(isEdit == false){
					if(!IOUtil.existSDCard()){
						Toast.makeText(NewDiaryActivity.this, R.string.sdcardRem, 3000).show();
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
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpan(picUri, source, new ClickableSpan() {
				
			public void onClick(View widget) {
				if(isEdit == false){
						Intent mIntent = new Intent(NewDiaryActivity.this,PhotoCheckActivity.class);
						mIntent.putExtra("photoUri", uri);
						startActivityForResult(mIntent, 0);
						// Build.VERSION.SDK is a string parsed to an int. The scale-in transition
						// is applied only from level 5 up.
						if(Integer.valueOf((Build.VERSION.SDK)) >= 5) {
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
		SpannableStringBuilder builder = mClickableImageSpan.getClickableImageSpan(picUri, source, new ClickableSpan() {
			
			public void onClick(View widget) {
				if(isEdit == false){
						Intent mIntent = new Intent(NewDiaryActivity.this,PhotoCheckActivity.class);
						mIntent.putExtra("photoUri", uri);
						startActivityForResult(mIntent, 0);
						if(Integer.valueOf((Build.VERSION.SDK)) >= 5) {
							overridePendingTransition(R.anim.scale_in, 0);
						}
				    }
				}
			}, adr, resType, noteId, desET);
		//将SpannableStringBuilder对象插入到日记编辑框中，实际上此方法是插入到光标所在位置
		insertRichMediaToEditText(builder);
	}
	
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
		outState.putSerializable("Diary", diary);
		outState.putBoolean("editState", isEdit);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * 从Bundle中恢复保存的日记和编辑状态
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		//从Bundle中取出数据，保存到diary中
		diary = (Diary)savedInstanceState.get("Diary");
		// Replaces diary and isEdit with the saved values. It runs after onCreate, so state set
		// there is overwritten.
		isEdit = savedInstanceState.getBoolean("editState");
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * 释放SwipeView中的资源
	 * @param swipeView
	 */
	private void releaseSwipeViewCache(SwipeView swipeView){
		int count = swipeView.getPageCount();
		for(int i = 0; i < count; i++){
			// Assumes each page child is a LinearLayout whose first child is a HeartGridView with
			// an EmojImageAdapter.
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
		boolean flag = false;
		// Back is fully consumed here and never reaches the superclass. All other keys are
		// delegated.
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
		if(isEdit){
			// Sync runs only when autoSaveDiary reports a save. RESULT_OK carries createDate only
			// when isResultOk was set.
			boolean isSave = autoSaveDiary();
			//有保存，则同步日记
			if(isSave){
				gotoSynDiary();
			}
			// When started from the main page, no result is set at all.
			if(!isStartFromMainPage){
				if(isResultOk){
					Intent data = new Intent();
					data.putExtra("createDate", diary.getCreateDate());
					setResult(RESULT_OK,data);
				}else{
					setResult(RESULT_CANCELED);
				}
			}
			finish();
			overridePendingTransition(R.anim.left_in,R.anim.right_out);
		}else{
			
			// If diary is null, 2200 is written as the state and -1 as the row id.
			int synState = 2200;
			if(diary!=null){
				synState = diary.getResourceState();
			}
			//判断异步读取任务的执行情况
			if(null!=loadResTask&&loadResTask.size() > 0){
				isAllResourceLoadComplete = false;
				
			}
			if(null!=failLoadResTaskList && failLoadResTaskList.size() > 0){
				isAllResourceLoadComplete = false;
			}
			
			if(hasAsynLoadTask){
				// The database is written only when the load outcome differs from oldResSynState:
				// previously 2000 and now everything loaded, or previously not 2000 and something
				// is still pending or failed. When the outcome matches, no write happens and
				// isResultOk is left as it was.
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

			// In read-only mode, RESULT_OK with the create date is always returned unless the page
			// was started from the main page.
			if(!isStartFromMainPage){
				Intent data = new Intent();
				data.putExtra("createDate", diary.getCreateDate());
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
		// Set before any early return, so the exit check runs whenever a load was requested, even
		// offline or without login.
		hasAsynLoadTask = true;
		
		//判断网络是否连接
		if(!NetworkUtil.existNetwork(this)){
			//纸张和心情不替换为默认图片
			if(type==2159||type==2260||type==1048){
				return ;
			}
			
			final int resType = type;
			final String name = fileName;
			final String path = basicPath;
			final long noteID = noteId;
			// When offline, the placeholder is swapped in after a 3-second delay on mHandler
			// rather than immediately.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					Bitmap resBitmap = getDefaultResIconFlag(resType);
					replaceSpanForDiaryContent(resType,false,name,path,resBitmap,noteID);
				}
			}, 3 * 1000);
			//设置同步状态
			isAllResourceLoadComplete = false;
			// Marks the diary with resource state 2000. On exit, remWhetherToSave compares this
			// value with oldResSynState and may write it to the database.
			diary.setResourceState(2000);
			return;
		}
		
		//判断是否login
		if(!GetLoginInfoHelper.isLogin(this)){
			// Without login, no task is queued. hasAsynLoadTask is already true, but nothing is
			// added to loadResTask for this resource.
			return;
		}
		
		// Each task is kept in loadResTask. A non-empty list at exit counts as an incomplete load.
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
			   // Mood placeholders use a square of the face_model_width drawable's intrinsic
			   // width.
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
			   // The width is the display width minus 20 on each side, and the height keeps the
			   // drawable's aspect ratio. For example, a 480-wide display gives 440. A 200x100
			   // drawable then gives (440*100)*1.0f/200 = 220. The product is computed in int
			   // before the float division.
			   picWidth = displayWidth - 20 - 20;
			   picHeight = (int) (picWidth * drawable.getIntrinsicHeight() * 1.0f / drawable.getIntrinsicWidth());
				drawable.setBounds(0, 0, picWidth, picHeight);
				bitmap = ((BitmapDrawable)drawable).getBitmap();
			   break;
		   case 593:
		   case 826:
			   //录音和音乐文件
			   drawable = getResources().getDrawable(R.drawable.diary_default_audio_error);
			   picWidth = displayWidth - 20 - 20;
			   picHeight = (int) (picWidth * drawable.getIntrinsicHeight() * 1.0f / drawable.getIntrinsicWidth());
				drawable.setBounds(0, 0, picWidth, picHeight);
				bitmap = ((BitmapDrawable)drawable).getBitmap();
			   break;
		   case 2159:
		   case 2260:
			   //纸张图片
			   bitmap = null;
			   break;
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
		String desUri = null;
		String basicPath = null;
		switch(resType){
			case 715:
				case 3260:
					basicPath = heartPath;
					// Markers have the form "[moments_<kind>_<dir>/<name>_moments]". For example,
					// dir "/sdcard/p" and name "a.jpg" give
					// "[moments_heart_/sdcard/p/a.jpg_moments]". The span text in the content must
					// equal this, ignoring case, to be replaced.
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
					// The map marker has no closing "_moments]" suffix, so map spans below are
					// matched by prefix with startsWith instead of by equality.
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
							// A heart value with a separator is treated as a file path and scaled
							// to face_none's intrinsic width. A null bitmap falls back to the
							// empty face.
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
				// Type 1048 only updates ivNewHeart and never scans the content spans.
				return ;
				
			case 2159:
			case 2260:
				// Paper is only replaced on a successful reload. "icon.png" is appended to a
				// non-empty wallpaper directory, and an empty path is passed on unchanged.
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
					// This is a prefix match, so the first map span whose text begins with the
					// marker is replaced, even if more text follows it.
					if(source.startsWith(desUri)){
						//删除原占位
						builder.delete(start, end);
						if(isReLoading){
							builder.insert(start, getClickImageSpanForMap(uri, source,this,482,noteId,etNewContent));
						}else{				
							if(null==bitmap){
								bitmap = getDefaultResIconFlag(resType);
							}
							ImageSpan span1 = new ImageSpan(bitmap);
							SpannableStringBuilder tempSpanBuilder = new SpannableStringBuilder();
							tempSpanBuilder.append(source);
							tempSpanBuilder.setSpan(span1, 0, source.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							builder.insert(start, tempSpanBuilder);
						}
						//清空原有内容
						etNewContent.setText(null);
						//添加新内容
						etNewContent.append(builder);
						// The loop stops after the first replacement. The builder has just been
						// edited, and later span offsets from the earlier getSpans call would no
						// longer line up. Each call therefore replaces at most one span.
						break;
					}
				}else{
					//先找到相应的指定位置的占位标识符
						if (desUri.equalsIgnoreCase(source)){
						//先删除S字符，完成S与spanS的剥离，再插入Span_S
						builder.delete(start, end);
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
							ImageSpan span1 = new ImageSpan(bitmap);
							SpannableStringBuilder tempSpanBuilder = new SpannableStringBuilder();
							tempSpanBuilder.append(source);
							tempSpanBuilder.setSpan(span1, 0, source.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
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
		SpannableStringBuilder builder = getClickSpanForHand(uri, source, this, diaryMediaResourceTypeHandwriting, noteId, etNewContent);
		return builder;
	}
	
	/**
	 * 心情图片的显示方式，不可点击
	 * @param uri	资源路径
	 */
	public SpannableStringBuilder getImageSpanForHeart(String uri,String source,NewDiaryActivity newDiaryActivity,int diaryMediaResourceTypeHeart,long noteId,EnterEditText etNewContent){
		if(mClickableImageSpan == null)
			mClickableImageSpan = new ClickableImageSpan(this);
		SpannableStringBuilder builder =mClickableImageSpan.getImageSpanString(uri, source,this,diaryMediaResourceTypeHeart,noteId,etNewContent);
		return builder;
	}
	
}
