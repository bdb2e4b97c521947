/*
 * Supplies cells for a horizontal strip of papers. Each entry is either a drawable resource name
 * or, when it contains the file separator, a path to an image file decoded from storage. Icons
 * decoded from files are cached by path, and nothing starts selected. Every notifyDataSetChanged
 * first tells an optional OnIAPLoadListener, with type 4, whether the list is empty, and then
 * redraws.
 */
package com.velbebex.moments.diary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velbebex.moments.R;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.ImgUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PaperHorizontalLVAdapter extends BaseAdapter {

    /**
     * -1 matches no position, so no cell is highlighted until setSelectPosition is called.
     */
    int selectedPosition = -1;// 选中的位置

    Activity mActivity;

    List<String> imgIds;

    int layoutId;

    LayoutInflater inflater;

    private Map<String, Bitmap> paperIconCache;

    private OnIAPLoadListener onIAPLoadListener;

    public PaperHorizontalLVAdapter(Activity context, List<String> imgIds, int layoutId) {
        mActivity = context;
        this.imgIds = imgIds;
        this.layoutId = layoutId;
        paperIconCache = new HashMap<String, Bitmap>();
        inflater = LayoutInflater.from(mActivity);
    }

    // 选中
    public void setSelectPosition(int position) {
        selectedPosition = position;
    }

    public int getSelectPosition() {
        return selectedPosition;
    }

    public List<String> getImgIds() {
        return imgIds;
    }

    /**
     * Keeps the same list object when one exists and swaps its contents; a null list is ignored,
     * and no redraw is triggered here.
     */
    public void setImgIds(List<String> list) {
        if (list != null) {
            if (imgIds == null) {
                imgIds = list;
            } else {
                imgIds.clear();
                imgIds.addAll(list);
            }
        }
    }

    @Override
    public int getCount() {

        return imgIds.size();
    }

    @Override
    public Object getItem(int position) {
        return imgIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 选中状态
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, null);
        }
        ImageView iv = (ImageView)convertView.findViewById(R.id.ivPaperItem);
        ImageView ivBg = (ImageView)convertView.findViewById(R.id.ivPaperSelect);
        String key = imgIds.get(position);
        // Entries without a separator are treated as resource names. A path whose decode fails
        // yields a null bitmap, which leaves the cell blank.
        if (!key.contains(File.separator)) {
            iv.setImageResource(PaperHelper.getPaperIdByPaperName(key));
        } else {
            iv.setImageBitmap(getPaperIconByPath(key));
        }
        // 根据位置来设置背景选中状态更新
        ivBg.setBackgroundResource(R.drawable.item_select_on);
        if (position == selectedPosition) {
            ivBg.setVisibility(View.VISIBLE);
        } else {
            ivBg.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Returns the cached bitmap when there is one. Otherwise it decodes the file only if external
     * storage is available, rescales it for the screen density through ImgUtil, and caches a
     * non-null result, so failures are tried again on the next call.
     */
    private Bitmap getPaperIconByPath(String key) {
        Bitmap paperIcon;
        if (paperIconCache.containsKey(key)) {
            paperIcon = paperIconCache.get(key);
        } else {
            paperIcon = null;
            if (IOUtil.existSDCard()) {
                try {
                    paperIcon = BitmapFactory.decodeFile(key);
                    paperIcon = ImgUtil.getPaperIconForCurrentDpi(mActivity, paperIcon);
                } catch (Exception e) {
                    paperIcon = null;
                }
            }
            if (paperIcon != null) {
                paperIconCache.put(key, paperIcon);
            }
        }
        return paperIcon;
    }

    /**
     * Recycles every cached bitmap, then clears and nulls the map; nothing may draw this adapter's
     * file-based cells afterwards.
     */
    public void clearBitmapCache() {
        Iterator<String> it = paperIconCache.keySet().iterator();
        while (it.hasNext()) {
            String path = it.next();
            Bitmap bm = paperIconCache.get(path);
            if (bm != null && !bm.isRecycled()) {
                bm.recycle();
            }
        }
        paperIconCache.clear();
        paperIconCache = null;
    }

    public OnIAPLoadListener getOnIAPLoadListener() {
        return onIAPLoadListener;
    }

    public void setOnIAPLoadListener(OnIAPLoadListener onIAPLoadListener) {
        this.onIAPLoadListener = onIAPLoadListener;
    }

    @Override
    public void notifyDataSetChanged() {
        if (onIAPLoadListener != null) {
            // Example: an empty list sends onIAPLoad(4, true) before the views refresh, while a
            // list of three names sends onIAPLoad(4, false).
            boolean isEmpty = getCount() == 0 ? true : false;
            onIAPLoadListener.onIAPLoad(4, isEmpty);
        }
        super.notifyDataSetChanged();
    }
}
