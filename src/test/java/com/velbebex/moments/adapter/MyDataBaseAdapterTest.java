/*
 * Exercises MyDataBaseAdapter on a Robolectric database that is opened before each test and closed
 * after it. Rows are inserted through insert and read back by column name. The checks cover
 * updates, ordering, next and previous navigation, deletion with and without a server note, and
 * per-user counts.
 */
package com.velbebex.moments.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.velbebex.moments.diary.Diary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MyDataBaseAdapterTest {

	private MyDataBaseAdapter adapter;

	@Before
	public void open() {
		adapter = new MyDataBaseAdapter(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void close() {
		adapter.close();
	}

	private long insert(long userId, int year, int month, int day, String content) {
		Calendar cal = Calendar.getInstance();
		// Calendar months count from 0, hence month - 1; the creation time is stored in seconds.
		cal.set(year, month - 1, day, 10, 0, 0);
		Diary diary = new Diary(3, content, "0|fonts/snFontP2.TTF", -1, "color_02", "card_none", 1361,
				cal.getTimeInMillis() / 1000, 0, userId, content, "g", "wallpaper_icon");
		diary.setVersion(-1);
		return adapter.insertData(diary);
	}

	private static String column(Cursor cursor, String name) {
		return cursor.getString(cursor.getColumnIndex(name));
	}

	@Test
	public void diaryIsWrittenReadUpdatedListedInOrderAndDeleted() {
		long march = insert(7, 2024, 3, 5, "march");
		long january = insert(7, 2024, 1, 9, "january");
		long february = insert(7, 2024, 2, 1, "february");
		insert(8, 2024, 2, 2, "other user");

		Cursor cursor = adapter.fetchData(january);
		assertTrue(cursor.moveToFirst());
		assertEquals("january", column(cursor, "_content"));
		assertEquals("3", column(cursor, "_weather"));
		assertEquals("-1", column(cursor, "_version"));
		assertEquals("2200", column(cursor, "_resource_state"));

		Diary diary = new Diary();
		diary.setId(january);
		diary.setCreateDate(Long.parseLong(column(cursor, "_createdate")));
		diary.setContent("changed");
		diary.setUserId(7);
		cursor.close();
		assertTrue(adapter.updateData(diary));
		assertTrue(adapter.updateResourceSynState(january, 2100));
		cursor = adapter.fetchData(january);
		cursor.moveToFirst();
		assertEquals("changed", column(cursor, "_content"));
		assertEquals("2100", column(cursor, "_resource_state"));
		cursor.close();

		// All four rows come back, including the other user's; the first two are expected in
		// creation-date order, January's and then February's.
		cursor = adapter.fetchAllData();
		assertEquals(4, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("changed", column(cursor, "_content"));
		cursor.moveToNext();
		assertEquals("february", column(cursor, "_content"));
		cursor.close();

		// next and previous stay with the diary's own user
		assertEquals(february, adapter.getNextDiaryRowId(null, january));
		assertEquals(march, adapter.getNextDiaryRowId(null, february));
		assertEquals(-1, adapter.getNextDiaryRowId(null, march));
		assertEquals(february, adapter.getPrevDiaryRowId(null, march));
		assertEquals(-1, adapter.getPrevDiaryRowId(null, january));

		// a diary the server has waits for the sync; one it never had goes at once
		assertTrue(adapter.updateSynState(february, 500, 3));
		assertTrue(adapter.deleteData(february));
		assertTrue(adapter.deleteData(march));
		assertEquals(0, adapter.fetchData(march).getCount());
		// A row marked for deletion is skipped by navigation, so January has no next diary.
		assertEquals(-1, adapter.getNextDiaryRowId(null, january));
		// The marked row can still be found by its note id 500, with OPERATION_DELETE as its
		// operation.
		cursor = adapter.fetchDataByNoteId(500);
		cursor.moveToFirst();
		assertEquals(String.valueOf(MyDataBaseAdapter.OPERATION_DELETE), column(cursor, "_operation"));
		cursor.close();
		// Removes the marked row for good; a second call finds nothing and returns false.
		assertTrue(adapter.deleteSpecialServerDiaryByRowID(february));
		assertFalse(adapter.deleteSpecialServerDiaryByRowID(february));
	}

	@Test
	public void countsAndListsAreKeptPerUser() {
		long synced = insert(7, 2024, 2, 10, "synced");
		// Note id 501 marks this row as synced, unlike the March row and the logged-out row.
		adapter.updateSynState(synced, 501, 1);
		insert(7, 2024, 3, 1, "march");
		insert(-1, 2024, 2, 11, "logged out");
		long deleted = insert(8, 2024, 2, 12, "deleted");
		adapter.updateSynState(deleted, 502, 1);
		adapter.deleteData(deleted);

		// Four rows were inserted and one is marked deleted, so three are expected.
		assertEquals(3, adapter.fetchDiaryNumsForUser(RuntimeEnvironment.getApplication()));
		assertTrue(adapter.hasNeedUpdateOrCreate(7));
		// User 8's only row is marked deleted, so nothing of theirs needs updating or creating,
		// yet that row is still one to sync.
		assertFalse(adapter.hasNeedUpdateOrCreate(8));
		assertEquals(1, adapter.fetchNeedSynDiary(8).getCount());
		// Only February rows count, so user 7's March row is left out.
		assertEquals(1, adapter.fetchDiaryByMonth(7, 2024, 2).getCount());
		assertEquals(0, adapter.fetchDiaryByMonth(8, 2024, 2).getCount());

		// The userId -1 row moves to user 7: one row changes, and it joins user 7's February list
		// and the rows to sync.
		assertEquals(1, adapter.updateUidForDefaultDiarys(7));
		assertEquals(2, adapter.fetchDiaryByMonth(7, 2024, 2).getCount());
		assertEquals(2, adapter.fetchNeedSynDiary(7).getCount());
	}
}
