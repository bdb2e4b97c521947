/*
 * Settings screen with a live preview. The font list, the colour grid and the size bar each write
 * their choice through FontInfoSupport.saveFontInfo the moment it changes, and refreshPreview then
 * redraws the sample text. currentFont and currentColor hold the choices the adapters highlight,
 * while the size lives only in the seek bar's progress. The first code passed to saveFontInfo says
 * which of the other arguments counts, and the rest are given as 0 or null. FlurryAgent logs font
 * and colour picks. There is no save button, so leaving the screen only closes it.
 */
package com.velbebex.moments.setting;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.MomentsApplication;
import com.velbebex.moments.R;
import com.velbebex.moments.diary.DiaryHelper;
import com.velbebex.moments.home.FontInfo;
import com.velbebex.moments.util.FontUtil;

import java.util.List;

/**
 * 默认字体设置: the font face, colour and size that a new diary starts with, each saved through
 * FontInfoSupport.saveFontInfo as soon as it is chosen. The fonts are those MainActivity collects
 * into MomentsApplication.typefaceMap (the assets' fonts folder, then the SD card's); the colours
 * are DiaryHelper's color_NN names.
 */
public class FontColorManageActivity extends BaseActivity {
	/**
	 * The codes tell saveFontInfo whether the size, the font path or the colour name is being
	 * saved.
	 */
	private static final int SAVE_SIZE = 0;
	private static final int SAVE_TYPEFACE = 1;
	private static final int SAVE_COLOR = 2;

	TextView tvFontPreview;
	TextView tvFontSize;
	SeekBar sbFontSize;
	GridView gvFontColor;
	ListView lvFont;

	List<FontInfo> fonts;
	List<String> colors;
	String currentFont;
	String currentColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moments_setting_font_color);
		tvFontPreview = (TextView) findViewById(R.id.tvFontPreview);
		tvFontSize = (TextView) findViewById(R.id.tvFontSize);
		sbFontSize = (SeekBar) findViewById(R.id.sbFontSize);
		gvFontColor = (GridView) findViewById(R.id.gvFontColor);
		lvFont = (ListView) findViewById(R.id.lvFont);

		fonts = FontUtil.getFontList(this);
		colors = DiaryHelper.getSpanColorArray();
		currentFont = FontInfoSupport.getFontTypeface(this);
		currentColor = FontInfoSupport.getFontColor(this);
		// Set before the listener is attached below, so loading the saved size does not write it
		// back.
		sbFontSize.setProgress(FontInfoSupport.getFontSize(this));

		final FontListAdapter fontAdapter = new FontListAdapter();
		lvFont.setAdapter(fontAdapter);
		final ColorGridAdapter colorAdapter = new ColorGridAdapter();
		gvFontColor.setAdapter(colorAdapter);
		// Run once the saved values are loaded, so the preview starts with them.
		refreshPreview();

		lvFont.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The font is stored by its path, which is also what the list adapter compares to
				// find the highlighted row.
				currentFont = fonts.get(position).getPath();
				FlurryAgent.logEvent("settings_font_typeface");
				FontInfoSupport.saveFontInfo(FontColorManageActivity.this, SAVE_TYPEFACE, 0, currentFont, null);
				// Rebinds the visible rows so the highlight moves to the new choice.
				fontAdapter.notifyDataSetChanged();
				refreshPreview();
			}
		});
		gvFontColor.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				currentColor = colors.get(position);
				FlurryAgent.logEvent("settings_font_color");
				FontInfoSupport.saveFontInfo(FontColorManageActivity.this, SAVE_COLOR, 0, null, currentColor);
				colorAdapter.notifyDataSetChanged();
				refreshPreview();
			}
		});
		sbFontSize.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Runs on every step while dragging, and for changes not made by the user too;
				// each one is saved at once.
				FontInfoSupport.saveFontInfo(FontColorManageActivity.this, SAVE_SIZE, progress, null, null);
				refreshPreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}

	private void refreshPreview() {
		tvFontPreview.setTypeface(getTypeface(currentFont));
		tvFontPreview.setTextColor(getColorValue(currentColor));
		// The progress is used directly in sp, so a progress of 18 shows 18sp text.
		tvFontPreview.setTextSize(TypedValue.COMPLEX_UNIT_SP, sbFontSize.getProgress());
		tvFontSize.setText(getString(R.string.font_setting_size_text, sbFontSize.getProgress()));
	}

	/**
	 * @return the font from MomentsApplication.typefaceMap, loaded here when MainActivity has not
	 *         filled it yet
	 */
	private Typeface getTypeface(String path) {
		// The map may be null or may lack this path; either way the font is loaded from the path
		// instead.
		Typeface typeface = MomentsApplication.typefaceMap == null ? null
				: MomentsApplication.typefaceMap.get(path);
		return typeface != null ? typeface : FontUtil.getTypfaceByPath(this, path);
	}

	private int getColorValue(String colorName) {
		// getIdentifier returns 0 for a name with no colour resource, and color_01 is then used.
		int id = getResources().getIdentifier(colorName, "color", getPackageName());
		return getResources().getColor(id != 0 ? id : R.color.color_01);
	}

	private void goBack() {
		finish();
		// Build.VERSION.SDK is a string, hence the parse. overridePendingTransition exists from
		// ECLAIR on and sets the closing animation when called right after finish.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key takes the same path as the Back button, so both exits animate.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Each font's name in its own face; the chosen one is highlighted. */
	class FontListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return fonts.size();
		}

		@Override
		public Object getItem(int position) {
			return fonts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when there is no recycled one to reuse.
			if (convertView == null) {
				convertView = LayoutInflater.from(FontColorManageActivity.this).inflate(
						R.layout.moments_setting_help_title_list_view_item, null);
			}
			FontInfo font = fonts.get(position);
			TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			tvTitle.setText(font.getName());
			tvTitle.setTypeface(getTypeface(font.getPath()));
			// The background is cleared on rows that are not chosen, because a recycled row may
			// still carry the highlight.
			tvTitle.setBackgroundResource(font.getPath().equals(currentFont) ? R.color.setting_title_bg : 0);
			return convertView;
		}
	}

	/** A swatch for each colour; the chosen one is ticked. */
	class ColorGridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return colors.size();
		}

		@Override
		public Object getItem(int position) {
			return colors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Any recycled view is one of the TextViews built below, so the cast holds.
			TextView swatch = (TextView) convertView;
			if (swatch == null) {
				swatch = new TextView(FontColorManageActivity.this);
				swatch.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						(int) (36 * getResources().getDisplayMetrics().density)));
				swatch.setGravity(android.view.Gravity.CENTER);
				swatch.setTextColor(0xFFFFFFFF);
			}
			String color = colors.get(position);
			swatch.setBackgroundColor(getColorValue(color));
			// The text is cleared on the other swatches so a recycled one loses its tick.
			swatch.setText(color.equals(currentColor) ? "\u2713" : "");
			return swatch;
		}
	}
}
