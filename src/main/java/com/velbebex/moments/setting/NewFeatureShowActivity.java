/*
 * Pages through the new-feature texts in a ViewPager, one centered TextView per array entry, with
 * a "page x of n" label kept in step. The string array is loaded once in onCreate, and both the
 * adapter and the label read it. The pager's page-change callback and the first direct call both
 * update the label through showPageNum.
 */
package com.velbebex.moments.setting;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;

/**
 * 新功能介绍: what is new in this version, one page for each entry of setting_new_feature_arr,
 * swiped through with the page number below. AboutMomentsActivity starts it with "start_type"
 * 1020.
 */
public class NewFeatureShowActivity extends BaseActivity {
	ViewPager vpNewFeature;
	TextView tvPageNum;
	/**
	 * Loaded once in onCreate; both the adapter's page count and the label's total come from its
	 * length.
	 */
	String[] features;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moments_new_feature_show);
		features = getResources().getStringArray(R.array.setting_new_feature_arr);
		tvPageNum = (TextView) findViewById(R.id.tvPageNum);
		vpNewFeature = (ViewPager) findViewById(R.id.vpNewFeature);
		vpNewFeature.setAdapter(new FeaturePageAdapter());
		vpNewFeature.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPageNum(position);
			}
		});
		// The pager does not report its first page as selected, so the label is set once by hand.
		showPageNum(0);
		findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void showPageNum(int position) {
		// The zero-based position becomes a one-based page number; for example, position 2 of 5
		// entries fills the format with 3 and 5.
		tvPageNum.setText(getString(R.string.new_feature_page_text, position + 1, features.length));
	}

	/**
	 * Builds each page as a new TextView when the pager asks for it, and removes it again when it
	 * leaves.
	 */
	class FeaturePageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return features.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TextView page = new TextView(NewFeatureShowActivity.this);
			page.setGravity(Gravity.CENTER);
			page.setPadding(24, 24, 24, 24);
			page.setTextSize(20);
			page.setTextColor(getResources().getColor(R.color.setting_title_text));
			page.setText(features[position]);
			container.addView(page);
			// The view itself is returned as the page's key, which is why isViewFromObject only
			// has to compare identity.
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
