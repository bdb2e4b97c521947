/*
 * Checks the record-or-music chooser: each button starts a screen, that screen's result is fed
 * back into the chooser, and the chooser must finish with RESULT_OK and pass on the same path. A
 * recording is followed through the shadow MediaRecorder's state and output path. A track is put
 * into the media store with a stream registered for its URI; after it is picked from the list, the
 * copy in the record and music folder must match that stream byte for byte, and PlayActivity must
 * play it, pause and play again. As the ids stand, btnPhoto leads to recording and btnCamera to
 * music.
 */
package com.velbebex.moments.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.velbebex.moments.R;
import com.velbebex.moments.richmedia.RichMediaRecordChooseActivity;
import com.velbebex.moments.util.IOUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	private RichMediaRecordChooseActivity chooser;

	@Before
	public void openTheChooser() {
		// Each test runs with external storage reported as mounted, set before the chooser is
		// built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		chooser = Robolectric.buildActivity(RichMediaRecordChooseActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RichMediaRecordChooseActivity.class)).setup().get();
	}

	private <T extends Activity> T choose(int button, Class<T> type) {
		// The next started intent is read before anything else can start one, and its component
		// must name the expected class.
		chooser.findViewById(button).performClick();
		Intent asked = shadowOf(chooser).getNextStartedActivity();
		assertEquals(type.getName(), asked.getComponent().getClassName());
		// The screen is built from the very intent the chooser sent, so it sees the same extras.
		return Robolectric.buildActivity(type, asked).setup().get();
	}

	/** The chooser gets the screen's answer and hands the diary the same path. */
	private String answer(Activity screen, String key) {
		Intent result = shadowOf(screen).getResultIntent();
		// The screen's own intent stands in for the request, which pairs the answer with the
		// chooser's start call.
		shadowOf(chooser).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), result);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// The chooser must pass the path on unchanged under the same key.
		assertEquals(result.getStringExtra(key), shadowOf(chooser).getResultIntent().getStringExtra(key));
		return result.getStringExtra(key);
	}

	@Test
	public void aVoiceRecordingIsMadeInTheRecordFolder() {
		RecordActivity record = choose(R.id.btnPhoto, RecordActivity.class);
		record.findViewById(R.id.btnRecordStart).performClick();
		assertEquals(record.getString(R.string.record_rem_recording),
				((TextView) record.findViewById(R.id.tvRecordState)).getText().toString());
		// The recorder is taken from the screen's field, so its shadow shows what the screen set
		// up.
		ShadowMediaRecorder recorder = shadowOf(record.mRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		String output = recorder.getOutputPath();
		assertEquals(IOUtil.getRecordOrMusicSaveDir(), new File(output).getParent());

		// Stopping must release the recorder, and the answered path must be the file it recorded
		// to.
		record.findViewById(R.id.btnRecordStop).performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertEquals(output, answer(record, "recordUri"));
	}

	@Test
	public void musicFromTheDeviceIsCopiedAndPlayed() throws Exception {
		ContentValues track = new ContentValues();
		track.put(MediaStore.Audio.Media.TITLE, "Morning");
		track.put(MediaStore.Audio.Media.DISPLAY_NAME, "morning.mp3");
		track.put(MediaStore.Audio.Media.IS_MUSIC, 1);
		// The title is what the music list must show first; the registered stream is what the copy
		// must read.
		Uri morning = chooser.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track);
		byte[] tune = "ID3 a tune".getBytes("UTF-8");
		shadowOf(chooser.getContentResolver()).registerInputStream(morning, new ByteArrayInputStream(tune));

		MusicActivity music = choose(R.id.btnCamera, MusicActivity.class);
		ListView list = (ListView) music.findViewById(R.id.lvMusic);
		assertEquals("Morning", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		String musicUri = answer(music, "musicUri");
		assertEquals(IOUtil.getRecordOrMusicSaveDir(), new File(musicUri).getParent());
		// The copy in the record and music folder must hold exactly the bytes of the registered
		// stream.
		assertTrue(Arrays.equals(tune, Files.readAllBytes(new File(musicUri).toPath())));

		// the diary's music span plays it: at once, then Pause and Play
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(musicUri), new ShadowMediaPlayer.MediaInfo(60000, 0));
		PlayActivity play = Robolectric.buildActivity(PlayActivity.class,
				new Intent(music, PlayActivity.class).putExtra("musicUri", musicUri)).setup().get();
		// Playback starts as soon as the screen is set up, with no click.
		assertTrue(play.mPlayer.isPlaying());
		play.findViewById(R.id.btnPause).performClick();
		assertFalse(play.mPlayer.isPlaying());
		play.findViewById(R.id.btnPlay).performClick();
		assertTrue(play.mPlayer.isPlaying());
	}
}
