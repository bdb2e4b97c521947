package com.velbebex.moments.diary;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.MomentsApplication;
import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.home.FontInfo;
import com.velbebex.moments.iap.PaperManageActivity;
import com.velbebex.moments.syn.SynService;
import com.velbebex.moments.util.FontUtil;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.ImgUtil;
import com.velbebex.moments.util.StringUtils;
import com.velbebex.moments.widget.ClipListener;
import com.velbebex.moments.widget.EnterEditText;
import com.velbebex.moments.widget.HorizontalListView;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 日记的编辑界面。同时也是日记改变字体大小，字体颜色以及信纸的设置界面。
 */
@SuppressLint("HandlerLeak")
public class NewDiaryActivity extends BaseActivity implements AsynLoadDiaryResource,ClipListener,OnIAPLoadListener,GestureDetector.OnGestureListener {
	
	TextView tvDownPaperRem;
	TextView tvCurrentFont;
	Button btnFontLeft;
	Button btnFontRight;
	HorizontalListView fontColorPopLV;
	HorizontalListView defaultPaperLV;
	HorizontalListView favPaperLV;
	ImageView ivNewBigPlus;
	RadioButton btnDefaultPaper;
	RadioButton btnFavPaper;
	Button btnPaperManage;
	RelativeLayout redLayout;		
	Button btnHomePage; 
	Button btnNewDiary; 
	LinearLayout fontPaperShareLayout;
	SeekBar fontSizeSeekBar;
	EnterEditText etNewContent;
	RelativeLayout WTHLayout;
	Button btnDel;
	InputMethodManager imm;

	FontColorHorizontalListViewAdapter fontColorAdapter;
	PaperHorizontalLVAdapter favPaperAdapter;
	HorizontalListViewAdapter defaultPaperAdapter;
	List<FontInfo> fontList;
	Map<String, Integer> fontMap;

	Diary diary;
	ImageView ivContentShading;

	Intent mIntent;
	
	boolean isStartFromMainPage =false;
	boolean isResultOk = false;   //用于控制最后返回的结果是否删除，或者是否更新。
	
	boolean isEdit=true;

