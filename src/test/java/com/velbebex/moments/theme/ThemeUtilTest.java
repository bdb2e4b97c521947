/*
 * Checks that screens inflate their layout from an installed skin package when one is chosen, and
 * from the app's own resources otherwise. The test first shows the default theme with no skin,
 * then a skin that is chosen but not installed, and then the same skin once the package manager
 * knows it. Which source a layout came from is read from the context of an inflated view. That
 * context is the activity itself for bundled layouts and a context of the skin's package for
 * skinned ones.
 */
package com.velbebex.moments.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.velbebex.moments.R;
import com.velbebex.moments.setting.SettingPasscodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilTest {

	/**
	 * The package name under which the fake skin is both chosen and installed.
	 */
	private static final String SKIN = "com.velbebex.moments.theme.blue";

	/**
	 * Robolectric loads an installed package's Resources from its publicSourceDir. The skin here is
	 * the app's own resources package, so it carries the app's resource names as a skin does; the
	 * test can show where a layout comes from, not a skin's different look.
	 */
	private static void installSkin(Context app) {
		PackageInfo skin = new PackageInfo();
		skin.packageName = SKIN;
		skin.applicationInfo = new ApplicationInfo();
		skin.applicationInfo.packageName = SKIN;
		// Points at the app's own packaged resources, so lookups by the app's resource names
		// succeed inside the skin.
		skin.applicationInfo.publicSourceDir = "target/res/resources.ap_";
		shadowOf(app.getPackageManager()).installPackage(skin);
	}

	@Test
	public void screensTakeTheInstalledSkinsLayoutAndTheBundledOneOtherwise() {
		Context app = RuntimeEnvironment.getApplication();
		SettingPasscodeActivity bundled = Robolectric.buildActivity(SettingPasscodeActivity.class).setup().get();
		// A fresh install starts on the default theme, and there is no skin context until a skin
		// is chosen and present.
		assertEquals(ThemeUtil.DEFAULT_THEME, ThemeUtil.getCurrentTheme(app));
		assertNull(ThemeUtil.getSkinContext(app));
		// Asks for the layout for 1027 and gets none, so the screen uses its bundled layout.
		assertNull(ThemeUtil.getSkinLayoutByActivity(bundled, 1027));
		// A view inflated from bundled resources has the activity itself as its context.
		assertSame(bundled, bundled.findViewById(R.id.btnOpenPass).getContext());

		// Chosen but not installed: the bundled look.
		ThemeUtil.replaceTheme(app, SKIN);
		// Choosing a theme alone is not enough, because the skin context needs the package to be
		// installed.
		assertNull(ThemeUtil.getSkinContext(app));
		assertNull(ThemeUtil.getSkinLayoutByActivity(bundled, 1027));

		installSkin(app);
		assertEquals(SKIN, ThemeUtil.getSkinContext(app).getPackageName());
		// Even with the skin installed, the layout for 1 is null.
		assertNull(ThemeUtil.getSkinLayoutByActivity(bundled, 1));
		// Only an activity created after the skin is installed picks up the skin's layout, so a
		// second activity is built here.
		SettingPasscodeActivity skinned = Robolectric.buildActivity(SettingPasscodeActivity.class).setup().get();
		assertEquals(SKIN, skinned.findViewById(R.id.btnOpenPass).getContext().getPackageName());
	}
}
