/*
 * Exports the stored diaries as a PDF and checks both the file and the list screen that shows it.
 * Two diaries are written through MyDataBaseAdapter, and the activity is then built. Clicking the
 * export button should lead to a started activity whose data URI points at the new file. The test
 * polls for that activity, then reads the file's raw bytes. It also checks that the list row names
 * the file in the app's colours.
 */
package com.velbebex.moments.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velbebex.moments.R;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.diary.Diary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFShowActivityTest {

	@Test
	public void theDiariesAreWrittenAsAPdfAndShown() throws Exception {
		// The export writes to external storage, so storage must be reported as mounted before the
		// click.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MyDataBaseAdapter db = new MyDataBaseAdapter(RuntimeEnvironment.getApplication());
		db.open();
		for (String text : new String[] { "A walk by the river.", "Rain all day." }) {
			Diary diary = new Diary();
			diary.setContent(text);
			diary.setSummary(text);
			db.insertData(diary);
		}
		db.close();

		PDFShowActivity activity = Robolectric.buildActivity(PDFShowActivity.class).setup().get();
		activity.findViewById(R.id.btnExpPDF).performClick();
		Intent shown = null;
		// The export finishes some time after the click. Each pass sleeps 50 ms, runs what is
		// queued on the main looper and checks for a started activity, giving up after 100 passes
		// (about 5 s).
		for (int i = 0; i < 100 && shown == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			shown = shadowOf(activity).getNextStartedActivity();
		}

		assertEquals("application/pdf", shown.getType());
		File pdf = new File(shown.getData().getPath());
		// ISO-8859-1 maps each byte to exactly one char, so the binary parts of the PDF survive
		// the conversion and the string checks below still see the ASCII markers.
		String text = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
		assertTrue(text.startsWith("%PDF-1.4"));
		// In the PDF page tree, /Count is the number of pages, and here it equals the two diaries
		// inserted above.
		assertTrue(text.contains("/Count 2"));
		assertTrue(text.endsWith("%%EOF\n"));
		ListView list = (ListView) activity.findViewById(R.id.lvPdf);
		assertEquals(pdf.getName(), list.getAdapter().getItem(0));
		// on the app's background, in its dark text
		assertEquals(activity.getResources().getColor(R.color.setting_bg),
				((ColorDrawable) ((View) list.getParent()).getBackground()).getColor());
		// A null convertView makes the adapter build a new row, so the row's own text colour is
		// what gets checked.
		TextView row = (TextView) list.getAdapter().getView(0, null, list);
		assertEquals(activity.getResources().getColor(R.color.setting_title_text), row.getCurrentTextColor());
	}
}
