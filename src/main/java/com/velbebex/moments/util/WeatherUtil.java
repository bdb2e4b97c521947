/*
 * Converts between the three forms of a weather: the name the forecast sends, the stored index,
 * and the picker position with its icon. Out-of-range values fall back to Sunny or index 0. It
 * also keeps one record in the "weather_info" preferences: the time of the last fetch and the
 * weather then. saveWeatherInfo writes that record, getWeatherInfo reads it back as an array, and
 * isPassTwoHours and getWeatherForDate decide from that array whether to refetch and whether the
 * saved weather belongs to a given day.
 */
package com.velbebex.moments.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.velbebex.moments.R;

import java.util.Calendar;

/**
 * 天气工具类. A weather is kept by its index (0 Sunny, 1 Rain, 2 Cloudy, 3 Snow, 4 Windy,
 * 5 Thunder), which diaries store; the weather picker shows the icons weather_1 to weather_6 in
 * that order, so an index has a position in the picker too. The last weather fetched is saved
 * with its date and time.
 */
public class WeatherUtil {
	private static final String WEATHER_INFO = "weather_info";
	/**
	 * The order of these keys fixes the layout of the array that getWeatherInfo returns: [0] year
	 * to [5] index.
	 */
	private static final String[] KEYS = { "year", "month", "day", "hour", "minute", "index" };
	private static final long TWO_HOURS_MILLIS = 2L * 60 * 60 * 1000;

	private static final String[] NAMES = { "Sunny", "Rain", "Cloudy", "Snow", "Windy", "Thunder" };
	private static final String[] NAMES_CN = { "晴", "雨", "多云", "雪", "风", "雷阵雨" };
	/** Picker position of each index. */
	private static final int[] POSITIONS = { 1, 4, 2, 5, 0, 3 };
	/** Index of each picker position. */
	private static final int[] INDEXES = { 4, 0, 2, 5, 1, 3 };

	/**
	 * @return the picker's icons, by position
	 */
	public static int[] getWeatherIds() {
		// A new array is made on each call, so callers may change it freely.
		return new int[] { R.drawable.weather_1, R.drawable.weather_2, R.drawable.weather_3,
				R.drawable.weather_4, R.drawable.weather_5, R.drawable.weather_6 };
	}

	/**
	 * @param icon a weather name as the weather text service sends it, case ignored
	 * @return its index, or -1 for a name that isn't known
	 */
	public static int getWeatherIndex(String icon) {
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equalsIgnoreCase(icon)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the icon of the named weather; Sunny's icon for a name that isn't known
	 */
	public static int getWeatherResIDByName(String icon) {
		// The name is looked up as an index, then a picker position, then an icon. For example,
		// "rain" gives index 1, position 4, and the weather_5 icon. An unknown name gives -1,
		// which valid turns into 0, which gives position 1 and the weather_2 icon.
		return getWeatherIds()[getWeatherPosByIndex(getWeatherIndex(icon))];
	}

	/**
	 * @return the weather's name; Sunny's for an index out of range
	 */
	public static String getWeatherIndexStr(int index, boolean isEnglish) {
		return (isEnglish ? NAMES : NAMES_CN)[valid(index)];
	}

	/**
	 * @return the picker position of the weather; Sunny's for an index out of range
	 */
	public static int getWeatherPosByIndex(int index) {
		return POSITIONS[valid(index)];
	}

	/**
	 * @return the picker position whose icon shows the weather, as getWeatherPosByIndex: use it
	 *         as getWeatherIds()[getWeatherDesByIndex(index)]
	 */
	public static int getWeatherDesByIndex(int index) {
		return getWeatherPosByIndex(index);
	}

	/**
	 * @return the weather index at the picker position; 0 for a position out of range
	 */
	public static int getWeatherIndexByPos(int pos) {
		// INDEXES is the inverse of POSITIONS. Position 4 gives index 1, and POSITIONS[1] gives
		// position 4 back.
		return pos >= 0 && pos < INDEXES.length ? INDEXES[pos] : 0;
	}

	/**
	 * Saves the weather fetched now.
	 * @param month Calendar.MONTH, 0 to 11
	 */
	public static void saveWeatherInfo(Context context, int year, int month, int day, int hour,
			int minute, int index) {
		int[] values = { year, month, day, hour, minute, index };
		SharedPreferences.Editor editor = getPrefs(context).edit();
		for (int i = 0; i < KEYS.length; i++) {
			editor.putInt(KEYS[i], values[i]);
		}
		// commit writes to disk before returning, so a getWeatherInfo that follows sees the new
		// values.
		editor.commit();
	}

	/**
	 * @return year, month (0 to 11), day, hour, minute and weather index of the last save; all -1
	 *         when nothing is saved
	 */
	public static int[] getWeatherInfo(Context context) {
		SharedPreferences sp = getPrefs(context);
		int[] values = new int[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			// Each key that was never saved reads as -1, so -1 in slot 0 marks an empty record.
			values[i] = sp.getInt(KEYS[i], -1);
		}
		return values;
	}

	/**
	 * @param info as getWeatherInfo gives it
	 * @return true when the weather should be fetched again: nothing saved, saved two hours ago
	 *         or more, or saved at a time still to come (the clock was changed)
	 */
	public static boolean isPassTwoHours(int[] info) {
		// Only the first five slots (the time) are read here, so a record without its weather slot
		// still works.
		if (info == null || info.length < 5 || info[0] < 0) {
			return true;
		}
		Calendar saved = Calendar.getInstance();
		// clear zeroes the seconds and milliseconds, so a save made at 10:30 counts from exactly
		// 10:30:00.000.
		saved.clear();
		saved.set(info[0], info[1], info[2], info[3], info[4]);
		long age = Calendar.getInstance().getTimeInMillis() - saved.getTimeInMillis();
		// A save at 10:30 checked at 12:29 has an age of 1 h 59 min and is kept. At 12:30 the age
		// reaches two hours and the weather is fetched again.
		return age < 0 || age >= TWO_HOURS_MILLIS;
	}

	/**
	 * @param month 1 to 12; -1 for year, month and day means today
	 * @return the weather index saved on that day, or -1
	 */
	public static int getWeatherForDate(Context context, int year, int month, int day) {
		if (year == -1 && month == -1 && day == -1) {
			Calendar today = Calendar.getInstance();
			year = today.get(Calendar.YEAR);
			// Calendar months start at 0, so 1 is added to keep this method's month in the range 1
			// to 12.
			month = today.get(Calendar.MONTH) + 1;
			day = today.get(Calendar.DAY_OF_MONTH);
		}
		int[] info = getWeatherInfo(context);
		// The saved month is 0-based, so month - 1 is compared. A save made in March holds 2 and
		// matches month 3.
		if (info[0] == year && info[1] == month - 1 && info[2] == day) {
			return info[5];
		}
		return -1;
	}

	private static int valid(int index) {
		// Any index outside 0 to 5, including the -1 from an unknown name, is treated as Sunny.
		return index >= 0 && index < NAMES.length ? index : 0;
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(WEATHER_INFO, Context.MODE_PRIVATE);
	}
}
