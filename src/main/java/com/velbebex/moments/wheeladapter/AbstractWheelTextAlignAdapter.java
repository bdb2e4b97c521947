/*
 * Turns a subclass's item texts into views for a wheel. getItem and getEmptyItem reuse the wheel's
 * convertView or build one with newItemView, then write the text into every TextView that
 * getTextViews finds. With NO_RESOURCE as the layout, the built view is itself a centred TextView
 * and gets the text. With a layout, only views whose ids are in itemTextResourceIds get it, so a
 * layout needs at least one TextView id beside it.
 */
package com.velbebex.moments.wheeladapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel adapter whose item shows its text in one or more TextViews: either an item layout with the
 * TextViews named by setItemTextResource, or (NO_RESOURCE as item layout) a plain centred
 * TextView. Subclasses give the text and the count.
 */
public abstract class AbstractWheelTextAlignAdapter implements WheelViewAdapter {
	/** No layout or no TextView id. */
	protected static final int NO_RESOURCE = 0;
	private static final int DEFAULT_TEXT_SIZE_SP = 18;
	private static final int DEFAULT_PADDING_DP = 6;

	protected Context context;
	protected LayoutInflater inflater;
	protected int itemResourceId;
	/**
	 * Ids looked up in each item view; when empty, only the built plain TextView receives any
	 * text.
	 */
	protected int[] itemTextResourceIds;
	private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	/**
	 * @param itemResource the item layout, or NO_RESOURCE for a plain TextView
	 * @param itemTextResource the id of the item's TextView, or NO_RESOURCE
	 */
	protected AbstractWheelTextAlignAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResourceId = itemResource;
		// NO_RESOURCE becomes an empty array rather than an array holding 0, so getTextViews never
		// looks up id 0.
		this.itemTextResourceIds = itemTextResource == NO_RESOURCE ? new int[0]
				: new int[] { itemTextResource };
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * @param ids the item layout's TextViews, each given the item's text
	 */
	public void setItemTextResource(int[] ids) {
		// Replaces the single id given to the constructor; each id is looked up in every item
		// view, and ids not found, or not naming a TextView, are skipped.
		itemTextResourceIds = ids;
	}

	/**
	 * @return the item's text, set on each of its TextViews
	 */
	protected abstract CharSequence getItemText(int index);

	/**
	 * @return the item's view with its text, or null for an index out of range
	 */
	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// The wheel can ask for indexes past either end; null says there is no item there, unlike
		// getEmptyItem's blank view.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		// A reused view keeps its old text until the loop below overwrites it in every TextView.
		View view = convertView != null ? convertView : newItemView(parent);
		CharSequence text = getItemText(index);
		for (TextView textView : getTextViews(view)) {
			textView.setText(text == null ? "" : text);
		}
		return view;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : newItemView(parent);
		for (TextView textView : getTextViews(view)) {
			textView.setText("");
		}
		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	private View newItemView(ViewGroup parent) {
		if (itemResourceId != NO_RESOURCE) {
			// attachToRoot is false: the parent only supplies layout params, and the wheel adds
			// the returned view itself.
			return inflater.inflate(itemResourceId, parent, false);
		}
		TextView textView = new TextView(context);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP);
		textView.setGravity(Gravity.CENTER);
		// Converts 6 dp to pixels for this screen, e.g. 12 px at density 2, and uses that above
		// and below the text.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				DEFAULT_PADDING_DP, context.getResources().getDisplayMetrics());
		textView.setPadding(0, padding, 0, padding);
		textView.setMaxLines(1);
		return textView;
	}

	private List<TextView> getTextViews(View view) {
		List<TextView> textViews = new ArrayList<TextView>();
		// Only a TextView built by newItemView is taken as a text view here; an inflated layout is
		// searched by id alone.
		if (itemResourceId == NO_RESOURCE && view instanceof TextView) {
			textViews.add((TextView) view);
		}
		for (int id : itemTextResourceIds) {
			View textView = view.findViewById(id);
			if (textView instanceof TextView) {
				textViews.add((TextView) textView);
			}
		}
		return textViews;
	}
}
