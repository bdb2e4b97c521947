/*
 * Takes over the paste action when a ClipListener is set. The first clipboard item is coerced to
 * text, handed to the listener, and the result replaces the selection. Other menu actions, and
 * pastes with no listener, go to EditText.
 */
package com.velbebex.moments.widget;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The diary's text field. Its text is a SpannableStringBuilder, and a paste hands the clipboard's
 * text to the ClipListener, which gives back the media tokens as image spans.
 */
public class EnterEditText extends EditText {
	private ClipListener mClipListener;

	public EnterEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setClipListener(ClipListener listener) {
		mClipListener = listener;
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		if (id == android.R.id.paste && mClipListener != null) {
			ClipboardManager cm = (ClipboardManager) getContext().getSystemService(
					Context.CLIPBOARD_SERVICE);
			CharSequence text = cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0
					? cm.getPrimaryClip().getItemAt(0).coerceToText(getContext()) : null;
			// An empty clipboard changes nothing and reports the action as not handled.
			if (text == null || text.length() == 0) {
				return false;
			}
			Editable content = getText();
			// The selection ends may come in either order, and are -1 when there is no selection,
			// so both are ordered and floored at 0.
			int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
			int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
			CharSequence media = mClipListener.pasteMediaText(text);
			content.replace(start, end, media);
			// Puts the cursor after the inserted text, capped at the new length.
			setSelection(Math.min(start + media.length(), content.length()));
			return true;
		}
		return super.onTextContextMenuItem(id);
	}
}
