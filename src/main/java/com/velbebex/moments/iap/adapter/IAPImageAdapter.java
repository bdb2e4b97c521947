/*
 * The constructor starts the loading. If every address is already in the shared map, it reports
 * done at once. Otherwise it reports loading, fetches the missing pages in a background task and
 * then refreshes the gallery. getView reads each page straight from the map, so a page that failed
 * to load shows no image.
 */
package com.velbebex.moments.iap.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velbebex.moments.R;
import com.velbebex.moments.iap.EmojManageActivity;
import com.velbebex.moments.iap.bean.DownThemeIconAsynTask;

import java.util.List;

/**
 * A pack's preview pages in a Gallery. The pages are loaded from the server into
 * EmojShowPageAdapter.showMap; the listener is told false while they load (the progress bar
 * shows) and true once they are there.
 */
public class IAPImageAdapter extends BaseAdapter {
	private final List<String> urls;
	private final int layoutId;
	private final LayoutInflater inflater;

	public IAPImageAdapter(Context context, List<String> urls, int layoutId, final Gallery gallery,
			final ProgressBar progressBar, final EmojManageActivity.OnShowImgLoadListener listener) {
		this.urls = urls;
		this.layoutId = layoutId;
		this.inflater = LayoutInflater.from(context);
		// An empty list counts as all present, so it reports done without starting a task.
		if (EmojShowPageAdapter.showMap.keySet().containsAll(urls)) {
			listener.onShowImgLoadCompleted(gallery, progressBar, true);
			return;
		}
		listener.onShowImgLoadCompleted(gallery, progressBar, false);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				for (String url : IAPImageAdapter.this.urls) {
					// Pages that another adapter loaded in the meantime are not fetched again.
					if (!EmojShowPageAdapter.showMap.containsKey(url)) {
						Bitmap bitmap = DownThemeIconAsynTask.loadBitmap(url);
						// A failed load is skipped because the map cannot hold null, and the
						// listener is still told true.
						if (bitmap != null) {
							EmojShowPageAdapter.showMap.put(url, bitmap);
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread after the loop, so the gallery redraws with the new
				// bitmaps.
				notifyDataSetChanged();
				listener.onShowImgLoadCompleted(gallery, progressBar, true);
			}
		}.execute();
	}

	public int getCount() {
		return urls.size();
	}

	public Object getItem(int position) {
		return urls.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, parent, false);
		}
		((ImageView) convertView.findViewById(R.id.ivShowPage))
				.setImageBitmap(EmojShowPageAdapter.showMap.get(urls.get(position)));
		return convertView;
	}
}
