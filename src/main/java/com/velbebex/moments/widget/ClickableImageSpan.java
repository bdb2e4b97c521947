/*
 * Converts diary text into a SpannableStringBuilder whose tokens are drawn as pictures.
 * findAndSetImageSpanStringForReview scans the text with TOKEN, copies the plain text between
 * matches, and sends each token by kind to getImageSpanString for faces and emoji or to the
 * clickable builders for media. Each builder picks a drawable, asks the AsynLoadDiaryResource
 * through loadResource for any file not on disk, and ends in setSpans, which lays the spans over
 * the token's own characters. The MediaClickSpan on media tokens starts the matching screen from
 * mContext, which must be an Activity for taps to work.
 */
package com.velbebex.moments.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velbebex.moments.R;
import com.velbebex.moments.diary.AsynLoadDiaryResource;
import com.velbebex.moments.diary.OnEditStateChangedListener;
import com.velbebex.moments.diary.RichMediaMapShowActivity;
import com.velbebex.moments.media.PlayActivity;
import com.velbebex.moments.paint.HandWritingEditActivity;
import com.velbebex.moments.paint.PaintEditActivity;
import com.velbebex.moments.photo.PhotoCheckActivity;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.ImgUtil;
import com.velbebex.moments.util.StringUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the pictures that stand for the tokens of a diary's text, as
 * "[moments_&lt;kind&gt;_&lt;uri&gt;_moments]": the token stays the text, an ImageSpan shows it,
 * and media tokens get a ClickableSpan that opens them while the diary is read. A file that isn't
 * on the SD card is shown by a placeholder and asked of the AsynLoadDiaryResource.
 */
public class ClickableImageSpan {
	private static final String TAG = "ClickableImageSpan";
	/**
	 * The lazy (.*?) ends a token at the first following "_moments]", so two tokens in one line
	 * stay apart; group 1 is the kind and group 2 the uri.
	 */
	private static final Pattern TOKEN = Pattern.compile(
			"\\[moments_(heart|emoj|photo|music|record|paint|hand|video|map)_(.*?)_moments\\]");
	/** Separates a map token's image from its latitude, longitude and two address lines. */
	private static final String MAP_SEPARATOR = "&@&";

	/**
	 * Set while the screen is stopped: findAndSetImageSpanStringForReview then keeps the tokens
	 * left as plain text, loading no more pictures.
	 */
	public boolean isOnStop = false;

	private Context mContext;

	public ClickableImageSpan(Context context) {
		mContext = context;
	}

	/**
	 * A face, an emoji or a card, by drawable name or image path.
	 */
	public SpannableStringBuilder getImageSpanString(String nameOrPath, CharSequence token,
			AsynLoadDiaryResource adr, int resType, long noteId, EditText desET) {
		int width = getFaceWidth();
		Drawable drawable = null;
		// A value holding a path separator is a file; any other value is looked up as a drawable
		// name.
		if (nameOrPath != null && nameOrPath.contains(File.separator)) {
			Bitmap bitmap = ImgUtil.getBitmapByPath(nameOrPath, width);
			if (bitmap != null) {
				drawable = new BitmapDrawable(mContext.getResources(), bitmap);
			} else {
				// The file can't be read yet: it is requested, and face_none is shown until it
				// arrives.
				loadResource(adr, resType, noteId, nameOrPath, desET);
			}
		} else {
			drawable = getDrawableByName(nameOrPath);
		}
		if (drawable == null) {
			drawable = mContext.getResources().getDrawable(R.drawable.face_none);
		}
		// Faces are drawn square at the face_model_width drawable's width, whatever the picture's
		// own size.
		drawable.setBounds(0, 0, width, width);
		return setSpans(token, drawable, null);
	}

	public SpannableStringBuilder getImageSpanEmojString(String name, Bitmap bitmap,
			CharSequence token) {
		Drawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
		// Emoji keep the bitmap's own pixel size, unlike faces, which are squared to the face
		// width.
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return setSpans(token, drawable, null);
	}

