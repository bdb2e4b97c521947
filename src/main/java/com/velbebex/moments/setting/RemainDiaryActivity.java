/*
 * Shows how many more diary entries of each kind fit in the remaining storage the caller passes
 * in, using a fixed size estimate per kind. The screen uses the skinned layout when one is
 * available and falls back to the built-in layout if it is missing or fails.
 */
package com.velbebex.moments.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.R;
import com.velbebex.moments.theme.ThemeUtil;

public class RemainDiaryActivity extends Activity {

	/**
	 * Estimated bytes used by one text, image, music and video entry; dividing the remaining
	 * capacity by each one gives the counts shown.
	 */
	private static final long TEXT_DIARY_USE = 100 * 1024,
			IMAGE_DIARY_USE = 400 * 1024, // 400k
			MUSIC_DIARY_USE = 800 * 1024, // 800k
			VIDEO_DIARY_USE = 2000 * 1024;  // 2M
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = null;
		// 根据皮肤信息来实例化界面
		view = ThemeUtil.getSkinLayoutByActivity(this, 1024);
		if (view != null) {
			try {
				setContentView(view);
			} catch (Exception e) {
				setContentView(R.layout.setting_remain_diary);
			}
		} else {
			setContentView(R.layout.setting_remain_diary);
		}

		// If the view lookups fail on the skinned layout, the built-in layout is loaded and
		// initView runs again on it.
		try {
			initView();
		} catch (Exception e) {
			setContentView(R.layout.setting_remain_diary);
			initView();
		}
	}

	private void initView(){
		Intent intent = getIntent();
		// A missing extra gives 0, so every count shows 0. Integer division rounds down: 1,048,576
		// bytes gives 10 text, 2 image, 1 music and 0 video entries.
		long remainCapacity = intent.getLongExtra("remainCapacity", 0);
		
		int textRemain = (int)(remainCapacity / TEXT_DIARY_USE); 
		int imageRemain = (int)(remainCapacity / IMAGE_DIARY_USE); 
		int musicRemain = (int)(remainCapacity / MUSIC_DIARY_USE); 
		int videoRemain = (int)(remainCapacity / VIDEO_DIARY_USE); 
		
		TextView text_diary_remain = (TextView) findViewById(R.id.text_diary_remain);
		text_diary_remain.setText(String.valueOf(textRemain));
		
		TextView image_diary_remain = (TextView) findViewById(R.id.image_diary_remain);
		image_diary_remain.setText(String.valueOf(imageRemain));
		
		TextView music_diary_remain = (TextView) findViewById(R.id.music_diary_remain);
		music_diary_remain.setText(String.valueOf(musicRemain));
				
		TextView video_diary_remain = (TextView) findViewById(R.id.video_diary_remain);
		video_diary_remain.setText(String.valueOf(videoRemain));
		
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
}
