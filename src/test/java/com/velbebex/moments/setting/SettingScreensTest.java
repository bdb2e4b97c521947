/*
 * Checks the small screens reached from settings: help topics, the new-feature pages, default font
 * settings, and app sharing by locale. Each screen is built either from the intent that the
 * previous screen started or from a plain intent. List taps build the row and click it the way a
 * user would. The default locale is saved at construction and restored after each test, because
 * the sharing test changes it.
 */
package com.velbebex.moments.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velbebex.moments.R;
import com.velbebex.moments.account.VelbeBexSupport;
import com.velbebex.moments.ad.ShareActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The small screens that the settings open: help, what's new, the default font, sharing the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// A null intent lets a screen be opened directly, so there is no target to check.
		if (intent != null) {
			assertEquals(type.getName(), intent.getComponent().getClassName());
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void clickItem(Activity screen, int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(listId);
		// The row is built with a null convertView, and its position is passed as both the
		// position and the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void aHelpTitleOpensItsText() {
		Activity help = open(MomentsHelpActivity.class, null);
		clickItem(help, R.id.lvHelpTitle, 2);
		Intent intent = shadowOf(help).getNextStartedActivity();
		// The tapped position travels in HELP_TITLE_POS, and the content screen shows the question
		// and answer at that index.
		assertEquals(2, intent.getIntExtra(MomentsHelpActivity.HELP_TITLE_POS, -1));

		Activity content = open(MomentsHelpContentShowActivity.class, intent);
		assertEquals(app.getResources().getStringArray(R.array.setting_help_question_arr)[2], text(content, R.id.tvTitle));
		assertEquals(app.getResources().getStringArray(R.array.setting_help_answer_arr)[2], text(content, R.id.tvContent));
	}

	@Test
	public void aboutOpensTheNewFeaturePages() {
		VelbeBexSupport.saveServerUrl(app, "http://127.0.0.1:9"); // its version check reaches nothing
		Activity about = open(AboutMomentsActivity.class, null);
		about.findViewById(R.id.btnVisit).performClick();
		Intent intent = shadowOf(about).getNextStartedActivity();
		assertEquals(1020, intent.getIntExtra("start_type", 0));
		Activity pages = open(NewFeatureShowActivity.class, intent);
		int count = app.getResources().getStringArray(R.array.setting_new_feature_arr).length;
		// The pages open on the first page of as many pages as the feature array has.
		assertEquals("1 / " + count, text(pages, R.id.tvPageNum));
	}

	@Test
	public void theDefaultFontColourAndSizeAreSaved() throws Exception {
		// A second font on the SD card, beside the one in the assets.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A copy of the asset font is placed on the SD card, so the font list gets a second entry
		// that points at a file.
		File other = new File(Environment.getExternalStorageDirectory(), "fonts/Other.ttf");
		other.getParentFile().mkdirs();
		try (InputStream in = app.getAssets().open("fonts/snFontP2.TTF");
				FileOutputStream out = new FileOutputStream(other)) {
			in.transferTo(out);
		}
		assertEquals("0|fonts/snFontP2.TTF", FontInfoSupport.getFontTypeface(app));

		Activity screen = open(FontColorManageActivity.class, null);
		clickItem(screen, R.id.lvFont, 1);
		clickItem(screen, R.id.gvFontColor, 3);
		((SeekBar) screen.findViewById(R.id.sbFontSize)).setProgress(30);

		// In the stored value, the part before "|" is 0 for the asset font and 1 for a file, which
		// is given by its absolute path. Row 1 is the card copy, colour cell 3 is stored as
		// "color_04", and the bar's progress of 30 is stored as size 30.
		assertEquals("1|" + other.getAbsolutePath(), FontInfoSupport.getFontTypeface(app));
		assertEquals("color_04", FontInfoSupport.getFontColor(app));
		assertEquals(30, FontInfoSupport.getFontSize(app));
		TextView preview = (TextView) screen.findViewById(R.id.tvFontPreview);
		// The preview takes on the chosen colour right away.
		assertEquals(app.getResources().getColor(R.color.color_04), preview.getCurrentTextColor());
	}

	@Test
	public void sharingTheAppToSinaPostsItsText() {
		// The expected text is read before the default locale changes.
		String content = app.getString(R.string.sinaOrFacebookWeiboShareContent);
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		Activity share = open(ShareActivity.class, null);
		// In the Chinese locale the Tencent button shows, and the Sina button posts directly and
		// reports success with a toast.
		assertEquals(View.VISIBLE, share.findViewById(R.id.btnShareTenc).getVisibility());
		share.findViewById(R.id.btnShareSina).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.moments_share_to_sina_or_tenc_result_succ), ShadowToast.getTextOfLatestToast());

		// Outside China the same button hands the text to another app.
		Locale.setDefault(Locale.US);
		share = open(ShareActivity.class, null);
		// In the US locale the Tencent button is hidden, and the Sina button sends the same text
		// through an ACTION_SEND intent instead.
		assertEquals(View.GONE, share.findViewById(R.id.btnShareTenc).getVisibility());
		share.findViewById(R.id.btnShareSina).performClick();
		Intent send = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(content, send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
