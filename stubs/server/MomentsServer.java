package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * REPLACEMENT SERVER, not part of the app. The Moments app talks to its own server
 * (api.velbebex.com), which cannot be reached here; this small HTTP server on 127.0.0.1 does its
 * work instead, for the tests and for running the app on this machine:
 *
 * - accounts (AccountHandler): register, verify e-mail, reset password, log in with a password or
 *   a refresh token, change password, user info, VIP upgrade;
 * - the app's newest version (AppHandler);
 * - the weather text and a forecast feed (WeatherHandler);
 * - diary sync (NoteHandler): each user's notes, their versions and files, kept in Notes;
 * - the emoji, sticker and paper packs: lists, purchases, downloads (IAPHandler, over Packs).
 *
 * The handlers share one Store of users, tokens and bought packs and the Notes, all in memory.
 * Signed calls are checked against the client id and secret the server is given, the same values
 * as the app's strings velbebex_client_id and velbebex_client_sercert (DEFAULT_CLIENT_ID and
 * DEFAULT_CLIENT_SECRET). Later services add a handler in handlers(). The tests and StartMoments
 * start it in-process; the README names the paths and formats.
 */
public class MomentsServer {
	/** The app's R.string.velbebex_client_id. */
	public static final String DEFAULT_CLIENT_ID = "moments_android";
	/** The app's R.string.velbebex_client_sercert. */
	public static final String DEFAULT_CLIENT_SECRET = "3b6f0d3c8e1a4f57a2c9e0d41f7b6a85";

	/** The newest app version the server tells of. */
	public static final class AppVersion {
		public final int versionCode;
		public final String version;
		public final String content;
		public final String alertTitle;
		public final String alertContent;

		public AppVersion(int versionCode, String version, String content, String alertTitle,
				String alertContent) {
			this.versionCode = versionCode;
			this.version = version;
			this.content = content;
			this.alertTitle = alertTitle;
			this.alertContent = alertContent;
		}
	}

	/** One day's forecast: the status text and the low and high temperatures. */
	public static final class Forecast {
		public final String text;
		public final int low;
		public final int high;

		public Forecast(String text, int low, int high) {
			this.text = text;
			this.low = low;
			this.high = high;
		}
	}

	/** The forecast of a day with none set: taken from this list by the day of the year. */
	private static final Forecast[] DEFAULT_FORECASTS = { new Forecast("Sunny", 14, 24),
			new Forecast("Partly Cloudy", 12, 21), new Forecast("Showers", 10, 17),
			new Forecast("Cloudy", 11, 19), new Forecast("Mostly Sunny", 13, 23),
			new Forecast("Snow", -4, 1) };

	private final int requestedPort;
	private final String clientId;
	private final String clientSecret;
	private final Store store;
	private final Notes notes;
	private final Packs packs;
	private volatile AppVersion appVersion = new AppVersion(1, "1.0", "", "Moments", "");
	private volatile Forecast forecast;
	private HttpServer http;
	private ExecutorService executor;

	/**
	 * @param port the port on 127.0.0.1; 0 takes a free one (see getPort)
	 */
	public MomentsServer(int port, String clientId, String clientSecret) throws IOException {
		this.requestedPort = port;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.store = new Store();
		this.notes = new Notes();
		this.packs = new Packs();
	}

	/** With the default client id and secret. */
	public MomentsServer(int port) throws IOException {
		this(port, DEFAULT_CLIENT_ID, DEFAULT_CLIENT_SECRET);
	}

	/** The handlers mounted at start. */
	protected List<ApiHandler> handlers() {
		List<ApiHandler> handlers = new ArrayList<ApiHandler>();
		handlers.add(new AccountHandler(this));
		handlers.add(new AppHandler(this));
		handlers.add(new WeatherHandler(this));
		handlers.add(new NoteHandler(this));
		handlers.add(new IAPHandler(this));
		return handlers;
	}

	public synchronized MomentsServer start() throws IOException {
		if (http != null) {
			return this;
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		ApiHandler notFound = new ApiHandler(this) {
		};
		http.createContext("/", notFound);
		for (ApiHandler handler : handlers()) {
			for (String path : handler.paths()) {
				http.createContext(path, handler);
			}
		}
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "moments-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.start();
		return this;
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			executor.shutdownNow();
			try {
				executor.awaitTermination(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			http = null;
			executor = null;
		}
	}

	/** The port listened on, once started; the requested one before. */
	public synchronized int getPort() {
		return http == null ? requestedPort : http.getAddress().getPort();
	}

	/** http://127.0.0.1:PORT, the value of the app's server setting. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public Store getStore() {
		return store;
	}

	/** Each user's diary notes and their files. */
	public Notes getNotes() {
		return notes;
	}

	/** The packs offered, held as files in a temporary folder. */
	public Packs getPacks() {
		return packs;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	/**
	 * Makes a user paid or not; VIP upgrades and pack purchases answer unpaid otherwise. Only
	 * tests call it.
	 *
	 * @return false when there is no such user
	 */
	public boolean setPaid(String username, boolean paid) {
		return store.setPaid(username, paid);
	}

	public AppVersion getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(AppVersion appVersion) {
		this.appVersion = appVersion;
	}

	/** Sets the forecast of every day; null goes back to the default list. */
	public void setForecast(Forecast forecast) {
		this.forecast = forecast;
	}

	public Forecast getForecast(Calendar day) {
		Forecast set = forecast;
		return set != null ? set : DEFAULT_FORECASTS[day.get(Calendar.DAY_OF_YEAR) % DEFAULT_FORECASTS.length];
	}
}
