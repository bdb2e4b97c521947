/*
 * Presents sharing options: a version label, buttons that post a promotional text to microblogs, a
 * button that opens a mail composer, and a back button. The device language picks the share path.
 * Chinese locales get Sina and Tencent Weibo buttons backed by the Umeng SNS service. Other
 * locales get only the first button, which hands the text to any app accepting plain text.
 * onCreate binds the view fields before init attaches the listeners that use them, and onDestroy
 * releases drawables under the root layout.
 */
package com.velbebex.moments.ad;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.umeng.api.exp.UMSNSException;
import com.umeng.api.sns.UMSnsService;
import com.umeng.api.sns.UMSnsService.DataSendCallbackListener;
import com.umeng.api.sns.UMSnsService.RETURN_STATUS;
import com.umeng.api.sns.UMSnsService.SHARE_TO;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.theme.ThemeUtil;
import com.velbebex.moments.util.Util;

import java.util.Locale;

public class ShareActivity extends BaseActivity {

	private static final String TAG = "ShareActivity";
	Button btnShareSina;
	Button btnShareTenc;
	Button btnShareFrie;
	TextView tvVersion;
	Button btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// ThemeUtil may supply a skin layout, and the bundled layout is used if it is absent or
		// setContentView throws. Either layout must have the ids looked up below, since each
		// result is cast and used without a null check.
		View view = ThemeUtil.getSkinLayoutByActivity(this, 1025);
		if (view != null) {
			try {
				setContentView(view);
			} catch (Exception e) {
				setContentView(R.layout.moments_ad_remind_app);
			}
		} else {
			setContentView(R.layout.moments_ad_remind_app);
		}

		btnShareSina = (Button) findViewById(R.id.btnShareSina);
		btnShareTenc = (Button) findViewById(R.id.btnShareTenc);
		btnShareFrie = (Button) findViewById(R.id.btnShareFrie);
		tvVersion = (TextView) findViewById(R.id.tvVersion);
		btnBack = (Button) findViewById(R.id.btnBack);

		// 初始化
		init();

	}

	/**
	 * Runs once per creation after the fields are bound. It fills the version label and attaches
	 * exactly one listener to each button, with the share behaviour fixed by the locale at that
	 * moment.
	 */
	private void init() {
		// 当前版本号
		try {
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			String version = packageInfo.versionName;
			String versionText = getString(R.string.setting_moments_version_text);
			// The resource text holds the APP_VERSION placeholder; for example, with versionName
			// 2.1 a text such as "Version APP_VERSION" becomes "Version 2.1".
			versionText = versionText.replace("APP_VERSION", version);

			tvVersion.setText(versionText);
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, only this log entry is written and the label keeps its text
			// from the layout.
			Log.e(TAG,
					"NameNotFoundException:current app package name not exists.");
		}

		// 分享到新浪、腾讯
		boolean isEnglishVersion = !Locale.getDefault().getLanguage()
				.equalsIgnoreCase("zh");
		if (isEnglishVersion) {
			btnShareSina.setVisibility(View.VISIBLE);
			btnShareTenc.setVisibility(View.GONE);
			btnShareSina.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sinaOrFacebookWeiboShareContent));
					// startActivity throws when no app handles ACTION_SEND for text/plain; the
					// exception is caught and a toast reports that no share client exists.
					try {
						startActivity(shareIntent);
					} catch (Exception e) {
						Toast.makeText(
								ShareActivity.this,
								R.string.no_share_client_rem_text,
								Toast.LENGTH_LONG).show();
					}
				}
			});
		} else {
			btnShareSina.setVisibility(View.VISIBLE);
			btnShareTenc.setVisibility(View.VISIBLE);
			// 分享微博Sina
			btnShareSina.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// Umeng's service does the posting and reports the outcome through the
					// callback. The text comes from the same resource as the non-Chinese path.
					UMSnsService.shareToSina(ShareActivity.this,
							getString(R.string.sinaOrFacebookWeiboShareContent),
							new DataSendCallbackListener() {
								public void onDataSendFinished(
										RETURN_STATUS returnStatus,
										SHARE_TO shareTo) {
									// UPDATED shows the success toast, REPEATED the repeated-send
									// message, and any other status the generic failure. The
									// Flurry event is logged after the toast whatever the status.
									switch (returnStatus) {
									case UPDATED:
										Toast.makeText(
												ShareActivity.this,
												R.string.moments_share_to_sina_or_tenc_result_succ,
												Toast.LENGTH_LONG).show();
										break;
									case REPEATED:
										Toast.makeText(
												ShareActivity.this,
												R.string.moments_share_to_sina_or_tenc_result_failure_repeat_send,
												Toast.LENGTH_LONG).show();
										break;
									default:
										Toast.makeText(
												ShareActivity.this,
												R.string.moments_share_to_sina_or_tenc_result_failure_send,
												Toast.LENGTH_LONG).show();
										break;
									}
									FlurryAgent
											.logEvent("settings_sharesetting_edit:sina");
								}

								public void onDataSendFailedWithException(
										UMSNSException e, SHARE_TO shareTo) {
								}
							});
				}
			});

			// 分享微博Tenc
			btnShareTenc.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// Same flow as the Sina button, but with the Tencent share text and its own
					// Flurry event name, so the two channels are counted apart.
					UMSnsService.shareToTenc(ShareActivity.this,
							getString(R.string.tencOrTwitterWeiboShareContent),
							new DataSendCallbackListener() {
								public void onDataSendFinished(
										RETURN_STATUS returnStatus,
										SHARE_TO shareTo) {
									switch (returnStatus) {
									case UPDATED:
										Toast.makeText(
												ShareActivity.this,
												R.string.moments_share_to_sina_or_tenc_result_succ,
												Toast.LENGTH_LONG).show();
										break;
									case REPEATED:
										Toast.makeText(
												ShareActivity.this,
												R.string.moments_share_to_sina_or_tenc_result_failure_repeat_send,
												Toast.LENGTH_LONG).show();
										break;
									default:
										Toast.makeText(
												ShareActivity.this,
												R.string.moments_share_to_sina_or_tenc_result_failure_send,
												Toast.LENGTH_LONG).show();
										break;
									}
									FlurryAgent
											.logEvent("settings_sharesetting_edit:tengxun");
								}

								public void onDataSendFailedWithException(
										UMSNSException e, SHARE_TO shareTo) {
								}
							});
				}
			});
		}

		// 分享邮件
		btnShareFrie.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				FlurryAgent.logEvent("settings_sharewithfriend");
				FlurryAgent.logEvent("settings_sharesetting_edit:email");
				FlurryAgent.logEvent("settings_sharesetting_email");
				Intent sendMailIntent = new Intent(Intent.ACTION_SEND);
				sendMailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						getString(R.string.Share_Mail_Subject));
				sendMailIntent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.emailShareToFriendContent));
				// This MIME type limits the intent to apps registered for mail. If none is
				// installed, startActivity throws and the no-email toast is shown instead.
				sendMailIntent.setType("vnd.android-dir/mail");
				try {
					startActivity(sendMailIntent);
				} catch (Exception e) {
					Toast.makeText(ShareActivity.this,
							R.string.no_email_client_rem_text,
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// 返回
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				ShareActivity.this.finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v("nanoha", "onDestory MomentsRemActivity");
		// Needs a rootLayout id in whichever layout was set, skin or bundled.
		Util.unbindDrawables(findViewById(R.id.rootLayout));
		System.gc();
	}
}
