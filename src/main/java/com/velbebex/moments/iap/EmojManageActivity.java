/*
 * Runs the emoticon-pack screen, which has two tabs. One tab shows the packs the user already
 * owns, grouped in an expandable list; the other shows packs offered for download, fetched from
 * the server. The owned list is read from one per-user store through IAPSupport and written back
 * to it, while the download rows live only in DownEmojGalleryAdapter and are filled on a worker
 * thread that first drops every pack id already owned. Network and disk work runs on plain
 * threads, and their results are posted back to the main thread through mHandler. Single downloads
 * go through the bound IAPDownloadService, whose binder calls this activity back with progress,
 * completion and failure; a finished pack moves into the owned list, which is then saved. The
 * retrieve flow instead downloads and unzips the owned packs itself while a shared progress dialog
 * shows each step, and isResultOK decides whether leaving returns RESULT_OK.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipException;

import org.apache.http.HttpResponse;

/**
 * Implements both listener interfaces so that DownEmojGalleryAdapter can report whether its list
 * is empty, and the bound download service can report list updates and download progress,
 * completion and failure straight to this activity.
 */
@SuppressLint({"UseSparseArrays", "HandlerLeak" })
public class EmojManageActivity extends BaseActivity implements OnIAPSizeChanagedListener, IAPDownloadListener {

	private static final String TAG = "EmojManageActivity";

	// Request code for the login screen opened from the two not-logged-in dialogs;
	// onActivityResult breaks out of its switch for this code without reloading anything.
	private static final int REQUEST_CODE_RETRIEVE_CHARGE = 853;

	// When a result with this code comes back as RESULT_OK, onActivityResult reloads the owned
	// list from the store and refreshes the download list.
	private static final int REQUEST_CODE_THEME_DETAIL = 197;

	Button btnEmojBack;

	ToggleButton btnEmojEdit;

	RadioButton btnMyEmoj, btnDownEmoj;

	ExpandableListView lvEmoj;

	ListView downEmojListView;

	TextView tvMyEmojRem;

	Button btnRetrieve;

	DownEmojGalleryAdapter downEmojGalleryAdapter;

	MyEmojAdapter emojAdapter;

	// Decoded emoticon bitmaps keyed by file path. MyEmojAdapter's constructor creates the map and
	// EmojDetailAdapter fills it, so it exists from findViews on; clearCache recycles its bitmaps
	// at destroy, while onLowMemory only empties it.
	Map<String, Bitmap> heartCache;

	RelativeLayout myEmojLayout;

	FrameLayout myDownEmojLayout;

	LinearLayout loadErrorLayout;

	TextView tvLoadError;

	TextView tvDownEmojRem;

	// Set while the download service is connected and cleared on disconnect; download starts check
	// it for null and for a live binder, and skip the start when either check fails.
	private IAPDownloadService.IAPBinder iapBinder;

	// Connects the bound service to this screen. On connect the binder receives a Handler and this
	// activity as its download listener; on disconnect both are cleared, so the service no longer
	// calls into the screen.
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// 捕捉服务是否关闭
		public void onServiceDisconnected(ComponentName name) {
			if (null != iapBinder) {
				iapBinder.setmHandler(null);
				iapBinder.setIapDownloadListener(null);
				iapBinder = null;
			}
		}