	public Bitmap getShareDiaryImg() {
		Bitmap desBitmap = null;
		try {
			if (isEdit) {
				// Hide the cursor so the caret is not captured in the image; it is only touched in
				// edit mode and is restored in the finally block.
				etNewContent.setCursorVisible(false);
			}
			// textView内容
			etNewContent.setDrawingCacheEnabled(true);
			etNewContent.buildDrawingCache();
			Bitmap bitmap = etNewContent.getDrawingCache();
			if (bitmap == null) {
				return desBitmap;
			}
			int w = etNewContent.getWidth();
			int h = etNewContent.getHeight();
			Bitmap tempBm = null;
			// Copy the drawing cache before destroyDrawingCache, because the cache bitmap belongs
			// to the view and is released with it.
			tempBm = Bitmap.createBitmap(bitmap, 0, 0, w, h);
			etNewContent.destroyDrawingCache();
			// createBitmap may return the source bitmap itself when the region covers all of it,
			// so recycle the cache only when a separate copy was made.
			if (bitmap != null && bitmap != tempBm && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			bitmap = tempBm;
			// 日期
			WTHLayout.setDrawingCacheEnabled(true);
			WTHLayout.buildDrawingCache();
			Bitmap WTHLayoutBitmap = WTHLayout.getDrawingCache();
			if (WTHLayoutBitmap == null) {
				return desBitmap;
			}
			w = WTHLayout.getWidth();
			h = WTHLayout.getHeight();
			tempBm = null;
			tempBm = Bitmap.createBitmap(WTHLayoutBitmap, 0, 0, w, h);
			WTHLayout.destroyDrawingCache();
			if (WTHLayoutBitmap != null
					&& WTHLayoutBitmap != tempBm
					&& !WTHLayoutBitmap.isRecycled()) {
				WTHLayoutBitmap.recycle();
			}
			WTHLayoutBitmap = tempBm;
			// 第一次合并
			desBitmap = ImgUtil.mergeBitmap(WTHLayoutBitmap, bitmap);
			// 红线
			redLayout.setDrawingCacheEnabled(true);
			redLayout.buildDrawingCache();
			Bitmap redLayoutBitmap = redLayout.getDrawingCache();
			if (redLayoutBitmap == null) {
				// Any missing drawing cache ends with null, so the caller never receives a partial
				// image without the header or red line.
				return null;
			}
			w = redLayout.getWidth();
			h = redLayout.getHeight();
			tempBm = null;
			tempBm = Bitmap.createBitmap(redLayoutBitmap, 0, 0, w, h);
			redLayout.destroyDrawingCache();
			if (redLayoutBitmap != null && redLayoutBitmap != tempBm
					&& !redLayoutBitmap.isRecycled()) {
				redLayoutBitmap.recycle();
			}
			redLayoutBitmap = tempBm;
			// 第二次合并，加上红线
			desBitmap = ImgUtil.mergeBitmap(redLayoutBitmap, desBitmap);
		} catch (Exception e) {
			Log.e("NewDiaryActivity", "getShareDiaryImg: get diary share screen shot "
					+ "error.", e);
			desBitmap = null;
		} finally {
			btnHomePage.setVisibility(View.VISIBLE);
			btnNewDiary.setVisibility(View.VISIBLE);
			ivNewBigPlus.setVisibility(View.VISIBLE);
			if (isEdit) {
				etNewContent.setCursorVisible(true);
			}
		}
		return desBitmap;

	}

	public Bitmap getShareDiaryBitmap() {
		View view = getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		Rect frame = new Rect();
		view.getWindowVisibleDisplayFrame(frame);
		// The top of the visible frame is the status bar height, which is cut off. Example: an 800
		// px high display with frame.top 38 gives an image from row 38 with height 762.
		int statusBarHeight = frame.top;
		int w = getWindowManager().getDefaultDisplay().getWidth();
		int h = getWindowManager().getDefaultDisplay().getHeight();
		Bitmap desBitmap = Bitmap.createBitmap(bitmap, 0, statusBarHeight, w,
				h - statusBarHeight);
		view.destroyDrawingCache();
		if (bitmap != null && desBitmap != bitmap && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		bitmap = desBitmap;
		return bitmap;
	}
	
	private void addPaperSetClickListeners() {
		btnDefaultPaper.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (defaultPaperLV.getVisibility() == View.GONE) {
					FlurryAgent.logEvent("diary_edit_toolkit_letterpaper_default");
					favPaperLV.setVisibility(View.GONE);
					defaultPaperLV.setVisibility(View.VISIBLE);
					defaultPaperAdapter.notifyDataSetChanged();
				}
				// Called on every click, even when the default list is already showing.
				onIAPLoad(4, true);
			}
		});
		
