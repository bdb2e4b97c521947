/*
 * Builds a strip of item views from a WheelViewAdapter in an off-screen LinearLayout and lays it
 * out. It then draws the strip shifted so the current item sits on the centre band, moved by
 * scrollingOffset. A drag calls doScroll directly. Flings and scroll() run a Scroller that
 * animationStep steps on the main looper. Every motion ends in justify, which snaps to the nearest
 * item and then reports the finish. Changing currentItem only marks the strip dirty; it is rebuilt
 * at the next measure, layout or draw. Scroll listeners get one start and one finish per gesture.
 */
package com.velbebex.moments.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.velbebex.moments.wheeladapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A wheel picker: it shows its adapter's items around the current one, which sits in the middle,
 * and scrolls and flings by touch, settling on an item. A cyclic wheel wraps round. Only the
 * visible items are built, so an adapter may hold any number of them.
 */
public class WheelView extends View {
	/**
	 * Sets the default height to five item heights plus padding. buildItems adds one item on each
	 * side of these.
	 */
	private static final int VISIBLE_ITEMS = 5;
	/**
	 * Duration in milliseconds of the snaps started by taps, scroll callers and justify.
	 */
	private static final int SCROLL_DURATION = 400;
	private static final int FRAME_DELAY = 10;
	private static final int CENTER_COLOR = 0x220066CC;
	private static final int[] SHADOWS_COLORS = { 0xEEFFFFFF, 0x00FFFFFF };

	private WheelViewAdapter viewAdapter;
	/**
	 * Index of the middle item. setViewAdapter, setCurrentItem and doScroll keep it between 0 and
	 * count - 1.
	 */
	private int currentItem = 0;
	private boolean isCyclic = false;
	/**
	 * Zero until the first measure. While it is 0, touch, scroll and doScroll do nothing, since
	 * offsets are counted in item heights.
	 */
	private int itemHeight = 0;

	/** The visible items, from firstItem down, one extra on each side for scrolling. */
	final LinearLayout itemsLayout;
	/**
	 * Adapter position of itemsLayout's first child before any wrapping, so it may be negative.
	 * onDraw uses currentItem - firstItem to find the middle row.
	 */
	int firstItem;
	/**
	 * Set when the adapter, cyclic mode or current item changes. buildItems clears it.
	 */
	private boolean itemsDirty = true;
	private final List<View> recycledItems = new ArrayList<View>();
	private final List<View> recycledEmptyItems = new ArrayList<View>();
	/**
	 * Tells which children are empty fillers, so buildItems returns each child to the matching
	 * pool.
	 */
	private final Set<View> emptyItems = new HashSet<View>();

	/** How far the items are moved down from their resting place, in pixels. */
	private int scrollingOffset = 0;
	/**
	 * True from the first startScrolling until finishScrolling, so each listener callback fires
	 * once per gesture.
	 */
	private boolean isScrollingPerformed = false;
	/**
	 * Tells animationStep whether the running Scroller is the final snap, which ends by finishing,
	 * or a fling or scroll, which ends by calling justify.
	 */
	private boolean isJustifying = false;
	/**
	 * The Scroller reports positions counted from 0. The last one is kept so that each frame
	 * passes only the change to doScroll.
	 */
	private int lastScrollY;
	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	/**
	 * Frames are posted to the main looper, so doScroll always runs on the UI thread.
	 */
	private final Handler animationHandler = new Handler(Looper.getMainLooper());

