/*
 * Shows a menu of four buttons that each start a separate management activity, plus a back button
 * that closes this screen. onCreate first installs a content view, preferring the themed view from
 * ThemeUtil, then findViews binds the buttons and wires their listeners. findViews must run after
 * a content view is set, because it looks the buttons up in that view.
 */
package com.velbebex.moments.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.iap.EmojManageActivity;
import com.velbebex.moments.iap.HeartManageActivity;
import com.velbebex.moments.iap.PaperManageActivity;
import com.velbebex.moments.iap.SkinManagerActivity;
import com.velbebex.moments.theme.ThemeUtil;

public class SettingIAPActivity extends BaseActivity {

	Button btnBack;
	Button btnTheme;
	Button btnEmoj;
	Button btnHeart;
	Button btnPaper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The bundled setting_iap layout is the fallback both when no themed view is returned and
		// when installing the themed view throws.
		View view = ThemeUtil.getSkinLayoutByActivity(this, 1022);
		if (view != null) {
			try {
				setContentView(view);
			} catch (Exception e) {

				setContentView(R.layout.setting_iap);
			}
		} else {

			setContentView(R.layout.setting_iap);
		}

		// If the themed view lacks one of the expected ids, a cast or listener call in findViews
		// can throw; the screen then resets to the bundled layout and binds again, and this second
		// attempt is not caught.
		try {
			findViews();
		} catch (Exception e) {

			setContentView(R.layout.setting_iap);
			findViews();
		}

	}
	
	private void findViews() {
		btnTheme = (Button)findViewById(R.id.btnThemeManage);
		btnEmoj = (Button)findViewById(R.id.btnEmojManage);
		btnHeart = (Button)findViewById(R.id.btnHeartManage);
		btnPaper = (Button)findViewById(R.id.btnPaperManage);
		btnBack = (Button)findViewById(R.id.btnBack);
		addClickListeners();
	}
	private void addClickListeners() {
		//皮肤
		btnTheme.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryAgent.logEvent("settings_iap_theme");
				Intent mIntent = new Intent(SettingIAPActivity.this, SkinManagerActivity.class);
                startActivity(mIntent);
			}
		});
		//表情
		btnEmoj.setOnClickListener(new View.OnClickListener() {
			// Unlike the other three store buttons, this one logs no Flurry event before starting
			// its activity.
			public void onClick(View v) {
				Intent mIntent = new Intent(SettingIAPActivity.this, EmojManageActivity.class);
                startActivity(mIntent);
			}
		});
		//贴纸
		btnHeart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryAgent.logEvent("settings_iap_sticker");
				Intent mIntent = new Intent(SettingIAPActivity.this, HeartManageActivity.class);
                startActivity(mIntent);
			}
		});
		//信纸
		btnPaper.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryAgent.logEvent("settings_iap_letterpaper");
				Intent mIntent = new Intent(SettingIAPActivity.this, PaperManageActivity.class);
                startActivity(mIntent);
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SettingIAPActivity.this.finish();
			}
		});
	}
}
