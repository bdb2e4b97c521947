package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The replacement server's weather XML, in the shapes YahooWeatherParser reads (a parser that is
 * not namespace-aware: tags by qName), and its store kept in a folder.
 */
public class MomentsServerTest {
	private MomentsServer server;

	@Before
	public void start() throws Exception {
		server = new MomentsServer(0).start();
		assertTrue(server.getPort() > 0);
	}

	@After
	public void stop() {
		server.stop();
	}

	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			assertEquals(200, c.getResponseCode());
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		} finally {
			c.disconnect();
		}
	}

	/** Each element's name (qName) with its text and attributes, as a plain SAX parser sees them. */
	private static List<Map<String, String>> parse(String xml) throws Exception {
		final List<Map<String, String>> elements = new ArrayList<Map<String, String>>();
		SAXParserFactory.newInstance().newSAXParser().parse(
				new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")), new DefaultHandler() {
					Map<String, String> current;

					@Override
					public void startElement(String uri, String localName, String qName, Attributes a) {
						current = new HashMap<String, String>();
						current.put("", qName);
						for (int i = 0; i < a.getLength(); i++) {
							current.put(a.getQName(i), a.getValue(i));
						}
						elements.add(current);
					}

					@Override
					public void characters(char[] ch, int start, int length) {
						String text = current.get("#text");
						current.put("#text", (text == null ? "" : text) + new String(ch, start, length));
					}
				});
		return elements;
	}

	private static Map<String, String> first(List<Map<String, String>> elements, String name) {
		for (Map<String, String> e : elements) {
			if (e.get("").equals(name)) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void theWeatherTextHasTheFourFieldsForAStatus() throws Exception {
		List<Map<String, String>> xml = parse(get(server.getBaseUrl()
				+ "/iPhone/MM/text.php?weather=Partly+Cloudy&language=en"));
		assertEquals("Cloudy", first(xml, "weather").get("#text"));
		assertEquals("Cloudy", first(xml, "icon").get("#text"));
		assertTrue(first(xml, "weatherText").get("#text").length() > 0);
		assertTrue(first(xml, "footer").get("#text").length() > 0);

		xml = parse(get(server.getBaseUrl() + "/iPhone/MM/text.php?weather=Light+Rain+Showers&language=zh-Hans"));
		assertEquals("雨", first(xml, "weather").get("#text"));
		assertEquals("Rain", first(xml, "icon").get("#text"));
		assertEquals("Snow", first(parse(get(server.getBaseUrl()
				+ "/iPhone/MM/text.php?weather=Snow&language=en")), "icon").get("#text"));
		assertEquals("Sunny", first(parse(get(server.getBaseUrl()
				+ "/iPhone/MM/text.php?weather=Mostly+Sunny&language=en")), "icon").get("#text"));
	}

	@Test
	public void theForecastsFirstElementIsTodays() throws Exception {
		server.setForecast(new MomentsServer.Forecast("Partly Cloudy", 12, 20));
		Map<String, String> forecast = first(parse(get(server.getBaseUrl() + "/weather/forecast?location=Beijing")),
				"forecast");
		assertNotNull(forecast);
		assertEquals("12", forecast.get("low"));
		assertEquals("20", forecast.get("high"));
		assertEquals("Partly Cloudy", forecast.get("text"));

		server.setForecast(null);
		assertNotNull(first(parse(get(server.getBaseUrl() + "/weather/forecast")), "forecast").get("text"));
	}

	@Test
	public void anUnknownPathAnswers404() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/nothing").openConnection();
		assertEquals(404, c.getResponseCode());
		c.disconnect();
	}

	@Test
	public void theSignIsTheSortedParametersAndTheSecret() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", "a");
		params.put("client_id", "c");
		params.put("sign", "ignored");
		assertEquals(Store.hex("MD5", "client_id=c&username=a&secret"), ApiHandler.sign(params, "secret"));
	}

	@Test
	public void aFolderKeepsTheUsersAndTokensAcrossRestarts() throws Exception {
		File folder = Files.createTempDirectory("moments-server").toFile();
		MomentsServer first = new MomentsServer(0, folder, "id", "secret").start();
		Store.Account account = first.getStore().register("bo@example.com", "pw", "bo@example.com");
		Store.Tokens tokens = first.getStore().issueTokens(account);
		first.setPaid("bo@example.com", true);
		first.stop();

		MomentsServer second = new MomentsServer(0, folder, "id", "secret");
		Store store = second.getStore();
		assertEquals(account.id, store.checkPassword("bo@example.com", "pw").id);
		assertEquals(account.id, store.findByAccessToken(tokens.accessToken).id);
		assertTrue(store.findByName("BO@example.com").isPaid());
		assertEquals(account.id + 1, store.register("cy@example.com", "pw", "cy@example.com").id);
	}
}
