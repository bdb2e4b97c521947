/*
 * Wheel adapter that lists 100000 days forward from a base Calendar in a three-TextView layout.
 * getItem clones the base, advances it by the index, writes CalendarUtil text into the labels, and
 * records the label in dayList and calMap for later lookup of a chosen day. The Today label goes
 * to any item whose date CalendarUtil.isCurrentDay accepts, whatever its index. setCalendar
 * replaces the base and recomputes the leap flag, which adds one or two items to the count.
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

public class DayArrayForMAXAdapter extends AbstractWheelTextAlignAdapter {
    /**
     * About 273 years of days. getItemsCount adds 1 or 2 more.
     */
    private final int daysCount = 100000;
    private Calendar calendar;
    private List<String> dayList = new ArrayList<String>();
    /**
     * Maps each drawn label to the Calendar it was built from. Redrawing the same day replaces the
     * value with a new clone but keeps a single dayList entry.
     */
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
    public DayArrayForMAXAdapter(Context context, Calendar cal) {
        super(context, R.layout.time2_day, NO_RESOURCE);
        mContext = context;
        calendar = cal;
        setItemTextResource(new int[]{R.id.tvWeekDay,R.id.time2_monthday,R.id.tvMonthDay});
        setUpItemsCount();
    }

    private void setUpItemsCount(){
        int year = calendar.get(Calendar.YEAR);
        if ((year % 4 == 0 && year % 100 != 0) || year % 400 ==0 ){
            isLeapYear = true;
        }
        else{
            isLeapYear = false;
        }
    }
    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        // Cloning ensures that adding the index never moves the shared base.
        Calendar cal = (Calendar) calendar.clone();

        // DAY_OF_YEAR arithmetic rolls into later months and years: a base of 28 Feb 2023 at index
        // 1 gives 1 Mar 2023.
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
            // Calendar.MONTH is zero-based, so March arrives as 2 and is passed as 3. If the base
            // is not today, index 0 gets a normal label.
            if(!CalendarUtil.isCurrentDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH))){
                tvWeekDay.setText(calStr.split(" ")[0]);
                tvDay.setText(calStr.split(" ")[1]);
                // The English label must split into at least three space-separated parts, or [2]
                // throws ArrayIndexOutOfBoundsException.
                tvMonthDay.setText(calStr.split(" ")[2]);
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
                // Each branch resets visibility, gravity and color because a cached view may
                // arrive styled as the Today row or as a normal day.
                tvDay.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }
        else{
            if(!CalendarUtil.isCurrentDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH))){
                tvWeekDay.setText(calStr.split(" ")[0]);
                tvDay.setText(calStr.split(" ")[1]);
                tvWeekDay.setVisibility(View.VISIBLE);
                // The Chinese layout uses two labels, so the third is hidden even though a
                // recycled view may have shown it.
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
        // A 2024 base gives 100000 + 2 = 100002 items, and a 2023 base gives 100001.
        return daysCount+(isLeapYear?2:1);
    }

    @Override
    protected CharSequence getItemText(int index) {
        // Empty text, since getItem sets the labels on the views itself.
        return "";
    }
}
