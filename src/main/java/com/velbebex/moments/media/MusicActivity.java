/*
 * Queries MediaStore once in onCreate for the music tracks, sorted by title, and fills three lists
 * in step: ids and file names kept as fields, titles only for the adapter. A tapped list position
 * indexes both field lists, so chooseTrack can open the track by its content URI and take an
 * extension from its file name. The copy gets a random UUID name in IOUtil's record folder, and
 * its full path is put on the starting intent before the screen finishes with RESULT_OK.
 */
package com.velbebex.moments.media;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lists the device's music (MediaStore). The track tapped is copied into IOUtil's record folder,
 * where the diary looks for music, and that path comes back as "musicUri" on the caller's intent.
 */
public class MusicActivity extends BaseActivity {
	private static final String TAG = "MusicActivity";

	/**
	 * Index i in each list is the same track, which holds because all three are filled in one loop
	 * and are never changed afterwards.
	 */
	final List<Long> trackIds = new ArrayList<Long>();
	final List<String> trackNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.moments_media_music_view);
		List<String> titles = new ArrayList<String>();
		// The columns are read below by index, so their order here (id, title, display name) must
		// match getLong(0), getString(1) and getString(2). The selection keeps only audio marked
		// as music.
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.DISPLAY_NAME },
				MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
		// A null cursor leaves the lists empty, and the list then shows its empty view.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				trackIds.add(cursor.getLong(0));
				titles.add(cursor.getString(1));
				trackNames.add(cursor.getString(2));
			}
			cursor.close();
		}
		ListView lvMusic = (ListView) findViewById(R.id.lvMusic);
		lvMusic.setEmptyView(findViewById(R.id.tvMusicEmpty));
		lvMusic.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		lvMusic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				chooseTrack(position);
			}
		});
		findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void chooseTrack(int position) {
		if (!IOUtil.existSDCard()) {
			Toast.makeText(this, R.string.sdcardRem, Toast.LENGTH_LONG).show();
			return;
		}
		String name = trackNames.get(position);
		// The extension comes from the display name: "song.m4a" gives ".m4a" and "a.b.ogg" gives
		// ".ogg". A null name or a name with no dot gets ".mp3".
		int dot = name == null ? -1 : name.lastIndexOf('.');
		String fileName = UUID.randomUUID() + (dot < 0 ? ".mp3" : name.substring(dot));
		String dir = IOUtil.getRecordOrMusicSaveDir();
		boolean saved = false;
		// Any failure to open or copy the track is logged and leaves saved false, so the user gets
		// the save-failed toast and stays on the list.
		try {
			saved = IOUtil.saveResourceToSpecialDir(getContentResolver().openInputStream(
					ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							trackIds.get(position))), dir, fileName);
		} catch (Exception e) {
			Log.e(TAG, "copy " + name, e);
		}
		if (!saved) {
			Toast.makeText(this, R.string.rich_media_rem_save_fail, Toast.LENGTH_LONG).show();
			return;
		}
		// The caller's own intent goes back with the path added, so its other extras return as
		// well.
		getIntent().putExtra("musicUri", dir + File.separator + fileName);
		setResult(Activity.RESULT_OK, getIntent());
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.unbindDrawables(findViewById(R.id.rootLayout));
	}
}
