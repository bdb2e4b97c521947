/*
 * Builds two parallel lists, package names in skins and labels in names, so one list position
 * picks both, and the default theme always comes first. A tap compares the chosen skin with the
 * current theme. It applies the skin and sets RESULT_OK only when the two differ, then always
 * finishes.
 */
package com.velbebex.moments.iap;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.theme.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 皮肤管理: the bundled look and the installed skins (packages named
 * com.velbebex.moments.theme.&lt;name&gt;, as ThemeUtil finds them), the current one checked.
 * Choosing another applies it through ThemeUtil.replaceTheme, so that every screen re-skins on
 * its next resume, and returns RESULT_OK. MainActivity starts it for a result ("startType" 101),
 * SettingIAPActivity without one.
 */
public class SkinManagerActivity extends BaseActivity {
	private static final String SKIN_PREFIX = "com.velbebex.moments.theme.";

	/** The package names of the skins, in the order the list shows them. */
	private final List<String> skins = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moments_skin_manage);

		List<String> names = new ArrayList<String>();
		// Added first, so position 0 is always the bundled look even when no skin is installed.
		skins.add(ThemeUtil.DEFAULT_THEME);
		names.add(getString(R.string.skin_default_name));
		for (PackageInfo info : getPackageManager().getInstalledPackages(0)) {
			// The default is excluded here in case it also carries the prefix, so it is never
			// listed twice.
			if (info.packageName.startsWith(SKIN_PREFIX)
					&& !ThemeUtil.isEqualsForThemeInfo(info.packageName, ThemeUtil.DEFAULT_THEME)) {
				skins.add(info.packageName);
				// The label is the part after the prefix, so com.velbebex.moments.theme.blue shows
				// as blue.
				names.add(info.packageName.substring(SKIN_PREFIX.length()));
			}
		}
		ListView lvSkin = (ListView) findViewById(R.id.lvSkin);
		lvSkin.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, names));
		String current = ThemeUtil.getCurrentTheme(this);
		// Every matching entry is checked; in single-choice mode only the last one stays checked.
		for (int i = 0; i < skins.size(); i++) {
			if (ThemeUtil.isEqualsForThemeInfo(skins.get(i), current)) {
				lvSkin.setItemChecked(i, true);
			}
		}
		lvSkin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String skin = skins.get(position);
				if (!ThemeUtil.isEqualsForThemeInfo(skin, ThemeUtil.getCurrentTheme(SkinManagerActivity.this))) {
					ThemeUtil.replaceTheme(SkinManagerActivity.this, skin);
					setResult(RESULT_OK);
				}
				// Finishing without a change leaves the result unset, so a caller sees
				// RESULT_CANCELED.
				finish();
			}
		});
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
