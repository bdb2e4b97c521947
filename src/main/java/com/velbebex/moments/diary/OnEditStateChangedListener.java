/*
 * Lets a caller switch an edit mode, optionally animated, and query it.
 */
package com.velbebex.moments.diary;

public interface OnEditStateChangedListener {

    public boolean onEditStateChange(boolean isEditState, boolean isAnimation);

    public boolean isEditState();
}
