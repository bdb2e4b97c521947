/*
 * Feeds weather icons to an adapter view from an array of drawable ids, reusing the paper picker's
 * item layout. The selected position is kept here and drawn as a marker over that item. Callers
 * set it and then call notifyDataSetChanged to redraw.
 */
package com.velbebex.moments.diary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velbebex.moments.R;

/**
 * The weather strip: one icon a weather, by picker position, the selected one marked as the paper
 * strip marks its paper.
 */
public class WeatherAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int[] weatherIds;
    /**
     * -1 marks no item until a position is set.
     */
    private int selectPosition = -1;

    public WeatherAdapter(Context context, int[] weatherIds) {
        this.inflater = LayoutInflater.from(context);
        this.weatherIds = weatherIds;
    }

    /**
     * Only stores the position; notifyDataSetChanged moves the mark.
     */
    public void setSelectPosition(int position) {
        selectPosition = position;
    }

    public int getSelectPosition() {
        return selectPosition;
    }

    @Override
    public int getCount() {
        return weatherIds.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the drawable id, boxed as an Integer.
        return weatherIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only the image view and the marker view of the paper item layout are used.
            convertView = inflater.inflate(R.layout.paper_select_item, null);
        }
        ((ImageView) convertView.findViewById(R.id.ivPaperItem))
                .setImageResource(weatherIds[position]);
        ImageView ivSelect = (ImageView) convertView.findViewById(R.id.ivPaperSelect);
        ivSelect.setBackgroundResource(R.drawable.item_select_on);
        // Visibility is set both ways because a recycled view may still carry the mark from
        // another position. INVISIBLE, not GONE, keeps every item the same size.
        ivSelect.setVisibility(position == selectPosition ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