	private final Paint centerPaint = new Paint();
	private final GradientDrawable topShadow = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM, SHADOWS_COLORS);
	private final GradientDrawable bottomShadow = new GradientDrawable(
			GradientDrawable.Orientation.BOTTOM_TOP, SHADOWS_COLORS);

	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	/**
	 * Any change in the adapter's data rebuilds the visible items.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			invalidateWheel();
		}

		@Override
		public void onInvalidated() {
			invalidateWheel();
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
		centerPaint.setColor(CENTER_COLOR);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		if (viewAdapter != null) {
			// The old adapter is unregistered, so its changes no longer rebuild this wheel.
			viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		viewAdapter = adapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(dataObserver);
		}
		// The pools are emptied, so the new adapter is never handed a view that the old one made.
		recycledItems.clear();
		recycledEmptyItems.clear();
		emptyItems.clear();
		itemsLayout.removeAllViews();
		// Resetting the height makes the next measure take it from the new adapter's tallest item.
		itemHeight = 0;
		int count = getItemsCount();
		if (currentItem >= count) {
			// With 3 items and a current item of 5, the current item becomes 2. An empty adapter
			// gives 0.
			currentItem = Math.max(0, count - 1);
		}
		invalidateWheel();
	}

	public void setCyclic(boolean cyclic) {
		isCyclic = cyclic;
		invalidateWheel();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Moves the wheel to the item without scrolling. An index out of range wraps round on a
	 * cyclic wheel (-1 is the last item) and is ignored on another.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			// wrap(-1, 5) gives 4 and wrap(7, 5) gives 2.
			index = wrap(index, count);
		}
		// The offset is dropped, so the item rests exactly on the centre band.
		scrollingOffset = 0;
		changeCurrentItem(index);
		invalidate();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	/**
	 * Scrolls the wheel by the given number of items (a negative number goes back), then tells
	 * the scrolling listeners that it settled.
	 */
	public void scroll(int items, int duration) {
		if (itemHeight == 0) {
			return;
		}
		startScrolling();
		// The distance also cancels any partial offset. scroll(2, d) from offset 0 moves the items
		// up by 2 * itemHeight, which makes currentItem + 2 the middle item.
		startScroller(-items * itemHeight - scrollingOffset, duration, false);
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private void invalidateWheel() {
		itemsDirty = true;
		// requestLayout is called because item sizes may change, and invalidate so the wheel is
		// redrawn.
		requestLayout();
		invalidate();
	}

	private void changeCurrentItem(int index) {
		if (index == currentItem) {
			return;
		}
		currentItem = index;
		// Only the dirty flag is set. onDraw checks it, so a change during scrolling rebuilds the
		// items on the next frame without a layout pass.
		itemsDirty = true;
	}

	private static int wrap(int index, int count) {
		// Java's % keeps the sign of the dividend, so count is added before the second %. wrap(-1,
		// 5) is ((-1) + 5) % 5 = 4.
		return ((index % count) + count) % count;
	}

	// ---------------------------------------------------------------- items

	private void buildItems() {
		// The current children go into the pools before removal. take then pops them from the end
		// for reuse.
		for (int i = itemsLayout.getChildCount() - 1; i >= 0; i--) {
			View view = itemsLayout.getChildAt(i);
			(emptyItems.contains(view) ? recycledEmptyItems : recycledItems).add(view);
		}
		itemsLayout.removeAllViews();
		itemsDirty = false;
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		// half is 3, so the views run from currentItem - 3 to currentItem + 3, seven in all. That
		// is the five visible rows plus one row on each side, so a row scrolled partly into view
		// is still drawn.
		int half = VISIBLE_ITEMS / 2 + 1;
		firstItem = currentItem - half;
		for (int i = firstItem; i <= currentItem + half; i++) {
			View view;
			// On a wheel that isn't cyclic, positions before the first item or after the last
			// become empty fillers. This lets the first and last items still reach the middle.
			int index = isCyclic ? wrap(i, count) : i;
			if (index >= 0 && index < count) {
				view = viewAdapter.getItem(index, take(recycledItems), itemsLayout);
				// The adapter may return a view other than the one it was given, so the set is
				// updated for whatever view comes back.
				emptyItems.remove(view);
			} else {
				view = viewAdapter.getEmptyItem(take(recycledEmptyItems), itemsLayout);
				emptyItems.add(view);
			}
			// Once itemHeight is known, every row is given that fixed height. Before that, rows
			// wrap their content so measureItems can find the tallest.
			itemsLayout.addView(view, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					itemHeight > 0 ? itemHeight : ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	private static View take(List<View> views) {
		return views.isEmpty() ? null : views.remove(views.size() - 1);
	}

	/**
	 * Measures the items at the given width, or at their own width for -1. The first measure
	 * fixes the item height at the tallest item's.
	 */
	private void measureItems(int width) {
		int widthSpec = width < 0 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		itemsLayout.measure(widthSpec, heightSpec);
		// This runs on the first measure only. All rows are forced to the tallest row's height and
		// measured again, so doScroll and onDraw can count in whole item heights.
		if (itemHeight == 0 && itemsLayout.getChildCount() > 0) {
			for (int i = 0; i < itemsLayout.getChildCount(); i++) {
				itemHeight = Math.max(itemHeight, itemsLayout.getChildAt(i).getMeasuredHeight());
			}
			for (int i = 0; i < itemsLayout.getChildCount(); i++) {
				itemsLayout.getChildAt(i).getLayoutParams().height = itemHeight;
			}
			itemsLayout.measure(widthSpec, heightSpec);
		}
	}

	private void layoutItems(int width) {
		if (itemsDirty) {
			buildItems();
		}
		measureItems(Math.max(0, width));
		// The strip is laid out from the origin at its measured size. onDraw positions it with a
		// canvas translation.
		itemsLayout.layout(0, 0, itemsLayout.getMeasuredWidth(), itemsLayout.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingH = getPaddingLeft() + getPaddingRight();
		// Items are built before measuring so there are children to measure.
		if (itemsDirty) {
			buildItems();
		}
		int width = widthSize;
		if (widthMode != MeasureSpec.EXACTLY) {
			measureItems(-1);
			// A width that isn't fixed comes from the items' natural width plus padding, limited
			// by the AT_MOST size. Items 120 px wide with 20 px of padding under an AT_MOST of 100
			// give 100.
			width = Math.max(itemsLayout.getMeasuredWidth() + paddingH, getSuggestedMinimumWidth());
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, widthSize);
			}
		}
		// The items are measured again at the final content width, so every row matches it.
		measureItems(width - paddingH);
		// With 40 px items and 10 px of vertical padding, the natural height is 40 * 5 + 10 = 210.
		int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(height, heightSize);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		layoutItems(right - left - getPaddingLeft() - getPaddingRight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getItemsCount() == 0) {
			return;
		}
		if (itemsDirty) {
			// The items are rebuilt here when the current item changed since the last layout, as
			// happens while scrolling.
			layoutItems(getWidth() - getPaddingLeft() - getPaddingRight());
		}
		int centerTop = (getHeight() - itemHeight) / 2;
		canvas.save();
		canvas.translate(getPaddingLeft(),
				centerTop - (currentItem - firstItem) * itemHeight + scrollingOffset);
		itemsLayout.draw(canvas);
		canvas.restore();

		// The centre band and both fades are drawn over the items and do not move with them.
		canvas.drawRect(0, centerTop, getWidth(), centerTop + itemHeight, centerPaint);
		topShadow.setBounds(0, 0, getWidth(), centerTop);
		topShadow.draw(canvas);
		bottomShadow.setBounds(0, centerTop + itemHeight, getWidth(), getHeight());
		bottomShadow.draw(canvas);
	}

	// ---------------------------------------------------------------- scrolling

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0 || itemHeight == 0) {
			// Events are consumed even when ignored, so the rest of the gesture keeps coming here.
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A touch stops any running fling or snap, so the finger catches the wheel where it
			// is.
			stopScroller();
			if (getParent() != null) {
				// The parent does not take over the gesture, so a wheel inside a scrolling
				// container can be dragged.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		// The detector consumes flings and taps. An UP it leaves unconsumed, which ends a plain
		// drag, and any CANCEL snap to the nearest item.
		if (!gestureDetector.onTouchEvent(event)
				&& (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL)) {
			justify();
		}
		return true;
	}

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true from onDown makes the detector follow the rest of the gesture.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			startScrolling();
			// distanceY is the old position minus the new one, so it is negated. Dragging down
			// gives a positive delta, which moves the items down.
			doScroll((int) -distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startScrolling();
			lastScrollY = 0;
			isJustifying = false;
			// The fling starts from 0 with very wide bounds, so only friction stops it.
			// animationStep turns its positions into doScroll deltas.
			scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2,
					Integer.MAX_VALUE / 2);
			animationHandler.post(animationStep);
			return true;
		}

		/**
		 * A tap on an item brings it to the middle.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// The distance is measured from the middle item's centre, and the partial offset is
			// removed. The division rounds to the nearest item: with 100 px items, 160 gives (160
			// + 50) / 100 = 2 and 40 gives 0.
			int distance = (int) e.getY() - getHeight() / 2 - scrollingOffset;
			int items = (distance + (distance > 0 ? itemHeight / 2 : -itemHeight / 2)) / itemHeight;
			int count = getItemsCount();
			int index = isCyclic ? wrap(currentItem + items, count) : currentItem + items;
			if (index >= 0 && index < count) {
				scroll(items, SCROLL_DURATION);
			} else {
				// On a wheel that isn't cyclic, a tap on an empty filler row only snaps to the
				// nearest item.
				justify();
			}
			return true;
		}
	};

	/**
	 * Moves the items by delta pixels, changing the current item for each whole item passed. A
	 * wheel that isn't cyclic stops at its first and last items.
	 */
	private void doScroll(int delta) {
		int count = getItemsCount();
		if (itemHeight == 0 || count == 0) {
			return;
		}
		scrollingOffset += delta;
		// Division truncates toward zero, so the offset that is left keeps its sign and stays
		// smaller than one item. With 100 px items, current item 5, offset 0 and a delta of 250,
		// passed is 2, the new current item is 3, and the offset is 50.
		int passed = scrollingOffset / itemHeight;
		int pos = currentItem - passed;
		if (isCyclic) {
			pos = wrap(pos, count);
		} else if (pos < 0) {
			// At an end, only the items that actually exist are counted as passed. With current
			// item 1 and a delta of 250, passed becomes 1 and the offset is 150. The next check
			// then zeroes that offset.
			passed = currentItem;
			pos = 0;
		} else if (pos >= count) {
			passed = currentItem - count + 1;
			pos = count - 1;
		}
		int offset = scrollingOffset - passed * itemHeight;
		// At the first or last item, no offset that would pull past that end is kept.
		if (!isCyclic && ((pos == 0 && offset > 0) || (pos == count - 1 && offset < 0))) {
			offset = 0;
		}
		changeCurrentItem(pos);
		scrollingOffset = offset;
		invalidate();
	}

	private void startScrolling() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			// The listener list is copied, so a listener may add listeners during a callback.
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingStarted(this);
			}
		}
	}

	/**
	 * Brings the nearest item to the middle, then finishes the scroll.
	 */
	private void justify() {
		int offset = scrollingOffset;
		if (offset == 0 || itemHeight == 0) {
			finishScrolling();
			return;
		}
		int distance = -offset;
		// An offset no larger than half an item snaps back: 30 becomes -30. A larger one snaps
		// forward to the next item: 70 gives 100 - 70 = 30, and -70 gives -100 + 70 = -30.
		if (Math.abs(offset) > itemHeight / 2) {
			distance = offset > 0 ? itemHeight - offset : -itemHeight - offset;
		}
		startScroller(distance, SCROLL_DURATION, true);
	}

	private void finishScrolling() {
		isJustifying = false;
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	private void startScroller(int distance, int duration, boolean justifying) {
		// Any running animation is stopped first, so two never post frames at the same time.
		stopScroller();
		isJustifying = justifying;
		// The new Scroller starts at 0, so the last position is reset with it.
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, distance, duration);
		animationHandler.post(animationStep);
	}

	private void stopScroller() {
		scroller.forceFinished(true);
		animationHandler.removeCallbacks(animationStep);
	}

	private final Runnable animationStep = new Runnable() {
		public void run() {
			scroller.computeScrollOffset();
			int currY = scroller.getCurrY();
			int delta = currY - lastScrollY;
			lastScrollY = currY;
			if (delta != 0) {
				doScroll(delta);
			}
			// A snap is left out of this check, so it always runs to its end and finishes the
			// scroll.
			if (!isJustifying && !isCyclic && scrollingOffset == 0
					&& ((currentItem == 0 && delta > 0) || (currentItem == getItemsCount() - 1 && delta < 0))) {
				// a fling that reached an end stops there
				scroller.forceFinished(true);
			}
			// A Scroller that is still moving posts the next frame. A finished snap finishes the
			// scroll, and any other finished motion starts the snap. When the offset is already 0,
			// that snap finishes at once.
			if (!scroller.isFinished()) {
				animationHandler.postDelayed(this, FRAME_DELAY);
			} else if (isJustifying) {
				finishScrolling();
			} else {
				justify();
			}
		}
	};

	@Override
	protected void onDetachedFromWindow() {
		// Pending frames are removed, so no animation step runs once the view is detached.
		stopScroller();
		super.onDetachedFromWindow();
	}
}
