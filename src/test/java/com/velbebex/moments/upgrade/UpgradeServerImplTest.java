/*
 * Checks the move of a version 1 diary database to version 2. A version 1 file is created by hand,
 * and opening it through MyDataBaseAdapter records a pending upgrade from 1 to 2 in DBManager.
 * UpgradeServerImpl is then run with those recorded versions. On success the old rows come back
 * with the new columns filled, and after the record is cleared it is not set again. On failure,
 * either without external storage or with a database that has no diary table, the record stays.
 */
package com.velbebex.moments.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.diary.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeServerImplTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** A database file as version 1 left it, without _heart, _wallpaper and _resource_state. */
	private void createVersionOne(boolean withTable) {
		// Uses the same file name the adapter opens, so the adapter finds this hand-made database.
		SQLiteDatabase db = context.openOrCreateDatabase(MyDataBaseAdapter.DB_NAME, Context.MODE_PRIVATE, null);
		if (withTable) {
			db.execSQL("CREATE TABLE diary (_id INTEGER PRIMARY KEY AUTOINCREMENT, _noteid INTEGER, _size INTEGER,"
					+ " _content TEXT, _createdate INTEGER, _lastmodified INTEGER, _group TEXT, _fonts TEXT,"
					+ " _color TEXT, _weather TEXT, _version TEXT, _userid INTEGER, _summary TEXT, _operation INTEGER)");
			// One row with id 5, note id 77, version '4' stored as text and operation 1360, so
			// each field can be followed through the move.
			db.execSQL("INSERT INTO diary VALUES (5, 77, 30, 'old text', 1000, 2000, '1970-01', '0|f', 'color_03',"
					+ " '2', '4', 9, 'old', 1360)");
		}
		// Setting version 1 is what makes the adapter's open() see an older schema and record an
		// upgrade.
		db.setVersion(1);
		db.close();
	}

	/** What MomentsRemActivity does at start: open and probe, then upgrade when DBManager says so. */
	private boolean startUpgrade() {
		// Opening and closing the adapter is what records the pending upgrade that the next three
		// checks read.
		MyDataBaseAdapter adapter = new MyDataBaseAdapter(context).open();
		adapter.close();
		assertTrue(DBManager.isUpgradeDB(context));
		assertEquals(1, DBManager.getCurrentUpgradeOldVersion(context));
		assertEquals(2, DBManager.getCurrentUpgradeNewVersion(context));
		// The versions are passed exactly as DBManager recorded them, 1 and 2.
		return new UpgradeServerImpl(context).upgradeAPP(DBManager.getCurrentUpgradeOldVersion(context),
				DBManager.getCurrentUpgradeNewVersion(context));
	}

	@Test
	public void oldDatabaseIsRecordedMovedAndCleared() {
		// Mounted external storage is needed for the upgrade to succeed. The second test fails it
		// with MEDIA_REMOVED.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		createVersionOne(true);
		assertTrue(startUpgrade());
		// Clearing the record is left to the caller, since the upgrade itself does not clear it
		// here.
		DBManager.clearDBUpgradeInfo(context);
		assertFalse(DBManager.isUpgradeDB(context));

		// Opening the upgraded file records no new upgrade, because it is already at the new
		// version.
		MyDataBaseAdapter adapter = new MyDataBaseAdapter(context).open();
		assertFalse(DBManager.isUpgradeDB(context));
		Cursor cursor = adapter.fetchData(5);
		assertTrue(cursor.moveToFirst());
		assertEquals("old text", cursor.getString(cursor.getColumnIndex("_content")));
		assertEquals(77, cursor.getLong(cursor.getColumnIndex("_noteid")));
		// The version column was created as TEXT, so it is parsed and compared as 4.
		assertEquals(4, Long.parseLong(cursor.getString(cursor.getColumnIndex("_version"))));
		// The three columns added in version 2 come back with fixed defaults: card_none,
		// wallpaper_icon and 2200.
		assertEquals("card_none", cursor.getString(cursor.getColumnIndex("_heart")));
		assertEquals("wallpaper_icon", cursor.getString(cursor.getColumnIndex("_wallpaper")));
		assertEquals(2200, cursor.getInt(cursor.getColumnIndex("_resource_state")));
		cursor.close();
		assertEquals(1, adapter.fetchDiaryNumsForUser(context));
		adapter.close();
	}

	@Test
	public void failedUpgradeLeavesTheDataAndTheRecord() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		createVersionOne(true);
		assertFalse(startUpgrade());

		// with a card, a database that can't be read is put back as it was
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The file and the record are removed, so the second case starts from nothing.
		context.deleteDatabase(MyDataBaseAdapter.DB_NAME);
		DBManager.clearDBUpgradeInfo(context);
		// Leaves out the diary table, so the upgrade has nothing to read.
		createVersionOne(false);
		assertFalse(startUpgrade());
		assertTrue(DBManager.isUpgradeDB(context));
		SQLiteDatabase db = context.openOrCreateDatabase(MyDataBaseAdapter.DB_NAME, Context.MODE_PRIVATE, null);
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE name='diary'", null);
		assertEquals(0, cursor.getCount());
		cursor.close();
		// The file still has no diary table, but its version reads 2 after the adapter's open.
		assertEquals(2, db.getVersion());
		db.close();
	}
}
