/*
 * Supplies cells for a horizontal strip of paper thumbnails given as drawable resource names,
 * showing a highlight image over the one selected index. Set the index, then redraw, because each
 * getView call compares its position to it.
 */
package com.velbebex.moments.diary;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velbebex.moments.R;

import java.util.List;

public class HorizontalListViewAdapter extends BaseAdapter {

    /**
     * The first item is selected by default; an out-of-range index highlights nothing.
     */
    int selectedPosition = 0;// 选中的位置

    Activity mActivity;

    List<String> imgIds;

    int layoutId;

    LayoutInflater inflater;

    public HorizontalListViewAdapter(Activity context, List<String> imgIds, int layoutId) {
        mActivity = context;
        this.imgIds = imgIds;
        this.layoutId = layoutId;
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
     * A null list changes nothing. An existing list object is reused, with its contents cleared
     * and refilled, and the caller must trigger the redraw.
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
            // Inflating with a null parent means the root's layout parameters from the XML are
            // dropped.
            convertView = inflater.inflate(layoutId, null);
        }
        ImageView iv = (ImageView)convertView.findViewById(R.id.ivPaperItem);
        ImageView ivBg = (ImageView)convertView.findViewById(R.id.ivPaperSelect);
        iv.setImageResource(PaperHelper.getPaperIdByPaperName(imgIds.get(position)));
        // 根据位置来设置背景选中状态更新
        ivBg.setBackgroundResource(R.drawable.item_select_on);
        if (position == selectedPosition) {
            ivBg.setVisibility(View.VISIBLE);
        } else {
            ivBg.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

}
