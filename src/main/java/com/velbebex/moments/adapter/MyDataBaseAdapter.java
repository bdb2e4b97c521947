/*
 * Wraps a SQLite "diary" table: a nested SQLiteOpenHelper creates it, and the adapter's methods
 * read rows, write them and mark them for the sync. Callers must call open() before any query and
 * close() afterwards, since every method uses mDb. Screens read through the LIVE filter, so rows
 * marked for deletion vanish from view at once. The sync methods still see those rows until
 * updateSynState or a delete handles them. Rows are always ordered by create date and then _id,
 * and that order also defines previous and next.
 */
package com.velbebex.moments.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velbebex.moments.diary.DBManager;
import com.velbebex.moments.diary.Diary;

import java.util.Calendar;

/**
 * The diaries in SQLite, one row per Diary. Dates are in seconds. _operation tells the sync what
 * the server still has to learn: OPERATION_NEED_SYN for a diary written or changed here (new when
 * _noteid is 0), OPERATION_DELETE for one deleted here while the server still has it,
 * OPERATION_SYN_DONE once the server has this version.
 * <p>
 * Database version 1 had no _heart, _wallpaper and _resource_state; version 2 added them. On
 * upgrade onUpgrade only records the versions in DBManager; UpgradeServerImpl then moves the rows.
 */
public class MyDataBaseAdapter {

	private static final String TAG = "MyDataBaseAdapter";

	public static final String DB_NAME = "moments.db";
	public static final int DB_VERSION = 2;
	public static final String DB_TABLE = "diary";

	public static final int OPERATION_SYN_DONE = 1360;
	public static final int OPERATION_NEED_SYN = 1361;
	public static final int OPERATION_DELETE = 1362;

	public static final String KEY_ID = "_id";
	public static final String KEY_NOTEID = "_noteid";
	public static final String KEY_SIZE = "_size";
	public static final String KEY_CONTENT = "_content";
	public static final String KEY_CREATEDATE = "_createdate";
	public static final String KEY_LASTMODIFIED = "_lastmodified";
	public static final String KEY_GROUP = "_group";
	public static final String KEY_FONTS = "_fonts";
	public static final String KEY_COLOR = "_color";
	public static final String KEY_WEATHER = "_weather";
	public static final String KEY_VERSION = "_version";
	public static final String KEY_USERID = "_userid";
	public static final String KEY_SUMMARY = "_summary";
	public static final String KEY_OPERATION = "_operation";
	public static final String KEY_HEART = "_heart";
	public static final String KEY_WALLPAPER = "_wallpaper";
	public static final String KEY_RESOURCE_STATE = "_resource_state";

	/**
	 * Columns an insert leaves out take these defaults: a row inserted without _operation starts
	 * as OPERATION_NEED_SYN, and a _noteid of 0 means the server has no copy yet.
	 */
	private static final String DB_CREATE = "CREATE TABLE " + DB_TABLE + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_NOTEID + " INTEGER NOT NULL DEFAULT 0, "
			+ KEY_SIZE + " INTEGER NOT NULL DEFAULT -1, "
			+ KEY_CONTENT + " TEXT, "
			+ KEY_CREATEDATE + " INTEGER NOT NULL DEFAULT 0, "
			+ KEY_LASTMODIFIED + " INTEGER NOT NULL DEFAULT 0, "
			+ KEY_GROUP + " TEXT, "
			+ KEY_FONTS + " TEXT, "
			+ KEY_COLOR + " TEXT, "
			+ KEY_WEATHER + " INTEGER NOT NULL DEFAULT 0, "
			+ KEY_VERSION + " INTEGER NOT NULL DEFAULT -1, "
			+ KEY_USERID + " INTEGER NOT NULL DEFAULT -1, "
			+ KEY_SUMMARY + " TEXT, "
			+ KEY_OPERATION + " INTEGER NOT NULL DEFAULT " + OPERATION_NEED_SYN + ", "
			+ KEY_HEART + " TEXT DEFAULT 'card_none', "
			+ KEY_WALLPAPER + " TEXT DEFAULT 'wallpaper_icon', "
			+ KEY_RESOURCE_STATE + " INTEGER NOT NULL DEFAULT 2200)";

	/** A diary the user still sees: not waiting for the server to delete it. */
	private static final String LIVE = KEY_OPERATION + "!=" + OPERATION_DELETE;
	/**
	 * _id breaks ties between diaries created in the same second, so the order is stable and
	 * matches getNeighbourRowId.
	 */
	private static final String BY_DATE = KEY_CREATEDATE + ", " + KEY_ID;

