/*
 * Supplies square image cells for a grid or list from a list of strings. A string containing the
 * file separator is read as an image file path, and any other string as the name of a drawable
 * resource. Bitmaps decoded from paths are kept in a map keyed by path, so scrolling back reuses
 * them, and clearCache recycles and drops them all. Each cell is an eighth of the screen width.
 */
package com.velbebex.moments.diary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velbebex.moments.R;
import com.velbebex.moments.util.ImgUtil;
import com.velbebex.moments.util.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EmojImageAdapter extends BaseAdapter {

    List<String> imgList;

    Activity activity;

    private int imgWidth = 64;

    private int width;

    Map<String, Bitmap> bitmapCache;

    public EmojImageAdapter(Activity activity, List<String> imgs) {
        this.activity = activity;
        this.imgList = imgs;
        bitmapCache = new HashMap<String, Bitmap>();
        // Example: a 720-pixel-wide screen gives 720/8 = 90, so each cell is 90 by 90; the cast
        // truncates any fraction.
        imgWidth = (int)(activity.getResources().getDisplayMetrics().widthPixels/8f);
    }

    public Map<String, Bitmap> getBitmapCache() {
        return bitmapCache;
    }

    @Override
    public int getCount() {
        return imgList.size();
    }

    public List<String> getImgList() {
        return imgList;
    }

    @Override
    public Object getItem(int position) {
        return imgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iv;
        // A new cell is built only when the list has none to recycle; recycled cells keep their
        // size and scale type.
        if (convertView == null) {
            iv = new ImageView(activity);
            iv.setLayoutParams(new AbsListView.LayoutParams(imgWidth, imgWidth));
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            iv = (ImageView)convertView;
        }
        String path = imgList.get(position);
        if (!StringUtils.isEmpty(path) && path.contains(File.separator)) {
            Bitmap bm;
            if (bitmapCache.containsKey(path)) {
                bm = bitmapCache.get(path);
            } else {
                // Decodes with the width last passed to setWidth, which is 0 until that setter is
                // called.
                bm = ImgUtil.getBitmapByPath(path, width);
            }
            if (bm == null) {
                iv.setImageDrawable(null);
            } else {
                iv.setImageBitmap(bm);
                // Only non-null bitmaps are cached, so a failed decode is tried again the next
                // time the cell is drawn.
                bitmapCache.put(path, bm);
            }
        } else {
            iv.setImageResource(getDrawableIDByName(this.imgList.get(position)));
        }
        return iv;
    }

    /**
     * Looks up a field with this name on the generated drawable class by reflection and returns
     * its int value, or -1 when no such field exists or the lookup throws.
     */
    public int getDrawableIDByName(String name) {
        int result = -1;
        try {
            result = Integer.parseInt(R.drawable.class.getField(name).get(null).toString());
        } catch (Exception e) {

        }
        return result;
    }

    public void clearCache() {
        // Recycles every cached bitmap before clearing the map, so ImageViews still showing them
        // must not be drawn afterwards.
        Iterator<String> it = bitmapCache.keySet().iterator();
        while (it.hasNext()) {
            String path = it.next();
            Bitmap bitmap = bitmapCache.get(path);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmapCache.clear();
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
        Log.d("width", String.valueOf(width));
    }
}
