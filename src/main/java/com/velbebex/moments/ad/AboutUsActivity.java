/*
 * Shows an about screen whose two buttons open web addresses from string resources in a browser,
 * and whose back button or Back key closes it. onCreate prefers a themed layout from ThemeUtil and
 * falls back to the bundled layout, and falls back again if wiring the views throws. onStart and
 * onStop bracket a Flurry analytics session.
 */
package com.velbebex.moments.ad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.R;
import com.velbebex.moments.theme.ThemeUtil;

public class AboutUsActivity extends Activity {

	RelativeLayout rootLayout;
	RelativeLayout topLayout;
	TextView tvTitle;
	ImageView ivLogo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before any setContentView call, because window features cannot be requested
		// once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = ThemeUtil.getSkinLayoutByActivity(this, 1000);
		if (view != null) {
			setContentView(view);
		} else {
			setContentView(R.layout.moments_ad_aboutus);
		}
		// A skin layout without one of the expected ids or view types makes a lookup return null
		// or a cast fail, so the bundled layout is installed and wired again; a second failure is
		// not caught.
		try {
			initView();
		} catch (Exception e) {
			setContentView(R.layout.moments_ad_aboutus);
			initView();
		}
	}

	private void initView() {
		Button btnVisit = (Button) findViewById(R.id.btnVisit);
		Button btnWeibo = (Button) findViewById(R.id.btnWeibo);
		rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		topLayout = (RelativeLayout) findViewById(R.id.topLayout);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		ivLogo = (ImageView) findViewById(R.id.ivLogo);

		btnVisit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(getString(R.string.velbebex_company_url)));
				startActivity(mIntent);
			}
		});
		btnWeibo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(getString(R.string.velbebex_weibo_url)));
				startActivity(mIntent);
			}
		});
		final Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period counts as one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		switch (msg.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			// Build.VERSION.SDK is a string, so it is parsed before the comparison; the slide-out
			// animation runs only on Eclair and later.
			if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
				this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, msg);
	}
}