		btnFavPaper.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (favPaperLV.getVisibility() == View.GONE) {
					FlurryAgent.logEvent("diary_edit_toolkit_letterpaper_favourite");
					defaultPaperLV.setVisibility(View.GONE);
					favPaperLV.setVisibility(View.VISIBLE);
					favPaperAdapter.notifyDataSetChanged();
				}
			}
		});
		
		btnPaperManage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("diary_edit_toolkit_letterpaper_manage");
				Intent mIntent = new Intent(NewDiaryActivity.this,
						PaperManageActivity.class);
				startActivityForResult(mIntent, 931);
				// overridePendingTransition only exists from API level 5, so the transition is
				// skipped on older systems.
				if (Integer.valueOf(Build.VERSION.SDK) >= 5) {
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
		});
		
		tvDownPaperRem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				btnPaperManage.performClick();
			}
		});
		
		defaultPaperLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The paper is only swapped when a different item is picked. Passing null restores
				// the built-in backgrounds, and on failure the selection stays unchanged.
				if (position != defaultPaperAdapter.getSelectPosition()) {
					boolean flag = replacePaperResource(null);
					if (!flag) {
						remPaperReplaceForFailure();
						return;
					}
					defaultPaperAdapter.setSelectPosition(position);
					defaultPaperAdapter.notifyDataSetChanged();
					String wallpaper = defaultPaperAdapter.getImgIds().get(
							position);
					FlurryAgent
							.logEvent("diary_edit_toolkit_letterpaper_select:"
									+ wallpaper);
					diary.setWallPaper(wallpaper);
					if (!isEdit) {
						returnToEditState();
					}
				}
				// Choosing a paper in one list always clears the selection in the other; -1 means
				// nothing is selected.
				if (favPaperAdapter.getSelectPosition() != -1) {
					favPaperAdapter.setSelectPosition(-1);
				}
			}
		});
		
		favPaperLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position != favPaperAdapter.getSelectPosition()) {
					boolean flag = replacePaperResource(favPaperAdapter
							.getImgIds().get(position));
					if (!flag) {
						remPaperReplaceForFailure();
						return;
					}
					favPaperAdapter.setSelectPosition(position);
					favPaperAdapter.notifyDataSetChanged();
					String path = favPaperAdapter.getImgIds().get(position);
					// The diary stores the paper's folder, not the image file. For example
					// "a/b/c.png" becomes "a/b", so the path must contain a separator.
					path = path.substring(0, path.lastIndexOf(File.separator));
					FlurryAgent
							.logEvent("diary_edit_toolkit_letterpaper_select:"
									+ path);
					diary.setWallPaper(path);
					if (!isEdit) {
						returnToEditState();

					}

				}
				if (defaultPaperAdapter.getSelectPosition() != -1) {
					defaultPaperAdapter.setSelectPosition(-1);
				}
			}
		});
		btnDel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDeleteRemDialog();
			}
		});

	}

	private void showDeleteRemDialog() {
		new AlertDialog.Builder(this).setMessage(
				R.string.delete_diary_rem_dialog_message).setPositiveButton(
				R.string.delete_diary_rem_dialog_pos_btn_text,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						FlurryAgent
						.logEvent("diary_edit_toolkit_delete");
						long id = diary.getId();
						boolean flag = false;
						// An id of -1 means the diary was never saved, so nothing is deleted and
						// the result is 0 (canceled). When started from the main page, no result
						// is set at all.
						if (id == -1) {
							if(!isStartFromMainPage)
							{
								isResultOk=false;
								setResult(0);
							}
							finish();
						} else {
							// Opens the shared database adapter on first use so the delete below
							// has a connection.
							if (MomentsApplication.adapter == null) {
								MomentsApplication.adapter = new MyDataBaseAdapter(
										NewDiaryActivity.this);
								MomentsApplication.adapter.open();
							}
							// Logged-in users delete through deleteData; otherwise
							// deleteSpecialServerDiaryByRowID is used.
							if (GetLoginInfoHelper.isLogin(NewDiaryActivity.this)) {
								flag = MomentsApplication.adapter.deleteData(id);
							} else {
								flag = MomentsApplication.adapter
										.deleteSpecialServerDiaryByRowID(id);
							}
							if(!isStartFromMainPage)
							{
								if (flag) {
									isResultOk=true;
									Intent data=new Intent();
									// Type 100 together with the creation date tells the caller
									// which entry was deleted.
									data.putExtra("type", 100);
									data.putExtra("createDate", diary.getCreateDate());			
									setResult(RESULT_OK,data);
								} else {
									isResultOk=false;
									setResult(0);
								}
							}
							// Sync is started after any delete attempt, whether or not it
							// succeeded.
							gotoSynDiary();
							finish();
						}

					}
				}).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						//nothing
					}
				}).show();
	}

	/**
	 * 开启同步任务
	 */
	private void gotoSynDiary() {
		Intent mIntent = new Intent(this, SynService.class);
		mIntent.putExtra("synStatusName", 306);
		startService(mIntent);
	}

	protected void remPaperReplaceForFailure() {
		new AlertDialog.Builder(this).setTitle(R.string.replace_paper_failure_rem_message).setMessage(
				R.string.replace_paper_failure_rem_message).setNeutralButton(
				R.string.repalce_paper_failure_rem_netrul_btn_text,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//nothing
					}
				}).create().show();
	}

	/**
	 * 替换信笺样式。
	 * @param path 资源路径。为空表示使用默认资源。
	 * @return 布尔值。true表示操作成功，false表示失败。
	 */
	protected boolean replacePaperResource(String path) {
		boolean flag = true;
		// Footer and header images are looked up in the same folder as path. A missing file shows
		// the built-in drawable and asks loadResource to fetch it.
		if (StringUtils.isEmpty(path)) {
			ivContentShading
					.setBackgroundResource(R.drawable.diary_content_shading);
			WTHLayout.setBackgroundResource(R.drawable.operate_bar_bg);
		} else {
			if (IOUtil.existSDCard()) {
				File file = new File(path);
				String basicPath = file.getParent();
				// 尾部背景
				File paperFootFile = new File(basicPath
						+ File.separator
						+ "wallpaper-footer.png");
				if (paperFootFile.exists()) {
					Bitmap contentShading = BitmapFactory
							.decodeFile(paperFootFile.getAbsolutePath());
					ivContentShading
							.setBackgroundDrawable(new BitmapDrawable(
									contentShading));
				} else {
					long noteId = diary.getNoteID();
					String wallPaperFootFileName = "wallpaper-footer.png";
					ivContentShading
							.setBackgroundResource(R.drawable.diary_content_shading);
					loadResource(2260,
							noteId, wallPaperFootFileName, basicPath, etNewContent);
					// A missing footer makes the call report failure, so the caller keeps the old
					// selection.
					flag = false;
				}
				// 头部背景
				File paperHeadFile = new File(basicPath
						+ File.separator
						+ "wallpaper-header-android.png");
				if (paperHeadFile.exists()) {

					Bitmap wthTag = BitmapFactory.decodeFile(paperHeadFile
							.getAbsolutePath());
					WTHLayout.setBackgroundDrawable(new BitmapDrawable(wthTag));
				} else {
					long noteId = diary.getNoteID();
					String wallPaperHeadFileName = "wallpaper-header-android.png";
					WTHLayout.setBackgroundResource(R.drawable.operate_bar_bg);
					loadResource(2159,
							noteId, wallPaperHeadFileName, basicPath, etNewContent);
					flag = true;
				}
			} else {
				// Without an SD card nothing is changed and false is returned.
				Toast.makeText(this, R.string.sdcardRem, 3000)
						.show();
				return false;
			}
		}
		return flag;
	}

	private void addFontSetClickListeners() {

		btnFontLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fontList == null) {
					fontList = FontUtil.getFontList(NewDiaryActivity.this);
				}
				if (fontMap == null) {
					fontMap = FontUtil.getFontMapForList(fontList);
				}
				String font = diary.getFonts();
				if (StringUtils.isEmpty(font)) {
					// Key used when the diary has no font yet; it must exist in fontMap.
					font = "0|fonts/snFontP2.TTF";
				}
				// The index comes from the font list order. The left button moves to the previous
				// font and never wraps, so nothing happens on the first font.
				int index = fontMap.get(font);
				if (index - 1 >= 0 && index < fontList.size()) {
					font = fontList.get(index - 1).getPath();
					diary.setFonts(font);
					Typeface tempTF;
					if (FontUtil.existTypeface(font)) {
						tempTF = FontUtil.getTypefaceFromCache(font);
					} else {
						tempTF = FontUtil.getTypfaceByPath(
								NewDiaryActivity.this, font);
					}
					tvCurrentFont.setTypeface(tempTF);
					etNewContent.setTypeface(tempTF);
					if (!isEdit) {
						returnToEditState();

					}
				}

			}
		});
		btnFontRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fontList == null) {
					fontList = FontUtil.getFontList(NewDiaryActivity.this);
				}
				if (fontMap == null) {
					fontMap = FontUtil.getFontMapForList(fontList);
				}
				if (fontMap != null) {
					String font = diary.getFonts();
					if (StringUtils.isEmpty(font)) {
						font = "0|fonts/snFontP2.TTF";
					}
					int index = fontMap.get(font);
					// The right button moves to the next font and stops at the last one.
					if (index >= 0 && index + 1 < fontList.size()) {
						font = fontList.get(index + 1).getPath();
						diary.setFonts(font);
						Typeface tempTF;
						if (FontUtil.existTypeface(font)) {
							tempTF = FontUtil.getTypefaceFromCache(font);
						} else {
							tempTF = FontUtil.getTypfaceByPath(
									NewDiaryActivity.this, font);
						}
						tvCurrentFont.setTypeface(tempTF);
						etNewContent.setTypeface(tempTF);
						if (!isEdit) {
							returnToEditState();
						}
					}
				}
			}
		});

		fontColorPopLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The color name from the adapter is mapped to a color resource and also stored in
				// the diary when one is loaded.
				if (position >= 0
						&& position != fontColorAdapter.getSelectPosition()) {
					fontColorAdapter.setSelectPosition(position);
					fontColorAdapter.notifyDataSetChanged();
					String color = fontColorAdapter.getItem(position)
							.toString();
					etNewContent.setTextColor(getResources().getColor(
							getColorIDByName(color)));
					if (diary != null) {
						diary.setColor(color);
					}
					if (!isEdit) {
						returnToEditState();

					}
				}
			}
		});

		fontSizeSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Progress is used directly as the size in sp; for example, progress 18
						// gives 18sp. Changes from code also update the diary, because fromUser is
						// not checked.
						int size = seekBar.getProgress();
						// 设置编辑框的字体大小
						etNewContent.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								size);
						// 给diary的字体大小赋值
						diary.setCharacterSize(size);
						// The secondary progress is cleared on every change.
						seekBar.setSecondaryProgress(0);
						if (!isEdit) {
							returnToEditState();
						}
					}
				});
	}

	/**
	 * 设置下面的类型设置的界面的是否可见
	 * 
	 * @param type
	 *            为0表示切换显示与隐藏，大于0表示显示，小于0表示隐藏
	 */
	protected void setVisibileForPaperFontShareLayout(int type) {
		// Type 0 toggles the layout, a positive type shows it and a negative type hides it.
		// Showing also hides the soft keyboard.
		switch (type) {
		case 0: {
			if (fontPaperShareLayout.getVisibility() == View.VISIBLE) {

				// The sub-panel is hidden before the layout so it does not stay open on its own.
				setVisibileForPaperFontShareSetLayout(-1);
				fontPaperShareLayout.setVisibility(View.GONE);
				setVisibileForBottomToolBgLayout(false);
			} else {
				
				setVisibileForBottomToolBgLayout(true);
				fontPaperShareLayout.setVisibility(View.VISIBLE);
				setVisibileForWTH(3);
				imm.hideSoftInputFromWindow(etNewContent.getWindowToken(),
						0);
			}
			break;
		}
		default: {
			if (type > 0) {
				
				setVisibileForBottomToolBgLayout(true);
				fontPaperShareLayout.setVisibility(View.VISIBLE);
				setVisibileForWTH(3);
				imm.hideSoftInputFromWindow(etNewContent.getWindowToken(),
						0);
			} else {
				fontPaperShareLayout.setVisibility(View.GONE);
				setVisibileForPaperFontShareSetLayout(-1);
				setVisibileForBottomToolBgLayout(false);
			}
			break;
		}
		}
	}

}
