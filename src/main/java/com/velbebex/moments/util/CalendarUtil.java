/*
 * Turns Calendar values and millisecond times into screen texts and counts whole days between
 * dates. Every "now" comes from Calendar.getInstance(), so the default time zone and clock decide
 * it. Day counts go through getEpochDay, which rebuilds a calendar's date at UTC midnight so that
 * each date maps to one whole day number. Texts go through format, which formats in the calendar's
 * own zone.
 */
package com.velbebex.moments.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期工具类: the date texts the screens show and the day arithmetic of the date wheel, the VIP
 * expiry and the diary groups. Months passed in as int are 1 to 12.
 */
public class CalendarUtil {
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus 1, so Sunday is 0 in both arrays.
	 */
	private static final String[] WEEK_EN = { "Sunday", "Monday", "Tuesday", "Wednesday",
			"Thursday", "Friday", "Saturday" };
	private static final String[] WEEK_CN = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五",
			"星期六" };

	/**
	 * The home page's date: "Monday, January 5, 2026" or "2026年1月5日 星期一".
	 */
	public static String getCurrentDate(boolean isEnglish) {
		Calendar cal = Calendar.getInstance();
		if (isEnglish) {
			return getStrWeek(cal.get(Calendar.DAY_OF_WEEK), true) + ", "
					+ format("MMMM d, yyyy", cal, Locale.ENGLISH);
		}
		return format("yyyy年M月d日", cal, Locale.CHINA) + " "
				+ getStrWeek(cal.get(Calendar.DAY_OF_WEEK), false);
	}

	/**
	 * One date wheel item, its parts split by spaces: "Mon Jan 5" in English (weekday, month,
	 * day), "周一 01月5日" in Chinese (weekday, date).
	 */
	public static String getStrCalendar(Calendar cal, boolean isEnglish) {
		if (isEnglish) {
			return format("EEE MMM d", cal, Locale.ENGLISH);
		}
		// For Monday, "星期一".substring(2) is "一", giving "周一".
		return "周" + WEEK_CN[cal.get(Calendar.DAY_OF_WEEK) - 1].substring(2) + " "
				+ format("MM月d日", cal, Locale.CHINA);
	}

	/**
	 * @param dayOfWeek Calendar.SUNDAY to Calendar.SATURDAY
	 * @return "Monday" or "星期一"
	 */
	public static String getStrWeek(int dayOfWeek, boolean isEnglish) {
		// The +7 keeps 0 in range: 0 maps to index 6, Saturday, and 1 (Sunday) maps to 0.
		return (isEnglish ? WEEK_EN : WEEK_CN)[(dayOfWeek - 1 + 7) % 7];
	}

	/**
	 * @return "09:05" for hour 9 (0 to 23) and minute 5
	 */
	public static String getCurrentHourAndMin(int hour, int min) {
		return String.format(Locale.US, "%02d:%02d", hour, min);
	}

	/**
	 * The full date and time: "Monday, January 5, 2026 9:05 PM" or "2026年1月5日 星期一 下午9:05".
	 * @param hour 0 to 23
	 * @param apm Calendar.AM or Calendar.PM
	 */
	public static String getNowDate(boolean isEnglish, int year, int month, int week, int day,
			int hour, int min, int apm) {
		// Hours 0 and 12 show as 12 and 13 as 1; the AM or PM part comes from apm, not from hour.
		int hour12 = hour % 12 == 0 ? 12 : hour % 12;
		String time = hour12 + ":" + (min < 10 ? "0" : "") + min;
		if (isEnglish) {
			Calendar cal = Calendar.getInstance();
			// Only the date fields change; the weekday text comes from week, not from this date.
			cal.set(year, month - 1, day);
			return getStrWeek(week, true) + ", " + format("MMMM d, yyyy", cal, Locale.ENGLISH) + " "
					+ time + (apm == Calendar.PM ? " PM" : " AM");
		}
		return year + "年" + month + "月" + day + "日 " + getStrWeek(week, false) + " "
				+ (apm == Calendar.PM ? "下午" : "上午") + time;
	}

	/**
	 * @param month 1 to 12
	 */
	public static boolean isCurrentDay(int year, int month, int day) {
		return isSameDay(Calendar.getInstance(), year, month, day);
	}

	/**
	 * @param month 1 to 12
	 * @return true when the date is yesterday
	 */
	public static boolean isLastDay(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -1);
		// add rolls across month and year ends, so on March 1 yesterday is the last day of
		// February.
		return isSameDay(cal, year, month, day);
	}

	/**
	 * @return the number of days between the two dates, whichever comes first; the time of day
	 *         is ignored
	 */
	public static int getDaysForTwoCal(Calendar one, Calendar other) {
		// Example: Jan 5 23:00 and Jan 6 01:00 give 1, though they are two hours apart.
		return (int) Math.abs(getEpochDay(one) - getEpochDay(other));
	}

	/**
	 * The diaries' group key: "2026-01" for any time in January 2026.
	 * @param millis the diary's time in milliseconds
	 */
	public static String getYearMonthForGroup(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		// Locale.US keeps the digits ASCII, so the keys compare and sort the same in every locale.
		return format("yyyy-MM", cal, Locale.US);
	}

	/**
	 * @param expireMillis the VIP expiry in milliseconds
	 * @return the days from today to the expiry day, 0 once it has passed
	 */
	public static int getDaysForVIPExpire(long expireMillis) {
		Calendar expire = Calendar.getInstance();
		expire.setTimeInMillis(expireMillis);
		long days = getEpochDay(expire) - getEpochDay(Calendar.getInstance());
		// An expiry tomorrow gives 1; today or earlier gives 0.
		return days > 0 ? (int) days : 0;
	}

	/**
	 * @return the days left in this month, today included: 1 on the month's last day
	 */
	public static int getDaysForCurrentMonth() {
		Calendar cal = Calendar.getInstance();
		// On January 30: 31 − 30 + 1 = 2.
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH) - cal.get(Calendar.DAY_OF_MONTH) + 1;
	}

	/**
	 * @return the sync time as "2026-01-05 21:07"
	 */
	public static String getSynTime(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		return format("yyyy-MM-dd HH:mm", cal, Locale.US);
	}

	private static boolean isSameDay(Calendar cal, int year, int month, int day) {
		// Calendar.MONTH counts from 0, hence the +1 against the 1-based month argument.
		return cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) + 1 == month
				&& cal.get(Calendar.DAY_OF_MONTH) == day;
	}

	/**
	 * Days since 1970-01-01 of the calendar's date, counted in UTC so that summer time can't
	 * shorten a day.
	 */
	private static long getEpochDay(Calendar cal) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear() zeroes the time fields, so the value is exactly midnight UTC and the division
		// leaves no remainder; 1970-01-02 gives 1.
		utc.clear();
		utc.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		return Math.floorDiv(utc.getTimeInMillis(), DAY_MILLIS);
	}

	private static String format(String pattern, Calendar cal, Locale locale) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
		// Formatting in the calendar's own zone makes the text match the fields that the calendar
		// holds.
		sdf.setTimeZone(cal.getTimeZone());
		return sdf.format(cal.getTime());
	}
}
