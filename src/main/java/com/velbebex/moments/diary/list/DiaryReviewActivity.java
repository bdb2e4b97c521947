/*
 * Lists one month of diaries day by day, for the logged-in user or for diaries written while
 * logged out. loadMonth reads the month from the database, adds a placeholder row for each day
 * without a diary, and hands the list to DiaryListAdapter. year and month are the shared state
 * read by the arrows, the returned results and the adapter's rows. Tapping a row opens
 * NewDiaryActivity to view that diary or write one for that day, and its result picks the month
 * shown next.
 */
package com.velbebex.moments.diary.list;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.diary.NewDiaryActivity;
import com.velbebex.moments.util.CalendarUtil;
import com.velbebex.moments.util.LanguageUtil;
import com.velbebex.moments.util.WeatherUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 日记列表: the user's diaries of one month, newest day first. Each day shows its diaries, with
 * their weather and summary, or, when it has none, a row that starts one for that day. The month
 * changes with the arrows, up to the current one.
 */
public class DiaryReviewActivity extends BaseActivity {
	private static final int REQUEST_CODE_DIARY = 1;

	Button btnBack, btnPreMonth, btnNextMonth;
	TextView tvMonth;
	ListView lvDiary;
	DiaryListAdapter mAdapter;
	/** The month shown; month is 1 to 12. */
	int year, month;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moments_diary_review);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnPreMonth = (Button) findViewById(R.id.btnPreMonth);
		btnNextMonth = (Button) findViewById(R.id.btnNextMonth);
		tvMonth = (TextView) findViewById(R.id.tvMonth);
		lvDiary = (ListView) findViewById(R.id.lvDiary);
		mAdapter = new DiaryListAdapter();
		lvDiary.setAdapter(mAdapter);
		Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		// Calendar months run 0 to 11, while this screen keeps 1 to 12.
		month = cal.get(Calendar.MONTH) + 1;
		addClickListeners();
		loadMonth();
	}

	private void addClickListeners() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btnPreMonth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moveMonth(-1);
			}
		});
		btnNextMonth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moveMonth(1);
			}
		});
		lvDiary.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DiaryItem item = mAdapter.items.get(position);
				Intent intent = new Intent(DiaryReviewActivity.this, NewDiaryActivity.class);
				// A placeholder row has rowId -1, so a new diary is started for its day in the
				// shown year and month.
				if (item.rowId != -1) {
					intent.putExtra(NewDiaryActivity.DIARY_INIT_TYPE_KEY,
							NewDiaryActivity.DIARY_INIT_TYPE_REVIEW);
					intent.putExtra("rowId", item.rowId);
				} else {
					intent.putExtra(NewDiaryActivity.DIARY_INIT_TYPE_KEY,
							NewDiaryActivity.DIARY_INIT_TYPE_NEW_FROM_CAL_LIST);
					intent.putExtra("year", year);
					intent.putExtra("month", month);
					intent.putExtra("day", item.day);
				}
				startActivityForResult(intent, REQUEST_CODE_DIARY);
				// Slides the new page in from the right.
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
	}

	private void moveMonth(int step) {
		Calendar cal = Calendar.getInstance();
		// clear zeroes the time, so the result is midnight on the 1st. The lenient Calendar rolls
		// an out-of-range month over: month 1 with step -1 sets index -1, which lands on December
		// of the year before.
		cal.clear();
		cal.set(year, month - 1 + step, 1);
		showMonth(cal);
	}

	/**
	 * Shows the month of cal, or the current month when cal is later.
	 */
	private void showMonth(Calendar cal) {
		Calendar now = Calendar.getInstance();
		// The 1st of next month lies after now, so moving forward from the current month stays on
		// it.
		if (cal.after(now)) {
			cal = now;
		}
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH) + 1;
		loadMonth();
	}

	/**
	 * A saved diary comes back with its date (seconds), which may be in another month; a deleted
	 * one also with "type" 100. Any return reads the list again: a diary reached from the opened
	 * one by a fling may have changed, and that page comes back cancelled.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_DIARY) {
			// A cancelled result or missing data gives 0, which only reloads the shown month.
			long createDate = resultCode != RESULT_OK || data == null ? 0 : data.getLongExtra("createDate", 0);
			// Example: RESULT_OK with createDate 1,700,000,000 and no type 100 is turned into
			// milliseconds and shows that date's month. With type 100, the shown month is reloaded
			// instead.
			if (createDate > 0 && data.getIntExtra("type", 0) != 100) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(createDate * 1000);
				showMonth(cal);
			} else {
				loadMonth();
			}
		}
	}

	private void loadMonth() {
		Calendar cal = Calendar.getInstance();
		boolean isThisMonth = cal.get(Calendar.YEAR) == year
				&& cal.get(Calendar.MONTH) + 1 == month;
		// The next arrow is off only in the current month, the latest one this screen shows.
		btnNextMonth.setEnabled(!isThisMonth);
		// In the current month the list ends at today, so days still to come get no rows.
		int lastDay = cal.get(Calendar.DAY_OF_MONTH);
		// clear drops the time and other fields, so getActualMaximum reads this month's length,
		// for example 29 for a leap February.
		cal.clear();
		cal.set(year, month - 1, 1);
		if (!isThisMonth) {
			lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		}
		boolean isEnglish = LanguageUtil.isEnglish();
		// The title is formatted before the loop below reuses cal for each diary's date.
		tvMonth.setText(new SimpleDateFormat(isEnglish ? "MMM yyyy" : "yyyy年M月",
				isEnglish ? Locale.ENGLISH : Locale.CHINESE).format(cal.getTime()));

		// The month's diaries by day, oldest first.
		List<List<DiaryItem>> days = new ArrayList<List<DiaryItem>>();
		// Slot day-1 holds that day's diaries, from 1 to lastDay.
		for (int day = 0; day < lastDay; day++) {
			days.add(new ArrayList<DiaryItem>());
		}
		// -1 matches the userId that diaries written while logged out carry.
		long userId = GetLoginInfoHelper.isLogin(this) ? OauthUtil.getUserID(this) : -1;
		// A separate adapter is opened for this read and closed right after it.
		MyDataBaseAdapter db = new MyDataBaseAdapter(this);
		db.open();
		Cursor cursor = db.fetchDiaryByMonth(userId, year, month);
		while (cursor.moveToNext()) {
			DiaryItem item = new DiaryItem();
			item.rowId = cursor.getLong(cursor.getColumnIndex(MyDataBaseAdapter.KEY_ID));
			item.weather = cursor.getInt(cursor.getColumnIndex(MyDataBaseAdapter.KEY_WEATHER));
			item.summary = cursor.getString(cursor.getColumnIndex(MyDataBaseAdapter.KEY_SUMMARY));
			cal.setTimeInMillis(cursor.getLong(cursor
					.getColumnIndex(MyDataBaseAdapter.KEY_CREATEDATE)) * 1000);
			item.day = cal.get(Calendar.DAY_OF_MONTH);
			// Drops diaries dated after today in the current month, since no slot exists for them.
			if (item.day <= lastDay) {
				days.get(item.day - 1).add(item);
			}
		}
		cursor.close();
		db.close();

		List<DiaryItem> items = new ArrayList<DiaryItem>();
		// Walking from lastDay down puts the newest day first; each day's diaries keep the
		// cursor's order.
		for (int day = lastDay; day >= 1; day--) {
			if (days.get(day - 1).isEmpty()) {
				DiaryItem empty = new DiaryItem();
				empty.day = day;
				days.get(day - 1).add(empty);
			}
			items.addAll(days.get(day - 1));
		}
		// The list is replaced whole, then the view is told to redraw.
		mAdapter.items = items;
		mAdapter.notifyDataSetChanged();
	}

	/** One row: a diary, or a day without one (rowId -1). */
	static class DiaryItem {
		long rowId = -1;
		int day;
		int weather;
		String summary;
	}

	private class DiaryListAdapter extends BaseAdapter {
		List<DiaryItem> items = new ArrayList<DiaryItem>();

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			// Placeholder rows report -1.
			return items.get(position).rowId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(DiaryReviewActivity.this).inflate(
						R.layout.moments_diary_review_item, parent, false);
			}
			DiaryItem item = items.get(position);
			Calendar cal = Calendar.getInstance();
			cal.clear();
			// The row's weekday comes from the shown year and month combined with the row's day.
			cal.set(year, month - 1, item.day);
			((TextView) convertView.findViewById(R.id.tvDiaryDay)).setText(
					(item.day < 10 ? "0" : "") + item.day);
			((TextView) convertView.findViewById(R.id.tvDiaryWeek)).setText(
					CalendarUtil.getStrWeek(cal.get(Calendar.DAY_OF_WEEK), LanguageUtil.isEnglish()));
			ImageView ivWeather = (ImageView) convertView.findViewById(R.id.ivDiaryWeather);
			TextView tvSummary = (TextView) convertView.findViewById(R.id.tvDiarySummary);
			// Both branches set visibility and text because a recycled row may have shown the
			// other kind. INVISIBLE keeps the row's layout steady.
			if (item.rowId != -1) {
				ivWeather.setVisibility(View.VISIBLE);
				// The stored weather value goes through WeatherUtil to find the icon's position in
				// its id array.
				ivWeather.setImageResource(WeatherUtil.getWeatherIds()[WeatherUtil
						.getWeatherPosByIndex(item.weather)]);
				tvSummary.setText(item.summary);
			} else {
				ivWeather.setVisibility(View.INVISIBLE);
				tvSummary.setText(R.string.diary_review_no_diary);
			}
			return convertView;
		}
	}
}