		// 实现服务，如果IBinder不为null，则获取到服务。
		public void onServiceConnected(ComponentName name, IBinder service) {
			iapBinder = (IAPDownloadService.IAPBinder) service;
			if (null != iapBinder) {
				// ServiceConnection callbacks run on the main thread, so this Handler posts onto
				// the main looper.
				Handler mHandler = new Handler();
				iapBinder.setmHandler(mHandler);
				iapBinder.setIapDownloadListener(EmojManageActivity.this);
			}
		}
	};

	// Decides the result returned by the back button and the back key. It becomes true when
	// saveIAPList writes the owned list, when getMyEmojList creates an empty store, and on
	// select-all or grid taps, and nothing here resets it.
	boolean isResultOK = false;

	// Built once on the first 404 download failure and reused afterwards.
	AlertDialog downEmojErrorRemDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        FlurryAgent.logEvent("settings_iap_emoticon");

		setContentView(R.layout.moments_emoj_home_page);
		// Must follow setContentView, since every lookup in findViews reads the inflated layout.
		findViews();
	}

	// Looks up the views, loads the owned list from the store into the expandable list and starts
	// the download list empty. The click and check listeners are attached last, once every field
	// they use is set.
	private void findViews() {

		btnEmojBack = (Button) findViewById(R.id.btnThemeBack);
		btnEmojBack.setOnTouchListener(btnTouchListener);

		btnEmojEdit = (ToggleButton) findViewById(R.id.btnThemeEdit);
		btnEmojEdit.setOnTouchListener(btnTouchListener);

		btnMyEmoj = (RadioButton) findViewById(R.id.btnMyTheme);
		btnDownEmoj = (RadioButton) findViewById(R.id.btnDownloadTheme);
		btnRetrieve = (Button) findViewById(R.id.btnRetriveBuy);
		btnRetrieve.setOnTouchListener(btnTouchListener);
		tvMyEmojRem = (TextView) findViewById(R.id.tvMyEmojRemLayout);

		lvEmoj = (ExpandableListView) findViewById(R.id.emojListView);
		List<MyEmoj> myEmojList = getMyEmojList();
		// An empty owned list hides the expandable list with INVISIBLE, which keeps its space, and
		// shows the reminder text; later changes are handled by the size listener below.
		if (myEmojList.size() == 0) {
			lvEmoj.setVisibility(View.INVISIBLE);
			tvMyEmojRem.setVisibility(View.VISIBLE);
		}
		emojAdapter = new MyEmojAdapter(EmojManageActivity.this,
				R.layout.moments_emoj_listview_group_view, myEmojList);
		emojAdapter
				.setSizeChangeListener(new OnListSizeChanageListener() {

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
		// Called again after each group expand or collapse and whenever the my tab is checked, so
		// the helper sees the current set of groups each time.
		Utility.setListViewHeightBasedOnChildren(lvEmoj, emojAdapter);

		downEmojListView = (ListView) findViewById(R.id.downEmojLayout);
		// The download adapter starts with an empty list. gotoDownloadEmoj fetches only while this
		// list is empty, so the first switch to the download tab loads it and later switches reuse
		// the rows.
		downEmojGalleryAdapter = new DownEmojGalleryAdapter(
				EmojManageActivity.this, new ArrayList<DownloadIAP>(),
				R.layout.moments_down_emoj_show_page_list_item);

		// Each notifyDataSetChanged on the download adapter calls onIAPSizeChange with whether its
		// count is zero.
		downEmojGalleryAdapter.setOnIAPSizeChanagedListener(EmojManageActivity.this);

		downEmojListView.setAdapter(downEmojGalleryAdapter);

		myEmojLayout = (RelativeLayout) findViewById(R.id.myEmojLayout);
		loadErrorLayout = (LinearLayout) findViewById(R.id.load_error_layout);

		tvLoadError = (TextView) findViewById(R.id.tvLoadError);

		tvDownEmojRem = (TextView) findViewById(R.id.tvDownEmojRem);

		myDownEmojLayout = (FrameLayout) findViewById(R.id.myDownEmojLayout);
		addClickListeners();
	}

	// Shared by the back, edit and retrieve buttons; the cast to Button also covers the
	// ToggleButton. Text turns white while pressed and gray on release or cancel, and returning
	// false lets the click and check listeners still receive the touch.
	private OnTouchListener btnTouchListener = new OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			Button btnView = (Button) v;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				btnView.setTextColor(Color.WHITE);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				btnView.setTextColor(Color.GRAY);
				break;
			default:
				break;
			}
			return false;
		}

	};

	// Reads the owned list under the logged-in user's id, or under a null id when not logged in or
	// when the id is -1. It uses the same type 2 and file name as saveIAPList, so both read and
	// write one store. A null result is replaced by an empty list that is saved at once, so the
	// caller never gets null.
	private List<MyEmoj> getMyEmojList() {

		List<MyEmoj> myEmojList = null;

		String id = null;
		boolean isLogin = GetLoginInfoHelper.isLogin(this);
		if (isLogin) {
			int account = OauthUtil.getUserID(this);
			if (account != -1) {
				id = String.valueOf(account);
			}
		}
		myEmojList = (List) IAPSupport.getIAPListFromCache(this,
				2, "iap_emoj_my.xml", id,
				mHandler);

		if (null == myEmojList) {
			myEmojList = new ArrayList<MyEmoj>();
			IAPSupport.saveIAPInfo(this, myEmojList, 2,
					"iap_emoj_my.xml", id);
			isResultOK = true;
		}
		return myEmojList;
	}

	private void addClickListeners() {
		// Both exits, this back button and the back key in onKeyDown, pick RESULT_OK or
		// RESULT_CANCELED from isResultOK before finishing.
		btnEmojBack.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (isResultOK) {
					setResult(Activity.RESULT_OK);
				} else {
					setResult(Activity.RESULT_CANCELED);
				}
				finish();
			}
		});

		btnRetrieve.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// A null map makes gotoRetrieveCharge ask the server for the owned packs.
				gotoRetrieveCharge(null);
			}
		});
		btnEmojEdit.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Leaving edit mode saves the owned list with the selections made while editing; a
				// null list is saved as an empty one. The adapter's edit flag is set afterwards,
				// and the redraw shows or hides the select controls.
				if (isChecked) {
					FlurryAgent.logEvent("emoticon_edit");
					btnEmojEdit.setTextColor(Color.WHITE);
				} else {
					btnEmojEdit.setTextColor(Color.LTGRAY);
					List<MyEmoj> emojInfoList = emojAdapter.getEmojList();
					if (null == emojInfoList) {
						emojInfoList = new ArrayList<MyEmoj>();
					}
					saveIAPList(emojInfoList);
				}
				emojAdapter.setEdit(isChecked);
				emojAdapter.notifyDataSetChanged();

			}
		});
		// setVisibleForEmojTab runs on both check and uncheck, so this listener alone swaps the my
		// layout and the download frame; the download tab's listener does not touch them.
		btnMyEmoj.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					FlurryAgent.logEvent("emoticon_myemoticon");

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
		btnDownEmoj.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Each check calls setDownEmojList, but gotoDownloadEmoj returns early once rows
				// exist, so the server is asked again only while the list is empty.
				if (isChecked) {
					FlurryAgent.logEvent("emoticon_downloademoticon");

					btnDownEmoj.setTextColor(Color.WHITE);
					btnEmojEdit.setVisibility(View.INVISIBLE);
					setDownEmojList();
				} else {
					btnDownEmoj.setTextColor(Color.LTGRAY);
					btnEmojEdit.setVisibility(View.VISIBLE);
				}
			}
		});
		lvEmoj.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			public void onGroupCollapse(int groupPosition) {
				Utility.setListViewHeightBasedOnChildren(lvEmoj, emojAdapter);
			}
		});
		lvEmoj.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			public void onGroupExpand(int groupPosition) {
				Utility.setListViewHeightBasedOnChildren(lvEmoj, emojAdapter);
			}
		});
		// The error text doubles as a retry that reruns the same load as checking the download
		// tab.
		tvLoadError.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				setDownEmojList();
			}
		});
	}

	// Progress dialog of the retrieve flow, created on first need by showDialog or setRemindDialog
	// and then reused. sendMessageForHideDialog reads it without a null check, so one of those two
	// must have run first.
	ReplaceThemeDialog rtd;

	// Created as a field on the main thread, so its messages and posted runnables run there, and
	// worker threads use it to change views. A what of 0 logs obj, 1 hides the progress dialog, 2
	// sets the dialog's text from obj and 5 refreshes the download list; other what values do
	// nothing.
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				Log.d(TAG, msg.obj.toString());
				break;
			case 1:
				hideDialog();
				break;
			case 2:
				setRemindDialog(msg.obj.toString());
				break;
			case 5:
				downEmojGalleryAdapter.notifyDataSetChanged();
				break;			
			default:
				break;
			}

		}
	};

	// Can be called from worker threads because the text reaches the dialog through the handler;
	// content must be non-null, since case 2 calls toString on it.
	private void sendMessageToSetDialogContent(String content) {
		Message msg = mHandler.obtainMessage(2);
		msg.obj = content;
		mHandler.sendMessage(msg);
	}
	// Sends the hide only when the dialog is showing at call time; the handler then dismisses it
	// on the main thread.
	private void sendMessageForHideDialog() {
		if (rtd.isShowing()) {
			Message msg = mHandler.obtainMessage(1);
			mHandler.sendMessage(msg);
		}
	}


	// A one-button alert whose button only closes it, used for server errors in the retrieve flow.
	private void showErrorRemDialog(Context context, String message) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.network_error_dialog_rem_title)
				.setMessage(message)
				.setNeutralButton(
						R.string.network_error_dialog_rem_netrul_btn_text,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create().show();
	}

	// This runs only for a logged-in user. A null map means the owned packs are fetched from the
	// server on a worker thread; a given map is used directly. Only the "card" entry is used. A
	// missing or empty entry shows the "nothing to retrieve" dialog.
	protected void gotoRetrieveCharge(final Map<String, List<DownloadIAP>> downIapMap) {
		boolean isLogin = GetLoginInfoHelper.isLogin(this);
		if (isLogin) {

			// The text is queued while showDialog creates and shows the dialog synchronously, so
			// the dialog already exists when the handler applies the text.
			sendMessageToSetDialogContent(getString(R.string.iap_retrieve_connect_server_rem));
			showDialog();
			if (NetworkUtil.existNetwork(this)) {
				// The server request runs on this thread, and so does the download step that
				// follows; dialogs are posted to mHandler.
				new Thread() {
					@Override
					public void run() {
						Map<String, List<DownloadIAP>> tempIapMap = null;
						if (downIapMap == null) {
							ThemeDownloadService tds = new ThemeDownloadService();
							String accessToken = ThemeHelper
									.getAccessToken(EmojManageActivity.this);
							ResponseIAPGet iapGet = tds.getIAPGetInfo(
									EmojManageActivity.this, accessToken,
									LanguageUtil.getCurrentLanguage());
							if (iapGet != null) {
								// A code of 0 takes the map from the response. Any other code
								// hides the progress dialog and shows the server's message, and a
								// null response shows the generic download failure text.
								if (iapGet.getCode() == 0) {
									tempIapMap	= iapGet.getIapMap();
								} else {
									sendMessageForHideDialog();
									final String message = iapGet.getMessage();
									mHandler.post(new Runnable() {
										public void run() {
											showErrorRemDialog(EmojManageActivity.this, message);
										}
									});
									return;
								}
							}else {
								sendMessageForHideDialog();
								mHandler.post(new Runnable() {
									public void run() {
										showErrorRemDialog(EmojManageActivity.this,
												getString(R.string.iap_download_failure_rem));
									}
								});
								return;
							}
						} else {
							tempIapMap = downIapMap;
						}
						boolean hasEmoj = false;
						if (tempIapMap != null && tempIapMap.size() != 0) {
							hasEmoj = tempIapMap.containsKey("card");
							if (hasEmoj) {
								sendMessageToSetDialogContent(getString(R.string.iap_card_charge_info_rem));
								// gotoDownloadHeartForCharge runs on this same worker thread and
								// may remove entries from the list it is given.
								gotoDownloadHeartForCharge(tempIapMap
										.get("card"));
							} else {
								sendMessageForHideDialog();
								mHandler.post(new Runnable() {
									public void run() {
										showHasNoEmojRemDialog();
									}
								});
								return;
							}
						} else {
							sendMessageForHideDialog();
							mHandler.post(new Runnable() {
								public void run() {
									showHasNoEmojRemDialog();
								}
							});
						}

					}
				}.start();
			} else {
				sendMessageForHideDialog();
				showNetworkDisableDialog();
			}
		} else {
			showUnLoginRemDialog();
		}

	}

	// Removes every pack already in the owned list from iapList, which is the caller's own list,
	// going backwards so a removal never shifts an index still to be visited. For ids 5, 7, 9 with
	// 7 owned: i=2 keeps 9, i=1 removes 7, i=0 keeps 5, leaving 5 and 9. If nothing is left, the
	// success text shows and the dialog hides after 2000 ms; otherwise a new thread downloads the
	// rest one by one.
	private void gotoDownloadHeartForCharge(List<DownloadIAP> iapList) {
		if (iapList.size() != 0) {
			int len = iapList.size();
			for (int i = len - 1; i >= 0; i--) {
				DownloadIAP downloadIAP = iapList.get(i);
				for (MyEmoj myEmoj : emojAdapter.getEmojList()) {
					if (myEmoj.getIap().getId() == downloadIAP.getId()) {
						iapList.remove(i);

					}
				}
			}
			if (iapList.size() == 0) {
				sendMessageToSetDialogContent(getString(R.string.iap_card_retrieve_suc));
				mHandler.postDelayed(new Runnable() {
					public void run() {
						hideDialog();
					}
				}, 2000);
				return;
			}
			// max and the list are fixed as finals for the thread; the loop counts from 1, so i
			// serves as the shown index and i - 1 as the list index.
			final int max = iapList.size();
			final List<DownloadIAP> tempIAPList = iapList;
			new Thread() {
				@Override
				public void run() {
					ThemeDownloadSupport tds = new ThemeDownloadService();
					for (int i = 1; i <= max; i++) {
						// A lost network shows the failure text and breaks out of the loop, so the
						// final hide message below still runs.
						if (!NetworkUtil.existNetwork(EmojManageActivity.this)) {
							sendMessageToSetDialogContent(getString(R.string.iap_card_retrieve_failure));
							break;
						}
						String message = getString(R.string.iap_card_retrieve_progress_rem);

						// The progress text is a resource with the words MAX and INDEX replaced;
						// the second of three packs gives INDEX=2 and MAX=3.
						message = message.replaceAll("MAX",
								String.valueOf(max));
						message = message.replaceAll("INDEX",
								String.valueOf(i));

						sendMessageToSetDialogContent(message);
						// Storage is checked before each pack and again after the request, and a
						// missing card ends the whole flow through retrieveForFail.
						if (!IOUtil.existSDCard()) {
							retrieveForFail();
							return;
						}
						// The user id goes to the request as a string, or as null when getUserID
						// returns -1.
						int account = OauthUtil.getUserID(EmojManageActivity.this);
						String id = null;
						if (account != -1) {
							id = String.valueOf(account);
						}
						String url = tempIAPList.get(i - 1).getUrl();
						String desDir = IAPSupport.getIAPSaveDir(
								EmojManageActivity.this, 2,
								null, tempIAPList.get(i - 1).getId());
						// fileName keeps the separator found by lastIndexOf, so for a url ending
						// in /a.zip it is /a.zip and the joined path holds a doubled separator,
						// which java.io.File collapses; iapDownloaded builds the same path with
						// the separator stripped.
						String fileName = url.substring(
								url.lastIndexOf(File.separator), url.length());
						String desFileName = desDir + File.separator
								+ fileName;
						File downFile = new File(desFileName);
						// A pack file already on disk is just recorded in the "my" list and saved,
						// with no new download. The main thread, which draws the list, changes it.
						if (downFile.exists()) {
							final MyEmoj myEmoj = new MyEmoj(234,
									tempIAPList.get(i - 1), HeartHelper.getSingleIAPList(
											EmojManageActivity.this, tempIAPList.get(i - 1), 2));
							mHandler.post(new Runnable() {
								public void run() {
									emojAdapter.getEmojList().add(myEmoj);
									saveIAPList(emojAdapter.getEmojList());
									emojAdapter.notifyDataSetChanged();
								}
							});
						} else {
							// A missing or non-200 response ends the whole flow, not only this
							// pack. retrieveForFail then hides the dialog after 3 seconds, and the
							// return skips the hide at the end of the loop.
							HttpResponse response = tds.retrieveIAPCharge(EmojManageActivity.this, 2,
									url, id);
							if (response == null
									|| response.getStatusLine()
											.getStatusCode() != 200) {
								retrieveForFail();
								return;
							}
							if (!IOUtil.existSDCard()) {
								retrieveForFail();
								return;
							}
							InputStream in = null;
							BufferedInputStream bis = null;
							BufferedOutputStream out = null;

							// Copies the body in 1024-byte chunks into desDir, creating the folder
							// first. The streams are closed inside the try and are also passed to
							// IOUtil.close in finally; HttpEntity.getContent can throw
							// IllegalStateException, hence its own catch.
							try {
								in = response.getEntity().getContent();
								bis = new BufferedInputStream(in);

								File dirFile = new File(desDir);
								if (!dirFile.exists()) {
									dirFile.mkdirs();
								}
								File desFile = new File(desFileName);
								out = new BufferedOutputStream(
										new FileOutputStream(desFile));
								byte[] bytes = new byte[1024];
								int len = -1;
								while ((len = bis.read(bytes)) != -1) {
									out.write(bytes, 0, len);
								}
								out.flush();
								in.close();
								bis.close();
								out.close();

							} catch (IllegalStateException e) {
								Log.e(TAG,
										"gotoDownloadHeartForCharge:IllegalStateException",
										e);
								retrieveForFail();
								return;
							} catch (IOException e) {
								Log.e(TAG,
										"gotoDownloadHeartForCharge:IOException",
										e);
								retrieveForFail();
								return;
							} finally {
								IOUtil.close(bis);
								IOUtil.close(out);
							}
							// The archive is unzipped into its own folder; a failed unzip ends the
							// flow like a failed download.
							String compressFileName = desDir + File.separator
									+ fileName;
							boolean isSuc = zipCompress(compressFileName,
									desDir, 2);
							if (isSuc) {
							} else {
								retrieveForFail();
								return;
							}

							// Built with the same first argument, 234, as in
							// onIAPDownloadCompleted. It is added to the owned list on the main
							// thread, which then saves and redraws the list.
							final MyEmoj myEmoj = new MyEmoj(234,
									tempIAPList.get(i - 1), HeartHelper.getSingleIAPList(
											EmojManageActivity.this, tempIAPList.get(i - 1), 2));
							mHandler.post(new Runnable() {
								public void run() {
									emojAdapter.getEmojList().add(myEmoj);
									saveIAPList(emojAdapter.getEmojList());
									emojAdapter.notifyDataSetChanged();
								}
							});
						}
						// After the last pack the success text is queued; then the loop ends and
						// the hide message is sent only if the dialog is showing.
						if (i == max) {
							sendMessageToSetDialogContent(getString(R.string.iap_card_retrieve_suc));
						}
					}
					sendMessageForHideDialog();
				}

			}.start();
		} else {
			// An empty input list hides the dialog and shows the nothing-to-retrieve dialog after
			// 2000 ms.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					hideDialog();
					showHasNoEmojRemDialog();
				}
			}, 2000);
		}

	}

	private boolean zipCompress(String fileName, String desDir, int type) {		
		boolean flag = false;
		try {
			ZIPCompress.unZipFile(new File(fileName), desDir);			
			flag = true;
		} catch (ZipException e) {
		} catch (IOException e) {
		}
		
		// after unzipping, drop the "@2x" images
		if (flag) {
			File desFile = new File(desDir);
			File[] files = desFile.listFiles();
			if (type != 4) {
				for (File f : files) {
					if (f.getName().contains("@2x")) {
						f.delete();
					}
				}
			} else {
				for (File f : files) {
					if (f.isDirectory()) {
						File[] iapFiles = f.listFiles();
						for (File iapFile : iapFiles) {
							if (iapFile.getName().contains("@2x")) {
								iapFile.delete();
							}
						}
					}
				}
			}
		}
		return flag;
	}

	// Writes the whole owned list to the store read by getMyEmojList, under the logged-in user's
	// id or under null, and marks the result as changed.
	private void saveIAPList(List<MyEmoj> emojInfoList) {
		String id = null;
		boolean isLogin = GetLoginInfoHelper.isLogin(this);
		if (isLogin) {
			int account = OauthUtil.getUserID(this);
			if (account != -1) {
				id = String.valueOf(account);
			}
		}
		IAPSupport.saveIAPInfo(this, emojInfoList, 2,
				"iap_emoj_my.xml", id);
		isResultOK = true;
	}

	// Shows the failure text and dismisses the dialog 3000 ms later; every caller returns right
	// after, which ends the retrieve loop.
	private void retrieveForFail() {
		sendMessageToSetDialogContent(getString(R.string.iap_card_charge_failure_rem));
		mHandler.postDelayed(new Runnable() {
			public void run() {
				hideDialog();
			}
		}, 3000);
	}

	private void showNetworkDisableDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.iap_connect_server_failure_rem_title)
				.setMessage(R.string.iap_connect_server_failure_rem_message)
				.setNeutralButton(
						R.string.iap_connect_server_failure_rem_netrul_btn_text,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create().show();
	}

	// Differs from showUnLoginRemDialog only in its message. The positive button just closes; the
	// negative one opens LoginActivity for a result, with start_type 299 and request code
	// REQUEST_CODE_RETRIEVE_CHARGE.
	private void showUnLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.iap_download_charge_account_dialog_rem_title)
				.setMessage(R.string.iap_download_card_no_login_rem);
		builder.setPositiveButton(
				R.string.iap_download_charge_account_dialog_rem_pos_btn_text,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				}).setNegativeButton(
				R.string.iap_download_charge_account_dialog_rem_neg_btn_text,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Intent mIntent = new Intent(EmojManageActivity.this,
								LoginActivity.class);
						mIntent.putExtra("start_type",
								299);
						startActivityForResult(mIntent,
								REQUEST_CODE_RETRIEVE_CHARGE);
						// overridePendingTransition exists from API 5 (ECLAIR) on, so the slide-in
						// animation is applied only there; Build.VERSION.SDK is a string and is
						// parsed first.
						if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
							overridePendingTransition(R.anim.down_in, 0);
						}
					}
				}).create().show();
	}

	// Shown when retrieve is tapped while logged out; its buttons match those of
	// showUnLoginDialog.
	private void showUnLoginRemDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.iap_download_charge_account_dialog_rem_title)
				.setMessage(R.string.iap_retrieve_account_dialog_rem_message)
				.setPositiveButton(
						R.string.iap_download_charge_account_dialog_rem_pos_btn_text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setNegativeButton(
						R.string.iap_download_charge_account_dialog_rem_neg_btn_text,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								Intent mIntent = new Intent(
										EmojManageActivity.this,
										LoginActivity.class);
								mIntent
										.putExtra(
												"start_type",
												299);
								startActivityForResult(mIntent,
										REQUEST_CODE_RETRIEVE_CHARGE);
								if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
									overridePendingTransition(R.anim.down_in,
											0);
								}
							}
						}).create().show();
	}

	// With a network, a worker thread loads the list only if the download tab is still checked
	// when it runs. Without one, the error layout is shown only while the download tab is checked,
	// and it is hidden again when rows from an earlier load exist.
	protected void setDownEmojList() {
		if (NetworkUtil.existNetwork(this)) {
			new Thread() {
				@Override
				public void run() {
					if (btnDownEmoj.isChecked()) {
						gotoDownloadEmoj();
					}
				}

			}.start();
		}else {
			boolean isShowError = btnDownEmoj.isChecked();
			setLoadErrorLayoutVisibile(isShowError);
			boolean isRemLayoutVisibile = true;
			if (isShowError) {
				if (downEmojGalleryAdapter != null) {
					int size = downEmojGalleryAdapter.getEmojList().size();
					if (size == 0) {
						isRemLayoutVisibile = true;
					} else {
						isRemLayoutVisibile = false;
					}
				}
				loadErrorLayout.setVisibility(isRemLayoutVisibile ? View.VISIBLE : View.GONE);
				if (isRemLayoutVisibile) {
					tvDownEmojRem.setVisibility(View.GONE);
				}
			}
		}
	}

	// Creates the progress dialog on first use and shows it unless it is already shown.
	private void showDialog() {
		if (rtd == null) {
			rtd = new ReplaceThemeDialog(EmojManageActivity.this);
		}
		if (!rtd.isShowing()) {
			rtd.show();
		}
	}

	private void hideDialog() {
		if (rtd != null && rtd.isShowing()) {
			rtd.dismiss();
		}
	}

	// Creates the dialog if needed and updates its text without showing it.
	private void setRemindDialog(String msg) {
		if (rtd == null) {
			rtd = new ReplaceThemeDialog(EmojManageActivity.this);
		}
		rtd.setMessage(msg);
	}

	// Skips showing the dialog while the activity is finishing, but always logs the message.
	protected void showErrorDialog(String message) {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
				R.string.network_error_dialog_rem_title).setMessage(message)
				.setNeutralButton(
						R.string.network_error_dialog_rem_netrul_btn_text,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create();
		if (!isFinishing()) {
			dialog.show();
		}

		Log.e(TAG, "showErrorDialog:message->" + message);
	}

	// Runs on the worker thread started by setDownEmojList. Looper.prepare gives that thread a
	// looper; each call in this file comes from a new thread, so it is prepared once per thread.
	protected void gotoDownloadEmoj() {
		Looper.prepare();
		// Rows already present end the load, so the server is asked only while the list is empty.
		if (downEmojGalleryAdapter != null) {
			List<DownloadIAP> iapList = downEmojGalleryAdapter.getEmojList();
			if (iapList != null) {
				if (iapList.size() > 0) {
					return;
				}
			}
		}
		// The updating text is set on the main thread; with the download tab checked, it replaces
		// the list until rows arrive.
		mHandler.post(new Runnable() {
			public void run() {
				onIAPUpdateListStart(btnDownEmoj.isChecked());
			}
		});
		ThemeDownloadService tds = new ThemeDownloadService();
		String accessToken = null;
		// A token is sent only when logged in; otherwise the request goes with null.
		if (GetLoginInfoHelper.isLogin(this)) {
			accessToken = ThemeHelper.getAccessToken(this);
		}

		String deviceWidth = DeviceWidthUtil.getCurrentDeviceWidth(this);
		String language = LanguageUtil.getCurrentLanguage();
		ResponseIAPListDownload responseIAPListDownload = tds
				.getIAPDownloadList(this, accessToken, deviceWidth, language, 2);
		List<DownloadIAP> emojList = null;
		if (responseIAPListDownload != null) {
			if (responseIAPListDownload.getCode() == 0) {
				emojList = new ArrayList<DownloadIAP>();
				List<IAP> iapList = responseIAPListDownload
						.getIapList();
				// Each server item becomes a row of type 111 with progress 0 of 100 and price "0".
				// Since "0" parses as a float, getView shows these rows with the free-type button.
				for (IAP iap : iapList) {
					String price = iap.getPrice();
					try {
						Float.parseFloat(price);
					} catch (NumberFormatException e) {
					}
					price = "0";

					DownloadIAP downloadEmoj = new DownloadIAP(iap.getId(),
							iap.getIapID(), iap.getIconUrl(), iap
									.getName(), 111,
							price, iap.getSize(), 0, 100, iap
									.getIsOwn(), iap.getVersion(),
							iap.getShowPageImgUrlList(), iap
									.getUrl());
					emojList.add(downloadEmoj);
				}
			} else {
				// A non-zero code, like a null response below, hands the failure to
				// onIAPUpdateFailed on the main thread, and emojList stays null, so the error
				// layout is shown further down.
				Message msg = mHandler.obtainMessage(3);
				msg.obj = responseIAPListDownload.getMessage();
				mHandler.sendMessage(msg);
				mHandler.post(new Runnable() {
					public void run() {
						onIAPUpdateFailed();
					}
				});
			}
		} else {
			Message msg = mHandler.obtainMessage(3);
			msg.obj = getString(R.string.iap_download_failure);
			mHandler.sendMessage(msg);
			mHandler.post(new Runnable() {
				public void run() {
					onIAPUpdateFailed();
				}
			});

		}
		
		// Drops every row whose id is already in the owned list, walking backwards so removal
		// keeps unvisited indices stable; ids 3 and 4 with 4 owned leave only 3.
		if (emojList != null) {
			int len = emojList.size();
			for (int i = len - 1; i >= 0; i--) {
				DownloadIAP tempIAP = emojList.get(i);
				if (emojAdapter != null) {
					List<MyEmoj> tempMyEmojList = emojAdapter.getEmojList();
					if (tempMyEmojList != null) {
						for (MyEmoj myEmoj : tempMyEmojList) {
							if (tempIAP.getId() == myEmoj.getIap().getId()) {
								emojList.remove(i);
							}
						}
					}
				}
			}
			// The rows are set and refreshed on the main thread, which draws them.
			final List<DownloadIAP> downList = emojList;
			mHandler.post(new Runnable() {
				public void run() {
					downEmojGalleryAdapter.setEmojList(downList);
					downEmojGalleryAdapter.notifyDataSetChanged();
				}
			});
		}else {
			mHandler.post(new Runnable() {
				public void run() {
					setLoadErrorLayoutVisibile(true);
				}
			});
		}
	}

	// The error view wins only while the download tab is checked; otherwise the layouts follow the
	// my tab's state and the error layout is hidden.
	protected void setLoadErrorLayoutVisibile(boolean isError) {
		if (isError 
				&& btnDownEmoj.isChecked()) {
			myEmojLayout.setVisibility(View.GONE);
			myDownEmojLayout.setVisibility(View.VISIBLE);
			downEmojListView.setVisibility(View.GONE);
			loadErrorLayout.setVisibility(View.VISIBLE);
		} else {
			setVisibleForEmojTab(btnMyEmoj.isChecked());
			loadErrorLayout.setVisibility(View.GONE);
		}
	}

	// true shows the owned layout and hides both the download frame and the error layout; false
	// shows the download frame and leaves the error layout as it is.
	protected void setVisibleForEmojTab(boolean isChecked) {
		if (isChecked) {
			myEmojLayout.setVisibility(View.VISIBLE);
			myDownEmojLayout.setVisibility(View.GONE);
			loadErrorLayout.setVisibility(View.GONE);
		} else {
			myEmojLayout.setVisibility(View.GONE);
			myDownEmojLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		// Binding lasts while the screen is started and is undone in onStop. BIND_AUTO_CREATE
		// creates the service if needed, and the binder arrives later through serviceConnection.
		Intent iapIntent = new Intent(this, IAPDownloadService.class);
		bindService(iapIntent, serviceConnection, BIND_AUTO_CREATE);
		super.onStart();
	}

	@Override
	protected void onStop() {
		unbindService(serviceConnection);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Recycles the cached bitmaps before the activity is destroyed.
		clearBitmapCache();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_RETRIEVE_CHARGE:
			break;
		case REQUEST_CODE_THEME_DETAIL:
			if (resultCode == RESULT_OK) {
				// Reloads the owned list from the store and refreshes the download list; the
				// download fetch still returns early if rows already exist.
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
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Grid adapter for the emoticons of one pack, drawn inside MyEmojAdapter's child row. Its list
	// is the pack's own list, so select flags written here are the ones saveIAPList later stores.
	class EmojDetailAdapter extends BaseAdapter {

		/**
		 * Modes for stateSelect. ANY_SELECT and ANY_NO_SELECT force every drawn item checked or
		 * unchecked and write that flag back into the item, while PART_SELECT draws each item's
		 * own flag.
		 */
		public static final int ANY_SELECT = 233;

		public static final int ANY_NO_SELECT = 133;

		public static final int PART_SELECT = 333;

		public EmojDetailAdapter(Activity mActivity, int layoutId,
				List<SingleEmoj> emojList) {
			super();
			this.mActivity = mActivity;
			this.layoutId = layoutId;
			this.emojList = emojList;
			inflater = LayoutInflater.from(mActivity);
		}

		Activity mActivity;

		int layoutId;

		private boolean isEdit = false;

		public int getCount() {
			return this.emojList.size();
		}

		public Object getItem(int position) {
			return this.emojList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		private int stateSelect = PART_SELECT;

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(layoutId, null);
			ImageView ivEmoj = (ImageView) convertView
					.findViewById(R.id.ivSingleEmoj);
			ImageView ivEmojSelect = (ImageView) convertView
					.findViewById(R.id.ivSingleEmojSelect);
			SingleEmoj singleEmoj = emojList.get(position);
			Bitmap bitmap = getHeartBgByPath(singleEmoj.getName());
			ivEmoj.setImageBitmap(bitmap);
			if (stateSelect == ANY_SELECT) {
				ivEmojSelect
						.setBackgroundResource(R.drawable.card_faceshow_check);
				emojList.get(position).setSelect(true);
			} else if (stateSelect == ANY_NO_SELECT) {
				ivEmojSelect
						.setBackgroundResource(R.drawable.card_faceshow_nocheck);
				emojList.get(position).setSelect(false);
			} else if (stateSelect == PART_SELECT) {
				// In PART_SELECT a selected item shows its check mark, and an unselected one shows
				// the empty mark only in edit mode.
				boolean isSelect = singleEmoj.isSelect();
				if (isSelect) {
					ivEmojSelect
							.setBackgroundResource(R.drawable.card_faceshow_check);
					ivEmojSelect.setVisibility(View.VISIBLE);
				} else {
					ivEmojSelect
							.setBackgroundResource(R.drawable.card_faceshow_nocheck);
					if (isEdit) {
						ivEmojSelect.setVisibility(View.VISIBLE);
					} else {
						ivEmojSelect.setVisibility(View.INVISIBLE);
					}
				}
			}
			return convertView;
		}

		List<SingleEmoj> emojList;

		LayoutInflater inflater;

		/**
		 * Returns the cached bitmap for path, or decodes the file when the SD card is present.
		 * Only non-null results are cached, so a missing file returns null and is tried again on
		 * the next draw; with no SD card the result is also null.
		 */
		private Bitmap getHeartBgByPath(String path) {
			Bitmap bitmap = null;
			if (heartCache.containsKey(path)) {
				bitmap = heartCache.get(path);
			} else {
				boolean isExist = IOUtil.existSDCard();
				if (isExist) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.outWidth = 88;
					options.outHeight = 88;
					Bitmap tempBitmap = BitmapFactory.decodeFile(path, options);
					if (tempBitmap != null) {
						heartCache.put(path, tempBitmap);
					}
					bitmap = heartCache.get(path);
				}
			}
			return bitmap;
		}

		/**
		 * Sets one flag on every item and redraws; a null list does nothing.
		 */
		public void setAllSelect(boolean isSelect) {
			if (emojList != null) {
				for (SingleEmoj emoj : emojList) {
					emoj.setSelect(isSelect);
				}
				this.notifyDataSetChanged();
			}
		}

		public List<SingleEmoj> getEmojList() {
			return emojList;
		}

		/**
		 * The first call adopts the given list; later calls copy it into the current list object,
		 * and a null argument empties that list.
		 */
		public void setEmojList(List<SingleEmoj> emojList) {
			if (this.emojList == null) {
				this.emojList = emojList;
			} else {
				if (emojList == null) {
					this.emojList.clear();
				} else {
					this.emojList.clear();
					this.emojList.addAll(emojList);
				}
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

	// Lets a row's preview images report loading, so the row can swap its gallery and its progress
	// bar.
	public static interface OnShowImgLoadListener {

		void onShowImgLoadCompleted(Gallery desGallery,
				ProgressBar pbEmojShowEmoj, boolean isComplete);

	}

	// Adapter for the download tab. Each row shows a preview gallery with one dot per image, the
	// pack name and size, and, by row type, either an action button or a progress bar.
	// notifyDataSetChanged also tells the activity whether the list is empty.
	class DownEmojGalleryAdapter extends BaseAdapter {

		OnIAPSizeChanagedListener onIAPSizeChanagedListener;

		Context context;

		int layoutId;

		List<DownloadIAP> emojList;

		LayoutInflater inflater;

		/**
		 * true shows the gallery and hides its progress bar; false does the reverse.
		 */
		OnShowImgLoadListener onShowImgLoadListener = new OnShowImgLoadListener() {

			public void onShowImgLoadCompleted(
					Gallery desGallery,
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
			super();
			this.context = context;
			this.emojList = emojList;
			this.layoutId = layoutId;
			this.inflater = LayoutInflater.from(context);
		}

		public OnIAPSizeChanagedListener getOnIAPSizeChanagedListener() {
			return onIAPSizeChanagedListener;
		}

		public void setOnIAPSizeChanagedListener(
				OnIAPSizeChanagedListener onIAPSizeChanagedListener) {
			this.onIAPSizeChanagedListener = onIAPSizeChanagedListener;
		}

		@Override
		public void notifyDataSetChanged() {
			// The count is read before the redraw and passed on as count == 0.
			int count = getCount();
			if (onIAPSizeChanagedListener != null) {
				onIAPSizeChanagedListener.onIAPSizeChange(count == 0);
			}
			super.notifyDataSetChanged();
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder viewHolder;
			// Row views are reused through a ViewHolder kept in the view's tag.
			if (convertView == null) {
				convertView = inflater.inflate(layoutId, null);
				viewHolder = new ViewHolder();
				viewHolder.gallery = (Gallery) convertView
						.findViewById(R.id.downEmojShowGallery);
				viewHolder.group = (RadioGroup) convertView
						.findViewById(R.id.downEmojShowGroup);
				viewHolder.tvName = (TextView) convertView
						.findViewById(R.id.tvDownEmojName);
				viewHolder.tvSize = (TextView) convertView
						.findViewById(R.id.tvDownEmojSize);
				viewHolder.btnPrice = (Button) convertView
						.findViewById(R.id.btnEmojPrice);
				viewHolder.pbEmoj = (ProgressBar) convertView
						.findViewById(R.id.pbDownloadEmoj);
				viewHolder.pbLoadShowImg = (ProgressBar) convertView
						.findViewById(R.id.pbEmojShowImg);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final DownloadIAP downloadTheme = emojList.get(position);

			// Both the button and the progress bar are hidden first, so a recycled row of another
			// type shows neither until a case below turns one on; rows of type 333 or any unlisted
			// type stay that way.
			viewHolder.btnPrice.setVisibility(View.GONE);
			viewHolder.pbEmoj.setVisibility(View.GONE);
			viewHolder.tvName.setText(downloadTheme.getDescription());

			String sizeUnit = "KB";
			// Size is divided by 1024 and shown with one decimal and KB, so a size of 153600
			// becomes 150.0KB.
			String size = DecimalUtil.toShow("###0.0;-###0.0",
					downloadTheme.getSize() / 1024f)
					+ sizeUnit;

			viewHolder.tvSize.setText(size);
			// A new preview adapter is made on every bind and given the row's gallery, its
			// progress bar and onShowImgLoadListener.
			final IAPImageAdapter adapter = new IAPImageAdapter(context,
					downloadTheme.getShowPageUrlList(),
					R.layout.moments_theme_detail_show_pager_item,
					viewHolder.gallery, viewHolder.pbLoadShowImg,
					onShowImgLoadListener);
			viewHolder.gallery.setAdapter(adapter);

			// Dots are rebuilt only when their count differs from the number of preview urls. With
			// 3 dots and 5 urls, all 3 are removed and 5 added, while a recycled row with a
			// matching count keeps its dots.
			if (viewHolder.group.getChildCount() != downloadTheme
					.getShowPageUrlList().size()) {
				if (viewHolder.group.getChildCount() > 0) {
					viewHolder.group.removeAllViews();
				}
				for (int i = 0; i < downloadTheme.getShowPageUrlList().size(); i++) {
					RadioButton btnCheck = getRadioButton();
					viewHolder.group.addView(btnCheck);
				}
			}
			final RadioGroup flagGroup = viewHolder.group;
			viewHolder.gallery
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						public void onItemSelected(
								AdapterView<?> parent, View view,
								int position, long id) {
							// Checks the dot at the selected index; the guard skips indexes beyond
							// the dots.
							if (flagGroup.getChildCount() > position) {
								RadioButton rb = (RadioButton) flagGroup
										.getChildAt(position);
								rb.setChecked(true);
							}
						}

						public void onNothingSelected(
								AdapterView<?> parent) {
						}

					});
			final int pos = position;
			final DownloadIAP downloadIAP = emojList.get(position);
			switch (downloadTheme.getType()) {

			// A price that parses as a float gives the free-type button, whose click downloads at
			// once; any other price is shown as is, and its click goes to gotoCharePage. Both
			// clicks ask for login first.
			case 111:
				String price = null;
				try {
					Float.parseFloat(downloadTheme.getPrice());
					price = getString(R.string.iap_download_list_btn_type_free);
					viewHolder.btnPrice
							.setBackgroundResource(R.drawable.skin_free_selector);
					viewHolder.btnPrice.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							boolean isLogin = GetLoginInfoHelper
									.isLogin(EmojManageActivity.this);
							if (!isLogin) {
								showUnLoginDialog();
							} else {
								gotoDownloadEmoj(pos, downloadIAP);
								// Redraws so the row shows its new type: 444 with a progress bar,
								// or 333 with neither control.
								notifyDataSetChanged();
							}
						}
					});

				} catch (NumberFormatException e) {
					price = downloadTheme.getPrice();
					viewHolder.btnPrice
							.setBackgroundResource(R.drawable.skin_price_selector);
					viewHolder.btnPrice.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							boolean isLogin = GetLoginInfoHelper
									.isLogin(EmojManageActivity.this);
							if (!isLogin) {
								showUnLoginDialog();
							} else {
								boolean isCharge = false;
								if (isCharge) {
									gotoDownloadEmoj(pos, downloadIAP);
								} else {
									gotoCharePage(downloadIAP, pos);
								}
							}
							notifyDataSetChanged();
						}
					});
				}
				viewHolder.btnPrice.setText(price);
				viewHolder.btnPrice.setVisibility(View.VISIBLE);

				viewHolder.pbEmoj.setVisibility(View.GONE);
				break;
			// Progress and secondary progress both follow the row's progress out of 100.
			case 444:
				viewHolder.pbEmoj.setMax(100);
				viewHolder.pbEmoj.setProgress(downloadTheme.getProgress());
				viewHolder.pbEmoj.setSecondaryProgress(downloadTheme
						.getProgress());
				viewHolder.pbEmoj.setVisibility(View.VISIBLE);
				viewHolder.btnPrice.setVisibility(View.GONE);
				break;
			// The click on this type downloads without a login check.
			case 666:
				viewHolder.btnPrice
						.setText(R.string.iap_download_list_btn_type_charged);
				viewHolder.btnPrice
						.setBackgroundResource(R.drawable.skin_free_selector);
				viewHolder.btnPrice.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						gotoDownloadEmoj(pos, downloadIAP);
					}

				});
				viewHolder.btnPrice.setVisibility(View.VISIBLE);
				viewHolder.pbEmoj.setVisibility(View.GONE);
				break;
			default:
				break;
			}

			return convertView;
		}

		/**
		 * Asks the server to buy the pack with the stored token. On code 0 a returned url is
		 * stored and the download started, while a null url shows the failure dialog. Any other
		 * code or a null response sends what 3 with the message to mHandler, and no network shows
		 * the network dialog.
		 */
		protected void gotoCharePage(DownloadIAP downloadTheme, final int pos) {
			if (NetworkUtil.existNetwork(context)) {
				ThemeDownloadService tds = new ThemeDownloadService();
				String accessToken = ThemeHelper.getAccessToken(context);
				int id = downloadTheme.getId();
				ResponseIAPBuy responseIAPBuy = tds.gotoBuyIAP(context,
						accessToken, id);
				if (responseIAPBuy != null) {
					if (responseIAPBuy.getCode() == 0) {
						String url = responseIAPBuy.getUrl();
						if (url != null) {
							downloadTheme.setUrl(url);
							gotoDownloadEmoj(pos, downloadTheme);
							notifyDataSetChanged();
						} else {
							showDownloadFailDialog(getString(R.string.iap_card_charge_failure_dialog_rem_message));
						}
					} else {
						Message msg = mHandler.obtainMessage(3);
						msg.obj = responseIAPBuy.getMessage();
						mHandler.sendMessage(msg);
					}
				} else {
					Message msg = mHandler.obtainMessage(3);
					msg.obj = getString(R.string.iap_card_charge_failure_dialog_rem_message);
					mHandler.sendMessage(msg);
				}
			} else {
				showNetworkDisableDialog();
			}

		}

		/**
		 * Its button puts each row still at type 444 back to 666 when its price parses as a float,
		 * or to 111 otherwise, and redraws the list.
		 */
		private void showDownloadFailDialog(String message) {
			new AlertDialog.Builder(context)
					.setMessage(message)
					.setNeutralButton(
							R.string.iap_download_failure_netrul_btn_text,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									for (DownloadIAP downTheme : emojList) {
										if (downTheme.getType() == 444) {
											try {
												Float
														.parseFloat(downTheme
																.getPrice());
												downTheme
														.setType(666);
											} catch (NumberFormatException e) {
												downTheme
														.setType(111);
											}
										}
										downEmojGalleryAdapter
												.notifyDataSetChanged();
									}
								}
							}).show();
		}

		/**
		 * Fetches a download url for the pack id and the device width, then decides: storage not
		 * mounted shows a toast, and a file already on disk marks the row 333. Otherwise the row
		 * becomes 444 and the bound service is asked to download it with type 2, with progress
		 * arriving through the listener callbacks. A non-zero code shows that code and message,
		 * and a null response shows 404.
		 */
		protected void gotoDownloadEmoj(int pos, DownloadIAP downloadTheme) {
			ThemeDownloadSupport tds = new ThemeDownloadService();
			String deviceWidth = DeviceWidthUtil
					.getCurrentDeviceWidth(EmojManageActivity.this);
			int iapId = downloadTheme.getId();
			ResponseIAPUrlInfo responseUrlInfo = tds.getDownUrlForFreeIAP(
					EmojManageActivity.this, deviceWidth, String.valueOf(iapId));
			if (responseUrlInfo != null) {
				if (responseUrlInfo.getCode() == 0) {
					downloadTheme.setUrl(responseUrlInfo.getUrl());
					if (!Environment.getExternalStorageState()
							.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(context, R.string.sdcardRem,
										3000).show();
							}
						});
					} else {
						boolean iapIsDowned = iapDownloaded(downloadTheme);
						if (iapIsDowned) {
							downloadTheme
									.setType(333);
						} else {
							downloadTheme.setType(444);
							if (NetworkUtil.existNetwork(context)) {
								if (null != iapBinder
										&& iapBinder.isBinderAlive()) {
									iapBinder.startDownloadIAP(downloadTheme
											.getId(), downloadTheme.getUrl(),
											downloadTheme.getSize(),
											2);
								}
							} else {
								showNetworkDisableDialog();
							}
						}
					}
				} else {
					setErrorCode(responseUrlInfo.getCode(), responseUrlInfo
							.getMessage());
				}
			} else {
				setErrorCode(404,
						getString(R.string.iap_network_error_code_404));
			}
		}

		/**
		 * For an http or https url only the part after the last separator is kept, so a url ending
		 * in /p/a.zip checks desDir/a.zip; any other url is appended whole. An empty url counts as
		 * not downloaded.
		 */
		private boolean iapDownloaded(DownloadIAP downloadTheme) {
			boolean iapIsDowned = false;
			String url = downloadTheme.getUrl();
			if (!StringUtils.isEmpty(url)) {
				if (url.startsWith("http:") || url.startsWith("https:")) {
					url = url.substring(url.lastIndexOf(File.separator) + 1, url
							.length());
				}
				String desDir = IAPSupport.getIAPSaveDir(EmojManageActivity.this,
						2, null, downloadTheme.getId());
				String path = desDir + File.separator + url;
				File file = new File(path);
				iapIsDowned = file.exists();
			}
			return iapIsDowned;
		}

		public int getCount() {
			return emojList.size();
		}

		public Object getItem(int position) {
			return emojList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds one 8 by 8 dot with 6 and 4 pixel margins. The empty BitmapDrawable replaces the
		 * standard radio mark, so only the background dot shows, and checking swaps it for the
		 * highlighted dot.
		 */
		private RadioButton getRadioButton() {
			RadioButton btnFlag = new RadioButton(context);
			RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(8, 8);
			lp.setMargins(6, 4, 6, 4);
			btnFlag.setLayoutParams(lp);
			Bitmap bitmap = null;
			btnFlag.setButtonDrawable(new BitmapDrawable(bitmap));
			btnFlag.setGravity(Gravity.CENTER);
			btnFlag
					.setBackgroundResource(R.drawable.skin_point);
			btnFlag
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								buttonView
										.setBackgroundResource(R.drawable.skin_point_hl);
							} else {
								buttonView
										.setBackgroundResource(R.drawable.skin_point);
							}
						}
					});
			return btnFlag;
		}

		public List<DownloadIAP> getEmojList() {
			return emojList;
		}

		/**
		 * A null argument is ignored; otherwise the contents are copied into the adapter's list,
		 * which stays the object given to the constructor.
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

		class ViewHolder {
			Gallery gallery;

			RadioGroup group;

			TextView tvName;

			TextView tvSize;

			Button btnPrice;

			ProgressBar pbEmoj;

			ProgressBar pbLoadShowImg;
		}

	}

	// Owned packs as an expandable list: each group header shows the pack name, an arrow and a
	// select-all button, and its one child is a 6-column grid of the pack's emoticons. A group's
	// select state takes 234, 345 or 456. The button turns 234 into 345 and clears all items, and
	// turns 345 or 456 into 234 and selects all; grid taps set 234 when every item ends up
	// selected and 456 otherwise.
	public class MyEmojAdapter extends BaseExpandableListAdapter {
		boolean isActiveCheck = true;

		boolean flag = false;

		public MyEmojAdapter(Activity mActivity, int layoutId,
				List<MyEmoj> emojList) {
			super();
			this.mActivity = mActivity;
			this.layoutId = layoutId;
			this.emojList = emojList;
			this.inflater = LayoutInflater.from(mActivity);
			// Maps each group position to the last grid built for it, so setAllSelect can redraw
			// just that grid.
			gvEmojMap = new HashMap<Integer, IAPGridView>();
			// The activity's shared bitmap cache is created here, so any new instance of this
			// adapter also starts a new cache.
			heartCache = new HashMap<String, Bitmap>();
		}

		/**
		 * This recycles every cached bitmap. No view may draw one afterwards, and it is called
		 * only from onDestroy.
		 */
		public void clearCache() {
			Set<String> pathSet = heartCache.keySet();
			for (String path : pathSet) {
				Bitmap bitmap = heartCache.get(path);
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			heartCache.clear();
		}

		private Activity mActivity;

		private Map<Integer, IAPGridView> gvEmojMap;

		private LayoutInflater inflater;

		private List<MyEmoj> emojList;

		private boolean isEdit;

		int layoutId;

		public List<MyEmoj> getEmojList() {
			return emojList;
		}

		public void setEmojList(List<MyEmoj> emojList) {
			this.emojList = emojList;
		}

		public int getGroupCount() {
			return this.emojList.size();

		}

		private OnListSizeChanageListener sizeChangeListener;

		/**
		 * Each group has exactly one child, the grid holding all of its emoticons.
		 */
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		public Object getGroup(int groupPosition) {
			return this.emojList.get(groupPosition);
		}

		public Object getChild(int groupPosition, int childPosition) {
			return this.emojList.get(groupPosition).getEmojList().get(
					childPosition);
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public boolean hasStableIds() {
			return true;

		}

		/**
		 * Expects the group layout's children 0, 1 and 2 to be the arrow image, the name text and
		 * the select button.
		 */
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			LinearLayout ll;
			if (convertView == null) {
				ll = getTextView(this.mActivity);
			} else {
				ll = (LinearLayout) convertView;
			}
			TextView textView = (TextView) ll.getChildAt(1);
			textView.setText(this.emojList.get(groupPosition).getIap()
					.getDescription());
			ImageView iv = (ImageView) ll.getChildAt(0);
			if (isExpanded) {
				iv.setBackgroundResource(R.drawable.card_faceshow_list_on);
			} else {
				iv.setBackgroundResource(R.drawable.card_faceshow_list_off);
			}
			final Button btnSelect = (Button) ll.getChildAt(2);
			btnSelect.setTag(groupPosition);
			final int groupIndex = groupPosition;
			// The click flips the group's stored state, updates its items through setAllSelect and
			// marks the result as changed.
			btnSelect.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					isResultOK = true;
					int selectType = emojList.get(groupIndex).getIsAllSelect();
					Button tempBtnSelect = (Button) v;
					if (selectType == 234) {
						tempBtnSelect
								.setBackgroundResource(R.drawable.card_faceshow_select);
						tempBtnSelect
								.setText(R.string.iap_list_group_btn_all_select);
						emojList.get(groupIndex).setIsAllSelect(345);
						setAllSelect(false, groupIndex);
					} else if (selectType == 345
							|| selectType == 456) {
						tempBtnSelect
								.setBackgroundResource(R.drawable.card_faceshow_cancel);
						tempBtnSelect
								.setText(R.string.iap_list_group_btn_all_un_select);
						emojList.get(groupIndex).setIsAllSelect(234);
						setAllSelect(true, groupIndex);
					}
				}

			});
			// Drawing also reapplies the stored state: 234 selects every item, 345 clears them,
			// and 456 leaves each item's own flag.
			int selectType = this.emojList.get(groupPosition).getIsAllSelect();
			if (selectType == 234) {
				btnSelect.setBackgroundResource(R.drawable.card_faceshow_cancel);
				btnSelect.setText(R.string.iap_list_group_btn_all_un_select);
				setAllSelect(true, groupIndex);
			} else {
				btnSelect.setBackgroundResource(R.drawable.card_faceshow_select);
				btnSelect.setText(R.string.iap_list_group_btn_all_select);
				if (selectType == 345) {
					setAllSelect(false, groupIndex);
				}
			}
			// The select button shows only in edit mode; INVISIBLE keeps its space in the header.
			if (isEdit) {
				btnSelect.setVisibility(View.VISIBLE);
			} else {
				btnSelect.setVisibility(View.INVISIBLE);
			}
			final TextView tempTV = textView;
			// Touching the header greys its text; returning false leaves expand and collapse to
			// the list.
			ll.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					tempTV.setTextColor(Color.LTGRAY);
					return false;
				}
			});
			return ll;
		}

		public OnListSizeChanageListener getSizeChangeListener() {
			return sizeChangeListener;
		}

		public void setSizeChangeListener(
				OnListSizeChanageListener sizeChangeListener) {
			this.sizeChangeListener = sizeChangeListener;
		}

		/**
		 * Inflates a header row 48 pixels high that fills the list's width.
		 */
		public LinearLayout getTextView(Context context) {
			LinearLayout ll = (LinearLayout) LayoutInflater.from(mActivity)
					.inflate(R.layout.moments_emoj_listview_group_view, null);
			ll.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 48));
			return ll;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			IAPGridView gridView = null;
			// A new grid view is inflated on each call, with 6 stretched columns.
			View view = inflater.inflate(R.layout.moments_emoj_grid_view, null);
			gridView = (IAPGridView) view.findViewById(R.id.gvEmoj);
			gridView.setNumColumns(6);
			gridView.setVerticalSpacing(0);
			gridView.setGravity(Gravity.CENTER);
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			if (gridView.getAdapter() != null) {
				EmojDetailAdapter adapter = (EmojDetailAdapter) gridView
						.getAdapter();
				adapter.setEmojList(this.emojList.get(groupPosition)
						.getEmojList());
				adapter.setEdit(isEdit);
				adapter.notifyDataSetChanged();
			} else {
				// The adapter shares the pack's emoticon list, so taps write their flags into the
				// stored packs.
				final EmojDetailAdapter tempAdapter = new EmojDetailAdapter(
						mActivity, R.layout.moments_emoj_grid_view_item,
						this.emojList.get(groupPosition).getEmojList());
				tempAdapter.setEdit(isEdit);
				gridView.setAdapter(tempAdapter);
				final int tempPos = groupPosition;
				gridView
						.setOnItemClickListener(new OnItemClickListener() {

							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Taps change selection only in edit mode, and each one marks the
								// result as changed.
								if (isEdit) {
									isResultOK = true;
									SingleEmoj emoj = tempAdapter.getEmojList()
											.get(position);
									emoj.setSelect(!emoj.isSelect());
									// After a select, the group becomes 234 when every item is
									// selected and 456 otherwise. With three items and two already
									// selected, selecting the third gives 234 and ANY_SELECT, and
									// the whole list is redrawn so the header button changes;
									// selecting only one of the three gives 456 and redraws only
									// the grid.
									if (emoj.isSelect()) {
										boolean isAllSelect = true;
										for (SingleEmoj singleEmoj : tempAdapter
												.getEmojList()) {
											isAllSelect &= singleEmoj
													.isSelect();
											if (!isAllSelect) {
												break;
											}
										}
										if (!isAllSelect) {
											emojList.get(tempPos)
													.setIsAllSelect(456);
										} else {
											emojList.get(tempPos)
													.setIsAllSelect(234);
										}
										if (isAllSelect) {
											tempAdapter
													.setStateSelect(EmojDetailAdapter.ANY_SELECT);
											notifyDataSetChanged();
										} else {
											tempAdapter
													.setStateSelect(EmojDetailAdapter.PART_SELECT);
											tempAdapter.notifyDataSetChanged();
										}

									} else {
										// Deselecting from 234 must set PART_SELECT before
										// redrawing, since under ANY_SELECT getView would write
										// the flag back to true; the group drops to 456 and the
										// whole list is redrawn for the header.
										if (emojList.get(tempPos)
												.getIsAllSelect() == 234) {
											emojList.get(tempPos)
													.setIsAllSelect(456);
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
			}
			// Records this grid for setAllSelect, replacing any earlier grid of the same group.
			gvEmojMap.put(groupPosition, gridView);
			return view;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Sets the flag on each of the pack's items, then redraws only that group's grid when one
		 * is known and has an adapter, or the whole list otherwise.
		 */
		public void setAllSelect(boolean isAllSelect, int groupPosition) {
			MyEmoj myTheme = emojList.get(groupPosition);
			for (SingleEmoj emoj : myTheme.getEmojList()) {
				emoj.setSelect(isAllSelect);
			}
			if (gvEmojMap.containsKey(groupPosition)) {
				IAPGridView gridView = gvEmojMap.get(groupPosition);
				EmojDetailAdapter adapter = (EmojDetailAdapter) gridView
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
			// Tells the activity whether any pack remains, before the redraw.
			if (sizeChangeListener != null) {
				boolean flag = emojList.size() > 0;
				sizeChangeListener.hasElement(flag);
			}
			super.notifyDataSetChanged();
		}

	}

	private void showHasNoEmojRemDialog() {
		new AlertDialog.Builder(EmojManageActivity.this).setMessage(
				R.string.iap_retrieve_no_iap_needed_rem).setNeutralButton(
				R.string.iap_retrieve_netrul_btn_text,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
	}

	// Recycles and empties both the grid cache and EmojShowPageAdapter.showMap, a static preview
	// cache that every user of that map shares.
	private void clearBitmapCache() {
		if (emojAdapter != null) {
			emojAdapter.clearCache();
		}
		if (EmojShowPageAdapter.showMap != null) {
			Set<String> showImgNameSet = EmojShowPageAdapter.showMap.keySet();
			for (String name : showImgNameSet) {
				Bitmap bitmap = EmojShowPageAdapter.showMap.get(name);
				if (bitmap != null && !bitmap.isRecycled()) {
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

	AlertDialog errorRemDialog;

	// Reuses one dialog and only updates its title and text; the title is the number itself, so a
	// 404 shows as 404.
	public void setErrorCode(int errorCode, String message) {
		Log.e(TAG, "setErrorCode:" + message);
		if (errorRemDialog == null) {
			errorRemDialog = new AlertDialog.Builder(this).setTitle(
					String.valueOf(errorCode)).setMessage(message)
					.setNeutralButton(R.string.network_disable_btn_text,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();

		} else {
			errorRemDialog.setMessage(message);
			errorRemDialog.setTitle(String.valueOf(errorCode));
		}
		if (!errorRemDialog.isShowing()) {
			errorRemDialog.show();
		}
	}

	ImageView ivLoadError;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns the same result as the back button and finishes, then still passes
		// the event to super.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (isResultOK) {
				setResult(Activity.RESULT_OK);
			} else {
				setResult(Activity.RESULT_CANCELED);
			}
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Called from DownEmojGalleryAdapter.notifyDataSetChanged: an empty list shows the no-content
	// text in place of the list, and the error layout is hidden either way.
	public void onIAPSizeChange(boolean isEmpty) {
		if (isEmpty) {
			tvDownEmojRem.setText(R.string.iap_manage_no_content_found_rem);
			tvDownEmojRem.setVisibility(View.VISIBLE);
			downEmojListView.setVisibility(View.GONE);
		} else {
			tvDownEmojRem.setVisibility(View.GONE);
			downEmojListView.setVisibility(View.VISIBLE);
		}
		loadErrorLayout.setVisibility(View.GONE);

	}

	// Returns false and leaves the views alone when there is no network. With a network it sets
	// the updating text, shown in place of the list when isShowRemLayout is true, and hides the
	// error layout.
	public boolean onIAPUpdateListStart(boolean isShowRemLayout) {
		boolean canUpdate = false;
		if (NetworkUtil.existNetwork(this)) {
			canUpdate = true;
			tvDownEmojRem.setText(R.string.iap_manage_updating_list_rem);
			if (isShowRemLayout) {
				tvDownEmojRem.setVisibility(View.VISIBLE);
				downEmojListView.setVisibility(View.GONE);
			} else {
				tvDownEmojRem.setVisibility(View.GONE);
				downEmojListView.setVisibility(View.VISIBLE);
			}
			loadErrorLayout.setVisibility(View.GONE);
		}
		return canUpdate;
	}

	public void onIAPUPdateSucceed() {

	}

	// Swaps the download frame for the error layout only while the download tab is checked and no
	// rows exist; otherwise the current rows stay on screen.
	public void onIAPUpdateFailed() {
		tvDownEmojRem.setVisibility(View.GONE);
		boolean isRemLayoutVisibile = true;
		if (downEmojGalleryAdapter != null) {
			int size = downEmojGalleryAdapter.getEmojList().size();
			if (size == 0) {
				isRemLayoutVisibile = true;
			} else {
				isRemLayoutVisibile = false;
			}
		}
		if (btnDownEmoj.isChecked() && isRemLayoutVisibile) {
			loadErrorLayout.setVisibility(View.VISIBLE);
			myDownEmojLayout.setVisibility(View.GONE);
		}

	}

	// Returns false when there is no network and posts the network dialog to the main thread, so
	// it can be called from any thread.
	public boolean onIAPDownloadStart() {
		boolean canDownload = true;
		if (!NetworkUtil.existNetwork(this)) {
			canDownload = false;
			mHandler.post(new Runnable() {
				public void run() {
					showNetworkDisableDialog();
				}
			});
		}
		return canDownload;
	}

	// Sets the progress on the first row with the matching id and posts a redraw to the main
	// thread.
	public void onIAPDownloadProgressChanged(int progress, int iapId) {
		if (downEmojGalleryAdapter != null) {
			List<DownloadIAP> downThemeList = downEmojGalleryAdapter
					.getEmojList();
			for (DownloadIAP downloadIAP : downThemeList) {
				int id = downloadIAP.getId();
				if (id == iapId) {
					downloadIAP.setProgress(progress);
					break;
				}
			}
			mHandler.post(new Runnable() {
				public void run() {
					downEmojGalleryAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	// Moves the finished pack from the download rows into the owned list: its row is removed, set
	// to 333, paired with its emoticons (null becomes empty), then appended and saved. The break
	// right after the removal ends the for-each before it can step over the changed list, which
	// would throw ConcurrentModificationException. Only the adapter of the checked tab is redrawn.
	public void onIAPDownloadCompleted(int iapId) {
		if (downEmojGalleryAdapter != null) {
			List<DownloadIAP> downEmojList = downEmojGalleryAdapter
					.getEmojList();
			int i = -1;
			for (DownloadIAP downloadIAP : downEmojList) {
				i++;
				int id = downloadIAP.getId();
				if (id == iapId) {
					downloadIAP.setProgress(100);
					DownloadIAP iap = downEmojList.remove(i);
					iap.setType(333);
					List<SingleEmoj> singleEmojList = HeartHelper
							.getSingleIAPList(this, iap,
									2);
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
				public void run() {
					if (btnDownEmoj.isChecked()) {
						downEmojGalleryAdapter.notifyDataSetChanged();
					} else {
						emojAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	// Only error code 404 is handled: the pack's folder is deleted, its row is reset to type 111
	// with progress 0, and the list is redrawn with the failure dialog. Other codes leave the row
	// as it is.
	public void onIAPDownloadFailed(int iapId, int errorCode) {
		switch (errorCode) {
		case 404:
			if (downEmojGalleryAdapter != null) {
				List<DownloadIAP> downThemeList = downEmojGalleryAdapter
						.getEmojList();
				for (DownloadIAP downloadIAP : downThemeList) {
					int id = downloadIAP.getId();
					if (id == iapId) {
						deleteIAPFile(id);
						downloadIAP.setProgress(0);
						downloadIAP.setType(111);
						break;
					}
				}
				mHandler.post(new Runnable() {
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

	// Deletes the direct entries of the pack's folder, last first, and then the folder itself; a
	// missing folder is left alone.
	private void deleteIAPFile(int id) {
		String dir = IOUtil.getIAPSaveDir(2);
		String path = dir + File.separator + id;
		File file = new File(path);
		if (file.exists()) {
			File[] files = file.listFiles();
			for (int i = files.length - 1; i >= 0; i--) {
				files[i].delete();
			}
			file.delete();
		}
	}

	// Builds the dialog once and shows it only when it is not already showing and the activity is
	// not finishing.
	private void showDownloadThemeErrorRemDialog() {
		if (downEmojErrorRemDialog == null) {
			downEmojErrorRemDialog = new AlertDialog.Builder(this).setTitle(
					R.string.iap_download_failure).setMessage(
					R.string.iap_connect_server_failure_rem_message)
					.setNeutralButton(
							R.string.iap_connect_server_failure_rem_netrul_btn_text,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.create();
		}
		if (!downEmojErrorRemDialog.isShowing() && !isFinishing()) {
			downEmojErrorRemDialog.show();
		}
	}

}
