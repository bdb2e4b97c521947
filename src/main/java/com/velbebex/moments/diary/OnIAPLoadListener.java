/*
 * Reports, for an item type code, whether its loaded list is empty.
 */
package com.velbebex.moments.diary;

public interface OnIAPLoadListener {

    public void onIAPLoad(int itemType, boolean isEmpty);
}
