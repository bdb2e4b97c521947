/*
 * Drives WheelView by hand with date and number adapters, measuring and laying it out at a width
 * of 480 and its own height. Items are read from itemsLayout, where the child index is the item
 * index minus firstItem. A day item shows its weekday, month and day in three text views, which
 * together must match getStrCalendar's English form. A drag is simulated with raw touch events,
 * and the main looper is then run for two seconds so the settling scroll can finish and report to
 * the scrolling listener.
 */
package com.velbebex.moments.wheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velbebex.moments.R;
import com.velbebex.moments.util.CalendarUtil;
import com.velbebex.moments.wheeladapter.DayArrayAdapter;
import com.velbebex.moments.wheeladapter.DayArrayForMAXAdapter;
import com.velbebex.moments.wheeladapter.NumericWheelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {
	/**
	 * Any started activity serves as the context for the wheels and their item layouts.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> events = new ArrayList<String>();

	@Test
	public void showsTheDaysAroundTodayAndSettlesOnTheNextAfterADrag() {
		Calendar start = Calendar.getInstance();
		start.add(Calendar.YEAR, -100);
		WheelView wheel = new WheelView(activity);
		// The wheel starts 100 years back, so today's index is the day count from that start.
		wheel.setViewAdapter(new DayArrayForMAXAdapter(activity, start));
		int today = CalendarUtil.getDaysForTwoCal(start, Calendar.getInstance());
		wheel.setCurrentItem(today);
		listen(wheel);
		layout(wheel);

		// the 5 visible items and one more on each side
		assertEquals(7, wheel.itemsLayout.getChildCount());
		View middle = wheel.itemsLayout.getChildAt(today - wheel.firstItem);
		assertEquals("Today", text(middle, R.id.time2_monthday));
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// getStrCalendar gives e.g. "Thu Feb 29". On the item, time2_monthday holds the month name
		// and tvMonthDay the day number, unlike today's item, which shows "Today".
		String[] parts = CalendarUtil.getStrCalendar(tomorrow, true).split(" ");
		View next = wheel.itemsLayout.getChildAt(today + 1 - wheel.firstItem);
		assertEquals(parts[0] + parts[1] + parts[2], text(next, R.id.tvWeekDay)
				+ text(next, R.id.time2_monthday) + text(next, R.id.tvMonthDay));

		// drag up by 1.2 items, hold, let go: the wheel settles on tomorrow
		int h = middle.getHeight();
		float y = wheel.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(wheel, t, t, MotionEvent.ACTION_DOWN, y);
		touch(wheel, t, t + 50, MotionEvent.ACTION_MOVE, y - 10);
		touch(wheel, t, t + 100, MotionEvent.ACTION_MOVE, y - 0.6f * h);
		touch(wheel, t, t + 150, MotionEvent.ACTION_MOVE, y - 1.2f * h);
		touch(wheel, t, t + 1000, MotionEvent.ACTION_MOVE, y - 1.2f * h);
		touch(wheel, t, t + 1050, MotionEvent.ACTION_UP, y - 1.2f * h);
		// The settling animation runs on main-looper messages, and two seconds of idling lets it
		// finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		assertEquals(today + 1, wheel.getCurrentItem());
		assertEquals("[started, finished]", events.toString());
		// After the scroll the layout still holds fewer than 10 children instead of growing with
		// every item passed.
		assertTrue(wheel.itemsLayout.getChildCount() < 10);
	}

	@Test
	public void theYearDayWheelGoesOnIntoTheNextYear() {
		WheelView wheel = new WheelView(activity);
		// Starting on 30 December 2025, item 2 is 1 January of the next year.
		wheel.setViewAdapter(new DayArrayAdapter(activity, new GregorianCalendar(2025, Calendar.DECEMBER, 30)));
		wheel.setCurrentItem(2);
		layout(wheel);
		View jan1 = wheel.itemsLayout.getChildAt(2 - wheel.firstItem);
		// 1 January 2026 is a Thursday (that of 2025 a Wednesday)
		assertEquals("ThuJan1", text(jan1, R.id.tvWeekDay) + text(jan1, R.id.time2_monthday)
				+ text(jan1, R.id.tvMonthDay));
	}

	@Test
	public void aCyclicWheelWrapsAnOutOfRangeItem() {
		WheelView hours = new WheelView(activity);
		// Twelve items, "1" to "12", at indexes 0 to 11.
		hours.setViewAdapter(new NumericWheelAdapter(activity, 1, 12));
		// A wheel that is not cyclic clamps -1 to the first item.
		hours.setCurrentItem(-1);
		assertEquals(0, hours.getCurrentItem());
		hours.setCyclic(true);
		hours.setCurrentItem(-1);
		// A cyclic wheel wraps -1 to the last index, 11.
		assertEquals(11, hours.getCurrentItem());
		layout(hours);
		assertEquals("12", ((TextView) hours.itemsLayout.getChildAt(11 - hours.firstItem)).getText().toString());
		// Index 12 lies past the end, and a cyclic wheel shows it as item 0, "1".
		assertEquals("1", ((TextView) hours.itemsLayout.getChildAt(12 - hours.firstItem)).getText().toString());
	}

	private void listen(WheelView wheel) {
		wheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView w) {
				events.add("started");
			}

			public void onScrollingFinished(WheelView w) {
				events.add("finished");
			}
		});
	}

	private static void layout(WheelView wheel) {
		// The width is exact, and the height is left unspecified, so the wheel sizes itself to its
		// visible items.
		wheel.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		wheel.layout(0, 0, wheel.getMeasuredWidth(), wheel.getMeasuredHeight());
	}

	private static String text(View item, int id) {
		return ((TextView) item.findViewById(id)).getText().toString();
	}

	private static void touch(View view, long downTime, long time, int action, float y) {
		// The x coordinate stays fixed at 100, so only the vertical movement matters. Each event
		// is recycled once the view has handled it.
		MotionEvent event = MotionEvent.obtain(downTime, time, action, 100, y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}
}
