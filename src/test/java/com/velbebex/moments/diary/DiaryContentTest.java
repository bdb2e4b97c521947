/*
 * Checks what a diary can contain and what it produces. Each test opens `NewDiaryActivity` through
 * the static helpers of `NewDiaryActivityTest`, feeds it chooser results, grid taps or list taps,
 * saves it, then reads the stored row back with `row`. Media arrives as `[moments_<kind>_<path>…`
 * tokens in the text, each backed by an image span and a clickable span. The last two tests cover
 * output: an e-mail intent carrying a zip, and a photo missing on disk that the screen fetches
 * from a local `MomentsServer`. The shared adapter is cleared before each test, and external
 * storage is mounted.
 */
package com.velbebex.moments.diary;

import static com.velbebex.moments.diary.NewDiaryActivityTest.click;
import static com.velbebex.moments.diary.NewDiaryActivityTest.idle;
import static com.velbebex.moments.diary.NewDiaryActivityTest.insert;
import static com.velbebex.moments.diary.NewDiaryActivityTest.intent;
import static com.velbebex.moments.diary.NewDiaryActivityTest.open;
import static com.velbebex.moments.diary.NewDiaryActivityTest.picture;
import static com.velbebex.moments.diary.NewDiaryActivityTest.row;
import static com.velbebex.moments.diary.NewDiaryActivityTest.spans;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.velbebex.moments.MomentsApplication;
import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.account.ResponseLoginInfo;
import com.velbebex.moments.account.VelbeBexSupport;
import com.velbebex.moments.iap.IAPSupport;
import com.velbebex.moments.iap.bean.DownloadIAP;
import com.velbebex.moments.iap.bean.MyEmoj;
import com.velbebex.moments.iap.bean.SingleEmoj;
import com.velbebex.moments.loginRegist.AccountServiceImpl;
import com.velbebex.moments.util.IOUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import server.MomentsServer;
import server.Notes;

/**
 * What goes into a diary: media from the choosers, emoji and a sticker, its paper, font, colour,
 * size, weather and date; and what comes out: the e-mail with its zip, a file fetched back.
 */
