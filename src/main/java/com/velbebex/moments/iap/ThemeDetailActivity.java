/*
 * Shows a pack's details and drives its download. onCreate binds IAPDownloadService, and a tap on
 * download fetches the pack's address on a worker thread. The main-thread handler then starts the
 * download through the binder. The service reports back through the IAPDownloadListener methods on
 * mHandler. On completion the pack is added to the user's saved list for its type. type indexes
 * MY_FILES, so it must be 2, 3 or 4.
 */
package com.velbebex.moments.iap;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.iap.adapter.IAPImageAdapter;
import com.velbebex.moments.iap.bean.DownloadIAP;
import com.velbebex.moments.iap.bean.MyEmoj;
import com.velbebex.moments.iap.bean.ResponseIAPUrlInfo;
import com.velbebex.moments.iap.bean.SingleEmoj;
import com.velbebex.moments.iap.service.IAPDownloadService;
import com.velbebex.moments.iap.service.ThemeDownloadService;
import com.velbebex.moments.util.DecimalUtil;
import com.velbebex.moments.util.DeviceWidthUtil;
import com.velbebex.moments.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 详情: one pack on sale, from PaperManageActivity ("type", "downloadTheme"): its name, size and
 * preview pages, and its download through IAPDownloadService. The downloaded pack joins the
 * user's list of its type with every item chosen, and the screen then returns RESULT_OK.
 */
public class ThemeDetailActivity extends BaseActivity implements IAPDownloadListener {

	/** The "my" list of each pack type: 2 card, 3 face, 4 paper. */
	private static final String[] MY_FILES = { null, null, "iap_emoj_my.xml", "iap_heart_my.xml",
			"iap_paper_my.xml" };

	/**
	 * Taken from the intent, 4 when absent; it picks the MY_FILES entry and chooses PaperHelper or
	 * HeartHelper.
	 */
	private int type;
	private DownloadIAP downloadTheme;
	private Button btnDownload;
	private ProgressBar pbDownload;
	/**
	 * Created on the main thread, so whatever is posted to it runs there; the service is handed it
	 * for its callbacks.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Null until the service connects and again after it disconnects; download checks it before
	 * use.
	 */
	private IAPDownloadService.IAPBinder iapBinder;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			iapBinder = (IAPDownloadService.IAPBinder) service;
			if (iapBinder != null) {
				iapBinder.setmHandler(mHandler);
				iapBinder.setIapDownloadListener(ThemeDetailActivity.this);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			iapBinder = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moments_theme_detail);
		type = getIntent().getIntExtra("type", 4);
		downloadTheme = (DownloadIAP) getIntent().getSerializableExtra("downloadTheme");

