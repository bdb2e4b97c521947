/*
 * Shows two tabs over one screen: the user's own saved list, where each group expands into a grid
 * of images that can be selected in edit mode, and a grid of downloadable items fetched from a
 * server. The saved list is read from and written to a per-user cache file through IAPSupport. The
 * download list is fetched on a worker thread, stripped of ids already in the saved list, and
 * posted back to the main thread. Downloads go to the bound IAPDownloadService, whose progress and
 * completion callbacks update the grid, and finished items move into the saved list. Background
 * threads reach the views only through mHandler, and isResultOK, set on every save, decides the
 * result returned on leaving.
 */
package com.velbebex.moments.iap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.MomentsApplication;
import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.iap.adapter.EmojShowPageAdapter;
import com.velbebex.moments.iap.adapter.OnListSizeChanageListener;
import com.velbebex.moments.iap.bean.DownThemeIconAsynTask;
import com.velbebex.moments.iap.bean.DownloadIAP;
import com.velbebex.moments.iap.bean.IAP;
import com.velbebex.moments.iap.bean.IAPBean;
import com.velbebex.moments.iap.bean.MyEmoj;
import com.velbebex.moments.iap.bean.ResponseIAPBuy;
import com.velbebex.moments.iap.bean.ResponseIAPGet;
import com.velbebex.moments.iap.bean.ResponseIAPListDownload;
import com.velbebex.moments.iap.bean.ResponseIAPUrlInfo;
import com.velbebex.moments.iap.bean.SingleEmoj;
import com.velbebex.moments.iap.service.IAPDownloadService;
import com.velbebex.moments.iap.service.ThemeDownloadService;
import com.velbebex.moments.iap.service.ThemeDownloadSupport;
import com.velbebex.moments.loginRegist.LoginActivity;
import com.velbebex.moments.util.DeviceWidthUtil;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.LanguageUtil;
import com.velbebex.moments.util.NetworkUtil;
import com.velbebex.moments.util.StringUtils;
import com.velbebex.moments.util.Utility;
import com.velbebex.moments.util.ZIPCompress;
import com.velbebex.moments.widget.IAPGridView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

import org.apache.http.HttpResponse;

/**
 * Implements both listener interfaces so the download grid adapter can report size changes and the
 * bound download service can report list updates and download progress back to this activity.
 */
@SuppressLint({ "UseSparseArrays", "HandlerLeak" })
public class PaperManageActivity extends BaseActivity implements OnIAPSizeChanagedListener, IAPDownloadListener{
	// Tag used for every Log call in this activity.
	private static final String TAG = "PaperManageActivity.this";
	// Request code for ThemeDetailActivity, opened by tapping an icon in the download grid; a
	// RESULT_OK reply reloads the saved list from cache and empties the download list in
	// onActivityResult.
	private static final int REQUEST_CODE_THEME_DETAIL = 197;
	
	// Becomes true whenever the saved list is written; both the back button and the back key read
	// it to choose RESULT_OK over RESULT_CANCELED before finishing.
	boolean isResultOK = false;
	RadioButton btnMyPaper, btnDownPaper;//选项卡
	Button btnRetrieve, btnPaperBack;
	ToggleButton btnPaperEdit;
	RelativeLayout myPaperLayout;
	ScrollView downPaperLayout;
	LinearLayout loadErrorLayout;
	TextView tvMyPaperRem, tvDownPaperRem, tvLoadError;
	
	// Frame holding the whole download tab; setVisibleForEmojTab shows it and hides myPaperLayout,
	// or the reverse.
	FrameLayout myDownPaperLayout;
	ExpandableListView lvPaper;
	IAPGridView downPaperGV;
	/**
	 * 我的信纸
	 */
	MyPaperAdapter paperAdapter;
	/**
	 * 可以下载的信纸
	 */
	DownPaperAdapter downPaperAdapter;
	
	// Created on first use; every tap on a non-numeric price in the download grid appends the item
	// and rewrites the whole list to iap_paper_charge.xml, so tapping the same item twice stores
	// it twice.
	List<DownloadIAP> chargePaperList;
	
	// One message dialog shared by all long operations: created lazily by showDialog or
	// setRemindDialog, its text changed through handler message 2 and dismissed through message 1.
	ReplaceThemeDialog rtd;
	// Built once, on the first download failure with code 404, and reused after that.
	AlertDialog downPaperErrorRemDialog;
	
	//按路径缓存图片
	private Map<String, Bitmap> heartCache;
	
	// Request code passed when LoginActivity is started from either login prompt; onActivityResult
	// does not act on it.
	private final int REQUEST_CODE_RETRIEVE_CHARGE = 0x101;
	
	// The TAB_TYPE_ constants only select cases in setVisibileForPaperAndDownRemLayout; what
	// matters is that they differ from each other.
	private static final int TAB_TYPE_DOWN_PAPER = 100;
	
	private static final int TAB_TYPE_DOWNING_REM = 200;
	
	private static final int TAB_TYPE_DOWN_FAIL_REM = 300;
	
	private static final int TAB_TYPE_DOWN_NO_CONTENT_REM = 400;
	
	private static final int TAB_TYPE_DOWN_SUCC_REM = 500;
	
	private static final int TAB_TYPE_ALL_VISIBILE_GONE = 600;
	
	// Built once by setErrorCode; later calls only replace its title and message.
	AlertDialog errorRemDialog;
	
