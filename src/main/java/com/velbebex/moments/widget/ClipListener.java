package com.velbebex.moments.widget;

import android.text.SpannableStringBuilder;

/**
 * Told of text pasted into an EnterEditText, so that the media tokens in it become spans again.
 */
public interface ClipListener {

	/**
	 * @param text the pasted text, tokens and all
	 * @return the text to insert in its place
	 */
	public SpannableStringBuilder pasteMediaText(CharSequence text);
}