	/**
	 * A photo, doodle, handwriting, map picture, or the icon of a recording or a piece of music.
	 *
	 * @param uri the picture's path, or the name of the icon drawable
	 * @param token the token, whose uri is the file that must be on the SD card
	 */
	public SpannableStringBuilder getClickableImageSpan(String uri, String token,
			ClickableSpan clickableSpan, AsynLoadDiaryResource adr, int resType, long noteId,
			EditText desET) {
		Drawable drawable = null;
		// A value without a path separator names an icon drawable; a null uri leaves drawable
		// null, and setSpans then uses the error picture.
		if (uri != null && !uri.contains(File.separator)) {
			drawable = getDrawableByName(uri);
		} else if (uri != null) {
			// Loaded at the media width, the screen width less 40 px.
			Bitmap bitmap = ImgUtil.getBitmapByPath(uri, getMediaWidth());
			if (bitmap != null) {
				drawable = new BitmapDrawable(mContext.getResources(), bitmap);
			}
		}
		return getMediaSpan(drawable, token, clickableSpan, adr, resType, noteId, desET);
	}

	/**
	 * @param mapUri the map's picture
	 */
	public SpannableStringBuilder getClickableImageSpanForMap(String mapUri, String token,
			ClickableSpan clickableSpan, AsynLoadDiaryResource adr, int resType, long noteId,
			EditText desET) {
		return getClickableImageSpan(mapUri, token, clickableSpan, adr, resType, noteId, desET);
	}

	/**
	 * A video, shown by its first frame or else by the video icon.
	 */
	public SpannableStringBuilder getClickableImageSpanForVideo(String videoUri, String token,
			ClickableSpan clickableSpan, AsynLoadDiaryResource adr, int resType, long noteId,
			EditText desET) {
		Drawable drawable = null;
		try {
			// MINI_KIND asks for a small frame; a null result and any exception both fall back to
			// the video icon.
			Bitmap frame = ThumbnailUtils.createVideoThumbnail(videoUri,
					MediaStore.Images.Thumbnails.MINI_KIND);
			if (frame != null) {
				drawable = new BitmapDrawable(mContext.getResources(), frame);
			}
		} catch (Exception e) {
			Log.w(TAG, "no frame of " + videoUri, e);
		}
		if (drawable == null) {
			drawable = getDrawableByName("media_video_2");
		}
		return getMediaSpan(drawable, token, clickableSpan, adr, resType, noteId, desET);
	}

	/**
	 * Asks for the token's file when the SD card hasn't got it, and shows the drawable meanwhile.
	 */
	private SpannableStringBuilder getMediaSpan(Drawable drawable, String token,
			ClickableSpan clickableSpan, AsynLoadDiaryResource adr, int resType, long noteId,
			EditText desET) {
		// The file comes from the token, not from the drawable's source: for a recording or music
		// the drawable is only an icon, while the token names the audio file.
		String file = getFileOfToken(token);
		// An empty or unmatched token requests nothing.
		if (!StringUtils.isEmpty(file) && !new File(file).exists()) {
			loadResource(adr, resType, noteId, file, desET);
		}
		return setSpans(token, drawable, clickableSpan);
	}

