package com.velbebex.moments.diary;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.iap.EmojManageActivity;
import com.velbebex.moments.iap.HeartManageActivity;
import com.velbebex.moments.share.ShareHelper;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.NetworkUtil;
import com.velbebex.moments.util.StringUtils;
import com.velbebex.moments.widget.ClipListener;
import com.velbebex.moments.widget.EnterEditText;
import com.velbebex.moments.widget.KeyboardLayout;
import com.velbebex.moments.widget.MyPageControl;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import uk.co.jasonfry.android.tools.ui.SwipeView;

/**
 * Diary editor with sticker, emoji keyboard and share panels. mHandler carries delayed posts and
 * the messages from the PDF worker thread.
 */
@SuppressLint("HandlerLeak")
public class NewDiaryActivity extends BaseActivity implements
		AsynLoadDiaryResource, ClipListener, OnIAPLoadListener, GestureDetector.OnGestureListener {
	
	// 编辑区域相关声明
	Diary diary;
	
	EnterEditText etNewContent;
	
	InputMethodManager imm;
	
	Button btnHomePage, btnNewDiary;
	
	ImageView ivNewBigPlus;
	
	Intent mIntent;
	
	ShareEmailDiary tmpDiary;
	
	boolean isEdit = true;
	
	// 卡片布局相关声明
	LinearLayout defaultHeartLayout, favHeartLayout;
	
	SwipeView favHeartSwipeView;
	
	MyPageControl favHeartPageControl;

	TextView tvDownCardRem;
	
	RadioButton btnDefaultHeart, btnFavHeart;
	
	Button btnHeartManage;
	
	List<String> favHeartList;
	
	// 底部布局相关声明
	LinearLayout keyboardContentLayout;

	Button btnKeyEmoj, btnKeyboardDown, btnEmojDelete, btnEmojManage;

	RadioButton btnDefaultEmoj, btnNormalEmoj, btnFavEmoj;
	
	TextView tvDownEmojRem;

	List<String> favEmojList;
	
	KeyboardLayout rootLayout;
	
	// 分享区域相关声明
	Button btnSharePDF, btnShareEmail, btnShareSina, btnShareTenc;
	
	private ShareWaitDialog shareDialog;
	
	AlertDialog networkDialog;
	
	
	
	/**
	 * Only looks up the sticker panel views; their listeners are attached in
	 * addCardLayoutClickListeners.
	 */
	private void findCardLayoutViews() {
		defaultHeartLayout = (LinearLayout) findViewById(R.id.defaultHeartLayout);
		favHeartLayout = (LinearLayout) findViewById(R.id.favHeartLayout);
		favHeartSwipeView = (SwipeView) findViewById(R.id.fav_heart_swipe_view);
		favHeartPageControl = (MyPageControl) findViewById(R.id.fav_heart_page_control);
		tvDownCardRem = (TextView) findViewById(R.id.tvDownCardRem);
		
	}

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

					// The second argument is true when the favorite list is null or empty and
					// whenever the button is unchecked; it is false only for a checked button with
					// at least one favorite. The first argument is 2 here and 3 for the emoji
					// favorites.
					if (favHeartList == null || favHeartList.size() == 0) {
						onIAPLoad(2, true);

					} else {
						onIAPLoad(2, false);
					}

				} else {
					onIAPLoad(2, true);
				}
			}
		});

		btnHeartManage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("diary_edit_sticker_manage");
				Intent mIntent = new Intent(NewDiaryActivity.this,
						EmojManageActivity.class);
				// The result comes back to onActivityResult under 510; the emoji manage button
				// uses 409.
				startActivityForResult(mIntent, 510);
			}
		});
		
		tvDownCardRem.setOnClickListener(new View.OnClickListener() {
            
			@Override
			public void onClick(View arg0) {
				// The hint text opens the same manage screen, and logs the same event, as the
				// manage button.
				btnHeartManage.performClick();
			}
		});
	}

	private void addKeyboardClickListeners() {
		
		// emoji按钮切换键盘和emoj
		btnKeyEmoj.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("diary_edit_keyboard_emoticon");
				
				if (keyboardContentLayout.getVisibility() == View.VISIBLE) {
					FlurryAgent.logEvent("diary_edit_keyboard_system");
					
					keyboardContentLayout.setVisibility(View.GONE);
					// 切换为键盘图标
					btnKeyEmoj
							.setBackgroundResource(R.drawable.keyboard_keyboard_icon);
					// 切换到键盘
					imm.showSoftInput(etNewContent, InputMethodManager.SHOW_FORCED);
					
				} else {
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
					Log.d("NewDiaryActivity", "emoj keyboard visible and go to auto-save.");
					autoSaveDiary();
				}
			}
		});

		// 点击箭头隐藏键盘
		btnKeyboardDown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(etNewContent.getWindowToken(), 0);
				// Hides the system keyboard before switching panels with 1.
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

					// Same rule as the sticker favorites, with 3 as the first argument.
					if (favEmojList == null || favEmojList.size() == 0) {
						onIAPLoad(3, true);

					} else {
						onIAPLoad(3, false);
					}

				} else {
					onIAPLoad(3, true);
					buttonView.setTextColor(Color.WHITE);
				}
			}
		});

		// 收藏夹emoj管理
		btnEmojManage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("diary_edit_keyboard_emoticon_manage");
				
				Intent mIntent = new Intent(NewDiaryActivity.this,
						HeartManageActivity.class);
				startActivityForResult(mIntent, 409);
			}
		});
		
		tvDownEmojRem.setOnClickListener(new View.OnClickListener() {
            
			@Override
			public void onClick(View arg0) {
				// Tapping the hint behaves exactly like the emoji manage button, including its
				// event and request code.
				btnEmojManage.performClick();
			}
		});
	}
	
	private void delEmojFromDiaryContent() {
		
		FlurryAgent.logEvent("diary_edit_keyboard_emoticon_delete");
		
		// 当前的内容
		SpannableStringBuilder contentBuilder = (SpannableStringBuilder) etNewContent.getText();
		if (contentBuilder.length() == 0) {
			return;
		}

		// 删除光标前的一个字符或表情
		int selIndex = etNewContent.getSelectionStart();
		// 没有光标或光标在开头时不删除
		if (selIndex == -1 || selIndex == 0) {
			return;
		}

		boolean isEmoj = false;

		ImageSpan[] spans = contentBuilder.getSpans(0,
				contentBuilder.length(), ImageSpan.class);
		// Only a span ending exactly at the cursor is removed, and then its whole range goes at
		// once, so an emoji is never split into its placeholder characters. Example: a span
		// covering 3..7 with the cursor at 7 deletes 3..7 and leaves the cursor at 3.
		for (ImageSpan span : spans) {
			int start = contentBuilder.getSpanStart(span);
			int end = contentBuilder.getSpanEnd(span);

			// 对于ImageSpan，要么选中的是整个表情，要么没选中表情！
			if (end == selIndex) { // 光标前是表情
				contentBuilder.removeSpan(span);
				contentBuilder.delete(start, end);

				isEmoj = true;
				selIndex = start;
				break;
			}
		}

		// With no such span a single character before the cursor is removed; selIndex is at least
		// 1 here, so selIndex - 1 never goes below zero.
		if (!isEmoj) {
			contentBuilder.delete(selIndex - 1, selIndex);
			selIndex--;
		}

		// 重新设置内容
		etNewContent.setText(null);
		etNewContent.append(contentBuilder);

		if (selIndex >= 0) {
			etNewContent.setSelection(selIndex);
		}
		
		// if the state is not edit, return to edit state
		if(!isEdit) {
			returnToEditState();
		}

	}
	private void addShareSetClickListeners() {
		// The PDF button goes through the shared onClickListener rather than an inline one like
		// the others.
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
		// PDF export (1) is the only target that skips the network check; every target needs the
		// SD card.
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
			final ShareEmailDiary diary = ShareHelper.shareDiaryToZIP(NewDiaryActivity.this, summary, true);
			
			//说明转zip文件失败
			if(diary == null) {
				if(shareDialog.isShowing()) {
					shareDialog.cancel();
				}
				
				Toast.makeText(NewDiaryActivity.this,R.string.share_email_rem_progress_dialog_message, 3000).show();
				
			} else {
				// A missing or empty share list leaves shareContent null, and the delayed share
				// call below still runs with a null path.
				if(diary.getShareDiaryList() != null && diary.getShareDiaryList().size() > 0) {
					if(!IOUtil.existSDCard()) {
						if(shareDialog.isShowing()) {
							shareDialog.cancel();
						}
						
						Toast.makeText(NewDiaryActivity.this,R.string.sdcardRem, 3000).show();
						return;
					}
					
					shareContent =  ShareHelper.ZIPCompressShareDiary(NewDiaryActivity.this, diary);
					
					if(StringUtils.isEmpty(shareContent)) {
						if(shareDialog.isShowing()) {
							shareDialog.cancel();
						}
						
						Toast.makeText(NewDiaryActivity.this,R.string.share_email_rem_progress_dialog_message, 3000).show();
						// This break leaves the whole switch, so nothing is shared after a failed
						// compression.
						break;
					}
				} 

				final String tempEmailPath = shareContent;
				final String diaryContent = diary.getContent();
				// The wait dialog stays up for 1.5 s before the share call runs, and is cancelled
				// only after that call returns.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						ShareHelper.shareToWeibo(NewDiaryActivity.this, 1000, tempEmailPath, null, null, null, diaryContent);
						if(shareDialog.isShowing()) {
							shareDialog.cancel();
						}
					}
				}, 1500L);
				
			}
			
			break;
		case 3:
			if(shareDialog == null) {
				shareDialog = new ShareWaitDialog(this); 
			}
			shareDialog.setMessage(getString(R.string.share_weibo_tenc_rem_message));
			if(shareDialog != null && !shareDialog.isShowing()) {
				shareDialog.show();
			}
			
			// A failed capture closes the dialog and ends this case without sharing.
			imgPath = getScreenCapture();
			if(StringUtils.isEmpty(imgPath)) {
				if(shareDialog.isShowing()) {
					shareDialog.cancel();
				}
				
				Toast.makeText(NewDiaryActivity.this,R.string.share_rem_failure, 3000).show();
				break;
			}
			
			final String tempTencPath = imgPath;
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					String summary = etNewContent.getText().toString();
					summary = getSummary(summary);
					ShareHelper.shareToWeibo(NewDiaryActivity.this, 1003, tempTencPath, null, null, null, summary);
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
					ShareHelper.shareToWeibo(NewDiaryActivity.this, 1002, tempPath, null, null, null, summary);
					if(shareDialog.isShowing()) {
						shareDialog.cancel();
					}
				}
			}, 1500L);
			
			break;
		case 1:
			if(shareDialog == null) {
				shareDialog = new ShareWaitDialog(this); 
			}
			// A dialog left over from an earlier share is closed first; the isFinishing checks
			// keep a window from being shown for an activity that is going away.
			if(shareDialog != null && !isFinishing() && shareDialog.isShowing()) {
				shareDialog.dismiss();
			}
			
			shareDialog.setMessage(getString(R.string.share_pdf_rem_title));
			
			// If show fails the dialog is dropped, so the next share builds a new one.
			try {
				if(shareDialog != null && !isFinishing() && !shareDialog.isShowing()) {
					
					shareDialog.show();
				}
			} catch (Exception e) {
				shareDialog = null;
			}
			
			//生成pdf文件
			final Diary thisDiary = this.diary;
			// PDF building runs off the main thread; progress and result strings reach the UI only
			// as mHandler messages.
			new Thread() {

				@Override
				public void run() {
					
					//save this diary when selected pdf share
					Log.d("NewDiaryActivity", "press export pdf button and go to auto-save.");
					autoSaveDiary();
					
					String summary = etNewContent.getText().toString();
					tmpDiary = ShareHelper.shareDiaryToZIP(NewDiaryActivity.this, summary, false);
					//说明转zip文件失败
					if(tmpDiary == null) {
						mHandler.sendEmptyMessage(1002);
						
						mHandler.obtainMessage(1004, getString(R.string.share_pdf_rem_failure)).sendToTarget();
					} else {
						// The file name is "moments_" plus the current time in milliseconds, as in
						// moments_<millis>.pdf, so later exports get new names.
						String pdfPath = IOUtil.getDiarySharePDFDir() + File.separator + "moments_" + Calendar.getInstance().getTimeInMillis() + ".pdf";

						mHandler.obtainMessage(1003, getString(R.string.share_pdf_rem_title)).sendToTarget();
						boolean flag = ShareHelper.shareToWeibo(NewDiaryActivity.this, 1001, IOUtil.getPDFBgImgPath(), pdfPath, tmpDiary, thisDiary, null);
						mHandler.sendEmptyMessage(1002);
						if(flag) {
							mHandler.obtainMessage(1004, getString(R.string.share_pdf_rem_suc)).sendToTarget();
						} else {
							mHandler.obtainMessage(1004, getString(R.string.share_pdf_rem_failure)).sendToTarget();
						}
					}
				
				}
			}.start();
			break;
		}
	}

	private void showNetworkDisableDialog() {
		// Built once and reused; the isShowing check keeps repeated taps from showing it twice.
		// The positive button does nothing beyond closing it.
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
	 * Returns the saved PNG path, or null when there is no SD card, the capture throws or yields
	 * null, or the save fails. Only the SD card case shows its own toast here.
	 */
	private String getScreenCapture() {
		String filePath = null;
		if(!IOUtil.existSDCard()) {
			Toast.makeText(NewDiaryActivity.this,R.string.sdcardRem, 3000).show();
			return null;
		}
		
		String diaryShareImgDir = IOUtil.getDiaryShareImgDir();
		// A random name gives every capture its own file.
		String fileName = UUID.randomUUID().toString() + ".png";
		filePath = diaryShareImgDir + File.separator + fileName;
		
		setVisibileForPaperFontShareLayout(-1);
		setVisibileForPaperFontShareSetLayout(-1);
		
		Bitmap bitmap;
		// The finally block makes the three views visible again even when the capture throws, so a
		// failed share never leaves them hidden.
		try {
			//截图前隐藏按钮
			btnHomePage.setVisibility(View.INVISIBLE);
			btnNewDiary.setVisibility(View.INVISIBLE);
			ivNewBigPlus.setVisibility(View.INVISIBLE);
			
			bitmap = getShareDiaryBitmap();
		} catch (Exception e) {
			Log.e("NewDiaryActivity", "Exception:getScreenCapture", e);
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

	

	

}
