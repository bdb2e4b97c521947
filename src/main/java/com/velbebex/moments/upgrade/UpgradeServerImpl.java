/*
 * Rebuilds the diary database at the current schema version by copying its rows out of a backup.
 * upgradeAPP checks the versions, copies the database file to the upgrade folder and deletes the
 * live one. In one transaction it then creates the table through MyDataBaseAdapter, has copyRows
 * move each row and stamps the new version.
 */
package com.velbebex.moments.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Upgrades the diary database on external storage: the old database is moved to
 * IOUtil.getDBUpgradeDir(), a new one of the current version is made, and every row is copied
 * into it, the columns that the old version lacks taking their defaults. On any failure the old
 * database is put back.
 */
public class UpgradeServerImpl implements UpgradeService {

	private static final String TAG = "UpgradeServerImpl";

	private final Context mContext;

	public UpgradeServerImpl(Context context) {
		mContext = context;
	}

	@Override
	public boolean upgradeAPP(int oldVersion, int newVersion) {
		// Example: with DB_VERSION 3, 2→3 proceeds, while 3→3, 0→3 or 2→4 return false with
		// nothing touched.
		if (oldVersion < 1 || oldVersion >= newVersion || newVersion != MyDataBaseAdapter.DB_VERSION
				|| !IOUtil.existSDCard()) {
			return false;
		}
		File dbFile = mContext.getDatabasePath(MyDataBaseAdapter.DB_NAME);
		File oldFile = new File(IOUtil.getDBUpgradeDir(), MyDataBaseAdapter.DB_NAME + "." + oldVersion);
		if (!dbFile.exists()) {
			return false;
		}
		// Leaves the whole database in its main file, with no write-ahead log beside it.
		SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE).close();
		// Nothing has changed yet, so a failed backup simply aborts.
		if (!copy(dbFile, oldFile)) {
			return false;
		}
		boolean success = false;
		SQLiteDatabase oldDb = null;
		SQLiteDatabase newDb = null;
		try {
			// The live database is deleted only once the backup exists, so the restore below has a
			// source.
			mContext.deleteDatabase(MyDataBaseAdapter.DB_NAME);
			oldDb = SQLiteDatabase.openDatabase(oldFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			newDb = mContext.openOrCreateDatabase(MyDataBaseAdapter.DB_NAME, Context.MODE_PRIVATE, null);
			newDb.beginTransaction();
			MyDataBaseAdapter.createTable(newDb);
			copyRows(oldDb, newDb);
			// Written inside the transaction, so a rollback leaves the version unset too.
			newDb.setVersion(newVersion);
			newDb.setTransactionSuccessful();
			success = true;
		} catch (Exception e) {
			Log.e(TAG, "upgradeAPP " + oldVersion + "->" + newVersion, e);
		} finally {
			if (newDb != null) {
				// endTransaction commits only when setTransactionSuccessful ran; otherwise the
				// table and rows are rolled back.
				if (newDb.inTransaction()) {
					newDb.endTransaction();
				}
				newDb.close();
			}
			if (oldDb != null) {
				oldDb.close();
			}
		}
		if (!success) {
			mContext.deleteDatabase(MyDataBaseAdapter.DB_NAME);
			copy(oldFile, dbFile);
			return false;
		}
		oldFile.delete();
		return true;
	}

	private static void copyRows(SQLiteDatabase oldDb, SQLiteDatabase newDb) {
		// The cursor lists the new table's columns even when it has no rows, so this empty query
		// yields the column names.
		Cursor columns = newDb.query(MyDataBaseAdapter.DB_TABLE, null, null, null, null, null, null);
		List<String> newColumns = Arrays.asList(columns.getColumnNames());
		columns.close();
		Cursor cursor = oldDb.query(MyDataBaseAdapter.DB_TABLE, null, null, null, null, null, null);
		try {
			ContentValues values = new ContentValues();
			while (cursor.moveToNext()) {
				values.clear();
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				for (String column : cursor.getColumnNames()) {
					// Null values are dropped so that the new column defaults apply, and columns
					// the new table lacks are dropped so that the insert can't name them.
					if (values.get(column) == null || !newColumns.contains(column)) {
						values.remove(column);
					}
				}
				// A constraint failure throws here, which makes upgradeAPP roll back and restore
				// the backup.
				newDb.insertOrThrow(MyDataBaseAdapter.DB_TABLE, null, values);
			}
		} finally {
			cursor.close();
		}
	}

	private static boolean copy(File from, File to) {
		to.getParentFile().mkdirs();
		try {
			// saveResourceToSpecialDir closes the input stream; a missing source throws
			// FileNotFoundException, an IOException, and gives false.
			return IOUtil.saveResourceToSpecialDir(new FileInputStream(from), to.getParent(), to.getName());
		} catch (IOException e) {
			Log.e(TAG, "copy " + from, e);
			return false;
		}
	}
}
