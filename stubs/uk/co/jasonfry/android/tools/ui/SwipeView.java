package uk.co.jasonfry.android.tools.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Replacement for the swipe pager of the jasonfry UI tools, which no registry serves: a horizontal
 * row of pages, each as wide as the view, that snaps to the nearest page when a swipe ends, reports
 * page changes and keeps its PageControl in step.
 */
public class SwipeView extends HorizontalScrollView {

	public interface OnPageChangedListener {
		void onPageChanged(int oldPage, int newPage);
	}

	private final LinearLayout container;
	private OnPageChangedListener listener;
	private PageControl pageControl;
	private int currentPage;

	public SwipeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		super.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public LinearLayout getChildContainer() {
		return container;
	}

	@Override
	public void addView(View page) {
		container.addView(page, new LinearLayout.LayoutParams(pageWidth(),
				ViewGroup.LayoutParams.MATCH_PARENT));
		if (pageControl != null) {
			pageControl.setPageCount(getPageCount());
		}
	}

	public int getPageCount() {
		return container.getChildCount();
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		this.listener = listener;
	}

	public void setPageControl(PageControl pageControl) {
		this.pageControl = pageControl;
		pageControl.setPageCount(getPageCount());
		pageControl.setCurrentPage(currentPage);
	}

	public void scrollToPage(int page) {
		int target = Math.max(0, Math.min(page, getPageCount() - 1));
		smoothScrollTo(target * pageWidth(), 0);
		int oldPage = currentPage;
		currentPage = target;
		if (pageControl != null) {
			pageControl.setCurrentPage(target);
		}
		if (listener != null && oldPage != target) {
			listener.onPageChanged(oldPage, target);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int width = pageWidth();
			scrollToPage((getScrollX() + width / 2) / width);
			handled = true;
		}
		return handled;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		for (int i = 0; i < container.getChildCount(); i++) {
			container.getChildAt(i).getLayoutParams().width = pageWidth();
		}
		container.requestLayout();
		post(new Runnable() {
			public void run() {
				scrollTo(currentPage * pageWidth(), 0);
			}
		});
	}

	private int pageWidth() {
		int width = getWidth();
		return width > 0 ? width : getResources().getDisplayMetrics().widthPixels;
	}
}