		((TextView) findViewById(R.id.tvThemeName)).setText(downloadTheme.getDescription());
		((TextView) findViewById(R.id.tvThemeSize)).setText(
				DecimalUtil.toShow("###0.0", downloadTheme.getSize() / 1024f) + "KB");
		// The adapter reports loading through the listener: false shows the progress bar and hides
		// the gallery, and true does the reverse. It reports true at once when every page is
		// already cached.
		Gallery gallery = (Gallery) findViewById(R.id.showGallery);
		gallery.setAdapter(new IAPImageAdapter(this, downloadTheme.getShowPageUrlList(),
				R.layout.moments_theme_detail_show_pager_item, gallery,
				(ProgressBar) findViewById(R.id.pbShowImg), new EmojManageActivity.OnShowImgLoadListener() {
					public void onShowImgLoadCompleted(Gallery desGallery, ProgressBar progressBar,
							boolean isComplete) {
						progressBar.setVisibility(isComplete ? View.GONE : View.VISIBLE);
						desGallery.setVisibility(isComplete ? View.VISIBLE : View.GONE);
					}
				}));
		pbDownload = (ProgressBar) findViewById(R.id.pbDownload);
		btnDownload = (Button) findViewById(R.id.btnDownload);
		btnDownload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				download();
			}
		});
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Binding is asynchronous, so iapBinder may still be null at the first tap; download
		// treats that as a failure.
		bindService(new Intent(this, IAPDownloadService.class), serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(serviceConnection);
		super.onDestroy();
	}

	/** Asks for the pack's address off the main thread, then has the service download it. */
	private void download() {
		// A logged-out user only gets a message, and the button stays enabled.
		if (!GetLoginInfoHelper.isLogin(this)) {
			showMessage(getString(R.string.iap_download_paper_no_login_rem));
			return;
		}
		// Disabled before the thread starts so a second tap cannot start another request; every
		// failure path enables it again.
		btnDownload.setEnabled(false);
		new Thread() {
			@Override
			public void run() {
				final ResponseIAPUrlInfo info = new ThemeDownloadService().getDownUrlForFreeIAP(
						ThemeDetailActivity.this, DeviceWidthUtil.getCurrentDeviceWidth(ThemeDetailActivity.this),
						String.valueOf(downloadTheme.getId()));
				// The answer is handled on the main thread, where the views and the binder are
				// used.
				mHandler.post(new Runnable() {
					public void run() {
						// A null answer or a missing binder shows the generic network error; a
						// non-zero code shows the server's own message.
						if (info == null || info.getCode() != 0 || iapBinder == null) {
							btnDownload.setEnabled(true);
							showMessage(info == null || iapBinder == null
									? getString(R.string.iap_network_error_code_404) : info.getMessage());
							return;
						}
						downloadTheme.setUrl(info.getUrl());
						btnDownload.setVisibility(View.GONE);
						pbDownload.setVisibility(View.VISIBLE);
						iapBinder.startDownloadIAP(downloadTheme.getId(), info.getUrl(),
								downloadTheme.getSize(), type);
					}
				});
			}
		}.start();
	}

	private void showMessage(String message) {
		if (!isFinishing()) {
			new AlertDialog.Builder(this).setMessage(message)
					.setNeutralButton(R.string.iap_download_failure_netrul_btn_text, null).show();
		}
	}

	public boolean onIAPDownloadStart() {
		// Returning false tells the service not to start; the button comes back so the user can
		// retry.
		boolean online = NetworkUtil.existNetwork(this);
		if (!online) {
			showDownloadButton();
			showMessage(getString(R.string.iap_connect_server_failure_rem_message));
		}
		return online;
	}

	public void onIAPDownloadProgressChanged(int progress, int iapId) {
		pbDownload.setProgress(progress);
	}

	/** The pack joins the user's list, every item chosen, unless it is there already. */
	@SuppressWarnings("unchecked")
	public void onIAPDownloadCompleted(int iapId) {
		String userId = IAPSupport.getUserId(this);
		List<MyEmoj> mine = (List<MyEmoj>) IAPSupport.getIAPListFromCache(this, type, MY_FILES[type],
				userId, mHandler);
		if (mine == null) {
			mine = new ArrayList<MyEmoj>();
		}
		boolean present = false;
		for (MyEmoj pack : mine) {
			// Packs are matched by id, so downloading an owned pack again leaves the list
			// unchanged.
			present |= pack.getIap().getId() == iapId;
		}
		if (!present) {
			// Paper packs are read as folders of papers, and every other type as loose image
			// files.
			List<SingleEmoj> items = type == 4 ? PaperHelper.getSingleIAPList(this, downloadTheme, type)
					: HeartHelper.getSingleIAPList(this, downloadTheme, type);
			downloadTheme.setType(333);
			// A null item list from a missing folder becomes empty, so the pack is still saved.
			mine.add(new MyEmoj(234, downloadTheme, items == null ? new ArrayList<SingleEmoj>() : items));
			IAPSupport.saveIAPInfo(this, mine, type, MY_FILES[type], userId);
		}
		// Set even when the pack was already present, so the caller refreshes either way.
		setResult(RESULT_OK);
		pbDownload.setVisibility(View.GONE);
		btnDownload.setVisibility(View.VISIBLE);
		btnDownload.setText(R.string.iap_theme_detail_downloaded_rem);
	}

	public void onIAPDownloadFailed(int iapId, int errorCode) {
		showDownloadButton();
		showMessage(getString(R.string.iap_download_failure));
	}

	private void showDownloadButton() {
		pbDownload.setVisibility(View.GONE);
		btnDownload.setVisibility(View.VISIBLE);
		btnDownload.setEnabled(true);
	}
}
