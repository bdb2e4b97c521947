package com.velbebex.moments.diary;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.MomentsApplication;
import com.velbebex.moments.R;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.iap.EmojHelper;
import com.velbebex.moments.iap.HeartHelper;
import com.velbebex.moments.syn.ServerNoteService;
import com.velbebex.moments.syn.ServerNoteServiceImpl;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.StringUtils;
import com.velbebex.moments.widget.ClipListener;
import com.velbebex.moments.widget.EnterEditText;
import com.velbebex.moments.widget.HeartGridView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import uk.co.jasonfry.android.tools.ui.SwipeView;

@SuppressLint("HandlerLeak")
public class NewDiaryActivity extends BaseActivity implements AsynLoadDiaryResource,ClipListener,
	OnIAPLoadListener, GestureDetector.OnGestureListener {

	SwipeView mSwipeView;
	Diary diary;
	EnterEditText etNewContent;

	/**
	 * Keeps grids only in the pages next to the current one. Each move fills the page ahead in the
	 * direction of travel and empties the page two steps behind. Page p shows items p*18 to
	 * p*18+17, so going from page 2 to 3 fills page 4 with items 72 to 89 and clears page 1.
	 */
	private class SwipeImageLoader implements SwipeView.OnPageChangedListener {

		@Override
		public void onPageChanged(int oldPage, int newPage) {
			if (newPage > oldPage) {
				// The last page has no page after it to fill.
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
				// From page 0 there is no page behind to clear.
				if (oldPage != 0) {
					((FrameLayout) mSwipeView.getChildContainer().getChildAt(
							oldPage - 1)).removeAllViews();
				}
			} else {
				// Page 0 has no page before it to fill.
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
				// Leaving the last page, there is no page after it to clear.
				if (oldPage != mSwipeView.getPageCount() - 1) {
					((FrameLayout) mSwipeView.getChildContainer().getChildAt(
							oldPage + 1)).removeAllViews();
				}
			}
		}
	}
	List<String> defaultEmojList;
	/**
	 * Same paging window as SwipeImageLoader, with LinearLayout pages over defaultEmojList. The
	 * list is loaded on first need and kept in the activity field, so other loader instances reuse
	 * it.
	 */
	protected class SwipeEmojImageLoader implements SwipeView.OnPageChangedListener {
		SwipeView currentSwipeView;

		public SwipeEmojImageLoader() {
			super();
			initWidth();
		}

		int width;
		private void initWidth(){
			// The cell width for the adapter is the drawable's intrinsic width.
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
	List<String> normalEmojList;
	/**
	 * Same paging window, over normalEmojList, with 8 px vertical spacing between rows.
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
	List<String> favHeartList;
	/**
	 * Same paging window, over favHeartList; the width comes from face_none rather than
	 * face_model_width.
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
						// Loaded once, with mHandler passed in; later pages reuse the cached list.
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
				if (oldPage != currentSwipeView.getPageCount() - 1) {
					// getChildAt returns null for an index past the last child, so the clear is
					// skipped instead of throwing.
					LinearLayout cView = (LinearLayout)currentSwipeView.getChildContainer().getChildAt((oldPage + 1));
					if(cView!=null) cView.removeAllViews();
				}
			}
		}
	}
	
	List<String> favEmojList;
	/**
	 * Same paging window, filling favEmojList from the normal emoji list and using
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
						favEmojList = EmojHelper.getNormalEmojList(NewDiaryActivity.this);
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
						favEmojList = EmojHelper.getNormalEmojList(NewDiaryActivity.this);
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
	 */
	class UIUpdateThread implements Runnable {
		// 创建一个runnable，使用handler的post方法，将这个runnable加入到消息队列中
		Runnable mUpdateResults = new Runnable() {
			public void run() {
				etNewContent.invalidate();
			}
		};

		public void run() {
			mHandler.post(mUpdateResults);
		}
	}
	/************************** 资源文件加载 ***************************/
	//是否资源加载成功！！
	private boolean isAllResourceLoadComplete = true;
	//加载资源的异步任务
	private List<LoadResAsynTask> loadResTask;
	//加载失败的资源任务链表
	private List<LoadResAsynTask> failLoadResTaskList;
	
	/**
	 * Downloads one diary resource and saves it as fileName under basicPath. onPostExecute then
	 * updates the content span and records the outcome on the diary row.
	 */
	class LoadResAsynTask extends AsyncTask<String, Integer ,Boolean> {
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
			// These four types fetch from the IAP store by a path relative to their local IAP
			// directory. All other types fetch by note id and file name.
			if(type==3260||type==1048||type==2159||type==2260){
				String resPath = null;
				if(type==3260){
					String iapHeartPath = IOUtil.getIAPSaveDir(3);
					try{
						// Cuts by length only: the first iapHeartPath.length()+1 characters (the
						// directory plus its separator) are dropped without checking that
						// basicPath starts with them. For example, a directory "/a/3" and
						// basicPath "/a/3/p" give "p", which becomes "3/p/" plus fileName below. A
						// null or too short basicPath throws, and the task reports failure.
						resPath = basicPath.substring(iapHeartPath.length()+1, basicPath.length());
					}catch (Exception e) {
						return false;
					}
					resPath = 3 + File.separator + resPath;
				}else if(type==1048){
					String iapCardPath = IOUtil.getIAPSaveDir(2);
					try{
						// Same length-based cut as above, against the directory for 2.
						resPath = basicPath.substring(iapCardPath.length()+1, basicPath.length());
					}catch (Exception e) {
						return false;
					}
					resPath = 2 + File.separator + resPath;
				}else if(type==2159||type==2260){
					String iapPaperPath = IOUtil.getIAPSaveDir(4);
					try{
						// Same length-based cut as above, against the directory for 4; both 2159
						// and 2260 use it.
						resPath = basicPath.substring(iapPaperPath.length()+1, basicPath.length());
					}catch (Exception e) {
						return false;
					}
					resPath = 4 + File.separator + resPath;
				}
				resPath = resPath + File.separator + fileName;
				// Download errors are swallowed; the stream stays null and the task returns false.
				try {
					in = sns.downloadIAPResourceForDiary(NewDiaryActivity.this,-1, -1, null, resPath, accessToken);
				} catch (Exception e) {
				}
			}else{
				try {
					in = sns.getResources(NewDiaryActivity.this, accessToken, noteId, fileName);
				} catch (Exception e) {
				}
			}
			// Nothing is saved unless there is both a stream and a target directory.
			if(in!=null&&!StringUtils.isEmpty(basicPath)){
				return IOUtil.saveResourceToSpecialDir(in,basicPath,fileName);
			}
			return false;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			Bitmap bitmap = null;
			// On failure a placeholder icon stands in, and this task is kept in
			// failLoadResTaskList.
			if(!result){//资源加载失败！
				bitmap = getDefaultResIconFlag(type);
				if(failLoadResTaskList==null) failLoadResTaskList = new ArrayList<LoadResAsynTask>();
				failLoadResTaskList.add(this);
				// For these types a failure returns here, so there is no span change, no removal
				// from loadResTask and no resource state update.
				if(type==2159||type==2260||type==1048){
					//不显示错误信息
					return ;
				}
			}
			replaceSpanForDiaryContent(type,result,fileName,basicPath,bitmap,noteId);
			super.onPostExecute(result);
			loadResTask.remove(this);
			// isAllResourceLoadComplete starts true and is only ever set false here.
			// failLoadResTaskList is never emptied in this class, so after one failure every later
			// task also writes 2000.
			if(failLoadResTaskList!=null&&failLoadResTaskList.size()>0){
				isAllResourceLoadComplete = false;
			}
			
			if(diary!=null){
				// 2100 when no task has failed so far, otherwise 2000.
				diary.setResourceState(isAllResourceLoadComplete?2100:2000);
				// The shared adapter may not exist yet, so it is created and opened before the
				// update.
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
