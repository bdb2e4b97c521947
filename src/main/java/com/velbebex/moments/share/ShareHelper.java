/*
 * Prepares diaries for sharing and sends them by e-mail, as a rendered PDF, or to UMSnsService.
 * shareDiaryToZIP turns media tokens in a diary's text into file names and collects the files, and
 * it feeds both ZIPCompressShareDiary and writePDF. writePDF lays pages out with PdfWriter, which
 * renders each page to a JPEG bitmap. PdfWriter then writes a minimal PDF around those images, and
 * uses CountingStream to get the byte offsets for the cross-reference table.
 */
package com.velbebex.moments.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.widget.Toast;

import com.umeng.api.exp.UMSNSException;
import com.umeng.api.sns.UMSnsService;
import com.umeng.api.sns.UMSnsService.DataSendCallbackListener;
import com.umeng.api.sns.UMSnsService.RETURN_STATUS;
import com.umeng.api.sns.UMSnsService.SHARE_TO;
import com.velbebex.moments.R;
import com.velbebex.moments.diary.Diary;
import com.velbebex.moments.diary.DiaryHelper;
import com.velbebex.moments.diary.ShareEmailDiary;
import com.velbebex.moments.util.ImgUtil;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.LanguageUtil;
import com.velbebex.moments.util.WeatherUtil;
import com.velbebex.moments.util.ZIPCompress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 分享工具类: a diary sent by e-mail with its files zipped, written out as a PDF, or posted to
 * Sina or Tencent Weibo with a picture of the screen.
 */
public class ShareHelper {
	private static final String TAG = "ShareHelper";

	public static final int SHARE_TYPE_EMAIL = 1000;
	public static final int SHARE_TYPE_PDF = 1001;
	public static final int SHARE_TYPE_SINA = 1002;
	public static final int SHARE_TYPE_TENC = 1003;

	/**
	 * Group 1 is the lowercase kind and group 2 is the payload; the lazy match stops at the first
	 * closing "_moments]", so neighbouring tokens stay separate.
	 */
	private static final Pattern TOKEN = Pattern.compile("\\[moments_([a-z]+)_(.*?)_moments\\]");
	/** Tokens whose file goes with the diary; faces and emoji are only pictures of the text. */
	private static final String MEDIA_KINDS = "photo|paint|hand|map|record|music|video";
	/** Tokens whose file is a picture that a PDF page can show. */
	private static final String PICTURE_KINDS = "photo|paint|hand|map";
	/** An A4 page in PDF points, and its margin. */
	private static final int PAGE_WIDTH = 595;
	private static final int PAGE_HEIGHT = 842;
	private static final int MARGIN = 40;

