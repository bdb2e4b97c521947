package com.velbebex.moments.wheeladapter;

/**
 * Text wheel adapter. getItem may return null for an index.
 */
public interface WheelAdapter {
	
	/**
	 * Returns count of wheel items
	 * @return the count of wheel items
	 */
	int getItemsCount();
	
	/**
	 * Returns wheel item by index
	 * @param index the item index
	 * @return the wheel item text or null
	 */
	String getItem(int index);
	
	/**
	 * Returns maximum length of wheel item
	 * @return the maximum length of wheel item
	 */
	int getMaximumLength();
}