	/**
	 * Turns every token of a saved diary's text into its picture; a tap on a media picture opens
	 * it while listener says the diary is being read, not edited.
	 */
	public SpannableStringBuilder findAndSetImageSpanStringForReview(String content,
			OnEditStateChangedListener listener, AsynLoadDiaryResource adr, long noteId,
			EditText desET) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		if (content == null) {
			return builder;
		}
		Matcher m = TOKEN.matcher(content);
		int last = 0;
		while (m.find()) {
			// Copies the plain text before this token; last then moves past it, so the final
			// append picks up only the tail.
			builder.append(content, last, m.start());
			last = m.end();
			String token = m.group();
			// The token is kept whole as unstyled text, so the content still holds it.
			if (isOnStop) {
				builder.append(token);
				continue;
			}
			String kind = m.group(1);
			String uri = m.group(2);
			// Built for every token, though faces and emoji never use it.
			ClickableSpan tap = new MediaClickSpan(listener, kind, uri);
			if ("heart".equals(kind)) {
				// The numbers passed from here on are resource types, handed unchanged to the
				// loader.
				builder.append(getImageSpanString(uri, token, adr, 3260, noteId, desET));
			} else if ("emoj".equals(kind)) {
				builder.append(getImageSpanString(uri, token, adr, 937, noteId, desET));
			} else if ("photo".equals(kind)) {
				builder.append(getClickableImageSpan(uri, token, tap, adr, 159, noteId, desET));
			} else if ("paint".equals(kind)) {
				builder.append(getClickableImageSpan(uri, token, tap, adr, 260, noteId, desET));
			} else if ("hand".equals(kind)) {
				builder.append(getClickableImageSpan(uri, token, tap, adr, 371, noteId, desET));
			} else if ("record".equals(kind)) {
				// Audio shows a fixed icon by drawable name; the token still carries the file path
				// that is loaded and played.
				builder.append(getClickableImageSpan("media_record_2", token, tap, adr, 593,
						noteId, desET));
			} else if ("music".equals(kind)) {
				builder.append(getClickableImageSpan("media_music_2", token, tap, adr, 826,
						noteId, desET));
			} else if ("video".equals(kind)) {
				builder.append(getClickableImageSpanForVideo(uri, token, tap, adr, 604, noteId,
						desET));
			} else {
				// Only map is left among TOKEN's kinds; its picture is the part of the uri before
				// the first MAP_SEPARATOR.
				builder.append(getClickableImageSpanForMap(getFileOfToken(token), token, tap, adr,
						482, noteId, desET));
			}
		}
		// Appends the text after the last token, or all of it when there is none.
		builder.append(content, last, content.length());
		return builder;
	}

	/**
	 * @return the file that a token names: its uri, for a map the part before the place
	 */
	static String getFileOfToken(String token) {
		// matches() needs the whole string to be one token: "[moments_map_a.png&@&1&@&2_moments]"
		// gives "a.png", and "[moments_photo_b.png_moments]" gives "b.png".
		Matcher m = TOKEN.matcher(token == null ? "" : token);
		if (!m.matches()) {
			return null;
		}
		String uri = m.group(2);
		int end = uri.indexOf(MAP_SEPARATOR);
		return end >= 0 ? uri.substring(0, end) : uri;
	}

	private void loadResource(AsynLoadDiaryResource adr, int resType, long noteId, String path,
			EditText desET) {
		// With no loader, the placeholder simply stays.
		if (adr == null) {
			return;
		}
		File file = new File(path);
		// The loader gets the file's name and its directory separately; path must not be null
		// here.
		adr.loadResource(resType, noteId, file.getName(), file.getParent(), desET);
	}

	private SpannableStringBuilder setSpans(CharSequence token, Drawable drawable,
			ClickableSpan clickableSpan) {
		if (drawable == null) {
			// The error picture is scaled to the media width, keeping its aspect: 200x100
			// intrinsic on a 1080 px screen gives 1040x520. Math.max keeps an intrinsic width of 0
			// or less from being the divisor.
			drawable = mContext.getResources().getDrawable(R.drawable.diary_default_media_error);
			int width = getMediaWidth();
			drawable.setBounds(0, 0, width, width * drawable.getIntrinsicHeight()
					/ Math.max(1, drawable.getIntrinsicWidth()));
		} else if (drawable.getBounds().isEmpty()) {
			// A drawable with empty bounds would draw nothing, so it gets its intrinsic size.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
		SpannableStringBuilder builder = new SpannableStringBuilder(token);
		// Both spans cover the whole token, so the text is still the token and saving the content
		// keeps it.
		builder.setSpan(new ImageSpan(drawable), 0, builder.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (clickableSpan != null) {
			builder.setSpan(clickableSpan, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}

	/**
	 * @return the drawable of that name, or null when there is none
	 */
	private Drawable getDrawableByName(String name) {
		try {
			// Any failure, such as an unknown name, gives null so the caller falls back to another
			// picture.
			return mContext.getResources().getDrawable(ImgUtil.getDrawableIdByName(name));
		} catch (Exception e) {
			Log.w(TAG, "no drawable " + name);
			return null;
		}
	}

	private int getFaceWidth() {
		return mContext.getResources().getDrawable(R.drawable.face_model_width)
				.getIntrinsicWidth();
	}

	/** The width of a picture in the text: the screen's less 20 px each side. */
	private int getMediaWidth() {
		return mContext.getResources().getDisplayMetrics().widthPixels - 20 - 20;
	}

	/**
	 * Opens a media token's file, as the diary screen's own spans do, when the diary is read.
	 */
	private class MediaClickSpan extends ClickableSpan {
		private final OnEditStateChangedListener listener;
		private final String kind;
		private final String uri;

		MediaClickSpan(OnEditStateChangedListener listener, String kind, String uri) {
			this.listener = listener;
			this.kind = kind;
			this.uri = uri;
		}

		@Override
		public void onClick(View widget) {
			// Taps do nothing while editing, without a listener, or when the context can't start
			// activities.
			if (listener == null || listener.isEditState() || !(mContext instanceof Activity)) {
				return;
			}
			Activity activity = (Activity) mContext;
			if ("photo".equals(kind)) {
				Intent intent = new Intent(activity, PhotoCheckActivity.class);
				// Photos use request code 0; doodles and handwriting use 1.
				activity.startActivityForResult(intent.putExtra("photoUri", uri), 0);
				activity.overridePendingTransition(R.anim.scale_in, 0);
			} else if ("paint".equals(kind)) {
				Intent intent = new Intent(activity, PaintEditActivity.class);
				activity.startActivityForResult(intent.putExtra("paintUri", uri), 1);
			} else if ("hand".equals(kind)) {
				Intent intent = new Intent(activity, HandWritingEditActivity.class);
				activity.startActivityForResult(intent.putExtra("handUri", uri), 1);
			} else if ("record".equals(kind) || "music".equals(kind)) {
				// Playing needs the SD card; without it a short notice is shown instead.
				if (!IOUtil.existSDCard()) {
					Toast.makeText(activity, R.string.sdcardRem, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(activity, PlayActivity.class);
				activity.startActivity(intent.putExtra("musicUri", uri));
			} else if ("video".equals(kind)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The uri is handed to any viewer as mp4 video.
				intent.setDataAndType(Uri.parse(uri), "video/mp4");
				activity.startActivity(intent);
			} else if ("map".equals(kind)) {
				openMap(activity);
			}
		}

		private void openMap(Activity activity) {
			try {
				// Probes for the Maps library class; if the device lacks it, a notice takes the
				// place of the map screen.
				Class.forName("com.google.android.maps.MapActivity");
			} catch (Throwable e) {
				Toast.makeText(activity, R.string.not_support_google_map_rem_text,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Address lines left empty are dropped by split, latitude and longitude never.
			String[] arrs = uri.split(MAP_SEPARATOR);
			// Index 0 is the picture; latitude and longitude at 1 and 2 are required, the address
			// lines optional.
			if (arrs.length < 3) {
				return;
			}
			Intent intent = new Intent(activity, RichMediaMapShowActivity.class);
			intent.putExtra("mapInfoLatitude", arrs[1]);
			intent.putExtra("mapInfoLongtitude", arrs[2]);
			intent.putExtra("mapInfoAddressNameUp", arrs.length > 3 ? arrs[3] : "");
			intent.putExtra("mapInfoAddressNameDown", arrs.length > 4 ? arrs[4] : "");
			activity.startActivity(intent);
		}
	}
}
