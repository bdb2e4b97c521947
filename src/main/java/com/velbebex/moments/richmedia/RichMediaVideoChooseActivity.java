/*
 * Lets the user pick an existing video through the system chooser or record a new one with the
 * camera app. In both cases the returned content is copied into a new .mp4 file in a folder on
 * external storage, and that path goes back to the caller as the "videoUri" extra on the launching
 * intent. A picked video is first filtered by the shape of its URI and then copied on a worker
 * thread behind a progress dialog. A camera result is copied directly inside onActivityResult. A
 * Flurry session opens in onStart and closes in onStop.
 */
package com.velbebex.moments.richmedia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class RichMediaVideoChooseActivity extends Activity { 
	private static final int REQUEST_CODE_VIDEO_LOCAL = 605;
	private static final int REQUEST_CODE_VIDEO_CAMERA = 610;
	
	Button btnVideoLocal;
	Button btnVideoCamera;
	/**
	 * Path of the copied file, or null until a copy succeeds; the worker thread writes it and the
	 * UI runnable posted afterwards reads it.
	 */
	String videoUri;

	Intent mIntent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.moments_rich_media_video_choose_view);
		
		mIntent = getIntent();

		btnVideoLocal = (Button) findViewById(R.id.btnPhoto);
		btnVideoCamera = (Button) findViewById(R.id.btnCamera);
		btnVideoLocal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("diary_edit_plus_video_select");
				gotoChooseVideo();
			}
		});
		btnVideoCamera.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("diary_edit_plus_video_take");
				gotoVideo();
			}
		});
		
		Button btnBack = (Button)this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RichMediaVideoChooseActivity.this.finish();
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The session opened here is closed in onStop, so it covers the time the screen is
		// visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		if ((requestCode == REQUEST_CODE_VIDEO_LOCAL || requestCode == REQUEST_CODE_VIDEO_CAMERA) 
				&& resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_VIDEO_LOCAL) {
				// A missing data URI ends handling with no result, and the screen stays open.
				if (data == null || data.getData() == null) return;
				final ProgressDialog pd = ProgressDialog.show(
						this,
						"",
						getString(R.string.video_loading_progress_dialog_message));
				try {
					final Uri uri = data.getData();
			        if (uri != null) {
			        	Log.d("uri", uri.toString());
			        	// The check below runs on the whole URI string, not on a file name.
			        	String fileName = uri.toString();
						if (!fileName.startsWith("content://media/external/video")
								&& !fileName.endsWith(".mp4") && !fileName.endsWith(".3gp")) {
							pd.cancel();
							Toast.makeText(this, R.string.video_choose_rem_media_file_format_error, 3000).show();
							return;
						}
			        }
					// The content is copied, so the caller gets a plain file path under this app's
					// folder instead of a content URI. The copy runs on its own thread, so the dialog
					// shows meanwhile; the result or a failure message comes back on the UI thread.
					new Thread() {
						@Override
						public void run() {
							try {
								InputStream in = getContentResolver().openInputStream(uri);
								videoUri = saveVideo(in);
							} catch (Exception e) {
								e.printStackTrace();
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									pd.cancel();
									// videoUri is still null here when openInputStream or
									// saveVideo threw before it was assigned.
									if (videoUri == null) {
										Toast.makeText(RichMediaVideoChooseActivity.this, R.string.video_rem_save_fail,
												Toast.LENGTH_LONG).show();
										return;
									}
									Log.d("chooseVideo", videoUri);
									mIntent.putExtra("videoUri", videoUri);
									setResult(Activity.RESULT_OK, mIntent);
									RichMediaVideoChooseActivity.this.finish();
								}
							});
						}
					}.start();
				} catch (Exception e) {
					e.printStackTrace();
					pd.cancel();
				} 
			} else {
				FlurryAgent.logEvent("diary_edit_plus_video_back");
				// As with a pick, only an answer with a data URI goes on.
				if (data == null || data.getData() == null) return;
				Log.d("video", data.getData().toString());
				ProgressDialog pd = ProgressDialog.show(
						this,
						"",
						getString(R.string.video_loading_progress_dialog_message));
				try {
					// The camera result is opened through an asset descriptor for the returned
					// URI, then copied with saveVideo as a picked file is.
					AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor(data.getData(), "r");
					InputStream is = videoAsset.createInputStream();
					videoUri = saveVideo(is);
					pd.cancel(); 
					Log.d("chooseVideo", videoUri);
					mIntent.putExtra("videoUri", videoUri);
					setResult(Activity.RESULT_OK, mIntent);
					this.finish();
				} catch (Exception e) {
					Toast.makeText(this, R.string.video_rem_save_fail, 3000).show();
					e.printStackTrace();
					pd.cancel();
				} 
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Copies the stream in 1 KB chunks into a new file at the path from getSavePath until read
	 * reports end of stream, then returns that path. Both streams are closed in the finally block,
	 * even when the copy throws, and any exception passes to the caller.
	 */
	private String saveVideo(InputStream in) throws FileNotFoundException, IOException{
		String desPath = getSavePath();
		File desFile = new File(desPath);
		if (desFile.exists()) {
			desFile.delete();
		}
		OutputStream out = new FileOutputStream(desFile);
		byte[] buff = new byte[1024];
		int len = 0;
		try {
			while((len = in.read(buff)) > 0){
				out.write(buff, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
		
		return desPath;
	}
	
	private void gotoChooseVideo() {
		Intent mIntent =  new Intent(Intent.ACTION_GET_CONTENT);
		mIntent.setType("video/*"); 
		
		Intent wrapperIntent = Intent.createChooser(mIntent, null);
        startActivityForResult(wrapperIntent, REQUEST_CODE_VIDEO_LOCAL);
	} 
	private void gotoVideo() {
    	Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    	// 0 = low quality
    	intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0); 
    	// The duration limit extra is measured in seconds, so recordings stop after 10 seconds.
    	intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
    	startActivityForResult(intent, REQUEST_CODE_VIDEO_CAMERA);
    }
	
	/**
	 * Builds a path of the form external storage/momentsvideo/random UUID.mp4 and creates the
	 * folder when it is missing. Each call returns a new name, so separate copies never overwrite
	 * each other.
	 */
	private String getSavePath() {
		String desDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		desDir += File.separator + "momentsvideo";
		File dir = new File(desDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String desPath = desDir + File.separator + UUID.randomUUID().toString() + ".mp4";
        
        return desPath;
	}
	
	/**
	 * 监听手机返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sets RESULT_CANCELED before finishing, so the caller sees a cancel; super still gets the
		// event.
		switch (event.getKeyCode()){
	        case KeyEvent.KEYCODE_BACK: 
	        	setResult(Activity.RESULT_CANCELED);
	        	this.finish();
	        	break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
