/*
 * Runs the sticker management screen with two tabs, one for owned packages and one for packages
 * that can be downloaded. The owned tab loads a per-user cached list into an expandable list,
 * where each package has one child grid and can be selected in edit mode. The download tab fetches
 * a server list on a worker thread, drops packages already owned, and starts downloads through the
 * binder of the bound IAPDownloadService. The activity is that service's download listener: a
 * finished package moves into the owned list, which is then saved. Worker threads reach the UI
 * only through mHandler messages and posts, and isResultOK decides the result returned on back.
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
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.iap.adapter.EmojShowPageAdapter;
import com.velbebex.moments.iap.adapter.IAPImageAdapter;
import com.velbebex.moments.iap.adapter.OnListSizeChanageListener;
import com.velbebex.moments.iap.bean.DownloadIAP;
import com.velbebex.moments.iap.bean.IAP;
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
import com.velbebex.moments.util.DecimalUtil;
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
 * 类描述：表情管理页面<br>
 */
@SuppressLint({ "UseSparseArrays", "HandlerLeak" })
public class HeartManageActivity extends BaseActivity implements OnIAPSizeChanagedListener,
		IAPDownloadListener {
	// Holds the owned list. Downloads, retrievals and edits all change this one list, and
	// saveIAPList writes it out. A change made elsewhere only shows after this adapter's
	// notifyDataSetChanged runs.
	MyEmojAdapter emojAdapter;
	private static final String TAG = "HeartManageActivity";
	Button btnEmojBack;
	ToggleButton btnEmojEdit;// 编辑
	RadioButton btnMyEmoj;// 我的
	RadioButton btnDownEmoj;// 下载
	Button btnRetrieve;
	TextView tvMyEmojRem;// 提醒
	TextView tvDownHeartRem;
	ExpandableListView lvEmoj;
	RelativeLayout myEmojLayout;// 我的emoj layout
	FrameLayout myDownHeartLayout;// 下载emoj Layout
	// Set true whenever the owned list is saved or a selection changes. The back button and the
	// back key read it to choose between RESULT_OK and RESULT_CANCELED.
	boolean isResultOK = false;// emoj更改成功
	// Only 197 triggers work in onActivityResult. The login screen is started with 853, and that
	// result is ignored.
	private static final int REQUEST_CODE_THEME_DETAIL = 197;
	private static final int REQUEST_CODE_RETRIEVE_CHARGE = 853;

	// ------------------------下载相关----------------------------
	LinearLayout loadErrorLayout;// 加载失败后的layout
	TextView tvLoadError;// 当requestdata出错时显示的textview
	ListView downEmojListView;
	DownEmojGalleryAdapter downEmojGalleryAdapter;
	// Created lazily by showDialog or setRemindDialog. It is then shared by every step of the
	// retrieve flow, which changes its text through mHandler message 2.
	ReplaceThemeDialog rtd;// dialog
	// Maps a sticker file path to its decoded thumbnail. The MyEmojAdapter constructor creates it,
	// EmojDetailAdapter fills it, clearCache recycles its bitmaps, and onLowMemory only empties
	// it.
	Map<String, Bitmap> heartCache;
	// These six codes are only used as arguments to setVisibileForGalleryAndDownRemLayout. Each
	// one picks a combination of the download list and the reminder text.
	private static final int TAB_TYPE_DOWN_GALLERY = 100;// 显示锁正常显示gallery
	private static final int TAB_TYPE_DOWNING_REM = 200;// 显示正在下载的提醒
	private static final int TAB_TYPE_DOWN_FAIL_REM = 300;// 下载失败的提醒
	private static final int TAB_TYPE_DOWN_NO_CONTENT_REM = 400;// 下载列表无内容提醒
	private static final int TAB_TYPE_DOWN_SUCC_REM = 500;// 下载成功后显示的提醒
	private static final int TAB_TYPE_ALL_VISIBILE_GONE = 600;// 列表都不可见

	/**
	 * 功能描述：设置下载列表与提醒的可见性<br>
	 * 
	 * @param tabType
	 */

	private void setVisibileForGalleryAndDownRemLayout(int tabType) {
		// An unknown code leaves every view as it is. Only the fail and success cases touch
		// loadErrorLayout. The fail case shows it only while the download tab is checked, so a
		// failure on the other tab does not cover the owned list.
		switch (tabType) {
		case TAB_TYPE_DOWN_GALLERY:// 显示锁正常显示gallery
			downEmojListView.setVisibility(View.VISIBLE);
			tvDownHeartRem.setVisibility(View.GONE);
			break;
		case TAB_TYPE_DOWNING_REM:// 显示正在下载的提醒
			downEmojListView.setVisibility(View.VISIBLE);
			tvDownHeartRem.setText(R.string.iap_manage_updating_list_rem);
			tvDownHeartRem.setVisibility(View.VISIBLE);
			break;
		case TAB_TYPE_DOWN_FAIL_REM:// 下载失败的提醒
			downEmojListView.setVisibility(View.GONE);
			tvDownHeartRem.setVisibility(View.GONE);
			if (btnDownEmoj.isChecked() == true)
				loadErrorLayout.setVisibility(View.VISIBLE);
			break;
		case TAB_TYPE_DOWN_NO_CONTENT_REM:// 下载列表无内容提醒
			downEmojListView.setVisibility(View.VISIBLE);
			tvDownHeartRem.setText(R.string.iap_manage_no_content_found_rem);
			tvDownHeartRem.setVisibility(View.VISIBLE);
			break;
		case TAB_TYPE_DOWN_SUCC_REM:// 下载成功后显示的提醒
			tvDownHeartRem.setVisibility(View.GONE);
			loadErrorLayout.setVisibility(View.GONE);
			downEmojListView.setVisibility(View.VISIBLE);
			break;
		case TAB_TYPE_ALL_VISIBILE_GONE:// 都不可见
			tvDownHeartRem.setVisibility(View.GONE);
			downEmojListView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	// findViews also loads the cached owned list and wires every listener. The download list
	// starts empty and is filled only when its tab gets checked.
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moments_heart_home_page);
		findViews();
	}

	private void findViews() {
		// 整个下载的layout
		myDownHeartLayout = (FrameLayout) this
				.findViewById(R.id.myDownHeartLayout);
		tvDownHeartRem = (TextView) this.findViewById(R.id.tvDownHeartRem);
		btnEmojBack = (Button) this.findViewById(R.id.btnThemeBack);
		btnEmojBack.setOnTouchListener(btnTouchListener);
		btnEmojEdit = (ToggleButton) this.findViewById(R.id.btnThemeEdit);
		btnEmojEdit.setOnTouchListener(btnTouchListener);
		btnMyEmoj = (RadioButton) this.findViewById(R.id.btnMyTheme);
		btnDownEmoj = (RadioButton) this.findViewById(R.id.btnDownloadTheme);
		btnRetrieve = (Button) this.findViewById(R.id.btnRetriveBuy);
		btnRetrieve.setOnTouchListener(btnTouchListener);

		// 我的emoj列表提醒
		tvMyEmojRem = (TextView) findViewById(R.id.tvMyEmojRemLayout);
		// 显示全部emoj的listview
		lvEmoj = (ExpandableListView) findViewById(R.id.emojListView);
		// An empty cache hides the list and shows the reminder instead. From then on the adapter's
		// size listener keeps the two in step.
		List<MyEmoj> myEmojList = getMyEmojList();
		if (myEmojList.size() == 0) {
			lvEmoj.setVisibility(View.INVISIBLE);
			tvMyEmojRem.setVisibility(View.VISIBLE);
		}
		emojAdapter = new MyEmojAdapter(this, R.layout.moments_emoj_listview_group_view,
				myEmojList);
		// MyEmojAdapter.notifyDataSetChanged calls this on every refresh. Adding the first package
		// or removing the last one therefore switches between the list and the reminder without
		// further code.
		emojAdapter.setSizeChangeListener(new OnListSizeChanageListener() {
			@Override
			public void hasElement(boolean hasElement) {
				if (hasElement) {
					tvMyEmojRem.setVisibility(View.GONE);
					lvEmoj.setVisibility(View.VISIBLE);
				} else {
					lvEmoj.setVisibility(View.INVISIBLE);
					tvMyEmojRem.setVisibility(View.VISIBLE);
				}
			}
		});
		lvEmoj.setAdapter(emojAdapter);
		// The list height is recomputed here and again on every group expand, group collapse and
		// switch back to the owned tab.
		Utility.setListViewHeightBasedOnChildren(lvEmoj, emojAdapter);
		/*------------------下载-------------------*/
		downEmojListView = (ListView) findViewById(R.id.downEmojLayout);
		// The adapter starts with an empty mutable list. setEmojList later copies new items into
		// this same object, so lists taken earlier through getEmojList still see the current
		// items.
		downEmojGalleryAdapter = new DownEmojGalleryAdapter(this, new ArrayList<DownloadIAP>(),
				R.layout.moments_down_emoj_show_page_list_item);
		// Every refresh of the download adapter now calls onIAPSizeChange. That method shows the
		// no-content reminder or the list, depending on whether the list is empty.
		downEmojGalleryAdapter.setOnIAPSizeChanagedListener(this);
		downEmojListView.setAdapter(downEmojGalleryAdapter);
		myEmojLayout = (RelativeLayout) findViewById(R.id.myEmojLayout);
		// 加载失败界面显示内容
		loadErrorLayout = (LinearLayout) findViewById(R.id.load_error_layout);
		tvLoadError = (TextView) findViewById(R.id.tvLoadError);
		addClickListeners();
	}

	// The user id stays null unless the user is logged in and OauthUtil returns an id other than
	// -1. The cache is read as type 3 from iap_heart_my.xml for that id.
	private List<MyEmoj> getMyEmojList() {
		// 确定是否登录
		String userID = null;
		if (GetLoginInfoHelper.isLogin(this)) {
			int id = OauthUtil.getUserID(this);
			if (id != -1) {
				userID = String.valueOf(id);
			}
		}
		List<MyEmoj> myEmojList = (List<MyEmoj>) IAPSupport.getIAPListFromCache(this,
				3, "iap_heart_my.xml", userID, mHandler);
		// With no cached list, an empty one is saved and the screen is marked as changed. Callers
		// therefore always get a non-null list that they can add to.
		if (myEmojList == null) {
			myEmojList = new ArrayList<MyEmoj>();
			IAPSupport.saveIAPInfo(this, myEmojList, 3,
					"iap_heart_my.xml", userID);
			isResultOK = true;
		}
		return myEmojList;
	}

	
	private void addClickListeners() {

		// 返回按钮
		btnEmojBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This is the same result choice that onKeyDown makes for the hardware back key.
				if (isResultOK) {
					setResult(RESULT_OK);
				} else {
					setResult(RESULT_CANCELED);
				}
				finish();
			}
		});

		// 取回按钮
		btnRetrieve.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing null makes the retrieve flow ask the server which purchased packages can
				// be fetched.
				gotoRetrieveCharge(null);
			}
		});

		// 表情编辑
		btnEmojEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecking the edit toggle saves the current owned list, or an empty list if the
				// adapter has none. Leaving edit mode is what keeps any selection changes.
				if (isChecked) {
					FlurryAgent.logEvent("sticker_edit");
					btnEmojEdit.setTextColor(Color.WHITE);
				} else {
					btnEmojEdit.setTextColor(Color.LTGRAY);
					List<MyEmoj> emojList = emojAdapter.getEmojList();
					if (emojList == null) {
						emojList = new ArrayList<MyEmoj>();
					}
					saveIAPList(emojList);
				}
				// The flag is set before the refresh, so the rebuilt group views show or hide
				// their select-all buttons to match.
				emojAdapter.setEdit(isChecked);
				emojAdapter.notifyDataSetChanged();
			}
		});
		// 我的表情
		btnMyEmoj.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only this listener calls setVisibleForEmojTab to swap the two layouts. The
				// download tab's listener changes colours and the edit button, then loads its
				// list.
				if (isChecked) {
					FlurryAgent.logEvent("sticker_mysticker");
					btnMyEmoj.setTextColor(Color.WHITE);
					btnEmojEdit.setVisibility(View.VISIBLE);
					Utility.setListViewHeightBasedOnChildren(lvEmoj,
							emojAdapter);
				} else {
					btnMyEmoj.setTextColor(Color.LTGRAY);
					btnEmojEdit.setVisibility(View.INVISIBLE);
				}
				setVisibleForEmojTab(isChecked);
			}
		});
		//表情下载
		btnDownEmoj.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// setDownEmojList starts a fetch only when there is a network. The fetch itself
				// returns early if the download list already holds items, so checking the tab
				// again does not reload it.
				if (isChecked) {
					FlurryAgent.logEvent("sticker_downloadsticker");
					btnDownEmoj.setTextColor(Color.WHITE);
					btnEmojEdit.setVisibility(View.INVISIBLE);
					setDownEmojList();
				} else {
					btnDownEmoj.setTextColor(Color.LTGRAY);
					btnEmojEdit.setVisibility(View.VISIBLE);
				}
			}
		});
		//分组收起监听
		lvEmoj.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				Utility.setListViewHeightBasedOnChildren(lvEmoj, emojAdapter);
			}
		});
		//分组展开监听
		lvEmoj.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				Utility.setListViewHeightBasedOnChildren(lvEmoj, emojAdapter);
			}
		});
		// 刷新
		tvLoadError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDownEmojList();
			}
		});
	}

	// Message code 2 makes mHandler call setRemindDialog on the main thread, so worker threads can
	// change the dialog text safely.
	private void sendMessageToSetDialogContent(String message) {
		Message msg = mHandler.obtainMessage(2);
		msg.obj = message;
		mHandler.sendMessage(msg);
	};

	// rtd must already exist, which showDialog or setRemindDialog ensures. Nothing is sent if the
	// dialog is not showing.
	private void sendMessageForHideDialog() {
		if (rtd.isShowing()) {
			Message msg = mHandler.obtainMessage(1);
			mHandler.sendMessage(msg);
		}
	}

	// The single neutral button has an empty handler, so tapping it only closes the dialog.
	private void showErrorRemDialog(Context context, String message) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.network_error_dialog_rem_title)
				.setMessage(message)
				.setNeutralButton(
						R.string.network_error_dialog_rem_netrul_btn_text,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
							}
						}).create().show();
	}

	// Created on the main thread with the activity, so its messages run there. Handled codes are 0
	// (log), 1 (hide the dialog), 2 (set the dialog text), 3 (show the server's error) and 5
	// (refresh the download list). Every other code falls through without effect.
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Log.d(TAG, msg.obj.toString());
				break;
			case 1:
				hideDialog();// 隐藏dialog
				break;
			case 2:
				setRemindDialog(msg.obj.toString());// 设置提醒文字
				break;
			case 3:
				showErrorDialog((String) msg.obj);// the server's error message
				break;
			case 5:
				downEmojGalleryAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		};
	};

	
	// Without a login this only shows the login prompt. With a login, the text message is queued
	// before showDialog creates rtd, and it is handled afterwards, so the text lands on the dialog
	// that was just shown.
	protected void gotoRetrieveCharge(final Map<String, List<DownloadIAP>> downIapMap) {
		boolean isLogin = GetLoginInfoHelper.isLogin(this);
		if (isLogin == true) {
			sendMessageToSetDialogContent(getString(R.string.iap_retrieve_connect_server_rem));
			showDialog();// 显示状态dialog
			if (NetworkUtil.existNetwork(this)) {
				new Thread() {
					@Override
					public void run() {
						// A map supplied by the caller skips the server query. Only a null map
						// leads to the getIAPGetInfo request.
						Map<String, List<DownloadIAP>> tempIapMap = downIapMap;
						if (tempIapMap == null) {
							// 查询购买后可以取回哪些表情
							ThemeDownloadService tds = new ThemeDownloadService();
							String accessToken = ThemeHelper.getAccessToken(HeartManageActivity.this);
							ResponseIAPGet iapGet = tds.getIAPGetInfo(HeartManageActivity.this, accessToken,
									LanguageUtil.getCurrentLanguage());
							// Code 0 means success. Otherwise the dialog is hidden and the
							// server's message, or a generic failure text when there is no
							// response, is shown on the main thread, and the worker ends.
							if (iapGet != null && iapGet.getCode() == 0) {
								tempIapMap = iapGet.getIapMap();
							} else {
								sendMessageForHideDialog();
								if (iapGet != null) {
									final String message = iapGet
											.getMessage();
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											showErrorRemDialog(HeartManageActivity.this,message);
										}
									});
								} else {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											showErrorRemDialog(HeartManageActivity.this, getString(R.string.iap_download_failure_rem));
										}
									});
								}
								return;
							}
						}
						// Only the entry under the key "face" counts. A non-empty map without that
						// key ends in the dialog saying there is nothing to retrieve.
						boolean hasTheme = false;// 取回中是否有表情
						if (tempIapMap != null
								&& tempIapMap.size() != 0
								&& tempIapMap
										.containsKey("face")) {
							hasTheme = true;
						}
						if (hasTheme) {
							// gotoDownloadHeartForCharge runs here on this worker thread. It
							// starts its own thread for the downloads.
							sendMessageToSetDialogContent(getString(R.string.iap_emoj_charge_info_rem));
							gotoDownloadHeartForCharge(tempIapMap
									.get("face"));
						} else {
							sendMessageForHideDialog();
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									showHasNoEmojRemDialog();// 提示没有可以取回的emoj
								}
							});
						}
					}
				}.start();
			} else {
				// showDialog has just shown rtd, so the hide message is always sent here before
				// the network dialog appears.
				sendMessageForHideDialog();
				showNetworkDisableDialog();
			}
		}else {
			showUnLoginRemDialog();
		}
	}
	// Walks the list backwards and removes every entry whose id is already owned, so removals do
	// not shift indexes that are still to be visited. For example, with [A, B, C] and B owned: i=2
	// keeps C, i=1 removes B, and i=0 keeps A, leaving [A, C]. The list passed in is changed in
	// place.
	private void gotoDownloadHeartForCharge(final List<DownloadIAP> iapList) {
		if (iapList.size() != 0) {
			for (int i = iapList.size() - 1; i >= 0; i--) {
				DownloadIAP downloadIAP = iapList.get(i);
				for (MyEmoj emoj : emojAdapter.getEmojList()) {
					if (emoj.getIap().getId() == downloadIAP.getId()) {
						iapList.remove(i);
					}
				}
			}
		} else {
			// An empty list from the server closes the dialog after 2 s and reports that nothing
			// can be retrieved.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideDialog();
					showHasNoEmojRemDialog();// 提示没有可以取回的emoj
				}
			}, 2000);
			return;
		}
		// If every package is already owned, the dialog shows the success text and closes after 2
		// s, and no thread is started.
		if (iapList.size() == 0) {
			sendMessageToSetDialogContent(getString(R.string.iap_emoj_retrieve_suc));
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideDialog();
				}
			}, 2000);
			return;
		}
		// Items are handled one by one with a 1-based counter i, so each item is read at index i -
		// 1.
		final int max = iapList.size();// 下载的总数
		final List<DownloadIAP> tempIAPList = iapList;
		new Thread() {
			@Override
			public void run() {
				ThemeDownloadSupport tds = new ThemeDownloadService();
				for (int i = 1; i <= max; i++) {
					if (NetworkUtil.existNetwork(HeartManageActivity.this)) {
						String message = getString(R.string.iap_emoj_retrieve_progress_rem);
						// The placeholders MAX and INDEX in the progress text are replaced. For
						// the third of five packages, INDEX becomes 3 and MAX becomes 5.
						message = message.replaceAll("MAX", String.valueOf(max));
						message = message.replaceAll("INDEX",
								String.valueOf(i));
						sendMessageToSetDialogContent(message);
						// A missing card aborts the whole loop. retrieveForFail sets the failure
						// text and closes the dialog after 3 s, and the remaining items are
						// skipped.
						if (IOUtil.existSDCard() == false) {
							retrieveForFail();
							return;
						}
						int id = OauthUtil.getUserID(HeartManageActivity.this);
						String userID;
						if (id == -1) {
							userID = null;
						} else {
							userID = String.valueOf(id);
						}
						String url = tempIAPList.get(i - 1).getUrl();
						String desDir = IAPSupport.getIAPSaveDir(HeartManageActivity.this, 3, null, tempIAPList.get(i - 1).getId());
						// substring starts at the last separator, so fileName keeps its leading
						// separator. A URL ending in /pack.zip gives /pack.zip, and path then has
						// two separators between desDir and the name.
						String fileName = url.substring(url.lastIndexOf(File.separator),url.length());
						String path = desDir + File.separator + fileName;
						File downFile = new File(path);
						// A file already on disk is not fetched or unzipped again. The package
						// entry is rebuilt from the files HeartHelper finds for it.
						if (downFile.exists()) {// 存在
							final MyEmoj myEmoj = new MyEmoj(234, tempIAPList.get(i - 1),
									HeartHelper.getSingleIAPList(HeartManageActivity.this, tempIAPList.get(i - 1), 3));
							// The owned list is changed, saved and refreshed on the main thread,
							// where the adapter reads the same list.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									emojAdapter.getEmojList().add(myEmoj);
									saveIAPList(emojAdapter.getEmojList());
									emojAdapter.notifyDataSetChanged();
								}
							});
						} else {
							// 取回
							HttpResponse response = tds.retrieveIAPCharge(HeartManageActivity.this, 3, url, userID);
							if (response != null&& response.getStatusLine().getStatusCode() == 200) {
								// The card is checked again right before the file is written.
								if (IOUtil.existSDCard() == false) {
									retrieveForFail();
									return;
								}
								InputStream in = null;
								BufferedInputStream bis = null;
								BufferedOutputStream out = null;
								// The body is copied into path in 1024-byte chunks, creating
								// desDir first if it is missing.
								try {
									in = response.getEntity().getContent();
									bis = new BufferedInputStream(in);
									File dirFile = new File(desDir);
									if (dirFile.exists() == false) {
										dirFile.mkdirs();
									}// 创建目录
									File desFile = new File(path);
									out = new BufferedOutputStream(
											new FileOutputStream(desFile));
									int len = -1;
									byte[] bytes = new byte[1024];
									while ((len = bis.read(bytes)) != -1) {
										out.write(bytes, 0, len);
									}
									out.flush();
									in.close();
									bis.close();
									out.close();
								} catch (IllegalStateException e) {
									retrieveForFail();
									return;
								} catch (IOException e) {
									retrieveForFail();
									return;
								} finally {// a failed copy closes its streams too
									IOUtil.close(out);
									IOUtil.close(bis);
								}
								// 解压，并删除重复文件
								if ( zipCompress(
									desDir + File.separator
										+ fileName, desDir, 3) == false) {
								   retrieveForFail();
								   return;
								}
								final MyEmoj myEmoj = new MyEmoj(
												234, tempIAPList.get(i - 1), HeartHelper.getSingleIAPList(
														HeartManageActivity.this, tempIAPList.get(i - 1), 3));
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									emojAdapter.getEmojList().add(myEmoj);
									saveIAPList(emojAdapter.getEmojList());
									emojAdapter.notifyDataSetChanged();
								}
							});
							} else {
								retrieveForFail();
								return;
							}
						}
						// After the last item the success text replaces the progress text, and the
						// hide below closes the dialog.
						if (i == max) {// 最后一个完成后，取回成功
							sendMessageToSetDialogContent(getString(R.string.iap_emoj_retrieve_suc));
							break;
						}
					} else {
						sendMessageToSetDialogContent(getString(R.string.iap_emoj_retrieve_failure));
						break;
					}
				}
				// The failure paths return before reaching this line. They rely on
				// retrieveForFail's delayed hide instead.
				sendMessageForHideDialog();
			}
		}.start();
	}
	private boolean zipCompress(String path, String dir, int type) {
		boolean flag = false;
		try {
			ZIPCompress.unZipFile(new File(path), dir);// 解压
			flag = true;
		} catch (ZipException e) {
			flag = false;
		} catch (IOException e) {
			flag = false;
		}
			if (flag == true) {
				File file = new File(dir);
				File[] files = file.listFiles();
				switch (type) {
				case 4:
					for (File tempFile : files) {
						if (tempFile.isDirectory()) {
							File[] paperFiles = tempFile.listFiles();
							for (File f : paperFiles) {
								if (f.getName().contains("@2x")) {
									f.delete();
								}
							}
						}
					}
					break;
				default:
					for (File tempFile : files) {
						if (tempFile.getName().contains("@2x")) {
							tempFile.delete();
						}
					}
					break;
				}
			}
		return flag;
	}

	// The user id is worked out the same way as in getMyEmojList, so the list is saved to the same
	// per-user cache that it is read from.
	private void saveIAPList(List<MyEmoj> themeList) {
		String userID = null;
		if (GetLoginInfoHelper.isLogin(this)) {
			int id = OauthUtil.getUserID(this);
			if (id != -1) {
				userID = String.valueOf(id);
			}
		}
		IAPSupport.saveIAPInfo(this, themeList,
				3, "iap_heart_my.xml",
				userID);
		// Every save marks the screen as changed, so back returns RESULT_OK.
		isResultOK = true;
	}

	// The failure text stays visible for 3 s before the dialog closes. Callers return right after
	// this call, which ends their download loop.
	private void retrieveForFail() {
		sendMessageToSetDialogContent(getString(R.string.iap_emoj_charge_failure_rem));
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideDialog();
			}
		},3000);
	}

	// 显示网络错误dialog
	private void showNetworkDisableDialog() {
		// The neutral button has an empty handler, so the dialog only informs the user.
		new AlertDialog.Builder(this)
				.setTitle(R.string.iap_connect_server_failure_rem_title)
				.setMessage(R.string.iap_connect_server_failure_rem_message)
				.setNeutralButton(
						R.string.iap_connect_server_failure_rem_netrul_btn_text,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	// 显示未登录dialog
		private void showUnLoginDialog() {
			// The positive button only closes the dialog. The negative button opens LoginActivity
			// with start_type 299 under request code 853, whose result onActivityResult ignores.
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.iap_download_charge_account_dialog_rem_title)
					.setMessage(R.string.iap_download_face_no_login_rem);
			builder.setPositiveButton(
					R.string.iap_download_charge_account_dialog_rem_pos_btn_text,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setNegativeButton(
					R.string.iap_download_charge_account_dialog_rem_neg_btn_text,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 跳转到登陆界面
							Intent mIntent = new Intent(HeartManageActivity.this,
									LoginActivity.class);
							mIntent.putExtra("start_type", 299);
							startActivityForResult(mIntent, REQUEST_CODE_RETRIEVE_CHARGE);
							// Build.VERSION.SDK is a string, so it is parsed before the
							// comparison. The slide-in animation is applied only from ECLAIR
							// onward, which is where overridePendingTransition exists.
							if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
								overridePendingTransition(R.anim.down_in, 0);
							}
						}
					}).show();
		}
	// This follows the same login path as showUnLoginDialog but shows the retrieve-specific
	// message.
	private void showUnLoginRemDialog() {// 提示登录页面
		new AlertDialog.Builder(this)
				.setTitle(R.string.iap_download_charge_account_dialog_rem_title)
				.setMessage(
						R.string.iap_retrieve_emoj_account_dialog_rem_message)
				.setPositiveButton(
						R.string.iap_download_charge_account_dialog_rem_pos_btn_text,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setNegativeButton(
						R.string.iap_download_charge_account_dialog_rem_neg_btn_text,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent mIntent = new Intent(
										HeartManageActivity.this,
										LoginActivity.class);
								mIntent.putExtra("start_type", 299);
								startActivityForResult(mIntent,
										REQUEST_CODE_RETRIEVE_CHARGE);
								if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
									overridePendingTransition(R.anim.down_in, 0);
								}
							}
						}).show();
	}

	/* ---------------------下载------------------ */
	/**
	 * 功能描述：设置下载列表的内容<br>
	 */

	protected void setDownEmojList() {
		// With a network, a new worker thread checks that the download tab is still checked before
		// fetching. Each call gets a fresh thread, which gotoDownloadEmoj needs for its
		// Looper.prepare.
		if (NetworkUtil.existNetwork(this)) {
			new Thread() {
				public void run() {
					if (btnDownEmoj.isChecked() == true) {
						gotoDownloadEmoj();
					}
				}
			}.start();
		} else {
			
			// With no network, the error layout appears only when there is nothing to show: the
			// adapter is missing, its list is null, or its list is empty. A list that was already
			// loaded stays visible.
			boolean isShowError = false;
			if(downEmojGalleryAdapter!=null){
				List<DownloadIAP> heartList = downEmojGalleryAdapter.getEmojList();
				if(heartList==null){
					isShowError = true;
				}else if(heartList.size()==0){
					isShowError = true;
				}
			}else{
				isShowError = true;
			}
			if(isShowError){
				setVisibileForGalleryAndDownRemLayout(TAB_TYPE_ALL_VISIBILE_GONE);
				if(btnDownEmoj.isChecked()==true){
						loadErrorLayout.setVisibility(View.VISIBLE);
				}
				
			}else{

				tvDownHeartRem.setVisibility(View.GONE);
				downEmojListView.setVisibility(View.VISIBLE);
			}
		}
	}

	// 显示提醒dialog
	private void showDialog() {
		// Created on first use. An already visible dialog is not shown again.
		if (rtd == null) {
			rtd = new ReplaceThemeDialog(this);
		}
		if (rtd.isShowing() == false) {
			rtd.show();
		}
	}

	// 隐藏提醒
	private void hideDialog() {
		// This is null-safe, so the delayed hide posts can run even if rtd was never created.
		if (rtd != null && rtd.isShowing() == true) {
			rtd.dismiss();
		}
	}

	// 设置提醒
	private void setRemindDialog(String msg) {
		// Creates rtd without showing it. A text message that arrives before showDialog still has
		// a dialog to write to.
		if (rtd == null) {
			rtd = new ReplaceThemeDialog(this);
		}
		rtd.setMessage(msg);
	}

	// The dialog is skipped while the activity is finishing, but the message is logged either way.
	protected void showErrorDialog(String message) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.network_error_dialog_rem_title)
				.setMessage(message)
				.setNeutralButton(
						R.string.network_error_dialog_rem_netrul_btn_text,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		if (!isFinishing()) {
			dialog.show();
		}
		Log.e(TAG, "showErrorDialog:message->" + message);
	}
	// Runs on a worker thread. Looper.prepare throws if the thread already has a Looper, so this
	// must run on a fresh thread, as setDownEmojList provides.
	protected void gotoDownloadEmoj() {
		Looper.prepare();
		// A non-empty list makes this return at once, so the server list is fetched only while the
		// download list is empty.
		if(downEmojGalleryAdapter!=null){
			List<DownloadIAP> iapList = downEmojGalleryAdapter
					.getEmojList();
			if(iapList!=null){
				if(iapList.size()>0){
					return;
				}
			}
		}
		// Shows the updating reminder on the main thread. The list itself is hidden only when the
		// download tab is checked.
		mHandler.post(new Runnable() {// 显示下载中提醒
			@Override
			public void run() {
				onIAPUpdateListStart(btnDownEmoj.isChecked());
			}
		});
		ThemeDownloadService tds = new ThemeDownloadService();
		String accessToken = null;
		// A guest sends a null access token, while a logged-in user sends their own token.
		if (GetLoginInfoHelper.isLogin(HeartManageActivity.this)) {
			accessToken = ThemeHelper.getAccessToken(HeartManageActivity.this);
		}
		ResponseIAPListDownload response = tds.getIAPDownloadList(this,
				accessToken, DeviceWidthUtil.getCurrentDeviceWidth(this),
				LanguageUtil.getCurrentLanguage(),3);
		List<DownloadIAP> emojList = null;
		// Only code 0 builds the list. Each entry gets state code 111, which getView draws as a
		// price or free button.
		if (response != null && response.getCode() == 0) {
			emojList = new ArrayList<DownloadIAP>();
			List<IAP> iapList = response.getIapList();
			for (IAP iap : iapList) {
				String price = iap.getPrice();
				try {
					Float.parseFloat(price);
				} catch (NumberFormatException e) {
				}
				price = "0";// 免费是0
				DownloadIAP downloadEmoj = new DownloadIAP(iap.getId(),
						iap.getIapID(), iap.getIconUrl(), iap.getName(),
						111, price, iap.getSize(),
						0, 100, iap.getIsOwn(),
						iap.getVersion(), iap.getShowPageImgUrlList(),
						iap.getUrl());
				emojList.add(downloadEmoj);
			}
		} else {
			// A failure shows an error dialog through message 3 and then updates the layout
			// through onIAPUpdateFailed. Both run on the main thread.
			if (response != null) {
				Message msg = mHandler.obtainMessage(3);
				msg.obj = response.getMessage();
				mHandler.sendMessage(msg);
			} else {
				Message msg = mHandler.obtainMessage(3);
				msg.obj = getString(R.string.iap_download_failure);
				mHandler.sendMessage(msg);
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onIAPUpdateFailed();
				}
			});
		}
		// Removes packages already owned, walking backwards so that removals do not skip entries.
		// For example, with ids [7, 8, 9] and 8 owned, the list becomes [7, 9].
		if (emojList != null) {
			int len = emojList.size();
			for (int i = len-1; i >=0 ; i--) {
				DownloadIAP tempIAP = emojList.get(i);
				if(emojAdapter!=null){
					List<MyEmoj> tempMyEmojList = emojAdapter.getEmojList();
					if(tempMyEmojList!=null){
						for (MyEmoj myEmoj : tempMyEmojList) {
							if(tempIAP.getId()==myEmoj.getIap().getId()){
								emojList.remove(i);
							}
						}
					}
				}
			}
			// The new list is handed to the adapter on the main thread, where setEmojList copies it
			// into the adapter's existing list and the view is refreshed.
			final List<DownloadIAP> newList = emojList;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					downEmojGalleryAdapter.setEmojList(newList);
					downEmojGalleryAdapter.notifyDataSetChanged();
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
		// An error on the download tab forces the download layout visible and shows only the error
		// view inside it. Otherwise the layouts follow the owned tab's state and the error view is
		// hidden.
		if (isError && btnDownEmoj.isChecked() == true) {
			myEmojLayout.setVisibility(View.GONE);
			myDownHeartLayout.setVisibility(View.VISIBLE);
			setVisibileForGalleryAndDownRemLayout(TAB_TYPE_ALL_VISIBILE_GONE);
			loadErrorLayout.setVisibility(View.VISIBLE);
		} else {
			setVisibleForEmojTab(btnMyEmoj.isChecked());
			loadErrorLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 功能描述：设置两个任务的可见性<br>
	 * 
	 * @param isChecked
	 */

	protected void setVisibleForEmojTab(boolean isChecked) {
		// The owned layout and the download layout are never both visible. Choosing the owned tab
		// also hides the download error view.
		if (isChecked) {
			myEmojLayout.setVisibility(View.VISIBLE);
			myDownHeartLayout.setVisibility(View.GONE);
			loadErrorLayout.setVisibility(View.GONE);
		} else {
			myEmojLayout.setVisibility(View.GONE);
			myDownHeartLayout.setVisibility(View.VISIBLE);
		}
	}

	// ---------------------------下载-----------------------------
	class DownEmojGalleryAdapter extends BaseAdapter {
		/**
		 * Each row shows one downloadable package: a gallery of preview images with one dot per
		 * image, its name and size, and either an action button or a progress bar chosen by the
		 * item's state code. The holder keeps the looked-up views with a recycled row.
		 */
		class ViewHolder {
			Gallery gallery;
			RadioGroup group;
			TextView tvName;
			TextView tvSize;
			Button btnPrice;
			ProgressBar pbEmoj;
			ProgressBar pbShowImg;
		}

		Context context;
		List<DownloadIAP> emojList;
		int layoutId;
		LayoutInflater inflater;
		OnIAPSizeChanagedListener onIAPSizeChanagedListener;

		public OnIAPSizeChanagedListener getOnIAPSizeChanagedListener() {
			return onIAPSizeChanagedListener;
		}

		public void setOnIAPSizeChanagedListener(OnIAPSizeChanagedListener onIAPSizeChanagedListener) {
			this.onIAPSizeChanagedListener = onIAPSizeChanagedListener;
		}

		/**
		 * IAPImageAdapter calls this while previews load. The spinner is shown until loading
		 * completes, and then the gallery replaces it.
		 */
		EmojManageActivity.OnShowImgLoadListener onShowImgLoadListener = new EmojManageActivity.OnShowImgLoadListener() {

			@Override
			public void onShowImgLoadCompleted(Gallery desGallery,
					ProgressBar pbEmojShowEmoj, boolean isComplete) {
				if (isComplete) {
					pbEmojShowEmoj.setVisibility(View.GONE);
					desGallery.setVisibility(View.VISIBLE);
				} else {
					desGallery.setVisibility(View.GONE);
					pbEmojShowEmoj.setVisibility(View.VISIBLE);
				}
			}
		};

		public DownEmojGalleryAdapter(Context context,
				List<DownloadIAP> emojList, int layoutId) {
			this.context = context;
			this.emojList = emojList;
			this.layoutId = layoutId;
			inflater = LayoutInflater.from(context);
		}
		
		/**
		 * The listener hears whether the list is empty before the views refresh. The activity then
		 * switches between the no-content reminder and the list.
		 */
		@Override
		public void notifyDataSetChanged() {
			if(onIAPSizeChanagedListener!=null){
				int count = getCount();
				onIAPSizeChanagedListener.onIAPSizeChange(count==0);
			}
			super.notifyDataSetChanged();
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

		public List<DownloadIAP> getEmojList() {
			return emojList;
		}

		/**
		 * A null argument is ignored. When a list is already held, its contents are replaced in
		 * place, so earlier references see the new items.
		 */
		public void setEmojList(List<DownloadIAP> emojList) {
			if (emojList != null) {
				if (this.emojList == null) {
					this.emojList = emojList;
				}
				this.emojList.clear();
				this.emojList.addAll(emojList);
			}

		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(layoutId, null);
				holder = new ViewHolder();
				holder.gallery = (Gallery) convertView
						.findViewById(R.id.downEmojShowGallery);
				holder.group = (RadioGroup) convertView
						.findViewById(R.id.downEmojShowGroup);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tvDownEmojName);
				holder.tvSize = (TextView) convertView
						.findViewById(R.id.tvDownEmojSize);
				holder.btnPrice = (Button) convertView
						.findViewById(R.id.btnEmojPrice);
				holder.pbEmoj = (ProgressBar) convertView
						.findViewById(R.id.pbDownloadEmoj);
				holder.pbShowImg = (ProgressBar) convertView
						.findViewById(R.id.pbEmojShowImg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			DownloadIAP emoj = emojList.get(position);
			// Both controls are hidden first. A state code without a case below, such as 333 for a
			// package already on disk, therefore shows neither of them.
			holder.btnPrice.setVisibility(View.GONE);
			holder.pbEmoj.setVisibility(View.GONE);
			holder.tvName.setText(emoj.getDescription());
			// The size is divided by 1024 and formatted with the pattern ###0.0. For example, 1536
			// gives 1.5 and the text 1.5KB.
			String size = DecimalUtil.toShow("###0.0;-###0.0",
					(float) (emoj.getSize()) / 1024) + "KB";
			holder.tvSize.setText(size);
			// A new preview adapter is bound every time the row is drawn, including for a recycled
			// row.
			IAPImageAdapter adapter = new IAPImageAdapter(context, emoj.getShowPageUrlList(), R.layout.moments_theme_detail_show_pager_item,holder.gallery,holder.pbShowImg,onShowImgLoadListener);
			holder.gallery.setAdapter(adapter);
			// The dots are rebuilt only when their count differs from the number of previews. A
			// recycled row with the same count keeps its buttons.
			if (holder.group.getChildCount() != emoj.getShowPageUrlList().size()) {
				if (holder.group.getChildCount() > 0) {
					holder.group.removeAllViews();
				}
				for (int i = 0; i < emoj.getShowPageUrlList().size(); i++) {
					RadioButton btnCheck = getRadioButton();
					holder.group.addView(btnCheck);
				}
			}

			final RadioGroup flagGroup = holder.group;
			holder.gallery
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// The guard skips positions that have no dot, for example while the
							// gallery holds more items than the group.
							if (flagGroup.getChildCount() > position) {
								((RadioButton) flagGroup.getChildAt(position))
										.setChecked(true);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

			final int pos = position;
			final DownloadIAP downloadIAP = emoj;
			int type = emoj.getType();
			// 111 shows a free or price button depending on whether the price parses as a float.
			// 666 shows a charged button that downloads directly. 444 shows the progress bar.
			switch (type) {
			case 111:
				String price;
				try {
					Float.parseFloat(emoj.getPrice());
					price = getString(R.string.iap_download_list_btn_type_free);
					holder.btnPrice.setBackgroundResource(R.drawable.skin_free_selector);
					holder.btnPrice.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Free packages need a login. Logged-in users go straight to
							// gotoDownloadEmoj.
							boolean isLogin = GetLoginInfoHelper.isLogin(HeartManageActivity.this);
							if (isLogin == false) {
								showUnLoginDialog();
							} else {
							gotoDownloadEmoj(pos, downloadIAP);
							notifyDataSetChanged();
							}
						}
					});
				} catch (NumberFormatException e) {
					price = emoj.getPrice();
					holder.btnPrice.setBackgroundResource(R.drawable.skin_price_selector);
					holder.btnPrice.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean isLogin = GetLoginInfoHelper.isLogin(HeartManageActivity.this);
							if (isLogin == false) {
								showUnLoginDialog();
							} else {
							// isCharge is a local false, so a logged-in tap on a priced item
							// always goes through gotoCharePage.
							boolean isCharge = false;
							if (isCharge) {
								gotoDownloadEmoj(pos,downloadIAP);
							} else {
								gotoCharePage(
										downloadIAP,pos);
							}
							}
							notifyDataSetChanged();
						}
					});
				}
				holder.btnPrice.setText(price);
				holder.pbEmoj.setVisibility(View.GONE);
				holder.btnPrice.setVisibility(View.VISIBLE);
				break;
			case 666:
				holder.btnPrice
						.setText(R.string.iap_download_list_btn_type_charged);
				holder.btnPrice.setBackgroundResource(R.drawable.skin_free_selector);
				holder.btnPrice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Charged items download without the login check that the other buttons
						// make.
						gotoDownloadEmoj(pos,downloadIAP);
					}
				});
				holder.pbEmoj.setVisibility(View.GONE);
				holder.btnPrice.setVisibility(View.VISIBLE);
				break;
			case 444:
				// Progress is shown out of 100, with the secondary bar kept equal to the main one.
				holder.pbEmoj.setMax(100);
				holder.pbEmoj.setProgress(emoj.getProgress());
				holder.pbEmoj.setSecondaryProgress(emoj.getProgress());
				holder.btnPrice.setVisibility(View.GONE);
				holder.pbEmoj.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			return convertView;
		}

		protected void gotoCharePage(
				DownloadIAP downloadTheme,int pos) {
			// Code 0 with a non-null URL stores the URL and starts the download. A null URL shows
			// the failure dialog. A failed or missing response is shown through mHandler message
			// 3.
			if (NetworkUtil.existNetwork(context)) {
				ThemeDownloadService tds = new ThemeDownloadService();
				String accessToken = ThemeHelper
						.getAccessToken(context);
				int id = downloadTheme.getId();

				ResponseIAPBuy response = tds.gotoBuyIAP(
						context, accessToken, id);// 请求购买页面URL
				if (response!=null&&response.getCode() == 0) {// 成功
					String url = response.getUrl();
					if (url != null) {// 获取下载地址成功
						downloadTheme.setUrl(url);
						gotoDownloadEmoj(pos,downloadTheme);
						notifyDataSetChanged();
					} else {
						showDownloadFailDialog(getString(R.string.iap_emoj_charge_failure_dialog_rem_message));
					}
				} else {// 失败
					if (response != null) {
						Message msg = mHandler.obtainMessage(3);
						msg.obj = response.getMessage();
						mHandler.sendMessage(msg);
					} else {
						Message msg = mHandler.obtainMessage(3);
						msg.obj = getString(R.string.iap_emoj_charge_failure_dialog_rem_message);
						mHandler.sendMessage(msg);
					}
				}
			} else {
				showNetworkDisableDialog();
			}
		}

		private void showDownloadFailDialog(String message) {
			new AlertDialog.Builder(context)
					.setMessage(message)
					.setNeutralButton(
							R.string.iap_download_failure_netrul_btn_text,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Any item still marked 444 is reset: a price that parses to 0
									// gives 111, and any other value gives 666. For example, "0"
									// becomes 111 and "0.99" becomes 666.
									for (DownloadIAP downTheme : emojList) {
										if (downTheme.getType() == 444) {
											if (Float
													.parseFloat(downTheme.getPrice()) == 0) {
												downTheme
														.setType(111);
											} else {
												downTheme
														.setType(666);
											}
										}
										downEmojGalleryAdapter
												.notifyDataSetChanged();
									}
								}
							}).show();
		}

		// 获取下载地址
		protected void gotoDownloadEmoj(int pos, final DownloadIAP downloadTheme) {// 获取下载地址
			// The address is asked for on a worker thread and its answer is applied on the main
			// thread, where the row is refreshed.
			new Thread() {
				// The URL request uses the device width and the package id as a string, and needs
				// no access token.
				public void run() {
					ThemeDownloadSupport tds = new ThemeDownloadService();
					String deviceWidth = DeviceWidthUtil.getCurrentDeviceWidth(HeartManageActivity.this);
					int iapId = downloadTheme.getId();
					final ResponseIAPUrlInfo responseUrlInfo = tds.getDownUrlForFreeIAP(
							HeartManageActivity.this, deviceWidth,
							String.valueOf(iapId));
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Only code 0 goes on. Any other answer shows setErrorCode's dialog,
							// with code 404 and a generic text when there is no response at all.
							if (responseUrlInfo != null && responseUrlInfo.getCode() == 0) {
								String url = responseUrlInfo.getUrl();
								downloadTheme.setUrl(url);
								// Without mounted external storage only a toast is shown, and the
								// item keeps its state.
								if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)==false){//无sd卡
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(context, R.string.sdcardRem, 3000)
											.show();
										}
									});
								}else{
									// An item whose file is already on disk becomes 333 without a
									// download. Otherwise it becomes 444 when its download starts, which
									// needs the service binder connected and alive.
									boolean flag = iapDownloaded(downloadTheme);
									if (flag) {// 下载过了
										downloadTheme.setType(333);
									} else {// 首次下载
										if (NetworkUtil.existNetwork(context)) {
											// If the binder is missing or dead, no state change or
											// download happens, and the row just refreshes.
											if (iapBinder != null && iapBinder.isBinderAlive()) {
												downloadTheme.setType(444);// 正在下载
												iapBinder.startDownloadIAP(
														downloadTheme.getId(),
														downloadTheme.getUrl(),
														downloadTheme.getSize(),3);
											}
										}else{
											showNetworkDisableDialog();
										}
									}
								}
							} else {
								if(responseUrlInfo!=null){
									setErrorCode(responseUrlInfo.getCode(), responseUrlInfo.getMessage());
								}else{
									setErrorCode(404, getString(R.string.iap_network_error_code_404));
								}
							}
							notifyDataSetChanged();
						}
					});
				}
			}.start();
		}

		// 判断是否已经下载过
		private boolean iapDownloaded(DownloadIAP downloadTheme) {
			// An empty URL counts as not downloaded. An http or https URL is cut to its last path
			// segment, so one ending in /pack.zip checks pack.zip inside the package's save
			// directory. Any other value is used whole as the file name.
			String url = downloadTheme.getUrl();
			if (StringUtils.isEmpty(url)) {
				return false;
			} else {
				if(url.startsWith("http:")||url.startsWith("https:")){
					url = url.substring(url.lastIndexOf(File.separator)+1, url.length());
				}
				String path = IAPSupport.getIAPSaveDir(HeartManageActivity.this, 3, null, downloadTheme.getId())+File.separator+url;
				File file = new File(path);
				return file.exists();
			}
		}

		/**
		 * Builds an 8 by 8 pixel dot with fixed margins. The button drawable wraps a null bitmap,
		 * so only the background shows, and that background switches to the highlighted image
		 * while checked.
		 */
		private RadioButton getRadioButton() {
			RadioButton btnFlag = new RadioButton(context);
			RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(8, 8);
			lp.setMargins(6, 4, 6, 4);
			btnFlag.setLayoutParams(lp);
			Bitmap bm = null;
			btnFlag.setButtonDrawable(new BitmapDrawable(bm));
			btnFlag.setGravity(Gravity.CENTER);
			btnFlag.setBackgroundResource(R.drawable.skin_point);
			btnFlag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						buttonView.setBackgroundResource(R.drawable.skin_point_hl);
					} else {
						buttonView.setBackgroundResource(R.drawable.skin_point);
					}
				}
			});
			return btnFlag;
		}

	}

	// ---------------------------我的表情listView-----------------------------
	public class MyEmojAdapter extends BaseExpandableListAdapter {
		/**
		 * Each owned package is one group, and each group has exactly one child: a grid of its
		 * stickers. A group's getIsAllSelect code is 234 when all stickers are selected, 345 after
		 * a select-all is undone, and 456 for a partial selection.
		 */
		private List<MyEmoj> emojList;
		private boolean isEdit;
		private OnListSizeChanageListener sizeChangeListener;
		private Activity mActivity;
		private LayoutInflater inflater;
		/**
		 * Maps a group position to the grid last built for it. setAllSelect uses it to refresh
		 * just that grid instead of the whole list.
		 */
		private Map<Integer, IAPGridView> gvEmojMap;
		boolean isActiveCheck = true;
		boolean flag = false;
		int layoutId;

		public MyEmojAdapter(Activity activity, int layoutId,
				List<MyEmoj> emojList) {
			this.mActivity = activity;
			this.layoutId = layoutId;
			this.emojList = emojList;
			this.inflater = LayoutInflater.from(mActivity);
			gvEmojMap = new HashMap<Integer, IAPGridView>();
			heartCache = new HashMap<String, Bitmap>();
		}

		/**
		 * Every live bitmap in heartCache is recycled before the map is emptied. Views must no
		 * longer draw them afterwards.
		 */
		public void clearCache() {
			Iterator<String> it = heartCache.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				Bitmap bitmap = heartCache.get(key);
				if (bitmap != null && bitmap.isRecycled() == false) {
					bitmap.recycle();
				}
			}
			heartCache.clear();
		}

		public List<MyEmoj> getEmojList() {
			return emojList;
		}

		/**
		 * Unlike the download adapter, this replaces the list reference itself. Lists fetched
		 * earlier through getEmojList keep the old object.
		 */
		public void setEmojList(List<MyEmoj> emojList) {
			this.emojList = emojList;
		}

		@Override
		public int getGroupCount() {
			return emojList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A group always has exactly one child, the grid, whatever its sticker count.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return emojList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return emojList.get(groupPosition).getEmojList()
					.get(childPosition);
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

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			LinearLayout group = null;
			if (convertView == null) {
				group = getTextView(mActivity);
			} else {
				group = (LinearLayout) convertView;
			}
			// Child views are read by index: 0 is the arrow image, 1 is the name, and 2 is the
			// select button. The group layout must keep this order.
			TextView textView = (TextView) group.getChildAt(1);
			textView.setText(emojList.get(groupPosition).getIap()
					.getDescription());
			ImageView iv = (ImageView) group.getChildAt(0);
			if (isExpanded) {
				iv.setBackgroundResource(R.drawable.card_faceshow_list_on);
			} else {
				iv.setBackgroundResource(R.drawable.card_faceshow_list_off);
			}
			// 全选按钮
			Button tagButton = (Button) group.getChildAt(2);
			tagButton.setTag(groupPosition);
			final Button btnSelect = (Button) group.getChildAt(2);
			final int groupIndex = groupPosition;
			btnSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the button toggles between selecting all and selecting none. 234
					// becomes 345 and clears every sticker, while 345 or 456 becomes 234 and
					// selects every sticker. Any other code is left unchanged.
					isResultOK = true;
					int selectType = emojList.get(groupIndex)
							.getIsAllSelect();
					Button tempBtnSelect = (Button) (v);
					if (selectType == 234) {// 由全选到全不选
						tempBtnSelect.setBackgroundResource(R.drawable.card_faceshow_select);
						tempBtnSelect.setText(R.string.iap_list_group_btn_all_select);
						emojList.get(
								groupIndex)
								.setIsAllSelect(
										345);
						setAllSelect(false, groupIndex);
					} else if (selectType == 345
							|| selectType == 456) {// 由部分或再部分未选中到全选
						tempBtnSelect.setBackgroundResource(R.drawable.card_faceshow_cancel);
						tempBtnSelect
								.setText(R.string.iap_list_group_btn_all_un_select);
						emojList.get(
								groupIndex)
								.setIsAllSelect(234);
						setAllSelect(true, groupIndex);
					}
				}
			});
			// Binding the group applies its code again: 234 selects every sticker and 345 clears
			// them, while 456 keeps each sticker's own flag.
			int selectType = emojList.get(groupPosition).getIsAllSelect();
			if (selectType == 234) {// 全选
				btnSelect.setBackgroundResource(R.drawable.card_faceshow_cancel);
				btnSelect
						.setText(R.string.iap_list_group_btn_all_un_select);
				setAllSelect(true, groupIndex);
			} else {
				btnSelect.setBackgroundResource(R.drawable.card_faceshow_select);
				btnSelect.setText(R.string.iap_list_group_btn_all_select);
				if(selectType == 345){
					setAllSelect(false, groupIndex);
				}
			}
			// The select-all button is visible only in edit mode. INVISIBLE keeps its space, so
			// the title does not shift when editing starts.
			if (isEdit) {
				btnSelect.setVisibility(View.VISIBLE);
			} else {
				btnSelect.setVisibility(View.INVISIBLE);
			}
			// 标题被点击时，变为灰色
			final TextView tempTV = textView;
			// A touch turns the title grey, and nothing here turns it back. Returning false lets
			// the list still expand or collapse the group.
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

		public void setSizeChangeListener(
				OnListSizeChanageListener sizeChangeListener) {
			this.sizeChangeListener = sizeChangeListener;
		}

		public LinearLayout getTextView(Context context) {
			LinearLayout group = (LinearLayout) LayoutInflater.from(mActivity)
					.inflate(R.layout.moments_emoj_listview_group_view, null);
			// The row height is a fixed 48 pixels.
			group.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48));
			return group;
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			// A new grid view is inflated on every call, and the grid's adapter is built for the
			// group's sticker list.
			View view = inflater.inflate(R.layout.moments_emoj_grid_view, null);
			IAPGridView gvEmoj = (IAPGridView) view.findViewById(R.id.gvEmoj);
			gvEmoj.setGravity(Gravity.CENTER);
			gvEmoj.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			if (gvEmoj.getAdapter() == null) {
				EmojDetailAdapter adapter = new EmojDetailAdapter(mActivity,
						R.layout.moments_emoj_grid_view_item, emojList.get(groupPosition)
								.getEmojList());
				adapter.setEdit(isEdit);
				gvEmoj.setAdapter(adapter);
				final EmojDetailAdapter tempAdapter = adapter;
				final int tempPos = groupPosition;
				gvEmoj.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Clicks change stickers only in edit mode. Selecting one checks whether
						// all are now selected: for example, selecting the third of three when two
						// are already selected sets 234. Unselecting one in a 234 group sets 456
						// and refreshes the whole list, so the group button's label changes too.
						if (isEdit) {
							isResultOK = true;
							boolean isAllSelect = true;
							SingleEmoj emoj = tempAdapter.getEmojList().get(
									position);
							emoj.setSelect(emoj.isSelect() == true ? false
									: true);
							if (emoj.isSelect()) {
								for (SingleEmoj singleEmoj : tempAdapter
										.getEmojList()) {
									// The loop stops at the first unselected sticker, because the
									// group can then only be partial.
									isAllSelect &= singleEmoj.isSelect();
									if (isAllSelect == false)
										break;
								}
								emojList.get(tempPos).setIsAllSelect(
										isAllSelect ? 234
												: 456);
								if (isAllSelect == true) {// 全选中
									tempAdapter
											.setStateSelect(EmojDetailAdapter.ANY_SELECT);
									notifyDataSetChanged();
								} else {// 部分选中
									tempAdapter
											.setStateSelect(EmojDetailAdapter.PART_SELECT);
									tempAdapter.notifyDataSetChanged();
								}
							} else {
								if (emojList.get(tempPos).getIsAllSelect() == 234) {
									emojList.get(tempPos)
											.setIsAllSelect(
													456);
									tempAdapter
											.setStateSelect(EmojDetailAdapter.PART_SELECT);
									notifyDataSetChanged();
								} else {
									tempAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				});
			} else {
				EmojDetailAdapter adapter = (EmojDetailAdapter) gvEmoj
						.getAdapter();
				adapter.setEmojList(emojList.get(groupPosition).getEmojList());
				adapter.setEdit(isEdit);
				adapter.notifyDataSetChanged();
			}
			// The map keeps only the latest grid built for each group position.
			gvEmojMap.put(groupPosition, gvEmoj);
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * The model flags change first. Then only the group's grid refreshes if one is known, and
		 * the whole list refreshes otherwise.
		 */
		public void setAllSelect(boolean isAllSelect, int groupPosition) {
			MyEmoj emoj = emojList.get(groupPosition);
			for (SingleEmoj singleEmoj : emoj.getEmojList()) {
				singleEmoj.setSelect(isAllSelect);
			}
			if (gvEmojMap.containsKey(groupPosition)) {
				IAPGridView gvEmoj = gvEmojMap.get(groupPosition);
				EmojDetailAdapter adapter = (EmojDetailAdapter) gvEmoj
						.getAdapter();
				if (adapter == null) {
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

		@Override
		public void notifyDataSetChanged() {
			// Reports whether any package remains before refreshing. The activity's listener swaps
			// between the list and the reminder.
			if (sizeChangeListener != null) {
				sizeChangeListener.hasElement(emojList.size() > 0);
			}
			super.notifyDataSetChanged();
		}
	}

	// Draws one grid cell per sticker, with a check mark. ANY_SELECT marks every sticker selected
	// as it is drawn, ANY_NO_SELECT marks every sticker unselected, and PART_SELECT shows each
	// sticker's own flag. In the first two modes, drawing a cell also changes the model.
	class EmojDetailAdapter extends BaseAdapter {
		public static final int ANY_SELECT = 233;
		public static final int ANY_NO_SELECT = 133;
		public static final int PART_SELECT = 333;
		private boolean isEdit = false;// 是否处于编辑状态
		/**
		 * New grids start in PART_SELECT, so they show each sticker's stored selection.
		 */
		private int stateSelect = PART_SELECT;
		Activity mActivity;
		int layoutId;
		List<SingleEmoj> emojList;
		LayoutInflater inflater;

		public EmojDetailAdapter(Activity mActivity, int layoutId,
				List<SingleEmoj> emojList) {
			this.mActivity = mActivity;
			this.layoutId = layoutId;
			this.emojList = emojList;
			this.inflater = LayoutInflater.from(mActivity);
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
			if (convertView == null) {
				convertView = inflater.inflate(layoutId, null);
			}
			ImageView ivEmoj = (ImageView) convertView
					.findViewById(R.id.ivSingleEmoj);
			ImageView ivEmojSelect = (ImageView) convertView
					.findViewById(R.id.ivSingleEmojSelect);
			SingleEmoj singleEmoj = emojList.get(position);
			// Each sticker's name is used as a file path for its thumbnail.
			ivEmoj.setImageBitmap(getHeartBgByPath(singleEmoj.getName()));
			if (stateSelect == ANY_SELECT) {
				ivEmojSelect.setBackgroundResource(R.drawable.card_faceshow_check);
				emojList.get(position).setSelect(true);
			} else if (stateSelect == ANY_NO_SELECT) {
				ivEmojSelect.setBackgroundResource(R.drawable.card_faceshow_nocheck);
				emojList.get(position).setSelect(false);
			} else if (stateSelect == PART_SELECT) {
				// In PART_SELECT a selected mark always shows. An unselected mark shows only in
				// edit mode, so outside edit mode the grid shows only the selected stickers'
				// checks.
				boolean isSelect = singleEmoj.isSelect();
				if (isSelect) {
					ivEmojSelect.setBackgroundResource(R.drawable.card_faceshow_check);
					ivEmojSelect.setVisibility(View.VISIBLE);
				} else {
					ivEmojSelect.setBackgroundResource(R.drawable.card_faceshow_nocheck);
					if (isEdit) {
						ivEmojSelect.setVisibility(View.VISIBLE);
					} else {
						ivEmojSelect.setVisibility(View.INVISIBLE);
					}
				}
			}
			return convertView;
		}

		/**
		 * A cached path returns its bitmap without touching the disk. Without a card the result is
		 * null. A file that fails to decode is not cached, so null is returned and it is tried
		 * again on the next draw.
		 */
		private Bitmap getHeartBgByPath(String path) {
			Bitmap bitmap = null;
			if (heartCache.containsKey(path)) {
				bitmap = heartCache.get(path);
			} else {
				if (!IOUtil.existSDCard()) {
					return null;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;// the size first, then a decode scaled to about 44 px
				BitmapFactory.decodeFile(path, options);
				// The sample size is the shorter side divided by 44, at least 1. For example, 132
				// by 132 gives 3, and the decoder rounds this down to a power of two, 2. A 30 px
				// image gives 0, so it is raised to 1.
				options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / 44);
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(path, options);
				if (bitmap != null) {
					heartCache.put(path, bitmap);
				}
				bitmap = heartCache.get(path);
			}
			return bitmap;
		}

		public void setAllSelect(boolean isSelect) {
			if (emojList != null) {
				for (SingleEmoj emoj : emojList) {
					emoj.setSelect(isSelect);
				}
				notifyDataSetChanged();
			}
		}

		public List<SingleEmoj> getEmojList() {
			return emojList;
		}

		/**
		 * With no list yet, the argument is taken as is. A null argument clears the held list.
		 * Otherwise the held list is cleared and refilled in place.
		 */
		public void setEmojList(List<SingleEmoj> emojList) {
			if (this.emojList == null) {
				this.emojList = emojList;
			} else if (emojList == null) {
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

	// Keeps iapBinder set only while the service is connected. The download button checks it
	// before starting any download.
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
			// onServiceConnected runs on the main thread, so this local Handler, which shadows the
			// field, posts the service's callbacks to the main thread. The activity registers
			// itself as the listener for progress, completion and failure.
			iapBinder = (IAPDownloadService.IAPBinder) service;
			if (iapBinder != null) {
				Handler mHandler = new Handler();
				iapBinder.setmHandler(mHandler);
				iapBinder.setIapDownloadListener(HeartManageActivity.this);
			}
		}
	};
	private IAPDownloadService.IAPBinder iapBinder;

	// The binding lasts from onStart to onStop, so downloads can start only while the screen is
	// started.
	protected void onStart() {
		Intent iapIntent = new Intent(this, IAPDownloadService.class);
		bindService(iapIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		super.onStart();
	}

	protected void onStop() {
		// unbindService does not call onServiceDisconnected, so iapBinder keeps its last value
		// after onStop. The isBinderAlive check guards its later use.
		unbindService(serviceConnection);
		super.onStop();
	}

	// The cached bitmaps are recycled when the screen is destroyed. The static showMap of
	// EmojShowPageAdapter is emptied as well.
	protected void onDestroy() {
		clearBitmapCache();
		super.onDestroy();
	}

	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		// After a 197 result the owned list is read from the cache again and replaces the
		// adapter's list. The download list is then reloaded, which returns early if it already
		// holds items.
		switch (requestCode) {
		case REQUEST_CODE_THEME_DETAIL:
			if (resultCode == RESULT_OK) {
				List<MyEmoj> myEmojList = getMyEmojList();
				if (myEmojList.size() == 0) {
					lvEmoj.setVisibility(View.INVISIBLE);
					tvMyEmojRem.setVisibility(View.VISIBLE);
				}
				emojAdapter.setEmojList(myEmojList);
				emojAdapter.notifyDataSetChanged();
				setDownEmojList();
			}
			break;
		case REQUEST_CODE_RETRIEVE_CHARGE:
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 提醒没有可以取回的emoj
	private void showHasNoEmojRemDialog() {
		// The neutral button has an empty handler, so the dialog only informs the user.
		new AlertDialog.Builder(this)
				.setMessage(R.string.iap_retrieve_emoj_no_iap_needed_rem)
				.setNeutralButton(R.string.iap_retrieve_netrul_btn_text,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	private void clearBitmapCache() {
		// Recycles both the thumbnail cache and the shared preview map, then empties them. It is
		// safe only once no view draws these bitmaps, as in onDestroy.
		if (emojAdapter != null) {
			emojAdapter.clearCache();
		}
		if (EmojShowPageAdapter.showMap != null) {
			Iterator<String> it = EmojShowPageAdapter.showMap.keySet()
					.iterator();
			while (it.hasNext()) {
				String key = it.next();
				Bitmap bitmap = EmojShowPageAdapter.showMap.get(key);
				if (bitmap != null && bitmap.isRecycled() == false) {
					bitmap.recycle();
				}
			}
			EmojShowPageAdapter.showMap.clear();
		}
	}

	// The image views may still show the cached bitmaps, so on low memory the caches only let go
	// of them and nothing is recycled; what no view shows is freed by the collector.
	public void onLowMemory() {
		heartCache.clear();
		EmojShowPageAdapter.showMap.clear();
		super.onLowMemory();
	}

	// One dialog is built once and reused, so repeated errors update it instead of stacking new
	// dialogs.
	AlertDialog errorRemDialog;

	public void setErrorCode(int code, String message) {
		Log.e(TAG, "setErrorCode:" + message);
		// The title shows the numeric code and the body shows the message. For example, a missing
		// response shows 404 with the generic network text.
		if (errorRemDialog == null) {
			errorRemDialog = new AlertDialog.Builder(HeartManageActivity.this)
			.setTitle(String.valueOf(code))
			.setMessage(message)
			.setNeutralButton(R.string.network_disable_btn_text,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
		} else {
			errorRemDialog.setMessage(message);
			errorRemDialog.setTitle(String.valueOf(code));
		}
		if(errorRemDialog.isShowing() == false){
			errorRemDialog.show();
		}
	}
	
	
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// Sets the same result as the on-screen back button. The event is still passed to
				// super after finish.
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
		// The button text turns white while pressed and grey on release or cancel. Returning false
		// lets the click listeners still fire.
		private View.OnTouchListener btnTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Button btnView = (Button) v;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btnView.setTextColor(Color.WHITE);
					break;
				case MotionEvent.ACTION_UP:
					btnView.setTextColor(Color.GRAY);
					break;
				case MotionEvent.ACTION_CANCEL:
					btnView.setTextColor(Color.GRAY);
					break;
				default:
					break;
				}
				return false;
			}
		};
		@Override
		public void onIAPSizeChange(boolean isEmpty) {
			// Called on every refresh of the download adapter. An empty list shows the no-content
			// text, a non-empty one shows the list, and the error view is hidden either way.
			if(isEmpty){
				setVisibileForGalleryAndDownRemLayout(TAB_TYPE_DOWN_NO_CONTENT_REM);
			}else{
				setVisibileForGalleryAndDownRemLayout(TAB_TYPE_DOWN_SUCC_REM);
			}
			loadErrorLayout.setVisibility(View.GONE);
		}

		@Override
		public boolean onIAPUpdateListStart(boolean isShowRemLayout) {
			boolean result = false;
			// Without a network, nothing changes and false is returned. With one, the updating
			// text is shown and the list is hidden only when asked to.
			if(NetworkUtil.existNetwork(this)==true){
				tvDownHeartRem.setText(R.string.iap_manage_updating_list_rem);
				if(isShowRemLayout){
					tvDownHeartRem.setVisibility(View.VISIBLE);
					downEmojListView.setVisibility(View.GONE);
				}else{
					tvDownHeartRem.setVisibility(View.GONE);
					downEmojListView.setVisibility(View.VISIBLE);
				}
				loadErrorLayout.setVisibility(View.GONE);
				result = true;
			}
			return result;
		}

		@Override
		public void onIAPUpdateFailed() {
			// The error view replaces the whole download layout only when that tab is checked and
			// there is nothing to show.
			tvDownHeartRem.setVisibility(View.GONE);
			boolean isShowError = false;
			if(downEmojGalleryAdapter!=null){
				int size = downEmojGalleryAdapter.getEmojList().size();
				if(size == 0){
					isShowError = true;
				}
			}else{
				isShowError = true;
			}
			if(btnDownEmoj.isChecked() && isShowError){
				loadErrorLayout.setVisibility(View.VISIBLE);
				myDownHeartLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public void onIAPUPdateSucceed() {
		}

		@Override
		public boolean onIAPDownloadStart() {
			boolean result = false;
			// Returns false with no network and posts the network dialog to mHandler, so the
			// dialog is built on the main thread.
			if(!NetworkUtil.existNetwork(HeartManageActivity.this)){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showNetworkDisableDialog();
					}
				});
			}else{
				result = true;
			}
			return result;
		}

		@Override
		public void onIAPDownloadProgressChanged(final int progress, int iapId) {
			if(downEmojGalleryAdapter!=null){
				List<DownloadIAP> downThemeList = downEmojGalleryAdapter.getEmojList();
				// Only the first item with the matching id is updated. The list then refreshes on
				// the main thread.
				for (DownloadIAP downloadIAP : downThemeList) {
					int id = downloadIAP.getId();
					if(id==iapId){
						downloadIAP.setProgress(progress);
						break;
					}
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						downEmojGalleryAdapter.notifyDataSetChanged();
					}
				});
			}
			
		}

		@Override
		public void onIAPDownloadCompleted(int iapId) {
			if(downEmojGalleryAdapter!=null){
				List<DownloadIAP> downEmojList = downEmojGalleryAdapter.getEmojList();
				int i=-1;
				// The index tracks the for-each position so the matching item can be removed. The
				// break right after the removal keeps the iterator from being used on the changed
				// list.
				for (DownloadIAP downloadIAP : downEmojList) {
					i++;
					int id = downloadIAP.getId();
					if(id==iapId){
						downloadIAP.setProgress(100);
						// 成功添加到我的表情列表中，并从下载表情中删除该条目
						DownloadIAP iap = downEmojList.remove(i);
						// The package moves to the owned list as state 333, with an empty sticker
						// list if HeartHelper finds none. The owned list is saved at once.
						iap.setType(333);
						List<SingleEmoj> singleEmojList = HeartHelper
								.getSingleIAPList(this, iap,3);
						if (singleEmojList == null) {
							singleEmojList = new ArrayList<SingleEmoj>();
						}
						MyEmoj myEmoj = new MyEmoj(234, iap,
								singleEmojList);
						emojAdapter.getEmojList().add(myEmoj);
						saveIAPList(emojAdapter.getEmojList());
						break;
					}
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Only the visible tab is refreshed. The other tab shows its new state
						// when it is next redrawn.
						if(btnDownEmoj.isChecked()){
							downEmojGalleryAdapter.notifyDataSetChanged();
						}else{
							emojAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}

		@Override
		public void onIAPDownloadFailed(int iapId, int errorCode) {
			// Only error code 404 is handled. The partial files are deleted, and the item goes
			// back to state 111 with progress 0 so it can be downloaded again.
			switch (errorCode) {
			case 404:// 下载失败
				if(downEmojGalleryAdapter!=null){
					List<DownloadIAP> downThemeList = downEmojGalleryAdapter.getEmojList();
					for (DownloadIAP downloadIAP : downThemeList) {
						int id = downloadIAP.getId();
						if(id==iapId){
							deleteIAPFile(id);
							downloadIAP.setProgress(0);
							downloadIAP.setType(111);
							break;
						}
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							downEmojGalleryAdapter.notifyDataSetChanged();
							showDownloadThemeErrorRemDialog();
						}
					});
				}
				break;
			default:
				break;
			}
		
		}
		
		private void deleteIAPFile(int id) {
			// The directory is the IOUtil save directory for type 3 plus the package id. Only the
			// files directly inside it are deleted before the directory itself.
			String dir = IOUtil.getIAPSaveDir(3);
			String path = dir+File.separator+id;
			File file = new File(path);
			if(file.exists()){
				File[] files = file.listFiles();
				for (int i =files.length-1; i >=0; i--) {
					files[i].delete();
				}
				file.delete();
			}
		}
		AlertDialog downHeartErrorRemDialog;
		
		// Built once. It is shown only when not already visible and while the activity is not
		// finishing.
		private void showDownloadThemeErrorRemDialog() {
			if(downHeartErrorRemDialog==null){
				downHeartErrorRemDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.iap_download_failure)
				.setMessage(R.string.iap_connect_server_failure_rem_message)
				.setNeutralButton(R.string.iap_connect_server_failure_rem_netrul_btn_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
			}
			if(downHeartErrorRemDialog.isShowing()==false&&isFinishing()==false){
				downHeartErrorRemDialog.show();
			}
		}
}
