/*
 * Shows one help question and its answer, chosen by the list position passed in the starting
 * intent. The back button and the hardware back key both go through goBack, so they close the
 * screen with the same slide-out animation.
 */
package com.velbebex.moments.setting;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;

/**
 * 帮助内容: the title that MomentsHelpActivity's list showed at "help_title_pos" and its answer,
 * both from the string arrays setting_help_question_arr and setting_help_answer_arr.
 */
public class MomentsHelpContentShowActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moments_setting_help_content);
		// A missing extra gives position 0; a position outside the question array is caught by the
		// check below, and the layout's own text then stays.
		int pos = getIntent().getIntExtra(MomentsHelpActivity.HELP_TITLE_POS, 0);
		String[] titles = getResources().getStringArray(R.array.setting_help_question_arr);
		String[] contents = getResources().getStringArray(R.array.setting_help_answer_arr);
		// Only the questions array's length is checked, so the answers array is read at that same
		// index.
		if (pos >= 0 && pos < titles.length) {
			((TextView) findViewById(R.id.tvTitle)).setText(titles[pos]);
			((TextView) findViewById(R.id.tvContent)).setText(contents[pos]);
		}
		findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}

	private void goBack() {
		finish();
		// The animation override must run right after finish() to apply to this close;
		// Build.VERSION.SDK is a string, so it is parsed before the comparison.
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is handled here rather than left to the default, so that it gets the same
		// exit animation as the button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