	private final Context mContext;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private final Context context;

		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only for a fresh database; the schema here is already version 2's.
			createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "onUpgrade " + oldVersion + "->" + newVersion);
			// No schema change happens inside onUpgrade itself.
			DBManager.saveDBUpgradeInfo(context, oldVersion, newVersion);
		}
	}

	public MyDataBaseAdapter(Context context) {
		// The application context outlives any Activity, so keeping it does not hold a finished
		// screen in memory.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Creates the diary table of the current version in db.
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(DB_CREATE);
	}

	public MyDataBaseAdapter open() throws SQLException {
		// getWritableDatabase creates or upgrades the database on first use, so onCreate or
		// onUpgrade runs here.
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Does nothing when open was never called.
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}

	/**
	 * @return every row, by date, or null when the table can't be read
	 */
	public Cursor fetchAllData() {
		try {
			// Unfiltered: every user's rows, including those marked OPERATION_DELETE.
			return mDb.query(DB_TABLE, null, null, null, null, null, BY_DATE);
		} catch (Exception e) {
			Log.e(TAG, "fetchAllData", e);
			return null;
		}
	}

	public Cursor fetchData(long rowId) {
		// Returns the row whatever its user or operation, and an empty cursor when the id is
		// absent.
		return mDb.query(DB_TABLE, null, KEY_ID + "=?", args(rowId), null, null, null);
	}

	/**
	 * The diaries of a user written in a month, by date.
	 *
	 * @param month 1 to 12
	 */
	public Cursor fetchDiaryByMonth(long userId, int year, int month) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		// cal.clear() first zeroes the time fields, so this is midnight of the 1st in the device's
		// time zone; for December, add rolls over to January of the next year.
		cal.set(year, month - 1, 1);
		long start = cal.getTimeInMillis() / 1000;
		cal.add(Calendar.MONTH, 1);
		long end = cal.getTimeInMillis() / 1000;
		// The range is half-open, start included and end excluded, so a diary at exactly the next
		// month's midnight falls in the next month.
		return mDb.query(DB_TABLE, null, KEY_USERID + "=? AND " + LIVE + " AND "
				+ KEY_CREATEDATE + ">=? AND " + KEY_CREATEDATE + "<?",
				args(userId, start, end), null, null, BY_DATE);
	}

	/**
	 * The diaries of a user, by date.
	 */
	public Cursor fetchDiaryForUser(long userId) {
		return mDb.query(DB_TABLE, null, KEY_USERID + "=? AND " + LIVE, args(userId), null, null,
				BY_DATE);
	}

	/**
	 * Writes every column, the server's note id and version too.
	 *
	 * @return the new row id, -1 on failure
	 */
	public long insertData(Diary diary) {
		ContentValues values = toValues(diary);
		// Unlike updateData, the insert carries the server fields, so a diary pulled from the
		// server arrives already linked to its note.
		values.put(KEY_NOTEID, diary.getNoteID());
		values.put(KEY_VERSION, diary.getVersion());
		return mDb.insert(DB_TABLE, null, values);
	}

	/**
	 * Writes what the diary screen changes. The note id and version stay as the sync left them,
	 * since the screen may hold a Diary read before a sync.
	 */
	public boolean updateData(Diary diary) {
		// _operation is also written from the Diary, so the caller decides whether the change is
		// marked for sync.
		return mDb.update(DB_TABLE, toValues(diary), KEY_ID + "=?", args(diary.getId())) > 0;
	}

	/**
	 * Deletes a logged-in user's diary: one the server has is kept as OPERATION_DELETE until the
	 * sync has deleted it there, one it never had is removed at once.
	 */
	public boolean deleteData(long rowId) {
		ContentValues values = new ContentValues();
		values.put(KEY_OPERATION, OPERATION_DELETE);
		// The noteid!=0 condition splits the two cases in one statement. Zero rows updated means
		// either no server copy or no such row; both fall through to the plain delete, which
		// returns false for a missing row.
		if (mDb.update(DB_TABLE, values, KEY_ID + "=? AND " + KEY_NOTEID + "!=0", args(rowId)) > 0) {
			return true;
		}
		return deleteSpecialServerDiaryByRowID(rowId);
	}

	/**
	 * Removes the row, with nothing left for the sync.
	 */
	public boolean deleteSpecialServerDiaryByRowID(long rowId) {
		return mDb.delete(DB_TABLE, KEY_ID + "=?", args(rowId)) > 0;
	}

	public boolean updateResourceSynState(long rowId, int state) {
		ContentValues values = new ContentValues();
		values.put(KEY_RESOURCE_STATE, state);
		// Stores the state number as given, with no check of its value.
		return mDb.update(DB_TABLE, values, KEY_ID + "=?", args(rowId)) > 0;
	}

	/**
	 * @return the row id of the same user's next diary by date, -1 when there is none
	 */
	public long getNextDiaryRowId(Context context, long rowId) {
		return getNeighbourRowId(rowId, ">", "");
	}

	/**
	 * @return the row id of the same user's previous diary by date, -1 when there is none
	 */
	public long getPrevDiaryRowId(Context context, long rowId) {
		return getNeighbourRowId(rowId, "<", " DESC");
	}

	private long getNeighbourRowId(long rowId, String cmp, String order) {
		long result = -1;
		// Self-join: d is the current row, and n holds the candidates of the same user that are
		// not deleted. For next, candidates are later by date or, at the same date, have a higher
		// _id; ascending order with LIMIT 1 picks the nearest. Example: for rows 5, 7 and 9
		// sharing one date, next of 7 is 9 and previous of 7 is 5.
		Cursor cursor = mDb.rawQuery("SELECT n." + KEY_ID + " FROM " + DB_TABLE + " n, " + DB_TABLE
				+ " d WHERE d." + KEY_ID + "=? AND n." + KEY_USERID + "=d." + KEY_USERID
				+ " AND n." + LIVE + " AND (n." + KEY_CREATEDATE + cmp + "d." + KEY_CREATEDATE
				+ " OR (n." + KEY_CREATEDATE + "=d." + KEY_CREATEDATE + " AND n." + KEY_ID + cmp
				+ "d." + KEY_ID + ")) ORDER BY n." + KEY_CREATEDATE + order + ", n." + KEY_ID
				+ order + " LIMIT 1", args(rowId));
		// An unknown rowId makes the join empty, giving -1.
		if (cursor.moveToFirst()) {
			result = cursor.getLong(0);
		}
		cursor.close();
		return result;
	}

	/**
	 * The diaries that this install keeps for its user, deleted ones left out. The passcode that
	 * the count helps to reset guards the install, whoever is logged in.
	 */
	public int fetchDiaryNumsForUser(Context context) {
		// The selection has no user filter, so every user's live diaries are counted.
		return count(LIVE, null);
	}

	/**
	 * @return whether the user has a diary written or changed here that the server lacks
	 */
	public boolean hasNeedUpdateOrCreate(long userId) {
		// Only OPERATION_NEED_SYN counts; rows waiting for a server delete don't.
		return count(KEY_USERID + "=? AND " + KEY_OPERATION + "=" + OPERATION_NEED_SYN,
				args(userId)) > 0;
	}

	/**
	 * For the sync: the user's diaries new, changed or deleted here.
	 */
	public Cursor fetchNeedSynDiary(long userId) {
		// "!= SYN_DONE" takes both NEED_SYN and DELETE rows, so the _operation of each row tells
		// an upload from a delete.
		return mDb.query(DB_TABLE, null, KEY_USERID + "=? AND " + KEY_OPERATION + "!="
				+ OPERATION_SYN_DONE, args(userId), null, null, BY_DATE);
	}

	/**
	 * For the sync: the row holding a server note.
	 */
	public Cursor fetchDataByNoteId(long noteId) {
		// Passing 0 matches every row the server doesn't have yet, not a single row.
		return mDb.query(DB_TABLE, null, KEY_NOTEID + "=?", args(noteId), null, null, null);
	}

	/**
	 * For the sync: the server holds this row as note noteId at version.
	 */
	public boolean updateSynState(long rowId, long noteId, long version) {
		ContentValues values = new ContentValues();
		values.put(KEY_NOTEID, noteId);
		values.put(KEY_VERSION, version);
		// Setting SYN_DONE also clears an OPERATION_DELETE mark and makes the row visible again;
		// deleteSpecialServerDiaryByRowID is what removes a row.
		values.put(KEY_OPERATION, OPERATION_SYN_DONE);
		return mDb.update(DB_TABLE, values, KEY_ID + "=?", args(rowId)) > 0;
	}

	/**
	 * Gives the diaries written while logged out (user -1) to the user now logged in.
	 *
	 * @return the number of diaries given
	 */
	public int updateUidForDefaultDiarys(long uid) {
		ContentValues values = new ContentValues();
		values.put(KEY_USERID, uid);
		// A second call finds no rows left at -1 and returns 0.
		return mDb.update(DB_TABLE, values, KEY_USERID + "=-1", null);
	}

	private int count(String selection, String[] selectionArgs) {
		Cursor cursor = mDb.query(DB_TABLE, new String[] { "COUNT(*)" }, selection,
				selectionArgs, null, null, null);
		// An empty cursor reads as 0, and the cursor is closed before returning.
		int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return count;
	}

	private static ContentValues toValues(Diary diary) {
		// Leaves out _id, _noteid and _version: the id is the key, and the two server fields are
		// written only by insertData and updateSynState.
		ContentValues values = new ContentValues();
		values.put(KEY_SIZE, diary.getCharacterSize());
		values.put(KEY_CONTENT, diary.getContent());
		values.put(KEY_CREATEDATE, diary.getCreateDate());
		values.put(KEY_LASTMODIFIED, diary.getLastModified());
		values.put(KEY_GROUP, diary.getGroup());
		values.put(KEY_FONTS, diary.getFonts());
		values.put(KEY_COLOR, diary.getColor());
		values.put(KEY_WEATHER, diary.getWeather());
		values.put(KEY_USERID, diary.getUserId());
		values.put(KEY_SUMMARY, diary.getSummary());
		values.put(KEY_OPERATION, diary.getOperation());
		values.put(KEY_HEART, diary.getHeart());
		values.put(KEY_WALLPAPER, diary.getWallPaper());
		values.put(KEY_RESOURCE_STATE, diary.getResourceState());
		return values;
	}

	/**
	 * Builds the String[] selection arguments that SQLiteDatabase's query methods take; for
	 * example, args(7) gives {"7"}.
	 */
	private static String[] args(long... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}
}
