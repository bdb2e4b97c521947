/*
 * Reuses PaintEditActivity's open, draw and save flow and changes only its three hooks: the extra
 * key, the save folder and the pen setup. The pen setup hides the colour bar, so the pen stays
 * black at width 5.
 */
package com.velbebex.moments.paint;

import android.graphics.Color;
import android.view.View;

import com.velbebex.moments.R;
import com.velbebex.moments.util.IOUtil;

/**
 * Handwriting: a black pen on a clear canvas, so the words sit on the diary's paper. A writing
 * given as "handUri" is opened to go on with; a new one is saved in the folder where the diary
 * looks for handwritings, and the PNG's path comes back as "handUri".
 */
public class HandWritingEditActivity extends PaintEditActivity {

	@Override
	protected String getUriKey() {
		return "handUri";
	}

	@Override
	protected String getSaveDir() {
		return IOUtil.getRecordOrMusicSaveDir();
	}

	@Override
	protected void initPen() {
		findViewById(R.id.paintColorBar).setVisibility(View.GONE);
		paintView.setCanvasColor(Color.TRANSPARENT);
		paintView.setPenColor(Color.BLACK);
		paintView.setPenWidth(5);
	}
}