	/**
	 * Gets a diary's text ready to share: every media token becomes "[file name]", faces and emoji
	 * are left out, and the files that are on the SD card are listed.
	 *
	 * @param text the diary's text, tokens and all
	 * @param forEmail true to list every media file; false to list only the pictures, for a PDF
	 * @return the diary to share, or null when there is no text
	 */
	public static ShareEmailDiary shareDiaryToZIP(Context context, String text, boolean forEmail) {
		if (text == null) {
			return null;
		}
		ShareEmailDiary diary = new ShareEmailDiary();
		StringBuffer content = new StringBuffer();
		Matcher m = TOKEN.matcher(text);
		while (m.find()) {
			String kind = m.group(1);
			String replacement = "";
			if (kind.matches(MEDIA_KINDS)) {
				// Only the part of the payload before the first "&@&" is taken as the file path.
				String path = m.group(2).split("&@&")[0];
				File file = new File(path);
				replacement = "[" + file.getName() + "]";
				// A token whose file is missing still shows its name in the text, but nothing is
				// attached; for example, "[moments_photo_/sdcard/a.jpg_moments]" becomes
				// "[a.jpg]", and the path is listed only if that file exists.
				if (file.isFile() && (forEmail || kind.matches(PICTURE_KINDS))) {
					diary.getShareDiaryList().add(path);
				}
			}
			// File names may contain "$" or "\", which appendReplacement would otherwise treat as
			// group references or escapes.
			m.appendReplacement(content, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(content);
		diary.setContent(content.toString());
		return diary;
	}

	/**
	 * Zips the diary's text, as diary.txt, and its files into one file of the share folder.
	 *
	 * @return the zip's path, or "" when it can't be written
	 */
	public static String ZIPCompressShareDiary(Context context, ShareEmailDiary diary) {
		// The temporary folder and the zip share a millisecond name, so shares made in different
		// milliseconds never collide.
		String name = "moments_" + Calendar.getInstance().getTimeInMillis();
		File dir = new File(IOUtil.getDiaryShareImgDir(), name);
		File zip = new File(IOUtil.getDiaryShareImgDir(), name + ".zip");
		try {
			dir.mkdirs();
			OutputStream out = new FileOutputStream(new File(dir, "diary.txt"));
			try {
				out.write(diary.getContent().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// Files are copied flat by name, and the first one that fails aborts the whole zip.
			for (String path : diary.getShareDiaryList()) {
				if (!IOUtil.saveResourceToSpecialDir(new FileInputStream(path), dir.getPath(),
						new File(path).getName())) {
					throw new IOException("can't copy " + path);
				}
			}
			ZIPCompress.zipFile(dir, zip);
			return zip.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "ZIPCompressShareDiary", e);
			zip.delete();
			return "";
		} finally {
			// The temporary folder is removed on success and failure alike; listFiles is null if
			// mkdirs did not create it.
			for (File file : dir.listFiles() == null ? new File[0] : dir.listFiles()) {
				file.delete();
			}
			dir.delete();
		}
	}

	/**
	 * Shares a diary.
	 *
	 * @param type SHARE_TYPE_EMAIL: an e-mail of text with path, the zip, attached, its chooser
	 *            started for result 1000; SHARE_TYPE_PDF: shareDiary and diary written to pdfPath
	 *            on the background picture path; SHARE_TYPE_SINA, SHARE_TYPE_TENC: text posted
	 *            with path, a picture of the screen
	 * @return whether it was sent on, or written
	 */
	public static boolean shareToWeibo(final Activity activity, int type, String path,
			String pdfPath, ShareEmailDiary shareDiary, Diary diary, String text) {
		switch (type) {
		case SHARE_TYPE_EMAIL:
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_email_subject));
			intent.putExtra(Intent.EXTRA_TEXT, text);
			// Without an attachment the intent goes out as plain text, so mail apps that cannot
			// take zip files are still offered.
			if (path != null) {
				intent.setType("application/zip");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			} else {
				intent.setType("text/plain");
			}
			try {
				// The request code is SHARE_TYPE_EMAIL, so the calling activity's onActivityResult
				// sees 1000.
				activity.startActivityForResult(Intent.createChooser(intent,
						activity.getString(R.string.share_email_subject)), SHARE_TYPE_EMAIL);
				return true;
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, R.string.no_email_client_rem_text, Toast.LENGTH_SHORT)
						.show();
				return false;
			}
		case SHARE_TYPE_PDF:
			List<ShareEmailDiary> shares = new ArrayList<ShareEmailDiary>();
			List<Diary> diaries = new ArrayList<Diary>();
			shares.add(shareDiary);
			diaries.add(diary);
			return writePDF(activity, path, pdfPath, shares, diaries);
		case SHARE_TYPE_SINA:
		case SHARE_TYPE_TENC:
			// The whole screenshot is read into memory; a missing or unreadable file returns false
			// before anything is sent.
			byte[] picture = readFile(path);
			if (picture == null) {
				return false;
			}
			DataSendCallbackListener listener = new DataSendCallbackListener() {
				public void onDataSendFinished(RETURN_STATUS returnStatus, SHARE_TO shareTo) {
					int message = R.string.moments_share_to_sina_or_tenc_result_failure_send;
					if (returnStatus == RETURN_STATUS.UPDATED) {
						message = R.string.moments_share_to_sina_or_tenc_result_succ;
					} else if (returnStatus == RETURN_STATUS.REPEATED) {
						message = R.string.moments_share_to_sina_or_tenc_result_failure_repeat_send;
					}
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				}

				public void onDataSendFailedWithException(UMSNSException e, SHARE_TO shareTo) {
					Toast.makeText(activity,
							R.string.moments_share_to_sina_or_tenc_result_failure_send,
							Toast.LENGTH_SHORT).show();
				}
			};
			if (type == SHARE_TYPE_SINA) {
				UMSnsService.shareToSina(activity, picture, text, listener);
			} else {
				UMSnsService.shareToTenc(activity, picture, text, listener);
			}
			// True only means the post was handed over; its outcome arrives later in the listener
			// as a toast.
			return true;
		default:
			return false;
		}
	}

