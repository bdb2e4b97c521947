/*
 * Wheel adapter that lists days counted forward from a base Calendar, one item per day, in a
 * three-TextView layout. getItem clones the base, moves it forward by the item index, and fills
 * the weekday, day and month-day labels from CalendarUtil text. Item 0 is always shown as Today.
 * Each drawn day is also recorded by its label in dayList and calMap, so a chosen label can be
 * mapped back to a Calendar. The item count depends on whether the base year is a leap year, and
 * it is recomputed whenever setCalendar swaps the base.
 */
package com.velbebex.moments.wheeladapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbebex.moments.R;
import com.velbebex.moments.util.CalendarUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DayArrayAdapter extends AbstractWheelTextAlignAdapter {
	/**
	 * 364 days. getItemsCount adds 1 or 2 to reach 365 or 366 items.
	 */
	private final int daysCount = 52*7;
    private Calendar calendar;
    /**
     * Labels are kept in the order items were first drawn, not in date order. Entries from an
     * earlier base stay after setCalendar.
     */
    private List<String> dayList = new ArrayList<String>();
    private Map<String, Calendar> calMap = new HashMap<String, Calendar>();
    Context mContext;
    boolean isLeapYear = false;

    public List<String> getDayList(){
        return dayList;
    }
    public Map<String, Calendar> getCalMap(){
        return calMap;
    }
    public void setCalendar(Calendar cal){
        calendar = cal;
        setUpItemsCount();
    }
    public DayArrayAdapter(Context context, Calendar cal) {
        super(context, R.layout.time2_day, NO_RESOURCE);
        mContext = context;
        calendar = cal;
        setItemTextResource(new int[]{R.id.tvWeekDay,R.id.time2_monthday,R.id.tvMonthDay});
        setUpItemsCount();
    }

    private void setUpItemsCount(){
        int year = calendar.get(Calendar.YEAR);
        // Gregorian rule: 2024 and 2000 are leap years, but 1900 is not, since it divides by 100
        // and not by 400.
        if ((year % 4 == 0 && year % 100 != 0) || year % 400 ==0 ){
            isLeapYear = true;
        }
        else{
            isLeapYear = false;
        }
    }
    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        // Cloning keeps the shared base unchanged while this item is moved forward.
        Calendar cal = (Calendar) calendar.clone();

        // add carries into later months and years. Starting on Dec 30, index 2 gives Jan 1 of
        // the next year.
        cal.add(Calendar.DAY_OF_YEAR, index);

        View view = super.getItem(index, cachedView, parent);
        TextView tvWeekDay = (TextView) view.findViewById(R.id.tvWeekDay);
        tvWeekDay.setTextColor(Color.BLACK);
        TextView tvDay = (TextView) view.findViewById(R.id.time2_monthday);
        tvDay.setTextColor(Color.GRAY);
        TextView tvMonthDay = (TextView) view.findViewById(R.id.tvMonthDay);
        tvMonthDay.setTextColor(0xFF111111);
        DateFormat sdf=new SimpleDateFormat("MM月d日");
        String dateTime = sdf.format(cal.getTime());
        boolean isEnglish = !Locale.getDefault().getLanguage().equalsIgnoreCase("zh");//true是英文，false是中文

        String calStr=  CalendarUtil.getStrCalendar(cal, isEnglish);
        // A redrawn day is listed in dayList once. calMap keeps the latest Calendar for each text.
        if (!calMap.containsKey(calStr)) {
            dayList.add(calStr);
        }
        calMap.put(calStr, cal);
        if(isEnglish){
            // Index 0 counts as today, whatever date the base holds.
            if(index != 0){
                // Reading index [2] needs the label to split into three space-separated parts, or
                // an ArrayIndexOutOfBoundsException is thrown.
                tvWeekDay.setText(calStr.split(" ")[0]);
                tvDay.setText(calStr.split(" ")[1]);
                tvMonthDay.setText(calStr.split(" ")[2]);
                // Visibility, gravity and color are set in every branch because a cached view may
                // come from the Today row, which hides two labels and centers the third.
                tvWeekDay.setVisibility(View.VISIBLE);
                tvMonthDay.setVisibility(View.VISIBLE);
                tvDay.setGravity(Gravity.RIGHT);
                tvDay.setTextColor(Color.BLACK);
            }
            else{
                tvWeekDay.setText("");
                tvDay.setText("Today");
                tvMonthDay.setText("");
                tvWeekDay.setVisibility(View.GONE);
                tvMonthDay.setVisibility(View.GONE);
                tvDay.setTextColor(Color.BLUE);
                tvDay.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }
        else{
            if(index != 0){
                tvWeekDay.setText(calStr.split(" ")[0]);
                tvDay.setText(calStr.split(" ")[1]);
                tvWeekDay.setVisibility(View.VISIBLE);
                tvMonthDay.setVisibility(View.GONE);
                tvDay.setGravity(Gravity.RIGHT);
                tvDay.setTextColor(Color.BLACK);
            }
            else{
                tvWeekDay.setText("");
                tvDay.setText("今天");
                tvMonthDay.setText("");
                tvWeekDay.setVisibility(View.GONE);
                tvMonthDay.setVisibility(View.GONE);
                tvDay.setTextColor(Color.BLUE);
                tvDay.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }
        return view;
    }

    @Override
    public int getItemsCount() {
        // A 2024 base gives 364 + 2 = 366 items, and a 2023 base gives 365.
        return daysCount+(isLeapYear?2:1);
    }

    @Override
    protected CharSequence getItemText(int index) {
        // Labels are set directly on the views in getItem, so no item text is supplied.
        return "";
    }
}
