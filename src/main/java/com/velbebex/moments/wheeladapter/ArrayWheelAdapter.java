/*
 * Shows an array on a wheel: item i shows items[i].toString(), a null element shows as empty text,
 * and the count is the array's length, so the array itself must not be null.
 */
package com.velbebex.moments.wheeladapter;

import android.content.Context;

/**
 * Wheel adapter showing the items of an array, each as its toString().
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAlignAdapter {
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context, NO_RESOURCE, NO_RESOURCE);
		this.items = items;
	}

	@Override
	protected CharSequence getItemText(int index) {
		T item = items[index];
		return item == null ? "" : item.toString();
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}
}
