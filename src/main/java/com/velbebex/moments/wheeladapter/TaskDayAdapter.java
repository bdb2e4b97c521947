/*
 * List adapter that shows each int of an array as a centered white TextView. The number is turned
 * into a label by its units digit, and each view takes that number as its id.
 */
package com.velbebex.moments.wheeladapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class TaskDayAdapter extends BaseAdapter{

	Activity mActivity;
	int[] day;
	
	public TaskDayAdapter(Activity activity, int[] day){
		this.mActivity = activity;
		this.day = day;
	}
	
	@Override
	public int getCount() {
		return day.length;
	}

	@Override
	public Object getItem(int position) {
		return day[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tvDay;
		if(convertView == null){
			tvDay = new TextView(mActivity);
			tvDay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
			tvDay.setTextColor(Color.WHITE);
			// setWidth and setHeight take pixels, while the text size above is in dip.
			tvDay.setWidth(190);
			tvDay.setHeight(75);
			tvDay.setGravity(Gravity.CENTER);
		} else {
			tvDay = (TextView) convertView;
		}
		// Recycled views keep their styling, so only the text and id are rewritten.
		tvDay.setText(getStrByNum(day[position]));
		tvDay.setId(day[position]);
		return tvDay;
	}

	private String getStrByNum(int dayNum){
		String ret =null;
		// The units digit picks the format: 30 gives "Test3", 21 gives "Week2 day1", and digits 4
		// to 9 leave ret null.
		int iUnit = dayNum%10; 
		switch(iUnit){
		case 0:
			ret = "Test"+dayNum/10;
			break;
		case 1:
		case 2:
		case 3:
			ret = "Week"+dayNum/10+" day"+(dayNum%10);
			break;
		}
		return ret;
	}

}
