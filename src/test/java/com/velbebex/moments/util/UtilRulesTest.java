/*
 * Pins down the rules of several helpers. The date helpers count days by calendar date, label days
 * and groups, and test today and yesterday. The weather store keeps one reading with a two-hour
 * lifetime and maps indexes to picker positions and icons. The zip helpers compress and expand a
 * folder tree. The XML parser posts a forecast and a weather text to a handler. Calendars are
 * built at fixed local times, and weather is saved the way the home screen saves it, with a
 * 0-based month.
 */
package com.velbebex.moments.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velbebex.moments.R;
import com.velbebex.moments.home.ServerWeatherInfo;
import com.velbebex.moments.home.WeatherInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void calendarCountsDaysByDateInEitherOrder() {
		// From 28 Feb 23:00 to 1 Mar 01:00 is only 26 hours, but in 2024 it spans two dates
		// because of 29 February, so the count is 2 in either order.
		Calendar lateFeb = date(2024, 2, 28, 23);
		Calendar earlyMar = date(2024, 3, 1, 1);
		assertEquals(2, CalendarUtil.getDaysForTwoCal(lateFeb, earlyMar));
		assertEquals(2, CalendarUtil.getDaysForTwoCal(earlyMar, lateFeb));
		assertEquals("2024-02", CalendarUtil.getYearMonthForGroup(lateFeb.getTimeInMillis()));
		// The boolean picks the format, English "Thu Feb 29" when true and the Chinese week and
		// month form when false.
		assertEquals("Thu Feb 29", CalendarUtil.getStrCalendar(date(2024, 2, 29, 0), true));
		assertEquals("周四 02月29日", CalendarUtil.getStrCalendar(date(2024, 2, 29, 0), false));

		// the date wheel: an index counted from 100 years back and added back lands on today
		Calendar start = Calendar.getInstance();
		start.add(Calendar.YEAR, -100);
		// Adding the day count from 100 years ago to that start date must land exactly on today,
		// which is how the date wheel turns an item index back into a date.
		start.add(Calendar.DAY_OF_YEAR, CalendarUtil.getDaysForTwoCal(start, Calendar.getInstance()));
		assertTrue(CalendarUtil.isCurrentDay(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1,
				start.get(Calendar.DAY_OF_MONTH)));
		// One day before today counts as the last day.
		start.add(Calendar.DAY_OF_MONTH, -1);
		assertTrue(CalendarUtil.isLastDay(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1,
				start.get(Calendar.DAY_OF_MONTH)));

		Calendar now = Calendar.getInstance();
		long day = 24L * 60 * 60 * 1000;
		assertEquals(3, CalendarUtil.getDaysForVIPExpire(now.getTimeInMillis() + 3 * day));
		// An expiry already passed counts as 0 days rather than a negative number.
		assertEquals(0, CalendarUtil.getDaysForVIPExpire(now.getTimeInMillis() - day));
		// Counts the rest of the month including today, for example 31 - 30 + 1 = 2 on the 30th of
		// a 31-day month.
		assertEquals(now.getActualMaximum(Calendar.DAY_OF_MONTH) - now.get(Calendar.DAY_OF_MONTH) + 1,
				CalendarUtil.getDaysForCurrentMonth());
	}

	@Test
	public void weatherSavedByHomeIsFoundByTheDiaryForTwoHours() {
		// With nothing saved, the reading counts as expired, and -1 for year, month and day finds
		// no weather.
		assertTrue(WeatherUtil.isPassTwoHours(WeatherUtil.getWeatherInfo(context)));
		assertEquals(-1, WeatherUtil.getWeatherForDate(context, -1, -1, -1));

		int rain = WeatherUtil.getWeatherIndex("RAIN");
		Calendar now = Calendar.getInstance();
		save(now, rain); // MainActivity saves Calendar.MONTH, 0-based
		assertEquals(rain, WeatherUtil.getWeatherForDate(context, now.get(Calendar.YEAR),
				now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH))); // the diary asks 1-based
		// Passing -1 for year, month and day returns the saved index once one exists.
		assertEquals(rain, WeatherUtil.getWeatherForDate(context, -1, -1, -1));
		assertFalse(WeatherUtil.isPassTwoHours(WeatherUtil.getWeatherInfo(context)));
		// The saved weather index sits at position 5 of the stored array.
		assertEquals(rain, WeatherUtil.getWeatherInfo(context)[5]);

		Calendar earlier = Calendar.getInstance();
		// A reading from 119 minutes ago is still fresh, and one from 120 minutes ago is expired,
		// so exactly two hours counts as passed.
		earlier.add(Calendar.MINUTE, -119);
		save(earlier, rain);
		assertFalse(WeatherUtil.isPassTwoHours(WeatherUtil.getWeatherInfo(context)));
		earlier.add(Calendar.MINUTE, -1);
		save(earlier, rain);
		assertTrue(WeatherUtil.isPassTwoHours(WeatherUtil.getWeatherInfo(context)));

		// index, picker position and icon agree
		assertEquals(R.drawable.weather_5, WeatherUtil.getWeatherIds()[WeatherUtil.getWeatherDesByIndex(rain)]);
		assertEquals(R.drawable.weather_2, WeatherUtil.getWeatherIds()[WeatherUtil.getWeatherPosByIndex(0)]);
		assertEquals(R.drawable.weather_6, WeatherUtil.getWeatherResIDByName("Snow"));
		// A name outside the known list gives -1.
		assertEquals(-1, WeatherUtil.getWeatherIndex("Fog"));
		// Position and index map back and forth for every icon, so a picker position always
		// recovers the saved index.
		for (int i = 0; i < WeatherUtil.getWeatherIds().length; i++) {
			assertEquals(i, WeatherUtil.getWeatherIndexByPos(WeatherUtil.getWeatherPosByIndex(i)));
		}
	}

	@Test
	public void zipRoundTripKeepsFolders() throws Exception {
		File pack = tmp.newFolder("pack");
		new File(pack, "sub").mkdir();
		// The bytes include 0 and 255, so the round trip must keep binary data unchanged.
		byte[] image = { 1, 2, 3, 0, (byte) 255 };
		Files.write(new File(pack, "a.png").toPath(), image);
		Files.write(new File(pack, "sub/b.txt").toPath(), "hello".getBytes("UTF-8"));
		// The out folder doesn't exist yet, so zipFile must create the parent of the archive
		// itself.
		File zip = new File(tmp.getRoot(), "out/pack.zip");
		ZIPCompress.zipFile(pack, zip);

		File dest = new File(tmp.getRoot(), "dest");
		ZIPCompress.unZipFile(zip, dest.getPath());
		// The archive keeps the top folder name, so the files unpack under dest/pack and not
		// straight into dest.
		assertArrayEquals(image, Files.readAllBytes(new File(dest, "pack/a.png").toPath()));
		assertEquals("hello", new String(Files.readAllBytes(new File(dest, "pack/sub/b.txt").toPath()), "UTF-8"));
	}

	@Test
	public void weatherParserReadsTheForecastAndTheWeatherText() throws Exception {
		final List<Message> messages = new ArrayList<Message>();
		// Each message is copied with Message.obtain because the looper recycles the original once
		// it has been handled.
		YahooWeatherParser parser = new YahooWeatherParser(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		});
		// Two forecasts are given, but only the first one, 12 to 20, is reported. It arrives as
		// message 1, before the weather text's message 2.
		parser.parse(stream("<rss xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\"><item>"
				+ "<yweather:forecast low=\"12\" high=\"20\" text=\"Partly Cloudy\"/>"
				+ "<yweather:forecast low=\"1\" high=\"2\" text=\"Snow\"/></item></rss>"));
		// The entity &amp; must come back decoded as a plain ampersand.
		parser.parseWeath(stream("<r>\n <weather>Rain</weather><icon>Rain</icon>"
				+ "<weatherText>Wet &amp; grey</weatherText><footer>Take an umbrella</footer>\n</r>"));
		// The parser posts to the main looper, so the messages are only delivered when the looper
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, messages.get(0).what);
		WeatherInfo forecast = (WeatherInfo) messages.get(0).obj;
		assertEquals("12", forecast.getMinTemp());
		assertEquals("20", forecast.getMaxTemp());
		assertEquals("Partly Cloudy", forecast.getStatus());
		assertEquals(2, messages.get(1).what);
		ServerWeatherInfo text = (ServerWeatherInfo) messages.get(1).obj;
		assertEquals("Rain", text.getWeather());
		assertEquals("Rain", text.getIcon());
		assertEquals("Wet & grey", text.getWeatherText());
		assertEquals("Take an umbrella", text.getFooter());
	}

	/**
	 * Passes the calendar's 0-based month unchanged, as the home screen does, while readers ask
	 * with a 1-based month.
	 */
	private void save(Calendar cal, int index) {
		WeatherUtil.saveWeatherInfo(context, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), index);
	}

	/**
	 * clear() removes the current time, so only the given date and hour are set. The month
	 * argument is 1-based and shifted here.
	 */
	private static Calendar date(int year, int month, int day, int hour) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day, hour, 0);
		return cal;
	}

	private static ByteArrayInputStream stream(String xml) throws Exception {
		return new ByteArrayInputStream(xml.getBytes("UTF-8"));
	}
}
