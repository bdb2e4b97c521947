/*
 * Supplies square image cells from a list of drawable resource names. Each cell is about a 7.7th
 * of the screen width, and its image is scaled to fit inside it while keeping its aspect ratio.
 */
package com.velbebex.moments.diary;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velbebex.moments.util.ImgUtil;

import java.util.List;

public class HeartImageAdapter extends BaseAdapter {

    List<String> imgList;

    Activity activity;

    private int imgWidth = 68;

    public HeartImageAdapter(Activity activity, List<String> imgs) {
        this.activity = activity;
        this.imgList = imgs;
        // Example: a 720-pixel-wide screen gives 720/7.7 ≈ 93.5, which is truncated to 93 pixels
        // per side.
        imgWidth = (int)(activity.getResources().getDisplayMetrics().widthPixels / 7.7f);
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
        if (convertView == null) {
            iv = new ImageView(activity);
            iv.setLayoutParams(new AbsListView.LayoutParams(imgWidth, imgWidth));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            iv = (ImageView)convertView;
        }
        // The name is resolved to a resource ID through ImgUtil; a recycled cell simply receives
        // the new image.
        iv.setImageResource(ImgUtil.getDrawableIdByName(this.imgList.get(position)));
        return iv;
    }
}
