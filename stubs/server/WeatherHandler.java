package server;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Part of the replacement server (stubs/, not the app).
 *
 * The two weather services, plain GETs that answer XML:
 *
 * - /iPhone/MM/text.php?weather=STATUS&amp;language=zh-Hans|en: the weather text for a forecast
 *   status, as YahooWeatherParser.parseWeath reads it:
 *   &lt;weathertext&gt;&lt;weather&gt;name&lt;/weather&gt;&lt;icon&gt;Sunny|Rain|Cloudy|Snow&lt;/icon&gt;
 *   &lt;weatherText&gt;line&lt;/weatherText&gt;&lt;footer&gt;line&lt;/footer&gt;&lt;/weathertext&gt;.
 * - /weather/forecast?location=NAME: a forecast feed as YahooWeatherParser.parse reads it, the first
 *   unprefixed &lt;forecast low high text&gt; element being today's.
 */
public class WeatherHandler extends ApiHandler {

	/** The four icons the app knows, and the words of a status that lead to each. */
	private static final String[][] ICONS = {
			{ "Snow", "snow", "sleet", "flurr", "blizzard", "ice", "hail" },
			{ "Rain", "rain", "shower", "drizzle", "thunder", "storm" },
			{ "Cloudy", "cloud", "overcast", "fog", "haze", "mist", "smok", "dust", "wind" },
			{ "Sunny", "sun", "clear", "fair", "hot" } };

	/** Per icon, in ICONS order: English name, text, footer; then Chinese name, text, footer. */
	private static final String[][] TEXTS = {
			{ "Snow", "Snow is falling. Write down the quiet of today.", "Every flake is a page.",
					"雪", "下雪了，记下今天的安静。", "每一片雪花都是一页日记。" },
			{ "Rain", "Rain outside. A good day to stay in and write.", "Listen to the rain, write your day.",
					"雨", "外面下雨了，适合在家写日记。", "听着雨声，写下今天。" },
			{ "Cloudy", "Clouds today. Keep your own sunshine in words.", "Clouds pass, words stay.",
					"多云", "今天多云，用文字留住阳光。", "云会散去，文字会留下。" },
			{ "Sunny", "The sun is out. Go and make a memory.", "A sunny day deserves a page.",
					"晴", "阳光正好，出去创造回忆吧。", "晴朗的一天值得记下来。" } };

	public WeatherHandler(MomentsServer server) {
		super(server);
		open("/iPhone/MM/text.php", this::text);
		open("/weather/forecast", this::forecast);
	}

	/** Which of ICONS a status names; an unknown status counts as Cloudy. */
	static int iconIndex(String status) {
		String s = status == null ? "" : status.toLowerCase(Locale.ROOT);
		for (int i = 0; i < ICONS.length; i++) {
			for (int j = 1; j < ICONS[i].length; j++) {
				if (s.contains(ICONS[i][j])) {
					return i;
				}
			}
		}
		return 2;
	}

	private void text(Request r) throws Exception {
		int icon = iconIndex(r.param("weather"));
		String language = r.param("language");
		int base = language != null && language.toLowerCase(Locale.ROOT).startsWith("zh") ? 3 : 0;
		String[] texts = TEXTS[icon];
		r.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weathertext>"
				+ element("weather", texts[base]) + element("icon", ICONS[icon][0])
				+ element("weatherText", texts[base + 1]) + element("footer", texts[base + 2])
				+ "</weathertext>\n");
	}

	private void forecast(Request r) throws Exception {
		String location = r.param("location");
		if (isEmpty(location)) {
			location = "Local";
		}
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
				.append(element("title", "Moments weather - " + location))
				.append("<item>").append(element("title", "Conditions for " + location));
		Calendar day = Calendar.getInstance();
		SimpleDateFormat dayName = new SimpleDateFormat("EEE", Locale.US);
		SimpleDateFormat date = new SimpleDateFormat("d MMM yyyy", Locale.US);
		for (int i = 0; i < 2; i++) {
			MomentsServer.Forecast f = server.getForecast(day);
			xml.append("<forecast day=\"").append(dayName.format(day.getTime()))
					.append("\" date=\"").append(date.format(day.getTime()))
					.append("\" low=\"").append(f.low).append("\" high=\"").append(f.high)
					.append("\" text=\"").append(escape(f.text)).append("\"/>");
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		xml.append("</item></channel></rss>\n");
		r.xml(xml.toString());
	}

	private static String element(String name, String text) {
		return "<" + name + ">" + escape(text) + "</" + name + ">";
	}

	static String escape(String text) {
		StringBuilder builder = new StringBuilder();
		for (char c : text.toCharArray()) {
			switch (c) {
			case '<':
				builder.append("&lt;");
				break;
			case '>':
				builder.append("&gt;");
				break;
			case '&':
				builder.append("&amp;");
				break;
			case '"':
				builder.append("&quot;");
				break;
			default:
				builder.append(c);
			}
		}
		return builder.toString();
	}
}
