package com.velbebex.moments.wheeladapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel view 适配器接口
 */
public interface WheelViewAdapter {
	
	/**
	 * 返回adapter中item的个数
	 * @return the items 的个数.
	 */
	int getItemsCount();
	
	/**
	 * 在adapter中每个item返回一个view
	 * @param index the item index
	 * @param convertView视图存储中的视图
	 * @param parent parent 视图
	 * @return the wheel视图
	 */
	View getItem(int index, View convertView, ViewGroup parent);
	
	/**
	 * 返回一个空view作为item view
	 * @param convertView the old view to reuse if possible	
	 * @param parent the parent that this view will eventually be attached to
	 * @return the empty item view (can't be null)
	 */
	View getEmptyItem(View convertView, ViewGroup parent);
	
	
	/**
	 * Register an observer that is called when changes happen to the data used by this adapter.
	 * @param observer the object that gets notified only when data changes.
	 */
	void registerDataSetObserver(DataSetObserver observer);
	
	/**
	 * Unregister an observer that has previously been registered via
	 * {@link #registerDataSetObserver(DataSetObserver) registerDataSetObserver(DataSetObserver)}.
	 * @param observer the object to unregister.
	 */
	void unregisterDataSetObserver(DataSetObserver observer);
}
