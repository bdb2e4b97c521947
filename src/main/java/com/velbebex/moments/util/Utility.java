/*
 * Sizes an ExpandableListView so that all its rows fit. It builds each group row and each child
 * row of an expanded group through the adapter, measures them at the list's width, and sums the
 * heights with dividers and padding. The total becomes the list's layout height.
 */
package com.velbebex.moments.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * 列表工具类
 */
public class Utility {

	/**
	 * Makes a list that sits inside a scrolling parent as tall as its groups and the children of
	 * its expanded groups, so that it shows them all without scrolling itself.
	 */
	public static void setListViewHeightBasedOnChildren(ExpandableListView listView,
			ExpandableListAdapter adapter) {
		if (listView == null || adapter == null) {
			return;
		}
		// Before the list has been laid out its width is 0. Rows are then measured at their own
		// width (UNSPECIFIED) instead of being limited to zero.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
				listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
		int height = 0;
		int rows = 0;
		for (int group = 0; group < adapter.getGroupCount(); group++) {
			boolean expanded = listView.isGroupExpanded(group);
			// A null convertView makes the adapter build a fresh row, which is measured once and
			// then discarded.
			height += measureHeight(adapter.getGroupView(group, expanded, null, listView), widthSpec);
			rows++;
			if (expanded) {
				int count = adapter.getChildrenCount(group);
				for (int child = 0; child < count; child++) {
					// isLastChild is true only for the final child of the group, matching what the
					// list itself would pass.
					height += measureHeight(adapter.getChildView(group, child, child == count - 1,
							null, listView), widthSpec);
					rows++;
				}
			}
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// A list that has no layout params yet gets a MATCH_PARENT width, so only the height is
		// set here.
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		}
		// Dividers sit between rows, so there are rows - 1 of them. For example, two groups with
		// the first expanded to three children make five rows. At 50 px a row with a 1 px divider,
		// that is 250 + 4 plus the list's padding.
		params.height = height + listView.getDividerHeight() * Math.max(0, rows - 1)
				+ listView.getPaddingTop() + listView.getPaddingBottom();
		listView.setLayoutParams(params);
	}

	private static int measureHeight(View item, int widthSpec) {
		// measure reads the row's layout params, so a row built without any gets full width and
		// wrap-content height.
		if (item.getLayoutParams() == null) {
			item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// A row with a fixed positive height is measured at exactly that height. MATCH_PARENT or
		// WRAP_CONTENT rows take their natural height.
		int heightSpec = item.getLayoutParams().height > 0
				? View.MeasureSpec.makeMeasureSpec(item.getLayoutParams().height, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		item.measure(widthSpec, heightSpec);
		return item.getMeasuredHeight();
	}
}