@RunWith(RobolectricTestRunner.class)
public class DiaryContentTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Cleared so that no screen starts with an adapter left open by an earlier test.
		MomentsApplication.adapter = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Presses a media button and answers the activity it started for result with `RESULT_OK`. The
	 * answer carries `key`=`value` plus extras given as name/value pairs. An odd number of extras
	 * throws at `extras[i + 1]`.
	 */
	private static void choose(NewDiaryActivity screen, View button, String key, String value,
			String... extras) {
		button.performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
		Intent result = new Intent().putExtra(key, value);
		for (int i = 0; i < extras.length; i += 2) {
			result.putExtra(extras[i], extras[i + 1]);
		}
		// Delivering the result runs `onActivityResult`. `idle` then runs the work it posts that
		// puts the token and its spans into the text.
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, result);
		idle();
	}

	private static AdapterView<?> grid(ViewGroup swipeView) {
		// Reaches the grid down a fixed path of first children: pager, page, then grid. A
		// different nesting fails the cast.
		return (AdapterView<?>) ((ViewGroup) ((ViewGroup) swipeView.getChildAt(0)).getChildAt(0)).getChildAt(0);
	}

	private static long onlyRowId() {
		android.database.Cursor all = MomentsApplication.adapter.fetchAllData();
		// Asserts that exactly one diary was stored and returns column 0 of that row as its id.
		assertEquals(1, all.getCount());
		all.moveToFirst();
		long id = all.getLong(0);
		all.close();
		return id;
	}

	@Test
	public void eachMediaComesBackFromItsChooserAsAPicture() throws Exception {
		String photo = picture(IOUtil.getPhotoSaveDir(), "p.png");
		String paint = picture(IOUtil.getPhotoSaveDir(), "d.png");
		String hand = picture(IOUtil.getRecordOrMusicSaveDir(), "h.png");
		String map = picture(IOUtil.getMapSaveDir(), "m.png");
		// An empty file stands in for the audio and video. The test checks only its path in the
		// text.
		String sound = IOUtil.getRecordOrMusicSaveDir() + "/r.amr";
		new File(sound).createNewFile();
		NewDiaryActivity screen = open(intent(284));
		screen.etNewContent.append("Day");
		choose(screen, screen.btnMediaPhoto, "photoUri", photo);
		choose(screen, screen.btnMediaAudio, "musicUri", sound);
		choose(screen, screen.btnMediaAudio, "recordUri", sound);
		choose(screen, screen.btnMediaHand, "paintUri", paint);
		choose(screen, screen.btnMediaHand, "handUri", hand);
		choose(screen, screen.btnMediaVideo, "videoUri", sound);
		choose(screen, screen.btnMediaMap, "mapUri", map, "mapInfoLatitude", "31.2",
				"mapInfoLongtitude", "121.5", "mapInfoAddressNameUp", "Bund");
		// The second map result carries no coordinates or address. The last span below relies on
		// this.
		choose(screen, screen.btnMediaMap, "mapUri", map);

		String text = screen.etNewContent.getText().toString();
		// Each kind writes `[moments_<kind>_<path>`. The map adds latitude, longitude and address,
		// each followed by `&@&`, then closes with `_moments]`, for example
		// `[moments_map_…/m.png&@&31.2&@&121.5&@&Bund&@&_moments]`.
		for (String token : new String[] { "[moments_photo_" + photo, "[moments_music_" + sound,
				"[moments_record_" + sound, "[moments_paint_" + paint, "[moments_hand_" + hand,
				"[moments_video_" + sound, "[moments_map_" + map + "&@&31.2&@&121.5&@&Bund&@&_moments]" }) {
			assertTrue(token, text.contains(token));
		}
		// Eight choices made, so eight image spans and eight clickable spans, one pair for each.
		assertEquals(8, spans(screen, ImageSpan.class).length);
		assertEquals(8, spans(screen, ClickableSpan.class).length);
		click(screen, R.id.btnNewAddDiary);
		assertEquals(text, row(onlyRowId()).getAsString("_content"));
		// read back, the map opens at its place
		spans(screen, ClickableSpan.class)[6].onClick(screen.etNewContent);
		Intent place = shadowOf(screen).getNextStartedActivity();
		assertEquals("31.2", place.getStringExtra("mapInfoLatitude"));
		assertEquals("Bund", place.getStringExtra("mapInfoAddressNameUp"));
		// a place without latitude and longitude is not opened
		shadowOf(screen).clearNextStartedActivities();
		spans(screen, ClickableSpan.class)[7].onClick(screen.etNewContent);
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void emojiAndAStickerAreStored() throws Exception {
		NewDiaryActivity screen = open(intent(284));
		click(screen, R.id.btnKeyboardEmoj);
		// Grid positions map to one-based names in the stored text. Position 2 of the default grid
		// gives `face_3`, and position 0 of the normal grid gives `emoj_1`.
		grid(screen.defaultEmojSwipeView).performItemClick(null, 2, 2);
		screen.btnNormalEmoj.performClick();
		grid(screen.emojSwipeView).performItemClick(null, 0, 0);
		assertEquals(2, spans(screen, ImageSpan.class).length);
		click(screen, R.id.ivNewDiaryHeart);
		// Sticker position 4 is stored in `_heart` as `card_5`.
		grid(screen.mSwipeView).performItemClick(null, 4, 4);
		click(screen, R.id.btnNewAddDiary);

		ContentValues stored = row(onlyRowId());
		// Each emoji is stored as its token followed by one space.
		assertEquals("[moments_heart_face_3_moments] [moments_emoj_emoj_1_moments] ",
				stored.getAsString("_content"));
		assertEquals("card_5", stored.getAsString("_heart"));
	}

	@Test
	public void paperFontColourSizeWeatherAndDateAreStored() throws Exception {
		// Builds a downloaded paper pack. Folder `blue` holds the icon, footer and header, while
		// `grey.png` sits beside it with none of them. Saving the pack lists grey at position 0
		// and blue at position 1 among the favourite papers.
		String paper = IAPSupport.getIAPSaveDir(app, 4, null, 7) + "/blue";
		new File(paper).mkdirs();
		String grey = picture(new File(paper).getParent(), "grey.png");
		for (String name : new String[] { "icon.png", "wallpaper-footer.png", "wallpaper-header-android.png" }) {
			picture(paper, name);
		}
		DownloadIAP pack = new DownloadIAP(7, "p7", null, "Blue", 333, "0", 0, 0, 0, 1, "1", null, null);
		List<SingleEmoj> papers = Arrays.asList(new SingleEmoj(grey, true), new SingleEmoj(paper + "/icon.png", true));
		IAPSupport.saveIAPInfo(app, Collections.singletonList(new MyEmoj(234, pack, papers)), 4,
				"iap_paper_my.xml", null);
		// A font file copied from the assets onto external storage. Choosing it stores `_fonts` as
		// `1|` plus its absolute path, where a new diary holds `0|fonts/snFontP2.TTF`.
		File font = new File(Environment.getExternalStorageDirectory(), "fonts/b.ttf");
		font.getParentFile().mkdirs();
		InputStream asset = app.getAssets().open("fonts/snFontP2.TTF");
		Files.copy(asset, font.toPath());
		asset.close();

		NewDiaryActivity screen = open(intent(284));
		screen.etNewContent.append("Settings");
		click(screen, R.id.btnFontSetFlag);
		click(screen, R.id.btnPaper);
		click(screen, R.id.btnFavPaper);
		screen.favPaperLV.performItemClick(null, 0, 0);
		// a paper whose footer and header are still missing is not taken
		assertEquals("wallpaper_icon", screen.diary.getWallPaper());
		screen.favPaperLV.performItemClick(null, 1, 1);
		click(screen, R.id.btnPropertyFont);
		click(screen, R.id.btnFontRight);
		// Colour position 3 is stored as `color_04`, one-based like the emoji.
		screen.fontColorPopLV.performItemClick(null, 3, 3);
		screen.fontSizeSeekBar.setProgress(30);
		click(screen, R.id.ivNewWeather);
		// Weather position 4 is stored as 1, so the weather list is not one-based.
		screen.lvWeatherSet.performItemClick(null, 4, 4);
		click(screen, R.id.new_time_set_layout); // the first tap closes the weather
		click(screen, R.id.new_time_set_layout);
		// Advancing the clock lets the date picker open. The wheel is then scrolled back one step
		// and given a second to settle, which moves the date to yesterday.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		screen.periWheel.scroll(-1, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		click(screen, R.id.btnNewAddDiary);

		ContentValues stored = row(onlyRowId());
		assertEquals(paper, stored.getAsString("_wallpaper"));
		assertEquals("1|" + font.getAbsolutePath(), stored.getAsString("_fonts"));
		assertEquals("color_04", stored.getAsString("_color"));
		assertEquals(30, (int) stored.getAsInteger("_size"));
		assertEquals(1, (int) stored.getAsInteger("_weather"));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		Calendar date = Calendar.getInstance();
		// `_createdate` is in seconds, so it is multiplied by 1000 for the calendar.
		date.setTimeInMillis(stored.getAsLong("_createdate") * 1000);
		// Comparing day of year also holds on 1 January, when yesterday is the last day of the
		// year before.
		assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), date.get(Calendar.DAY_OF_YEAR));
	}

	@Test
	public void anEmailCarriesTheDiaryZipped() throws Exception {
		String photo = picture(IOUtil.getPhotoSaveDir(), "beach.png");
		NewDiaryActivity screen = open(intent(284));
		screen.etNewContent.append("Sea");
		choose(screen, screen.btnMediaPhoto, "photoUri", photo);
		click(screen, R.id.btnFontSetFlag);
		click(screen, R.id.btnPropertyShare);
		click(screen, R.id.btnSendEmail);
		// Two seconds of clock time let the share work build the zip before the chooser is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The screen starts a chooser, and the send intent travels inside it as `EXTRA_INTENT`.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// In the mail text, the photo's token is replaced by its file name in brackets on its own
		// line.
		assertEquals("Sea\n[beach.png]\n", mail.getStringExtra(Intent.EXTRA_TEXT));
		ZipFile zip = new ZipFile(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		List<String> names = new ArrayList<String>();
		for (ZipEntry entry : Collections.list(zip.entries())) {
			// Drops everything up to the first `/`, so `folder/beach.png` becomes `beach.png`. A
			// name without `/` stays whole, because `indexOf` gives -1 and adding 1 gives 0.
			if (!entry.isDirectory()) names.add(entry.getName().substring(entry.getName().indexOf('/') + 1));
		}
		zip.close();
		Collections.sort(names);
		assertEquals(Arrays.asList("beach.png", "diary.txt"), names);
	}

	@Test
	public void aMissingPhotoIsFetchedFromTheServer() throws Exception {
		MomentsServer server = new MomentsServer(0, app.getString(R.string.velbebex_client_id),
				app.getString(R.string.velbebex_client_sercert)).start();
		try {
			// The server's base URL is saved so the account calls and the photo fetch go to this
			// local server.
			VelbeBexSupport.saveServerUrl(app, server.getBaseUrl());
			new AccountServiceImpl().registNewUser(app, "ann@example.com", "pass", "en");
			ResponseLoginInfo login = new AccountServiceImpl().verifyUser(app, "password",
					"ann@example.com", "pass", null);
			OauthUtil.saveOauthLoginInfo(app, login);
			GetLoginInfoHelper.setLoginState(app, false);
			String photo = picture(IOUtil.getPhotoSaveDir(), "lost.png");
			// The server note belongs to the logged-in user and lists `lost.png`. The file is
			// uploaded and the local copy deleted, so the screen must fetch it back.
			Notes.Note note = server.getNotes().create((int) login.getUserId(), "{}",
					Collections.singletonList("lost.png"));
			server.getNotes().putFile(note, "lost.png", Files.readAllBytes(new File(photo).toPath()));
			new File(photo).delete();
			// `insert` opens and closes its own adapter. The shared one is opened afterwards to
			// tie the row to the server note.
			long rowId = insert("[moments_photo_" + photo + "_moments]", System.currentTimeMillis() / 1000);
			MomentsApplication.adapter = new com.velbebex.moments.adapter.MyDataBaseAdapter(app).open();
			MomentsApplication.adapter.updateSynState(rowId, note.id, 1);

			NewDiaryActivity screen = open(intent(395).putExtra("rowId", rowId));
			// the photo's span stands in at once; the fetch ends with the row's resource state
			for (int i = 0; i < 200 && row(rowId).getAsInteger("_resource_state") != 2100; i++) {
				Thread.sleep(10);
				idle();
			}
			assertTrue(new File(photo).isFile());
			assertEquals(1, spans(screen, ClickableSpan.class).length);
			assertEquals(2100, (int) row(rowId).getAsInteger("_resource_state"));
		} finally {
			// Stopped in `finally` so a failed assertion never leaves the server running.
			server.stop();
		}
	}
}
