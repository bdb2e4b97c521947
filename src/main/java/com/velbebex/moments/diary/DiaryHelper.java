/*
 * Gives the diary screen static helpers for font colour names, the date its wheels show, titles
 * and date text, and list summaries. setCurrentDate and getCurrentSaveDate work as a pair over the
 * "currentDate" preferences. The first writes only the parts it is given; the second fills any
 * part never written with the current time. Every month parameter runs 1 to 12 while Calendar
 * counts from 0, so each method converts at its edge.
 */
package com.velbebex.moments.diary;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The diary screen's date, summary and colour helpers. The date that the screen's wheels show is
 * kept in the SharedPreferences "currentDate" (year, month 1 to 12, day, week, hour 0 to 23, min,
 * apm), which NewDiaryActivity.getCurrentDateTime reads too.
 */
public class DiaryHelper {

    private static final String CURRENT_DATE = "currentDate";
    /** The colours of the font colour strip, each a colour and a drawable resource. */
    private static final int SPAN_COLOR_COUNT = 12;
    private static final int SUMMARY_LENGTH = 60;

    /**
     * Builds a new list from "color_01" to "color_12" on every call, so callers may change it
     * freely.
     */
    public static List<String> getSpanColorArray() {
        List<String> colors = new ArrayList<String>();
        for (int i = 1; i <= SPAN_COLOR_COUNT; i++) {
            colors.add(String.format(Locale.US, "color_%02d", i));
        }
        return colors;
    }

    /**
     * @return the colour's place in getSpanColorArray, 0 for an unknown name
     */
    public static int getColorPosByName(String colorName) {
        // indexOf gives -1 for an unknown or null name, and max turns that into 0, the first
        // colour.
        return Math.max(0, getSpanColorArray().indexOf(colorName));
    }

    /**
     * Saves the date and time that the screen shows; -1 leaves that part as it was.
     *
     * @param month 1 to 12
     * @param hour 0 to 24, where 24 (12 PM on the wheel) is shown and kept as 00
     */
    public static void setCurrentDate(Context context, int year, int month, int day, int week,
            int hour, int min, int apm) {
        SharedPreferences.Editor editor = context.getSharedPreferences(CURRENT_DATE,
                Context.MODE_PRIVATE).edit();
        putIfSet(editor, "year", year);
        putIfSet(editor, "month", month);
        putIfSet(editor, "day", day);
        putIfSet(editor, "week", week);
        // Example: 24 becomes 0 and 13 stays 13. -1 passes through untouched, so the saved hour is
        // kept.
        putIfSet(editor, "hour", hour == -1 ? -1 : hour % 24);
        putIfSet(editor, "min", min);
        putIfSet(editor, "apm", apm);
        // commit writes synchronously, so getCurrentSaveDate sees the new values at once.
        editor.commit();
    }

    /**
     * @return the saved date and time in milliseconds, now for the parts never saved
     */
    public static long getCurrentSaveDate(Context context) {
        SharedPreferences sp = context.getSharedPreferences(CURRENT_DATE, Context.MODE_PRIVATE);
        Calendar cal = Calendar.getInstance();
        // Each part defaults to its current value. The saved month is 1 to 12, hence the -1.
        // Seconds are set to 0 here and milliseconds next, so the result falls on a whole minute.
        cal.set(sp.getInt("year", cal.get(Calendar.YEAR)),
                sp.getInt("month", cal.get(Calendar.MONTH) + 1) - 1,
                sp.getInt("day", cal.get(Calendar.DAY_OF_MONTH)),
                sp.getInt("hour", cal.get(Calendar.HOUR_OF_DAY)),
                sp.getInt("min", cal.get(Calendar.MINUTE)), 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * @param month 1 to 12
     */
    public static boolean isToday(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) + 1 == month
                && cal.get(Calendar.DAY_OF_MONTH) == day;
    }

    /**
     * A new diary for a day is dated that day at the current time of day. The date wheel reaches
     * back years years, so an earlier day is moved to the wheel's first day.
     *
     * @param month 1 to 12
     * @return milliseconds
     */
    public static long getCreateDateForNewDiary(int years, int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // Taken before cal's date is changed, so first is this exact moment years years ago.
        Calendar first = (Calendar) cal.clone();
        first.add(Calendar.YEAR, -years);
        // Setting only the date keeps cal at the current time of day.
        cal.set(year, month - 1, day);
        // Example: with years 2, a day three years back yields first, which is today's date two
        // years ago at this moment.
        return Math.max(cal.getTimeInMillis(), first.getTimeInMillis());
    }

    /**
     * @param field Calendar.DAY_OF_WEEK for the week day's name, Calendar.HOUR_OF_DAY for the time
     *            as "HH:mm", any other field for its number
     */
    public static String getDateForDetail(int field, Calendar cal, boolean isEnglish) {
        if (field == Calendar.DAY_OF_WEEK) {
            return format("EEEE", cal, isEnglish);
        } else if (field == Calendar.HOUR_OF_DAY) {
            return format("HH:mm", cal, isEnglish);
        }
        return String.valueOf(cal.get(field));
    }

    /**
     * @param type 0 for today, whatever the date given; -1 for the date given (month 1 to 12)
     */
    public static String getTitle(int type, int year, int month, int day, String weekStr,
            boolean isEnglish) {
        Calendar cal = Calendar.getInstance();
        // type 0 keeps today; any other value sets the given date.
        if (type != 0) {
            cal.set(year, month - 1, day);
        }
        if (isEnglish) {
            return weekStr + ", " + format("MMMM d, yyyy", cal, true);
        }
        // The Chinese title puts the week name after the date, while the English title puts it
        // before.
        return format("yyyy年M月d日", cal, false) + " " + weekStr;
    }

    /**
     * The list's summary: the text without its media and emoji tokens, at most SUMMARY_LENGTH
     * characters.
     */
    public static String getSummaryForDiary(Context context, String content) {
        if (content == null) {
            return "";
        }
        // The lazy .*? stops at the first "_moments]", so adjacent tokens are removed one by one,
        // not along with the text between them. Example: "Hi [moments_photo_a.jpg_moments] there"
        // becomes "Hi  there". The inner double space stays because trim only cuts the ends.
        String text = content.replaceAll("\\[moments_[a-z]+_.*?_moments\\]", "").trim();
        return text.length() > SUMMARY_LENGTH ? text.substring(0, SUMMARY_LENGTH) : text;
    }

    private static void putIfSet(SharedPreferences.Editor editor, String key, int value) {
        // -1 means "not given", so -1 itself can never be stored.
        if (value != -1) {
            editor.putInt(key, value);
        }
    }

    private static String format(String pattern, Calendar cal, boolean isEnglish) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, isEnglish ? Locale.ENGLISH
                : Locale.CHINESE);
        // The formatter uses the calendar's time zone, so the text matches the fields the calendar
        // holds.
        sdf.setTimeZone(cal.getTimeZone());
        return sdf.format(cal.getTime());
    }
}
