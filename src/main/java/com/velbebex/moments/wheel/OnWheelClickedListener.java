/*
 * Callback that receives a wheel and the index of the clicked item.
 */
package com.velbebex.moments.wheel;

public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
