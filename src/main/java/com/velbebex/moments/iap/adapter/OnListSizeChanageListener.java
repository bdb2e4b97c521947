package com.velbebex.moments.iap.adapter;

/**
 * Told by a list of owned packs whether it holds any, so the screen shows the list or its hint.
 */
public interface OnListSizeChanageListener {

	void hasElement(boolean hasElement);
}
