/*
 * Feeds a ViewPager one inflated page per image resource in imgIds, and the page's view itself
 * serves as the pager's key object.
 */
package com.velbebex.moments;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The intro pages of MomentsRemActivity: one page per image, each in the given item layout.
 */
public class VisitPageAdapter extends PagerAdapter {
    private final Context context;
    private final int itemLayoutId;
    private final int[] imgIds;

    public VisitPageAdapter(Context context, int itemLayoutId, int[] imgIds) {
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.imgIds = imgIds;
    }

    @Override
    public int getCount() {
        return imgIds.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page is inflated without attaching and then added by hand, because the pager expects
        // instantiateItem to add it to the container. The layout must hold an ImageView with the
        // id visit_page_item_img.
        View page = LayoutInflater.from(context).inflate(itemLayoutId, container, false);
        ((ImageView) page.findViewById(R.id.visit_page_item_img)).setImageResource(imgIds[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the page view itself as the key.
        return view == object;
    }
}
