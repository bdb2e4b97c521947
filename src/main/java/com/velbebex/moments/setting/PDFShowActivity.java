/*
 * Lists the exported diary PDFs and exports a new one on a worker thread. exportPDF shows a wait
 * dialog and starts a thread that calls writeDiaries. That method reads the user's diaries from
 * the database and renders them through ShareHelper, then posts the resulting path or null to
 * mHandler. The handler runs on the main thread, dismisses the dialog, refreshes the list, and
 * opens the new file on success.
 */
package com.velbebex.moments.setting;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.diary.Diary;
import com.velbebex.moments.diary.ShareEmailDiary;
import com.velbebex.moments.diary.ShareWaitDialog;
import com.velbebex.moments.share.ShareHelper;
import com.velbebex.moments.util.IOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * 导出PDF: the PDF files that the diaries were written to, newest first. The export button
 * writes every diary of the user to a new file and opens it; a file tapped is opened too.
 */
@SuppressLint("HandlerLeak")
public class PDFShowActivity extends BaseActivity {

	Button btnBack, btnExpPDF;
	ListView lvPdf;
	ArrayAdapter<String> mAdapter;
	ShareWaitDialog waitDialog;

	/** Told by the export thread the path written, or null when it failed. */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog may already be gone, for example if it was dismissed while the thread
			// ran, so it is checked before dismissing.
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			// The list is reloaded even on failure, because writePDF may have removed a partial
			// file.
			loadPdfList();
			if (msg.obj == null) {
				Toast.makeText(PDFShowActivity.this, R.string.share_pdf_rem_failure,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(PDFShowActivity.this, R.string.share_pdf_rem_suc,
						Toast.LENGTH_SHORT).show();
				openPdf((String) msg.obj);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moments_pdf_show);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnExpPDF = (Button) findViewById(R.id.btnExpPDF);
		lvPdf = (ListView) findViewById(R.id.lvPdf);
		mAdapter = new ArrayAdapter<String>(this, R.layout.moments_setting_help_title_list_view_item, R.id.tvTitle);
		lvPdf.setAdapter(mAdapter);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btnExpPDF.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exportPDF();
			}
		});
		lvPdf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list holds bare file names, so the folder path is added back before opening.
				openPdf(IOUtil.getDiarySharePDFDir() + File.separator + mAdapter.getItem(position));
			}
		});
		loadPdfList();
	}

	private void exportPDF() {
		// Without external storage there is nowhere to write, so no thread is started.
		if (!IOUtil.existSDCard()) {
			Toast.makeText(this, R.string.sdcardRem, Toast.LENGTH_SHORT).show();
			return;
		}
		waitDialog = new ShareWaitDialog(this);
		waitDialog.setMessage(getString(R.string.share_pdf_rem_title));
		waitDialog.show();
		new Thread() {
			public void run() {
				// writeDiaries does database and file work, so it runs off the main thread; only
				// its result crosses back, through the handler.
				mHandler.obtainMessage(0, writeDiaries()).sendToTarget();
			}
		}.start();
	}

	/**
	 * @return the PDF the user's diaries were written to, or null when there was none to write or
	 *         it failed
	 */
	private String writeDiaries() {
		List<ShareEmailDiary> shares = new ArrayList<ShareEmailDiary>();
		List<Diary> diaries = new ArrayList<Diary>();
		// A user who is not logged in is looked up with id -1.
		long userId = GetLoginInfoHelper.isLogin(this) ? OauthUtil.getUserID(this) : -1;
		MyDataBaseAdapter db = new MyDataBaseAdapter(this);
		db.open();
		Cursor cursor = db.fetchDiaryForUser(userId);
		while (cursor.moveToNext()) {
			Diary diary = new Diary();
			diary.setContent(cursor.getString(cursor.getColumnIndex(MyDataBaseAdapter.KEY_CONTENT)));
			diary.setCreateDate(cursor.getLong(cursor
					.getColumnIndex(MyDataBaseAdapter.KEY_CREATEDATE)));
			diary.setWeather(cursor.getInt(cursor.getColumnIndex(MyDataBaseAdapter.KEY_WEATHER)));
			diaries.add(diary);
			// Each diary goes into both lists at the same index, and writePDF pairs them by that
			// index for title and body; false keeps only picture files.
			shares.add(ShareHelper.shareDiaryToZIP(this, diary.getContent(), false));
		}
		cursor.close();
		db.close();
		// The name carries the current milliseconds, which keeps each export a new file and lets
		// loadPdfList sort by name.
		String pdfPath = IOUtil.getDiarySharePDFDir() + File.separator + "moments_"
				+ Calendar.getInstance().getTimeInMillis() + ".pdf";
		// With no diaries, nothing is written and null comes back, which the handler reports as a
		// failure.
		if (diaries.isEmpty()
				|| !ShareHelper.writePDF(this, IOUtil.getPDFBgImgPath(), pdfPath, shares, diaries)) {
			return null;
		}
		return pdfPath;
	}

	/**
	 * Lists the PDF folder's files, newest first: their names hold the time they were written.
	 */
	private void loadPdfList() {
		// File.list() gives null when the folder does not exist yet, and that is treated as an
		// empty folder.
		String[] names = new File(IOUtil.getDiarySharePDFDir()).list();
		List<String> pdfs = new ArrayList<String>();
		for (String name : names == null ? new String[0] : names) {
			if (name.endsWith(".pdf")) {
				pdfs.add(name);
			}
		}
		// Reverse string order puts larger millisecond stamps first, which is newest first as long
		// as the stamps have the same number of digits.
		Collections.sort(pdfs, Collections.reverseOrder());
		mAdapter.clear();
		for (String name : pdfs) {
			mAdapter.add(name);
		}
	}

	private void openPdf(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A file Uri with the PDF type lets any installed viewer take it; if none is installed, a
		// toast is shown instead of a crash.
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/pdf");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.pdf_show_no_viewer, Toast.LENGTH_SHORT).show();
		}
	}
}
