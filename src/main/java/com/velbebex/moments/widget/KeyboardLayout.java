/*
 * Detects the soft keyboard from changes in this layout's height. The first onSizeChanged records
 * the height and reports KEYBOARD_STATE_INIT. Later calls compare the height with the tallest seen
 * and report SHOW or HIDE to the listener.
 */
package com.velbebex.moments.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A screen's root layout that tells when the soft keyboard comes and goes: the window shrinks
 * when it shows and grows back when it hides.
 */
public class KeyboardLayout extends RelativeLayout {
	public static final int KEYBOARD_STATE_INIT = -1;
	public static final int KEYBOARD_STATE_HIDE = -2;
	public static final int KEYBOARD_STATE_SHOW = -3;
	/** A height change smaller than this is a bar, not the keyboard. */
	private static final int MIN_KEYBOARD_DP = 100;

	/**
	 * Told the keyboard's new state: KEYBOARD_STATE_SHOW, KEYBOARD_STATE_HIDE or
	 * KEYBOARD_STATE_INIT.
	 */
	public interface onKybdsChangeListener {
		public void onKeyBoardStateChange(int state);
	}

	private onKybdsChangeListener mListener;
	private boolean mHasInit = false;
	private boolean mHasKeybord = false;
	private int mHeight;

	public KeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnkbdStateListener(onKybdsChangeListener listener) {
		mListener = listener;
	}

	/**
	 * @return whether the soft keyboard is showing
	 */
	public boolean ismHasKeybord() {
		return mHasKeybord;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!mHasInit) {
			mHasInit = true;
			mHeight = h;
			notifyState(KEYBOARD_STATE_INIT);
			return;
		}
		// The tallest height is the baseline without the keyboard: at density 2 the threshold is
		// 200 px, so shrinking from 1800 to 1100 reports SHOW.
		mHeight = Math.max(mHeight, h);
		int min = (int) (MIN_KEYBOARD_DP * getResources().getDisplayMetrics().density);
		if (mHeight - h > min) {
			mHasKeybord = true;
			notifyState(KEYBOARD_STATE_SHOW);
		} else if (mHasKeybord) {
			mHasKeybord = false;
			notifyState(KEYBOARD_STATE_HIDE);
		}
	}

	private void notifyState(int state) {
		if (mListener != null) {
			mListener.onKeyBoardStateChange(state);
		}
	}
}