	/**
	 * Writes diaries to one PDF, each from a new page: its date and weather, its text, then its
	 * pictures, on the background picture when there is one.
	 *
	 * @param shares each diary made ready by shareDiaryToZIP(context, text, false)
	 * @param diaries the same diaries, for their date and weather
	 */
	public static boolean writePDF(Context context, String bgImgPath, String pdfPath,
			List<ShareEmailDiary> shares, List<Diary> diaries) {
		// The background is decoded once and drawn onto every page; a missing file means plain
		// white pages.
		Bitmap bg = bgImgPath != null && new File(bgImgPath).isFile()
				? BitmapFactory.decodeFile(bgImgPath) : null;
		PdfWriter writer = new PdfWriter(bg);
		OutputStream out = null;
		try {
			for (int i = 0; i < shares.size(); i++) {
				// Every diary starts on a fresh page, and the page size for titles is 18 and for
				// the body 14.
				writer.newPage();
				writer.drawText(getPDFTitle(diaries.get(i)), 18);
				writer.drawText(shares.get(i).getContent(), 14);
				for (String path : shares.get(i).getShareDiaryList()) {
					// The width passed is 515 points, the space between the margins.
					writer.drawPicture(ImgUtil.getBitmapByPath(path, PAGE_WIDTH - 2 * MARGIN));
				}
			}
			// newPage stores only the page before it, so the last page must be stored here before
			// writing.
			writer.finishPage();
			new File(pdfPath).getParentFile().mkdirs();
			out = new FileOutputStream(pdfPath);
			writer.writeTo(out);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "writePDF " + pdfPath, e);
			// A failure removes the partial file, so the PDF folder never keeps a broken export.
			new File(pdfPath).delete();
			return false;
		} finally {
			close(out);
		}
	}

	private static String getPDFTitle(Diary diary) {
		if (diary == null) {
			return "";
		}
		boolean isEnglish = LanguageUtil.isEnglish();
		Calendar cal = Calendar.getInstance();
		// Creation dates are in seconds, hence the factor of 1000; a date of 0 leaves today's date
		// in the title.
		if (diary.getCreateDate() != 0) {
			cal.setTimeInMillis(diary.getCreateDate() * 1000);
		}
		String week = DiaryHelper.getDateForDetail(Calendar.DAY_OF_WEEK, cal, isEnglish);
		// Calendar months start at 0, so 1 is added for the title.
		return DiaryHelper.getTitle(-1, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH), week, isEnglish) + "  "
				+ WeatherUtil.getWeatherIndexStr(diary.getWeather(), isEnglish);
	}

	/**
	 * Lays text and pictures down A4 pages, top to bottom, starting a page when one is full. Each
	 * page is drawn on a bitmap and kept as a JPEG picture; writeTo makes the PDF of those pages.
	 */
	private static class PdfWriter {
		/**
		 * Finished pages as JPEG bytes, in order; the bitmaps themselves are freed as each page is
		 * stored.
		 */
		private final List<byte[]> pages = new ArrayList<byte[]>();
		private final Bitmap bg;
		private Bitmap page;
		private Canvas canvas;
		/**
		 * The top of the next free line on the current page, in points.
		 */
		private float y;

		PdfWriter(Bitmap bg) {
			this.bg = bg;
		}

		void newPage() {
			// Any open page is stored first, so calling newPage is also how a page gets finished.
			finishPage();
			page = Bitmap.createBitmap(PAGE_WIDTH, PAGE_HEIGHT, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(page);
			canvas.drawColor(Color.WHITE);
			if (bg != null) {
				canvas.drawBitmap(bg, null, new Rect(0, 0, PAGE_WIDTH, PAGE_HEIGHT), null);
			}
			y = MARGIN;
		}

		void finishPage() {
			if (page != null) {
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				// Quality 90 keeps the pages readable and much smaller than raw pixels; recycling
				// right away holds at most one page bitmap in memory.
				page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
				pages.add(jpeg.toByteArray());
				page.recycle();
				page = null;
			}
		}

		/**
		 * A PDF 1.4 file: the catalog, the page tree, then for each page its page, picture and
		 * content objects, the cross-reference table and the trailer.
		 */
		void writeTo(OutputStream target) throws IOException {
			CountingStream out = new CountingStream(target);
			List<Integer> offsets = new ArrayList<Integer>();
			out.print("%PDF-1.4\n");
			StringBuilder kids = new StringBuilder();
			for (int i = 0; i < pages.size(); i++) {
				// Each page uses three object numbers after the catalog (1) and page tree (2);
				// with two pages, the kids are "3 0 R 6 0 R".
				kids.append(3 + 3 * i).append(" 0 R ");
			}
			// Each offset is taken just before its object is printed and in object-number order,
			// because the table lists them by number from 1.
			offsets.add(out.count);
			out.print("1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj\n");
			offsets.add(out.count);
			out.print("2 0 obj <</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">> endobj\n");
			for (int i = 0; i < pages.size(); i++) {
				int n = 3 + 3 * i;
				byte[] jpeg = pages.get(i);
				// The content scales the unit image to the full page and draws it as /P, the name
				// given in the page's resources.
				String content = "q " + PAGE_WIDTH + " 0 0 " + PAGE_HEIGHT + " 0 0 cm /P Do Q";
				offsets.add(out.count);
				out.print(n + " 0 obj <</Type/Page/Parent 2 0 R/MediaBox[0 0 " + PAGE_WIDTH + " "
						+ PAGE_HEIGHT + "]/Resources<</XObject<</P " + (n + 1) + " 0 R>>>>/Contents "
						+ (n + 2) + " 0 R>> endobj\n");
				offsets.add(out.count);
				out.print((n + 1) + " 0 obj <</Type/XObject/Subtype/Image/Width " + PAGE_WIDTH
						+ "/Height " + PAGE_HEIGHT + "/ColorSpace/DeviceRGB/BitsPerComponent 8"
						+ "/Filter/DCTDecode/Length " + jpeg.length + ">> stream\n");
				out.write(jpeg);
				out.print("\nendstream endobj\n");
				offsets.add(out.count);
				out.print((n + 2) + " 0 obj <</Length " + content.length() + ">> stream\n" + content
						+ "\nendstream endobj\n");
			}
			int xref = out.count;
			// Every table entry is exactly 20 bytes, as the format requires; entry 0 is the free
			// head, so with two pages there are 8 objects and a size of 9.
			out.print("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
			for (int offset : offsets) {
				// Locale.US keeps the digits ASCII whatever the device language is, so the byte
				// counts stay right.
				out.print(String.format(Locale.US, "%010d 00000 n \n", offset));
			}
			out.print("trailer <</Size " + (offsets.size() + 1) + "/Root 1 0 R>>\nstartxref\n" + xref
					+ "\n%%EOF\n");
		}

		void drawText(String text, int size) {
			TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLACK);
			paint.setTextSize(size);
			// StaticLayout wraps the text to 515 points; each of its lines is then placed by hand
			// so that a page break can fall between any two lines.
			StaticLayout layout = new StaticLayout(text, paint, PAGE_WIDTH - 2 * MARGIN,
					Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
			for (int i = 0; i < layout.getLineCount(); i++) {
				float height = layout.getLineBottom(i) - layout.getLineTop(i);
				// A line that would cross the bottom margin, at 802, goes to a new page; a single
				// line is never split.
				if (y + height > PAGE_HEIGHT - MARGIN) {
					newPage();
				}
				String line = text.substring(layout.getLineStart(i), layout.getLineEnd(i));
				// The baseline is set relative to the line's top, and a trailing newline is
				// dropped before drawing.
				canvas.drawText(line.replace("\n", ""), MARGIN,
						y - layout.getLineTop(i) + layout.getLineBaseline(i), paint);
				y += height;
			}
			// A gap the size of the font follows each block, separating the title from the text.
			y += size;
		}

		void drawPicture(Bitmap picture) {
			if (picture == null) {
				return;
			}
			// A picture taller than the space between the margins, 762, is shrunk with its
			// proportions kept; for example, 515×1524 becomes 257×762 with integer division.
			int maxHeight = PAGE_HEIGHT - 2 * MARGIN;
			int width = picture.getWidth();
			int height = picture.getHeight();
			if (height > maxHeight) {
				width = width * maxHeight / height;
				height = maxHeight;
			}
			if (y + height > PAGE_HEIGHT - MARGIN) {
				newPage();
			}
			canvas.drawBitmap(picture, null, new Rect(MARGIN, (int) y, MARGIN + width,
					(int) y + height), null);
			// Half a margin of space follows each picture; the bitmap is freed here, so the caller
			// must not use it again.
			y += height + MARGIN / 2;
			picture.recycle();
		}
	}

	/** Counts the bytes written, for the PDF's cross-reference table. */
	private static class CountingStream {
		private final OutputStream out;
		/**
		 * Bytes written so far, which is the offset of the next object.
		 */
		int count;

		CountingStream(OutputStream out) {
			this.out = out;
		}

		void write(byte[] data) throws IOException {
			out.write(data);
			count += data.length;
		}

		void print(String text) throws IOException {
			// ASCII gives one byte per character, so the count matches what the PDF reader sees.
			write(text.getBytes("US-ASCII"));
		}
	}

	private static byte[] readFile(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		try {
			return IOUtil.readAll(new FileInputStream(path));
		} catch (IOException e) {
			Log.e(TAG, "readFile " + path, e);
			return null;
		}
	}

	/**
	 * A failed close is only logged, so it cannot replace the result that writePDF already chose.
	 */
	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Log.w(TAG, "close", e);
			}
		}
	}
}