	// Shared by the back, edit and retrieve buttons: text turns white while pressed and gray on
	// release or cancel. Returning false lets the click and checked listeners still run.
	private View.OnTouchListener btnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Button btnView = (Button)v;
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				btnView.setTextColor(Color.WHITE);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				btnView.setTextColor(Color.GRAY);
				break;
			}
			return false;
		}
	};
	
	// Non-null from onServiceConnected until onServiceDisconnected; gotoDownloadTheme checks it
	// and isBinderAlive before asking the service to download.
	private IAPDownloadService.IAPBinder iapBinder;

	// The binder gets a main-thread handler and this activity as listener on connect, and both are
	// cleared on disconnect so the binder stops referring to this activity.
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (iapBinder != null) {
				iapBinder.setmHandler(null);
				iapBinder.setIapDownloadListener(null);
				iapBinder = null;
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			iapBinder = (IAPDownloadService.IAPBinder)service;
			if (iapBinder != null) {
				//主线程
				Handler mHandler = new Handler();
				iapBinder.setmHandler(mHandler);
				iapBinder.setIapDownloadListener(PaperManageActivity.this);
			}
		}
	};

	// Main-thread handler used by worker threads: what 0 logs obj, 1 hides the shared dialog, 2
	// sets its text from obj, 5 redraws the download grid; other codes fall to default and do
	// nothing.
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Messages 0 and 2 need a non-null obj, because toString is called on it.
				Log.d(TAG, msg.obj.toString());
				break;
			case 1:
				hideDialog();
				break;
				
			case 2:
				//设置提示信息
				setRemindDialog(msg.obj.toString());
				break;
			case 5:
				downPaperAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// findViews builds both adapters; nothing is fetched from the network until the download
		// tab is checked or the error text is tapped.
		setContentView(R.layout.moments_paper_home_page);
		
		findViews();
	}
	
	private void findViews() {
		//设置界面
		myDownPaperLayout = (FrameLayout) findViewById(R.id.myDownPaperLayout);
		// Text shown in the download tab while the list updates or when it is empty.
		tvDownPaperRem = (TextView)findViewById(R.id.tvDownPaperRem);

		//初始化控件
		btnPaperBack = (Button) findViewById(R.id.btnThemeBack);
		btnPaperBack.setOnTouchListener(btnTouchListener);
		btnPaperEdit = (ToggleButton) findViewById(R.id.btnThemeEdit);
		btnPaperEdit.setOnTouchListener(btnTouchListener);
		btnMyPaper = (RadioButton) findViewById(R.id.btnMyTheme);
		btnDownPaper = (RadioButton) findViewById(R.id.btnDownloadTheme);
		btnRetrieve = (Button) findViewById(R.id.btnRetriveBuy);
		btnRetrieve.setOnTouchListener(btnTouchListener);

		tvMyPaperRem = (TextView) findViewById(R.id.tvMyEmojRemLayout);
		lvPaper = (ExpandableListView) findViewById(R.id.emojListView);
		
		// The saved list is read synchronously from cache. When it is empty the placeholder text
		// shows instead; INVISIBLE keeps the list's space in the layout.
		List<MyEmoj> myEmojList = getMyEmojList();
		if(myEmojList.size() == 0) {
			lvPaper.setVisibility(View.INVISIBLE);
			tvMyPaperRem.setVisibility(View.VISIBLE);
		}
		
		paperAdapter = new MyPaperAdapter(this, R.layout.moments_emoj_listview_group_view, myEmojList);
		// MyPaperAdapter calls this on every notifyDataSetChanged, so the placeholder and the list
		// swap visibility whenever the saved list becomes empty or non-empty again.
		paperAdapter.setSizeChangeListener(new OnListSizeChanageListener() {
			
			@Override
			public void hasElement(boolean hasElement) {
				if(hasElement) {
					tvMyPaperRem.setVisibility(View.GONE);
					lvPaper.setVisibility(View.VISIBLE);
				} else {
					lvPaper.setVisibility(View.INVISIBLE);
					tvMyPaperRem.setVisibility(View.VISIBLE);
				}
			}
		});
		lvPaper.setAdapter(paperAdapter);
		// The list height is recomputed after every expand, collapse, tab switch and change to the
		// saved list, so the whole list is measured again each time.
		Utility.setListViewHeightBasedOnChildren(lvPaper,paperAdapter);
		
		//初始化默认下载界面
		downPaperLayout = (ScrollView) findViewById(R.id.downPaperLayout);
		downPaperGV = (IAPGridView) findViewById(R.id.gvDownloadPaper);
		// The download grid starts with an empty list; gotoDownloadPaper fills it later through
		// setThemeList, which copies into this same list object.
		downPaperAdapter = new DownPaperAdapter(this, getDownloadThemeList(), R.layout.moments_theme_download_grid_view_item);
		// The activity receives onIAPSizeChange on every notifyDataSetChanged of the download
		// adapter.
		downPaperAdapter.setOnIAPSizeChanagedListener(this);
		downPaperGV.setAdapter(downPaperAdapter);
		
		myPaperLayout = (RelativeLayout) findViewById(R.id.myEmojLayout);
		loadErrorLayout = (LinearLayout) findViewById(R.id.load_error_layout);
		tvLoadError = (TextView) findViewById(R.id.tvLoadError);
		
		addClickListeners();
	}
	
	// Returns a new empty list each time; onActivityResult uses it to clear the grid, which then
	// refills on the next setDownPaperList because gotoDownloadPaper fetches only into an empty
	// list.
	private List<DownloadIAP> getDownloadThemeList() {
		List<DownloadIAP> themeList = new ArrayList<DownloadIAP>();
		return themeList;
	}

	private List<MyEmoj> getMyEmojList() {
		// userID stays null when logged out or when getUserID returns -1; saveIAPList and
		// removeDownloadPaperForMyPaper build the key the same way, so reads and writes use the
		// same per-user entry.
		String userID = null;
		if(GetLoginInfoHelper.isLogin(this)) {
			int id = OauthUtil.getUserID(this);
			userID = id != -1 ? String.valueOf(id) : null;
		}
		
		List<MyEmoj> myEmojList = (List<MyEmoj>) IAPSupport.getIAPListFromCache(this, 4, "iap_paper_my.xml", userID, mHandler);
		if(myEmojList == null) {
			myEmojList = new ArrayList<MyEmoj>();
		}
		return myEmojList;
	}

	private void addClickListeners() {
		btnPaperBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same result rule as onKeyDown: RESULT_OK only if something was saved during this
				// visit.
				if (isResultOK) {
					setResult(RESULT_OK);
				} else {
					setResult(RESULT_CANCELED);
				}
				finish();
			}
		});

		btnRetrieve.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoRetrieveCharge();
			}
		});

		// Turning edit off saves the current saved list, which also sets isResultOK. The adapter's
		// isEdit flag controls the group buttons' visibility and whether taps on grid images
		// toggle selection.
		btnPaperEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					FlurryAgent.logEvent("letterpaper_edit");
					btnPaperEdit.setTextColor(Color.WHITE);
				} else {
					btnPaperEdit.setTextColor(Color.LTGRAY);
					saveIAPList(paperAdapter.getEmojList());
				}
				paperAdapter.setEdit(isChecked);
				paperAdapter.notifyDataSetChanged();
			}
		});

		btnMyPaper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					FlurryAgent.logEvent("letterpaper_myletterpaper");
					btnMyPaper.setTextColor(Color.WHITE);
					btnPaperEdit.setVisibility(View.VISIBLE);
					// The list is measured again because it may have changed while the download
					// tab was showing.
					Utility.setListViewHeightBasedOnChildren(lvPaper,paperAdapter);
				} else {
					btnMyPaper.setTextColor(Color.LTGRAY);
					btnPaperEdit.setVisibility(View.INVISIBLE);
				}
				setVisibleForEmojTab(isChecked);
			}
		});

		btnDownPaper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					FlurryAgent.logEvent("letterpaper_downloadletterpaper");
					// Leaving edit mode before the download tab shows:
					// setEditStateButtonClickable(true) unchecks the toggle, and its listener
					// saves the list and clears edit mode.
					if(isEditStateForPaper()) {
						paperAdapter.setEdit(false);
						paperAdapter.notifyDataSetChanged();
						btnPaperEdit.setText(R.string.iap_manage_edit_btn_text);
						setEditStateButtonClickable(true);
					}
					btnDownPaper.setTextColor(Color.WHITE);
					btnPaperEdit.setVisibility(View.INVISIBLE);
					
					// Starts a fetch only if the network is up; gotoDownloadPaper then returns at
					// once when the grid already has items.
					setDownPaperList();
				} else {
					btnDownPaper.setTextColor(Color.LTGRAY);
					btnPaperEdit.setVisibility(View.VISIBLE);
					// On leaving the download tab, items in state 333 move into the saved list
					// with select state 345, so every image of a moved item starts unselected.
					removeDownloadPaperForMyPaper(345);
				}
				// Both tab listeners end here: unchecking the download tab passes true and shows
				// the saved-list tab.
				setVisibleForEmojTab(!isChecked);
			}
		});

		lvPaper.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				Utility.setListViewHeightBasedOnChildren(lvPaper,paperAdapter);
			}
		});

		lvPaper.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				Utility.setListViewHeightBasedOnChildren(lvPaper,paperAdapter);
			}
		});
		
		// Tapping the load-error text retries the same fetch path as checking the download tab.
		tvLoadError.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setDownPaperList();
			}
		});
	}
	
	/**
	 * 把下载列表中已可使用的信纸移到我的信纸中
	 */
	protected void removeDownloadPaperForMyPaper(int isAllSelect) {
		// Walks backwards so removing index i does not shift entries still to be visited; with
		// states [333, 111, 333] it removes index 2, then index 0. A moved item's images are
		// selected only when isAllSelect is 234.
		List<DownloadIAP> downloadPapers = downPaperAdapter.getPaperList();
		boolean flag = false;
		for(int i = downloadPapers.size() - 1; i >= 0; i--) {
			DownloadIAP downloadTheme = downloadPapers.get(i);
			if(downloadTheme.getType() == 333) {
				List<SingleEmoj> emojList = PaperHelper.getSingleIAPList(this, downloadTheme, 4);
				for (SingleEmoj singleEmoj : emojList) {
					singleEmoj.setSelect(isAllSelect == 234);
				}
				
				MyEmoj emoj = new MyEmoj(isAllSelect, downloadTheme, emojList);
				paperAdapter.getEmojList().add(emoj);
				flag = true;
				downloadPapers.remove(i);
			}
		}
		
		// The saved list is written only if at least one item moved; the write also marks the
		// result as RESULT_OK.
		if(flag) {
			downPaperAdapter.notifyDataSetChanged();
			paperAdapter.notifyDataSetChanged();
			
			Utility.setListViewHeightBasedOnChildren(lvPaper,paperAdapter);
			
			String userID = null;
			if(GetLoginInfoHelper.isLogin(this)) {
				int id = OauthUtil.getUserID(this);
				userID = id != -1 ? String.valueOf(id) : null;
			}
			
			IAPSupport.saveIAPInfo(this, paperAdapter.getEmojList(), 4, "iap_paper_my.xml", userID);
			isResultOK = true;
		}
	}

	// Reads MyPaperAdapter's private isEdit field directly, which the inner class allows; it
	// returns the same value as isEdit().
	protected boolean isEditStateForPaper() {
		return paperAdapter.isEdit;
	}

	protected void setEditStateButtonClickable(boolean clickable) {
		// The toggle is the inverse of clickable. Unchecking it fires its listener, which saves the
		// list and clears edit mode on the adapter.
		btnPaperEdit.setChecked(!clickable);
		btnRetrieve.setEnabled(clickable);
	}

	// Can be called from worker threads, because the dialog text is changed later on the main
	// thread by handler message 2.
	private void sendMessageToSetDialogContent(String message) {
		Message msg = mHandler.obtainMessage(2);
		msg.obj = message;
		mHandler.sendMessage(msg);
	}

	/**
	 * 重新下载用户已付费的信纸，已在我的信纸中的跳过。
	 * @param iapList
	 */
	private void gotoDownloadPaperForCharge(List<DownloadIAP> iapList) {
		// Runs on the worker thread started by gotoRetrieveCharge. With no purchased items, after
		// 2 seconds the dialog closes and the "nothing to retrieve" dialog opens; postDelayed runs
		// both on the main thread.
		if(iapList.size() == 0) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					hideDialog();
					showHasNoPaperRemDialog();
				}

			}, 2000);
			return;
		}

		// Entries whose id matches an item already in the saved list are removed; the loop runs
		// backwards so each removal leaves the earlier indices unchanged.
		for(int i = iapList.size() - 1; i >= 0; i--) {
			DownloadIAP downloadIAP = iapList.get(i);
			for (MyEmoj emoj : paperAdapter.getEmojList()) {
				if(emoj.getIap().getId() == downloadIAP.getId()) {
					iapList.remove(i);
				}
			}
		}
		
		// When every purchased item is already saved, the success text shows and the dialog closes
		// 2 seconds later.
		if(iapList.size() == 0) {
			sendMessageToSetDialogContent(getString(R.string.iap_paper_retrieve_suc));
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					hideDialog();
				}

			}, 2000);
			return;
		}

		// max and tempIAPList are captured for the download thread. i runs from 1 to max so the
		// progress text reads naturally: for the third of five items, INDEX becomes 3 and MAX
		// becomes 5.
		final int max = iapList.size();
		final List<DownloadIAP> tempIAPList = iapList;
		new Thread() {

			public void run() {
				ThemeDownloadSupport tds = new ThemeDownloadService();

				String url;
				for(int i = 1; i <= max; i++) {
					// If the network drops mid-loop, the failure text shows and the loop breaks,
					// so the items not yet reached are not downloaded; the dialog is then hidden
					// after the loop.
					if(!NetworkUtil.existNetwork(PaperManageActivity.this)) {
						sendMessageToSetDialogContent(getString(R.string.iap_paper_retrieve_failure));
						break;
					}

					String message = getString(R.string.iap_paper_retrieve_progress_rem);
					message = message.replaceAll("MAX", String.valueOf(max));
					message = message.replaceAll("INDEX", String.valueOf(i));
					sendMessageToSetDialogContent(message);
					
					// Without an SD card the whole retrieval stops; retrieveForFail closes the
					// dialog 3 seconds later.
					if(!IOUtil.existSDCard()) {
						retrieveForFail();
						return;
					}
					
					// userID is null when getUserID returns -1, and is passed as such to the
					// download request.
					int id = OauthUtil.getUserID(PaperManageActivity.this);
					String userID = id == -1 ? null : id + "";

					url = tempIAPList.get(i - 1).getUrl();
					String desDir = IAPSupport.getIAPSaveDir(PaperManageActivity.this, 4, null, tempIAPList.get(i - 1).getId());

					String fileName = url.substring(url.lastIndexOf(File.separator), url.length());
					//本地文件已存在时不用再从服务器下载
					String path = desDir + File.separator + fileName;
					File downFile = new File(path);
					// When the archive is already on disk, downloading and unzipping are skipped
					// and the item is added straight away with state 234, which getGroupView draws
					// with every image selected.
					if(downFile.exists()) {
						DownloadIAP iap = tempIAPList.get(i - 1);
						// The main thread, which draws the list, changes, saves and refreshes it.
						final MyEmoj myEmoj = new MyEmoj(234, iap, PaperHelper.getSingleIAPList(PaperManageActivity.this, iap, 4));
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								paperAdapter.getEmojList().add(myEmoj);
								saveIAPList(paperAdapter.getEmojList());
								paperAdapter.notifyDataSetChanged();
							}

						});
					} else {
						// A null response or any status other than 200 ends the whole retrieval
						// through retrieveForFail.
						HttpResponse response = tds.retrieveIAPCharge(PaperManageActivity.this, 4, url, userID);
						if(response == null || response.getStatusLine().getStatusCode() != 200) {
							retrieveForFail();
							return;
						}

						if(!IOUtil.existSDCard()) {
							retrieveForFail();
							return;
						}
						
						InputStream in = null;
						BufferedInputStream bis = null;
						BufferedOutputStream out = null;
						// The body is copied in 1 KB chunks to the path checked above; the folder
						// is created first if missing.
						try {
							in = response.getEntity().getContent();
							bis = new BufferedInputStream(in);
							
							File dirFile = new File(desDir);
							if(!dirFile.exists()) {
								dirFile.mkdirs();
							}
							
							File desFile = new File(path);
							out = new BufferedOutputStream(new FileOutputStream(desFile));
							byte[] bytes = new byte[1024];
							int len;
							while((len = bis.read(bytes)) != -1) {
								out.write(bytes, 0, len);
							}
							out.flush();
							in.close();
							bis.close();
							out.close();
						} catch (IllegalStateException e) {
							// A failure while reading the entity or writing the file ends the
							// retrieval; finally closes the buffered streams on every path.
							retrieveForFail();
							return;
						} catch (IOException e) {
							retrieveForFail();
							return;
						} finally {
							IOUtil.close(bis);
							IOUtil.close(out);
						}

						// Type 4: the "@2x" files are deleted inside each paper's folder.
						if(!zipCompress(desDir + File.separator + fileName, desDir, 4)) {
							retrieveForFail();
							return;
						}

						// The image list is read from disk by PaperHelper, so it has to be built
						// after zipCompress has unpacked the archive.
						DownloadIAP iap = tempIAPList.get(i - 1);
						final MyEmoj myEmoj = new MyEmoj(234, iap, PaperHelper.getSingleIAPList(PaperManageActivity.this, iap, 4));

						// The saved list is changed, saved and redrawn on the main thread, one
						// item at a time as each download finishes.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								paperAdapter.getEmojList().add(myEmoj);
								saveIAPList(paperAdapter.getEmojList());
								paperAdapter.notifyDataSetChanged();
							}

						});
					}

					// After the last item the success text is queued; the hide message sent after
					// the loop follows it in the handler queue.
					if(i == max) {
						sendMessageToSetDialogContent(getString(R.string.iap_paper_retrieve_suc));
					}
				}

				// Reached after the loop ends normally or breaks on a lost network; it queues the
				// hide only if the dialog is showing at this moment.
				sendMessageForHideDialog();
			}

			/**
			 * 找回失败：提示后关闭对话框
			 */
			private void retrieveForFail() {
				// Shows the failure text and keeps it on screen for 3 seconds before the dialog is
				// dismissed; the callers return right after.
				sendMessageToSetDialogContent(getString(R.string.iap_paper_retrieve_failure));
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						hideDialog();
					}
				}, 3000);
			}

		}.start();
	}

	/**
	 * 解压缩文件，并删除其中的@2x图片。
	 * @param srcFile
	 * @param desDir
	 */
	private boolean zipCompress(String srcFile, String desDir, int iapType) {
		// Returns false when unZipFile throws ZipException or IOException; nothing is deleted in
		// that case. After a successful unzip it returns true whatever the deletions do.
		boolean flag = false;
		try {
			ZIPCompress.unZipFile(new File(srcFile), desDir);
			flag = true;
		} catch (ZipException e) {
		} catch (IOException e) {
		}
		
		if(flag) {
			File file = new File(desDir);
			File[] files = file.listFiles();
			
			if(iapType != 4) {
				for (File tempFile : files) {
					if(tempFile.getName().contains("@2x")) {
						tempFile.delete();
					}
				}
			} else {
				for (File tempFile : files) {
					if(tempFile.isDirectory()) {
						File[] paperFiles = tempFile.listFiles();
						for (File f : paperFiles) {
							if(f.getName().contains("@2x")) {
								f.delete();
							}
						}
					}
				}
			}
		}
		
		return flag;
	}

	/**
	 * 找回用户已付费的信纸，需要登入。
	 */
	protected void gotoRetrieveCharge() {
		// Requires a login; when logged out only the login prompt shows. When logged in, the
		// server is asked for the purchased items on a worker thread, using the access token and
		// current language.
		boolean isLogin = GetLoginInfoHelper.isLogin(this);
		if(!isLogin) {
			showUnLoginDialog();
		} else {
			// The text update is queued before showDialog runs; showDialog creates and shows the
			// dialog now, and the handler sets its text afterwards on the main thread.
			sendMessageToSetDialogContent(getString(R.string.iap_retrieve_connect_server_rem));
			showDialog();
			if(NetworkUtil.existNetwork(this)) {
				new Thread() {

					@Override
					public void run() {
						ThemeDownloadService tds = new ThemeDownloadService();
						String accessToken = ThemeHelper.getAccessToken(PaperManageActivity.this);
						ResponseIAPGet iapGet = tds.getIAPGetInfo(PaperManageActivity.this, accessToken, LanguageUtil.getCurrentLanguage());
						// Success needs code 0 and a "paper" key in the returned map. A successful
						// reply without that key shows the nothing-to-retrieve dialog; a failed
						// one shows the server message or a fallback text.
						if(iapGet != null && iapGet.getCode() == 0) {
							Map<String, List<DownloadIAP>> iapMap = iapGet.getIapMap();
							boolean hasPaper = iapMap != null && iapMap.size() != 0 && iapMap.containsKey("paper");
							if(hasPaper) {
								sendMessageToSetDialogContent(getString(R.string.iap_paper_charge_info_rem));
								// Runs on this worker thread up to the point where it starts its
								// own download thread.
								gotoDownloadPaperForCharge(iapMap.get("paper"));
							} else {
								sendMessageForHideDialog();
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										showHasNoPaperRemDialog();
									}

								});
							}
						} else { 
							sendMessageForHideDialog();
							if(iapGet != null) {
								final String message = iapGet.getMessage();
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										showErrorRemDialog(PaperManageActivity.this, message);
									}

								});
							} else {
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										showErrorRemDialog(PaperManageActivity.this, getString(R.string.iap_download_failure_rem));
									}

								});
							}
						}
					}

				}.start();
			} else {
				// showDialog has just created the dialog, so the check in sendMessageForHideDialog
				// finds it and queues the hide.
				sendMessageForHideDialog();
				showNetworkDisableDialog();
			}
		}
	}
	
	// Error dialog with a title and the given message; its single button only closes it.
	private void showErrorRemDialog(Context context, String message) {
		new AlertDialog.Builder(context)
		.setTitle(R.string.network_error_dialog_rem_title)
		.setMessage(message).setNeutralButton(R.string.network_error_dialog_rem_netrul_btn_text, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}
	
	// The positive button only closes the prompt; the negative one opens LoginActivity with the
	// start_type 299 extra, under REQUEST_CODE_RETRIEVE_CHARGE.
	private void showUnLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.iap_download_charge_account_dialog_rem_title).setMessage(R.string.iap_download_paper_no_login_rem);
		builder.setPositiveButton(R.string.iap_download_charge_account_dialog_rem_pos_btn_text, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}

		}).setNegativeButton(R.string.iap_download_charge_account_dialog_rem_neg_btn_text, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent mIntent = new Intent(PaperManageActivity.this, LoginActivity.class);
				mIntent.putExtra("start_type", 299);
				startActivityForResult(mIntent, REQUEST_CODE_RETRIEVE_CHARGE);
				// Build.VERSION.SDK is a string and is parsed here; overridePendingTransition
				// exists only from API 5 (ECLAIR), so the slide-in runs only there.
				if(Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
					overridePendingTransition(R.anim.down_in, 0);
				}
			}

		}).show();
	}

	// Online, a worker thread fetches the list, but only while the download tab is still checked.
	// Offline, the error layout appears only when nothing is listed yet; otherwise the grid keeps
	// showing what it has.
	protected void setDownPaperList() {
		// 从网络上获取
		if (NetworkUtil.existNetwork(this)) {
			new Thread() {
				public void run() {
					if (btnDownPaper.isChecked()) {
						gotoDownloadPaper();
					}
				}
			}.start();
		} else {
			// A missing adapter, a null list and an empty list are all treated as nothing to show.
			boolean isShowError = false;
			if (downPaperAdapter != null) {
				List<DownloadIAP> heartList = downPaperAdapter.getPaperList();
				if(heartList == null) {
					isShowError = true;
				} else if(heartList.size() == 0) {
					isShowError = true;
				} else {
					isShowError = false;
				}
			} else {
				isShowError = true;
			}

			if (isShowError) {
				setVisibileForPaperAndDownRemLayout(TAB_TYPE_ALL_VISIBILE_GONE);
				if(btnDownPaper.isChecked()) {
					loadErrorLayout.setVisibility(View.VISIBLE);
				}
			} else {
				tvDownPaperRem.setVisibility(View.GONE);
				downPaperLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 列表为空时从服务器获取可下载的信纸。
	 */
	@SuppressWarnings("unchecked")
	protected void gotoDownloadPaper() {
		// Runs on the worker thread started by setDownPaperList; it returns before any request
		// when the grid already holds items, so the list is fetched only while it is empty.
		Looper.prepare();
		if (downPaperAdapter != null) {
			List<DownloadIAP> iapList = downPaperAdapter.getPaperList();
			if (iapList != null && iapList.size() > 0) {
				return;
			}
		}

		// onIAPUpdateListStart touches views, so it is posted to the main thread; it shows the
		// updating text and hides the grid when the download tab is checked.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				onIAPUpdateListStart(btnDownPaper.isChecked());
			}

		});

		ThemeDownloadService tds = new ThemeDownloadService();
		String accessToken = null;
		// The access token is sent only when logged in; otherwise the request carries null.
		if (GetLoginInfoHelper.isLogin(this)) {
			accessToken = ThemeHelper.getAccessToken(this);
		}
		String deviceWidth = DeviceWidthUtil.getCurrentDeviceWidth(this);
		String language = LanguageUtil.getCurrentLanguage();
		int type = 4;
		ResponseIAPListDownload response = tds.getIAPDownloadList(this, accessToken, deviceWidth, language, type);
		List<DownloadIAP> paperList = null;
		// Each server IAP is wrapped in a DownloadIAP built from its own fields plus the fixed
		// literals 111, 0 and 100; DownPaperAdapter.getView first draws these items through its
		// 111 case.
		if (response != null && response.getCode() == 0) {
			paperList = new ArrayList<DownloadIAP>();
			List<IAP> iapList = response.getIapList();
			for (IAP iap : iapList) {
				String price = iap.getPrice();
				try {
					Float.parseFloat(price);
				} catch (NumberFormatException e) {
				}
				price = "0";
				DownloadIAP downloadTheme = new DownloadIAP(iap.getId(), iap.getIapID(),
						iap.getIconUrl(), iap.getName(),
						111, price, iap.getSize(), 0,
						100, iap.getIsOwn(),
						iap.getVersion(), iap.getShowPageImgUrlList(),
						iap.getUrl());
				paperList.add(downloadTheme);
			}
		} else {
			// On failure onIAPUpdateFailed is posted to the main thread; it shows the error layout
			// only if the tab is checked and the grid is still empty.
			if(response != null) {
				Message msg = mHandler.obtainMessage(3);
				msg.obj = response.getMessage();
				mHandler.sendMessage(msg);
			} else {
				Message msg = mHandler.obtainMessage(3);
				msg.obj = getString(R.string.iap_download_failure_rem);
				mHandler.sendMessage(msg);
			}
			mHandler.post(new Runnable() {
				public void run() {
					onIAPUpdateFailed();
				}
			});
		}
		
		if(paperList != null) {
			//去掉已在我的信纸中的
			for (int i = paperList.size() - 1; i >= 0; i--) {
				// Walks backwards and drops any item whose id is already in the saved list, so the
				// grid offers only items the user does not keep yet.
				DownloadIAP tempIAP = paperList.get(i);
				if(paperAdapter != null) {
					List<MyEmoj> tempMyEmojList = paperAdapter.getEmojList();
					if(tempMyEmojList != null) {
						for (MyEmoj myEmoj : tempMyEmojList) {
							if(tempIAP.getId() == myEmoj.getIap().getId()) {
								paperList.remove(i);
							}
						}
					}
				}
			}
			// setThemeList copies into the adapter's existing list, so references obtained from
			// getPaperList stay current. It runs on the main thread, which draws the list.
			final List<DownloadIAP> downList = paperList;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					downPaperAdapter.setThemeList(downList);
					downPaperAdapter.notifyDataSetChanged();
				}
			});
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					setLoadErrorLayoutVisibile(true);
				}

			});
		}
	}
	
	protected void setLoadErrorLayoutVisibile(boolean isError) {
	}
	/**
	 * 切换页面：我的信纸界面与下载界面的切换
	 * @param isChecked
	 */
	protected void setVisibleForEmojTab(boolean isChecked) {
		// true shows the saved-list tab and hides both the download frame and the error layout;
		// false shows the download frame and leaves the error layout as it is.
		if(isChecked) {
			myPaperLayout.setVisibility(View.VISIBLE);
			myDownPaperLayout.setVisibility(View.GONE);
			loadErrorLayout.setVisibility(View.GONE);
		} else {
			myPaperLayout.setVisibility(View.GONE);
			myDownPaperLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		// The service is bound in onStart and unbound in onStop, so download callbacks reach this
		// activity while it is started.
		Intent iapIntent = new Intent(this, IAPDownloadService.class);
		bindService(iapIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		super.onStart();
	}

	@Override
	protected void onStop() {
		unbindService(serviceConnection);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Bitmaps are recycled only here, when no view of this activity will draw them again.
		clearBitmapCache();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the detail screen reports RESULT_OK, the saved list is replaced by a fresh cache
		// read. setEmojList swaps the list object, so references taken earlier from getEmojList no
		// longer point at the adapter's list.
		if(requestCode == REQUEST_CODE_THEME_DETAIL && resultCode == RESULT_OK) {
			paperAdapter.setEmojList(getMyEmojList());
			paperAdapter.notifyDataSetChanged();

			downPaperAdapter.setThemeList(getDownloadThemeList());
			downPaperAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 没有需要找回的信纸时的提示框
	 */
	public void showHasNoPaperRemDialog() {
		// Information only; the button just closes the dialog.
		new AlertDialog.Builder(this)
		.setMessage(R.string.iap_retrieve_paper_no_iap_needed_rem)
		.setNeutralButton(R.string.iap_retrieve_netrul_btn_text, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	private void clearBitmapCache() {
		if(paperAdapter != null) {
			paperAdapter.clearCache();
		}

		// The static showMap is shared with EmojShowPageAdapter; each non-null, unrecycled bitmap
		// in it is recycled and then the map is emptied.
		if(EmojShowPageAdapter.showMap != null) {
			Iterator<String> it = EmojShowPageAdapter.showMap.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				Bitmap bitmap = EmojShowPageAdapter.showMap.get(key);
				if(bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}

			EmojShowPageAdapter.showMap.clear();
		}
	}

	// Views may still draw the cached bitmaps, so they are only dropped from the caches here.
	@Override
	public void onLowMemory() {
		heartCache.clear();
		EmojShowPageAdapter.showMap.clear();
		super.onLowMemory();
	}

	// One group per saved item, each with exactly one child: a five-column grid of that item's
	// images. A group's button switches between select-all and unselect-all and is visible only in
	// edit mode. Its constructor also creates the activity's heartCache.
	public class MyPaperAdapter extends BaseExpandableListAdapter {
		boolean isActiveCheck = true;
		boolean flag = false;
		private Activity mActivity;
		private List<MyEmoj> paperList;
		private LayoutInflater inflater;
		int layoutId;
		private boolean isEdit;
		private OnListSizeChanageListener sizeChangeListener;
		/**
		 * Holds the most recent grid built for each group position; setAllSelect uses it to redraw
		 * only that group's grid.
		 */
		private Map<Integer, IAPGridView> gvPaperMap;

		public MyPaperAdapter(Activity activity, int layoutId, List<MyEmoj> emojList) {
			mActivity = activity;
			this.layoutId = layoutId;
			this.paperList = emojList;
			inflater = LayoutInflater.from(mActivity);
			gvPaperMap = new HashMap<Integer, IAPGridView>();
			// heartCache is created here, so EmojDetailAdapter.getHeartBgByPath and clearCache
			// depend on this adapter having been built first.
			heartCache = new HashMap<String, Bitmap>();
		}
		
		/**
		 * Recycles each non-null bitmap not already recycled, then empties the cache.
		 */
		public void clearCache() {
			Iterator<String> it = heartCache.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				Bitmap bitmap = heartCache.get(key);
				if(bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}

			heartCache.clear();
		}

		public List<MyEmoj> getEmojList() {
			return paperList;
		}

		/**
		 * Replaces the list reference; unlike DownPaperAdapter.setThemeList, it does not copy into
		 * the old list.
		 */
		public void setEmojList(List<MyEmoj> emojList) {
			this.paperList = emojList;
		}

		@Override
		public int getGroupCount() {
			return paperList.size();
		}

		/**
		 * Every group has exactly one child, the grid view built in getChildView.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return paperList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return paperList.get(groupPosition).getEmojList().get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// convertView is reused when given; new group rows come from getTextView at a fixed
			// height of 48 pixels.
			LinearLayout group = null;
			if (convertView == null) {
				group = getTextView(mActivity);
			} else {
				group = (LinearLayout) convertView;
			}
			
			// The group layout's children are used by position: 0 is the arrow image, 1 the title,
			// 2 the select button.
			TextView textView = (TextView) group.getChildAt(1);
			textView.setText(paperList.get(groupPosition).getIap().getDescription());
			ImageView iv = (ImageView) group.getChildAt(0);
			if(isExpanded) {
				iv.setBackgroundResource(R.drawable.card_faceshow_list_on);
			} else {
				iv.setBackgroundResource(R.drawable.card_faceshow_list_off);
			}
			final Button btnSelect = (Button) group.getChildAt(2);
			btnSelect.setTag(groupPosition);
			btnSelect.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Select states cycle on tap: 234 becomes 345 and clears every image; 345 or
					// 456 becomes 234 and selects every image. For example, a group at 456 after
					// single taps turns fully selected. Other values do nothing.
					final int selectType = paperList.get(groupPosition).getIsAllSelect();
					Button tempBtnSelect = (Button) v;
					if(selectType == 234) {
						tempBtnSelect.setBackgroundResource(R.drawable.card_faceshow_select);
						tempBtnSelect.setText(R.string.iap_list_group_btn_all_select);//改为全选
						paperList.get(groupPosition).setIsAllSelect(345);
						setAllSelect(false, groupPosition);
						
					} else if(selectType == 345
							|| selectType == 456) {
						tempBtnSelect.setBackgroundResource(R.drawable.card_faceshow_cancel);
						tempBtnSelect.setText(R.string.iap_list_group_btn_all_un_select);//改为取消全选 
						paperList.get(groupPosition).setIsAllSelect(234);
						setAllSelect(true, groupPosition);
					}
				}
			});
			
			// Each redraw applies the state again: 234 selects every image and 345 clears every
			// one, while 456 or other values leave the single images' flags alone.
			int selectType = paperList.get(groupPosition).getIsAllSelect();
			if(selectType == 234) {
				btnSelect.setBackgroundResource(R.drawable.card_faceshow_cancel);
				btnSelect.setText(R.string.iap_list_group_btn_all_un_select);//改为取消全选 
				setAllSelect(true, groupPosition);
			} else {
				btnSelect.setBackgroundResource(R.drawable.card_faceshow_select);
				btnSelect.setText(R.string.iap_list_group_btn_all_select);//改为全选
				if(selectType == 345) {
					setAllSelect(false, groupPosition);
				}
			}
			
			// The select button is shown only in edit mode; INVISIBLE keeps its space in the row.
			if(isEdit) {
				btnSelect.setVisibility(View.VISIBLE);
			} else {
				btnSelect.setVisibility(View.INVISIBLE);
			}
			
			final TextView tempTV = textView;
			
			// Turns the title light gray on touch and returns false so the list still receives the
			// touch and expands or collapses the group.
			group.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					tempTV.setTextColor(Color.LTGRAY);
					return false;
				}
			});
			
			return group;
		}
		
		public OnListSizeChanageListener getSizeChangeListener() {
			return sizeChangeListener;
		}

		public void setSizeChangeListener(OnListSizeChanageListener sizeChangeListener) {
			this.sizeChangeListener = sizeChangeListener;
		}

		public LinearLayout getTextView(Context context) {
			LinearLayout group = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.moments_emoj_listview_group_view, null);
			group.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48));
			return group;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// A new grid view is inflated on every call: five columns, stretched to fill, centred.
			View view = inflater.inflate(R.layout.moments_paper_grid_view, null);
			final IAPGridView gvEmoj = (IAPGridView) view.findViewById(R.id.gvEmoj);
			gvEmoj.setNumColumns(5);
			gvEmoj.setGravity(Gravity.CENTER);
			gvEmoj.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			
			if(gvEmoj.getAdapter() == null) {
				final EmojDetailAdapter adapter = new EmojDetailAdapter(mActivity, R.layout.moments_paper_grid_view_item, paperList.get(groupPosition).getEmojList());
				adapter.setEdit(isEdit);
				gvEmoj.setAdapter(adapter);
				
				final EmojDetailAdapter tempAdapter = adapter;
				final int tempPos = groupPosition;
				// Taps change selection only in edit mode. Selecting an image checks whether all
				// are now selected: with three images of which two are selected, tapping the third
				// gives 234 and redraws the group row; otherwise the state becomes 456.
				gvEmoj.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if(isEdit) {
							SingleEmoj emoj = tempAdapter.getEmojList().get(position);
							emoj.setSelect(!emoj.isSelect());
							if(emoj.isSelect()) {

								boolean isAllSelect = true;
								for (SingleEmoj singleEmoj : tempAdapter.getEmojList()) {
									// The loop stops at the first unselected image, because one is
									// enough to rule out select-all.
									isAllSelect &= singleEmoj.isSelect();
									if(!isAllSelect) {
										break;
									}
								}
								paperList.get(tempPos).setIsAllSelect(isAllSelect ? 234 : 456);
								if(isAllSelect) {
									tempAdapter.setStateSelect(EmojDetailAdapter.ANY_SELECT);
									notifyDataSetChanged();
								} else {
									tempAdapter.setStateSelect(EmojDetailAdapter.PART_SELECT);
									tempAdapter.notifyDataSetChanged();
								}
							} else {
								// Unselecting an image in a fully selected group changes it to 456
								// and redraws the whole list so the group button switches back to
								// select-all.
								if(paperList.get(tempPos).getIsAllSelect() == 234) {
									paperList.get(tempPos).setIsAllSelect(456);
									tempAdapter.setStateSelect(EmojDetailAdapter.PART_SELECT);
									notifyDataSetChanged();
								} else {
									tempAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				});
			} else {
				EmojDetailAdapter adapter = (EmojDetailAdapter) gvEmoj.getAdapter();
				adapter.setEmojList(paperList.get(groupPosition).getEmojList());
				adapter.setEdit(isEdit);
				adapter.notifyDataSetChanged();
			}
			
			// Overwrites any earlier grid for this position, so only the newest one is redrawn by
			// setAllSelect.
			gvPaperMap.put(groupPosition, gvEmoj);
			
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		/**
		 * Sets every image of the group to the given flag, then redraws only that group's grid
		 * when it is known and has an adapter; otherwise the whole list is redrawn.
		 */
		public void setAllSelect(boolean isAllSelect, int groupPosition) {
			MyEmoj emoj = paperList.get(groupPosition);
			for (SingleEmoj singleEmoj : emoj.getEmojList()) {
				singleEmoj.setSelect(isAllSelect);
			}
			
			if(gvPaperMap.containsKey(groupPosition)) {
				IAPGridView gvEmoj = gvPaperMap.get(groupPosition);
				EmojDetailAdapter adapter = (EmojDetailAdapter) gvEmoj.getAdapter();
				if(adapter == null) {
					notifyDataSetChanged();
				} else {
					adapter.notifyDataSetChanged();
				}
			} else {
				notifyDataSetChanged();
			}
		}

		public boolean isEdit() {
			return isEdit;
		}

		public void setEdit(boolean isEdit) {
			this.isEdit = isEdit;
		}
		
		/**
		 * Reports whether the list has any items before redrawing, so the placeholder and the list
		 * swap on every change.
		 */
		@Override
		public void notifyDataSetChanged() {
			if(sizeChangeListener != null) {
				sizeChangeListener.hasElement(paperList.size() > 0);
			}
			super.notifyDataSetChanged();
		}

	}

	// Draws one image per SingleEmoj with a check mark over it; stateSelect decides whether the
	// marks follow each image's own flag or force one value.
	class EmojDetailAdapter extends BaseAdapter {
		Activity mActivity;
		int layoutId;
		List<SingleEmoj> emojList;
		private boolean isEdit = false;
		LayoutInflater inflater;
		/**
		 * ANY_SELECT makes getView mark and select every image it draws, ANY_NO_SELECT clears
		 * them, and PART_SELECT, the default, draws each image's own flag.
		 */
		public static final int ANY_SELECT = 233;
		public static final int ANY_NO_SELECT = 133;
		public static final int PART_SELECT = 333;
		private int stateSelect = PART_SELECT;
		
		public EmojDetailAdapter(Activity activity, int layoutId, List<SingleEmoj> emojList) {
			this.mActivity = activity;
			this.layoutId = layoutId;
			this.emojList = emojList;
			inflater = LayoutInflater.from(mActivity);
		}

		@Override
		public int getCount() {
			return emojList.size();
		}

		@Override
		public Object getItem(int position) {
			return emojList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(layoutId, null);
			}
			
			ImageView ivEmoj = (ImageView) convertView.findViewById(R.id.ivSingleEmoj);
			ImageView ivEmojSelect = (ImageView) convertView.findViewById(R.id.ivSingleEmojSelect);
			SingleEmoj singleEmoj = emojList.get(position);
			ivEmoj.setImageBitmap(getHeartBgByPath(singleEmoj.getName()));
			// In the two forcing modes getView writes the flag as it draws, so only positions
			// actually drawn are changed.
			if(stateSelect == ANY_SELECT) {
				ivEmojSelect.setBackgroundResource(R.drawable.card_faceshow_check);
				emojList.get(position).setSelect(true);
			} else if(stateSelect == ANY_NO_SELECT) {
				ivEmojSelect.setBackgroundResource(R.drawable.card_faceshow_nocheck);
				emojList.get(position).setSelect(false);
			} else if(stateSelect == PART_SELECT){
				// In PART_SELECT a selected image always shows its mark; an unselected image shows
				// its empty mark only in edit mode.
				boolean isSelect = singleEmoj.isSelect();
				if(isSelect) {
					ivEmojSelect.setBackgroundResource(R.drawable.card_faceshow_check);
					ivEmojSelect.setVisibility(View.VISIBLE);
				} else {
					ivEmojSelect.setBackgroundResource(R.drawable.card_faceshow_nocheck);
					if(isEdit) {
						ivEmojSelect.setVisibility(View.VISIBLE);
					} else {
						ivEmojSelect.setVisibility(View.INVISIBLE);
					}
				}
			}
			
			return convertView;
		}
		
		/**
		 * The file path is the cache key. Without an SD card it returns null and caches nothing; a
		 * failed decode also caches nothing, so the file is tried again on the next draw.
		 */
		private Bitmap getHeartBgByPath(String path) {
			if(heartCache.containsKey(path)) {
				return heartCache.get(path);
			} else {
				if(!IOUtil.existSDCard()) {
					return null;
				} else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.outWidth = 44;
					options.outHeight = 44;
					Bitmap decoded = BitmapFactory.decodeFile(path, options);
					if(decoded != null) {
						heartCache.put(path, decoded);
					}
					return heartCache.get(path);
				}
			}
		}
		
		/**
		 * Sets every image to the same flag and redraws; does nothing when the list is null.
		 */
		public void setAllSelect(boolean isAllSelect) {
			if(emojList != null) {
				for (SingleEmoj emoj : emojList) {
					emoj.setSelect(isAllSelect);
				}
				
				notifyDataSetChanged();
			}
		}

		public List<SingleEmoj> getEmojList() {
			return emojList;
		}

		/**
		 * The first call with no list adopts the given reference; after that the contents are
		 * copied into the existing list, and a null argument only clears it.
		 */
		public void setEmojList(List<SingleEmoj> emojList) {
			if(this.emojList == null) {
				this.emojList = emojList;
			} else if(emojList == null) {
				
				this.emojList.clear();
			} else {
				this.emojList.clear();
				this.emojList.addAll(emojList);
			}
		}

		public boolean isEdit() {
			return isEdit;
		}

		public void setEdit(boolean isEdit) {
			this.isEdit = isEdit;
		}

		public int getStateSelect() {
			return stateSelect;
		}

		public void setStateSelect(int stateSelect) {
			this.stateSelect = stateSelect;
		}

	}
	
	/**
	 * 可下载信纸的列表
	 */
	class DownPaperAdapter extends BaseAdapter {
		/**
		 * Backing list of the download grid. Each cell shows icon, name, a state button and a
		 * progress bar, and the button's action depends on the item's type (111, 333, 444 or 666).
		 */
		List<DownloadIAP> paperList;
		int layoutId;
		Activity mActivity;
		LayoutInflater inflater;
		OnIAPSizeChanagedListener onIAPSizeChanagedListener;
		DownThemeIconAsynTask downPaperIconTask;
		
		public DownPaperAdapter(Activity mActivity, List<DownloadIAP> themeList, int layoutId) {
			this.mActivity = mActivity;
			this.paperList = themeList;
			this.layoutId = layoutId;
			inflater = LayoutInflater.from(mActivity);
		}

		public List<DownloadIAP> getPaperList() {
			return paperList;
		}


		public void setThemeList(List<DownloadIAP> themeList) {
			// Only when the adapter has no list yet is the reference adopted; after that themeList
			// is copied in, so it has to be non-null.
			if(this.paperList == null) {
				this.paperList = themeList;
			} else {
				this.paperList.clear();
				this.paperList.addAll(themeList);
			}
		}

		public OnIAPSizeChanagedListener getOnIAPSizeChanagedListener() {
			return onIAPSizeChanagedListener;
		}

		public void setOnIAPSizeChanagedListener(
				OnIAPSizeChanagedListener onIAPSizeChanagedListener) {
			this.onIAPSizeChanagedListener = onIAPSizeChanagedListener;
		}
		
		/**
		 * Tells the activity whether the grid is empty before redrawing; onIAPSizeChange then
		 * swaps the no-content text and the grid and hides the error layout.
		 */
		@Override
		public void notifyDataSetChanged() {
			if(onIAPSizeChanagedListener != null) {
				int count = getCount();
				onIAPSizeChanagedListener.onIAPSizeChange(count == 0);
			}
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return paperList.size();
		}

		@Override
		public Object getItem(int position) {
			return paperList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(layoutId, null);
			}
			
			ImageView ivPaper = (ImageView) convertView.findViewById(R.id.ivTheme);
			TextView tvPaperName = (TextView) convertView.findViewById(R.id.tvThemeName);
			Button btnPaperType = (Button) convertView.findViewById(R.id.btnThemeType);
			// The button and progress bar are reset on every draw because convertView may come
			// from another item.
			btnPaperType.setVisibility(View.VISIBLE);
			final ProgressBar pbPaper = (ProgressBar) convertView.findViewById(R.id.pbDownloadTheme);
			pbPaper.setVisibility(View.GONE);
			
			DownloadIAP downloadPaper = paperList.get(position);
			
			// 111 shows the free style when the price parses as a number and the price text
			// otherwise; 333 and 666 show fixed styles; 444 shows the progress bar until progress
			// equals max.
			switch(downloadPaper.getType()) {
			case 111:
				tvPaperName.setText(downloadPaper.getDescription());
				try {
					Float.parseFloat(downloadPaper.getPrice());
					btnPaperType.setBackgroundResource(R.drawable.skin_free_selector);
					btnPaperType.setText(R.string.iap_download_list_btn_type_free);
				} catch (NumberFormatException e) {
					btnPaperType.setBackgroundResource(R.drawable.skin_price_selector);
					btnPaperType.setText(downloadPaper.getPrice());
				}
				break;
			case 333:
				tvPaperName.setText(downloadPaper.getDescription());
				btnPaperType.setBackgroundResource(R.drawable.skin_use_selector);
				btnPaperType.setText(R.string.iap_download_list_btn_type_used);
				break;
			case 444:
				tvPaperName.setText(downloadPaper.getDescription());
				
				// When a downloading item's progress reaches its max, the item is switched to 333
				// in place and drawn with the used style; onIAPDownloadCompleted sets progress to
				// 100 for this.
				if(downloadPaper.getProgress() == downloadPaper.getMax()) {
					downloadPaper.setType(333);
					pbPaper.setVisibility(View.GONE);
					btnPaperType.setVisibility(View.VISIBLE);
					btnPaperType.setBackgroundResource(R.drawable.skin_use_selector);
					btnPaperType.setText(R.string.iap_download_list_btn_type_used);
				} else {
					pbPaper.setVisibility(View.VISIBLE);
					btnPaperType.setVisibility(View.INVISIBLE);
					pbPaper.setMax(100);
					pbPaper.setProgress(downloadPaper.getProgress());
					pbPaper.setSecondaryProgress(downloadPaper.getProgress());
				}
				break;
			case 666:
				tvPaperName.setText(downloadPaper.getDescription());
				btnPaperType.setBackgroundResource(R.drawable.skin_price_selector);
				btnPaperType.setText(R.string.iap_download_list_btn_type_charged);
				break;
			}
			
			final int pos = position;
			final ProgressBar tempPb = pbPaper;
			
			// The listener looks the item up again by position when clicked rather than using the
			// one bound here.
			btnPaperType.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final DownloadIAP downloadPaper = paperList.get(pos);
					int type = downloadPaper.getType();
					switch(type) {
					// For a numeric price, a logged-out user gets the login prompt and the break
					// leaves the switch before the redraw; a logged-in user sees the bar replace
					// the button while gotoDownloadTheme runs.
					case 111:
						try {
							Float.parseFloat(downloadPaper.getPrice());
							//判断登入与否
							boolean isLogin = GetLoginInfoHelper.isLogin(PaperManageActivity.this);
							if(!isLogin) {
								showUnLoginRemThemeBuyDialog();
								break;
							} else {
								v.setVisibility(View.INVISIBLE);
								tempPb.setVisibility(View.VISIBLE);
								
								gotoDownloadTheme(pos, downloadPaper);
							}
						} catch (NumberFormatException e1) {
							// A non-numeric price records the item in chargePaperList, saves that
							// list, then shows the login prompt or starts the purchase.
							if(chargePaperList == null) {
								chargePaperList = new ArrayList<DownloadIAP>();
							}
							chargePaperList.add(downloadPaper);
							ThemeHelper.saveThemeInfo(PaperManageActivity.this, new IAPBean(0, chargePaperList, null), "iap_paper_charge.xml");
							//判断登入与否
							boolean isLogin = GetLoginInfoHelper.isLogin(PaperManageActivity.this);
							if(!isLogin) {
								showUnLoginRemThemeBuyDialog();
							} else {
								boolean isCharge = false;
								if(isCharge) {
									gotoDownloadTheme(pos, downloadPaper);
								} else {
									gotoCharePage(downloadPaper, pos);
								}
							}
						}
						
						notifyDataSetChanged();
						break;
					// Moves the item into the saved list with state 234, so all its images start
					// selected, removes it from the grid at pos, saves under the user key and
					// marks the result RESULT_OK.
					case 333:
						//加入我的信纸并从下载列表中移除
						setRemindDialog(getString(R.string.iap_paper_replace_rem_message));
						showDialog();
						
						List<SingleEmoj> myPaperList = PaperHelper.getSingleIAPList(PaperManageActivity.this, downloadPaper, 4);
						// An item without readable images is still added, with an empty image
						// list.
						if(myPaperList == null) {
							myPaperList = new ArrayList<SingleEmoj>();
						}
						MyEmoj myEmoj = new MyEmoj(234, downloadPaper, myPaperList);
						paperAdapter.getEmojList().add(myEmoj);
						
						paperList.remove(pos);
						
						String userID = null;
						if(GetLoginInfoHelper.isLogin(mActivity)) {
							int id = OauthUtil.getUserID(mActivity);
							userID = id != -1 ? String.valueOf(id) : null;
						}
						
						IAPSupport.saveIAPInfo(mActivity, paperAdapter.getEmojList(), 4, "iap_paper_my.xml", userID);
						
						isResultOK = true;
						
						notifyDataSetChanged();
						sendMessageForHideDialog();
						break;
					// 666 starts the download directly, with no login or purchase step.
					case 666:
						v.setVisibility(View.INVISIBLE);
						tempPb.setVisibility(View.VISIBLE);
						gotoDownloadTheme(pos, downloadPaper);
						break;
					}
				}
			});
			
			ivPaper.setTag(position);
			final DownloadIAP tempTheme = downloadPaper;
			
			// Opens the detail screen for this item with the type 4 extra; a RESULT_OK reply
			// reloads both lists in onActivityResult.
			ivPaper.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(mActivity, ThemeDetailActivity.class);
					mIntent.putExtra("type", 4);
					mIntent.putExtra("downloadTheme", tempTheme);
					startActivityForResult(mIntent, REQUEST_CODE_THEME_DETAIL);
				}
			});
			
			
			// Icons come from the app-wide cache keyed by icon URL; a miss starts a new
			// DownThemeIconAsynTask for this ImageView on every draw, and downPaperIconTask keeps
			// only the latest one.
			if(MomentsApplication.themeIconMapCache != null 
					&& MomentsApplication.themeIconMapCache.containsKey(downloadPaper.getIcon())) {
				ivPaper.setBackgroundDrawable(new BitmapDrawable(MomentsApplication.themeIconMapCache.get(downloadPaper.getIcon())));
			} else {
				downPaperIconTask = new DownThemeIconAsynTask(ivPaper, position, downloadPaper.getId(), downloadPaper.getIcon());
				downPaperIconTask.execute(new String[] {downloadPaper.getIcon()});
			}
			
			return convertView;
		}
		
		/**
		 * 购买信纸，得到下载地址后开始下载。
		 * @param downloadTheme
		 * @param pos
		 */
		protected void gotoCharePage(DownloadIAP downloadTheme, int pos) {
			// The purchase request runs on the calling thread. A code 0 reply with a URL stores
			// the URL and starts the download; code 0 without a URL shows the purchase-failure
			// dialog.
			if(NetworkUtil.existNetwork(mActivity)) {
				ThemeDownloadService tds = new ThemeDownloadService();
				String accessToken = ThemeHelper.getAccessToken(PaperManageActivity.this);
				int id = downloadTheme.getId();
				ResponseIAPBuy response = tds.gotoBuyIAP(mActivity, accessToken, id);
				if(response != null && response.getCode() == 0) {
					String url = response.getUrl();
					if(url != null) {
						downloadTheme.setUrl(url);
						gotoDownloadTheme(pos, downloadTheme);
						notifyDataSetChanged();
					} else {
						showDownloadFailDialog(getString(R.string.iap_paper_charge_failure_rem));
					}
				} else {
					if(response != null) {
						Message msg = mHandler.obtainMessage(3);
						msg.obj = response.getMessage();
						mHandler.sendMessage(msg);
					} else {
						Message msg = mHandler.obtainMessage(3);
						msg.obj = getString(R.string.iap_paper_charge_failure_rem);
						mHandler.sendMessage(msg);
					}
				}
			} else {
				showNetworkDisableDialog();
			}
		}
		
		/**
		 * Its button puts every item in state 444 back to 111 when its price parses as a number
		 * and to 666 otherwise, redrawing the grid after each item.
		 */
		private void showDownloadFailDialog(String message) {
			new AlertDialog.Builder(mActivity)
			.setMessage(message)
			.setNeutralButton(R.string.iap_download_failure_netrul_btn_text, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//把下载中的恢复为原来的状态
					for (DownloadIAP downTheme : paperList) {
						if(downTheme.getType() == 444) {
							try {
								Float.parseFloat(downTheme.getPrice());
								downTheme.setType(111);
							} catch (NumberFormatException e) {
								downTheme.setType(666);
							}
						}

						downPaperAdapter.notifyDataSetChanged();
					}
				}
			}).show();
		}

		/**
		 * Same choices as showUnLoginDialog: the positive button only closes it, the negative one
		 * opens LoginActivity under REQUEST_CODE_RETRIEVE_CHARGE.
		 */
		protected void showUnLoginRemThemeBuyDialog() {
			new AlertDialog.Builder(mActivity)
			.setTitle(R.string.iap_download_charge_account_dialog_rem_title)
			.setMessage(R.string.iap_download_charge_account_dialog_rem_message)
			.setPositiveButton(R.string.iap_download_charge_account_dialog_rem_pos_btn_text, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}

			})
			.setNegativeButton(R.string.iap_download_charge_account_dialog_rem_neg_btn_text, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent mIntent = new Intent(PaperManageActivity.this, LoginActivity.class);
					mIntent.putExtra("start_type", 299);
					startActivityForResult(mIntent, REQUEST_CODE_RETRIEVE_CHARGE);
				}

			}).create().show();
		}
		
		/**
		 * 获取下载地址，本地没有时交给下载服务下载。
		 * @param pos
		 * @param downloadTheme
		 */
		protected void gotoDownloadTheme(int pos, final DownloadIAP downloadTheme) {
			// Fetches the download URL on a worker thread, then handles the reply on the main
			// thread and redraws the grid at the end on every path.
			new Thread() {

				public void run() {
					ThemeDownloadSupport tds = new ThemeDownloadService();
					String deviceWidth = DeviceWidthUtil.getCurrentDeviceWidth(mActivity);
					int iapId = downloadTheme.getId();
					final ResponseIAPUrlInfo responseUrlInfo = tds.getDownUrlForFreeIAP(PaperManageActivity.this, deviceWidth, String.valueOf(iapId));
					// The answer is used on the main thread, which draws the list.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							if(responseUrlInfo != null && responseUrlInfo.getCode() == 0) {
								downloadTheme.setUrl(responseUrlInfo.getUrl());
								if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
									mHandler.post(new Runnable() {
						
										@Override
										public void run() {
											Toast.makeText(PaperManageActivity.this, R.string.sdcardRem, 3000).show();
										}
									});
								} else {
									// An archive already on disk switches the item to 333 at once;
									// otherwise it goes to 444 and the service is asked to
									// download it.
									boolean flag = iapDownloaded(downloadTheme);
									if(flag) {
										downloadTheme.setType(333);
									} else {
										downloadTheme.setType(444);
										if(NetworkUtil.existNetwork(mActivity)) {
											// The download is requested only when the service
											// binder exists and is alive.
											if(iapBinder != null && iapBinder.isBinderAlive()) {
												iapBinder.startDownloadIAP(downloadTheme.getId(), downloadTheme.getUrl(), downloadTheme.getSize(), 4);
											}
										} else {
											showNetworkDisableDialog();
										}
									}
								}
							} else {
								// Error replies show their own code and message; a null reply is
								// shown as code 404 with the network error text.
								if(responseUrlInfo != null) {
									setErrorCode(responseUrlInfo.getCode(), responseUrlInfo.getMessage());
								} else {
									setErrorCode(404, getString(R.string.iap_network_error_code_404));
								}
							}
							notifyDataSetChanged();
						}
					});
				}
			}.start();
		}
		
		private boolean iapDownloaded(DownloadIAP downloadTheme) {
			String url = downloadTheme.getUrl();
			if(StringUtils.isEmpty(url)) {
				return false;
			}
			
			if (url.startsWith("http:") || url.startsWith("https:")) {
				url = url.substring(url.lastIndexOf(File.separator) + 1, url.length());
			}
			String path = IAPSupport.getIAPSaveDir(PaperManageActivity.this, 4, null, downloadTheme.getId()) + File.separator + url;
			File file = new File(path);
			return file.exists();
		}
	}

	// Every save sets isResultOK, so leaving returns RESULT_OK.
	private void saveIAPList(List<MyEmoj> emojList) {
		// Uses the same user-key rule as getMyEmojList, null when logged out or the id is -1, so
		// what is written here is what the next read finds.
		String userID = null;
		if(GetLoginInfoHelper.isLogin(this)) {
			int id = OauthUtil.getUserID(this);
			userID = id != -1 ? String.valueOf(id) : null;
		}
		
		IAPSupport.saveIAPInfo(this, emojList, 4, "iap_paper_my.xml", userID);
		isResultOK = true;
	}
	
	private void showDialog() {
		// Creates the shared dialog on first use and shows it only if it is not already showing.
		if(rtd == null) {
			rtd = new ReplaceThemeDialog(this);
		}
		
		if(!rtd.isShowing()) {
			rtd.show();
		}
	}
	
	private void hideDialog() {
		if(rtd != null && rtd.isShowing()) {
			rtd.dismiss();
		}
	}

	private void sendMessageForHideDialog() {
		// Queues the hide only while the dialog is showing; the dialog must already exist, since
		// isShowing is called on it directly.
		if(rtd.isShowing()) {
			Message msg = mHandler.obtainMessage(1);
			mHandler.sendMessage(msg);
		}
	}
	
	protected void showErrorDialog(String message) {
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.network_error_dialog_rem_title)
		.setMessage(message).setNeutralButton(R.string.network_error_dialog_rem_netrul_btn_text, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//什么都不做
			}
		}).create();

		// The dialog is not shown while the activity is finishing, but the message is logged
		// either way.
		if(!isFinishing()) {
			dialog.show();
		}
		Log.e(TAG, "showErrorDialog:message->" + message);
	}
	
	// Creates the shared dialog if needed and sets its text without showing it.
	private void setRemindDialog(String msg) {
		if(rtd == null) {
			rtd = new ReplaceThemeDialog(this);
		}
		rtd.setMessage(msg);
	}

	private void showNetworkDisableDialog() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.iap_connect_server_failure_rem_title)
		.setMessage(R.string.iap_connect_server_failure_rem_message)
		.setNeutralButton(R.string.iap_connect_server_failure_rem_netrul_btn_text, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	public void setErrorCode(int code, String message) {
		Log.e(TAG, "setErrorCode:" + message);
		// One dialog is reused for every error; the code becomes its title, so 404 is shown as the
		// text 404.
		if(errorRemDialog == null) {
			errorRemDialog = new AlertDialog.Builder(this)
			.setTitle(String.valueOf(code))
			.setMessage(message).setNeutralButton(R.string.network_disable_btn_text, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					//什么都不做
				}
			}).create();
		} else {
			errorRemDialog.setMessage(message);
			errorRemDialog.setTitle(String.valueOf(code));
		}
		
		if(!errorRemDialog.isShowing()) {
			errorRemDialog.show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key sets the same result as the back button and finishes; every key, back
		// included, is then passed on to super.
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (isResultOK) {
					setResult(RESULT_OK);
				} else {
					setResult(RESULT_CANCELED);
				}
				finish();
				break;
			default:
				break;
			}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 设置下载界面中列表与提示的显示状态
	 * @param tabType
	 */
	private void setVisibileForPaperAndDownRemLayout(int tabType) {
		// Each case sets the grid and the update text together; only TAB_TYPE_DOWN_FAIL_REM and
		// TAB_TYPE_DOWN_SUCC_REM change the error layout.
		switch(tabType) {
		case TAB_TYPE_DOWN_PAPER:
			downPaperLayout.setVisibility(View.VISIBLE);
			tvDownPaperRem.setVisibility(View.GONE);
			break;
		case TAB_TYPE_DOWNING_REM:
			downPaperLayout.setVisibility(View.VISIBLE);
			tvDownPaperRem.setText(R.string.iap_manage_updating_list_rem);
			tvDownPaperRem.setVisibility(View.VISIBLE);
			break;
		case TAB_TYPE_DOWN_FAIL_REM:
			downPaperLayout.setVisibility(View.GONE);
			tvDownPaperRem.setVisibility(View.GONE);
			if(btnDownPaper.isChecked()) {
				loadErrorLayout.setVisibility(View.VISIBLE);
			}
			break;
		case TAB_TYPE_DOWN_NO_CONTENT_REM:
			downPaperLayout.setVisibility(View.VISIBLE);
			tvDownPaperRem.setText(R.string.iap_manage_no_content_found_rem);
			tvDownPaperRem.setVisibility(View.VISIBLE);
			break;
		case TAB_TYPE_DOWN_SUCC_REM:
			tvDownPaperRem.setVisibility(View.GONE);
			loadErrorLayout.setVisibility(View.GONE);
			downPaperLayout.setVisibility(View.VISIBLE);
			break;
		// Hides both the grid and the update text and leaves the error layout to the caller, as
		// setDownPaperList does.
		case TAB_TYPE_ALL_VISIBILE_GONE:
			tvDownPaperRem.setVisibility(View.GONE);
			downPaperLayout.setVisibility(View.GONE);
			break;
		}
	}
	
	@Override
	public void onIAPSizeChange(boolean isEmpty) {
		// An empty grid keeps the grid area visible with the no-content text over it; a non-empty
		// grid hides the text. The error layout is hidden either way.
		if(isEmpty) {
			setVisibileForPaperAndDownRemLayout(TAB_TYPE_DOWN_NO_CONTENT_REM);
		} else {
			setVisibileForPaperAndDownRemLayout(TAB_TYPE_DOWN_SUCC_REM);
		}
		
		loadErrorLayout.setVisibility(View.GONE);
	}
	
	/**************************************网络提示***********************************************/
	@Override
	public boolean onIAPUpdateListStart(boolean isShowRemLayout) {
		boolean isStarted = false;
		// Without a network nothing changes and false is returned; with a network the updating
		// text is set, and isShowRemLayout decides whether it replaces the grid.
		if(NetworkUtil.existNetwork(this)) {
			tvDownPaperRem.setText(R.string.iap_manage_updating_list_rem);
			if(isShowRemLayout) {
				tvDownPaperRem.setVisibility(View.VISIBLE);
				downPaperLayout.setVisibility(View.GONE);
			} else {
				tvDownPaperRem.setVisibility(View.GONE);
				downPaperLayout.setVisibility(View.VISIBLE);
			}
			loadErrorLayout.setVisibility(View.GONE);

			isStarted = true;
		}
		
		return isStarted;
	}

	/**
	 * 更新失败
	 */
	@Override
	public void onIAPUpdateFailed() {
		tvDownPaperRem.setVisibility(View.GONE);

		boolean isShowError = false;
		// The error layout appears only when the download tab is checked and the grid is empty; it
		// then hides the download frame, which setVisibleForEmojTab(false) shows again.
		if(downPaperAdapter != null) {
			int size = downPaperAdapter.getPaperList().size();
			if(size == 0) {
				isShowError = true;
			} else {
				isShowError = false;
			}
		} else {
			isShowError = true;
		}
		
		if(btnDownPaper.isChecked() && isShowError) {
			loadErrorLayout.setVisibility(View.VISIBLE);
			myDownPaperLayout.setVisibility(View.GONE);
		}
	}
	
	// Nothing is done on update success; the list is set in gotoDownloadPaper instead.
	@Override
	public void onIAPUPdateSucceed() {
	}
	
	/**************************************IAP的下载**********************************************/
	/**
	 * 网络判断
	 * @return true:可以下载. false：不要下载
	 */
	@Override
	public boolean onIAPDownloadStart() {
		boolean canStart = false;
		// Returns whether a network exists; when it does not, the network dialog is posted to the
		// main thread through mHandler.
		if(NetworkUtil.existNetwork(this)) {
			canStart = true;
		} else {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					showNetworkDisableDialog();
				}
			});
		}
		return canStart;
	}
	
	/**
	 * 下载过程中回调下载进度
	 * @param progress 进度条的进度
	 * @param iapId
	 */
	@Override
	public void onIAPDownloadProgressChanged(final int progress, int iapId) {
		if(downPaperAdapter != null) {
			// Updates the first item with the matching id, then posts a redraw so the progress bar
			// shows the new value.
			List<DownloadIAP> downThemeList = downPaperAdapter.getPaperList();
			for (DownloadIAP downloadIAP : downThemeList) {
				if(downloadIAP.getId() == iapId) {
					downloadIAP.setProgress(progress);
					break;
				}
			}
			
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					downPaperAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * 下载完成了
	 * @param iapId
	 */
	@Override
	public void onIAPDownloadCompleted(int iapId) {
		if(downPaperAdapter != null) {
			List<DownloadIAP> downPaperList = downPaperAdapter.getPaperList();
			for (DownloadIAP downloadIAP : downPaperList) {
				if(downloadIAP.getId() == iapId) {
					// Progress 100 equals the bar maximum, so the next draw switches the item to
					// 333 and shows the used style.
					downloadIAP.setProgress(100);
					break;
				}
			}
			
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					downPaperAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * 
	 * @param iapId
	 * @param errorCode
	 */
	@Override
	public void onIAPDownloadFailed(int iapId, int errorCode) {
		switch(errorCode) {
		// Only error code 404 is handled: the item's files are deleted, its progress reset to 0,
		// its type set to 111, and a redraw and error dialog posted; other codes change nothing.
		case 404:
			//删除本地文件并且标记为失败
			if(downPaperAdapter != null) {
				List<DownloadIAP> downPaperList = downPaperAdapter.getPaperList();
				for (DownloadIAP downloadIAP : downPaperList) {
					int id = downloadIAP.getId();
					if(id == iapId) {
						//删除文件
						deleteIAPFile(id);
						//设置进度为0
						downloadIAP.setProgress(0);
						//设置其状态
						downloadIAP.setType(111);
						break;
					}
				}
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						downPaperAdapter.notifyDataSetChanged();
						showDownloadThemeErrorRemDialog();
					}
				});
			}
			break;
		}
	}
	
	private void showDownloadThemeErrorRemDialog() {
		// Built once and reused; shown only when not already showing and the activity is not
		// finishing.
		if(downPaperErrorRemDialog == null) {
			downPaperErrorRemDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.iap_download_failure)
			.setMessage(R.string.iap_connect_server_failure_rem_message)
			.setNeutralButton(R.string.iap_connect_server_failure_rem_netrul_btn_text, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					//什么都不做
				}
			}).create();
		}
		if(!downPaperErrorRemDialog.isShowing() && !isFinishing()) {
			downPaperErrorRemDialog.show();
		}
	}
	
	/**
	 * delete iap
	 * @param iapID
	 */
	private void deleteIAPFile(int iapID) {
		// Deletes each entry directly inside the folder named by the id under IOUtil's save
		// directory, then the folder itself; nothing happens when the folder is missing.
		String dir = IOUtil.getIAPSaveDir(4);
		String path = dir + File.separator + iapID;
		File file = new File(path);
		if(file.exists()) {
			File[] files = file.listFiles();
			int len = files.length;
			for(int i = len - 1;i >= 0;i--) {
				files[i].delete();
			}
			file.delete();
		}
	}
}
