package server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The replacement server's users, their tokens and bought packs, shared by all its handlers. It
 * lives in memory and, when it is given a folder, is also kept in that folder's accounts.json,
 * written after every change and read back at start. Mails that the server "sends" (verification
 * codes, reset passwords) go to an outbox that tests read, and to outbox.txt in the folder.
 *
 * Every method is synchronized on the store.
 */
public class Store {
	/** The month's upload quota of a free user: 50 MiB. */
	public static final long FREE_QUOTA = 50L * 1024 * 1024;
	/** The month's upload quota of a VIP: 1 GiB. */
	public static final long VIP_QUOTA = 1024L * 1024 * 1024;
	/** How long an access token lives: 7 days. */
	public static final long ACCESS_TOKEN_SECONDS = 7L * 24 * 3600;
	/** A VIP month is 31 days. */
	public static final long VIP_MONTH_SECONDS = 31L * 24 * 3600;

	/** One user. The fields are read under the store's lock. */
	public static final class Account {
		public final int id;
		public final String username;
		String email;
		String salt;
		String passwordHash;
		boolean paid;
		boolean emailVerified;
		String verifyCode;
		/** End of the VIP time, epoch seconds; 0 when never VIP. */
		long vipExpire;
		/** Bytes uploaded in usageMonth (yyyyMM). */
		long usage;
		int usageMonth;
		/** The ids of the packs the user bought. */
		final Set<Integer> packs = new TreeSet<Integer>();

		Account(int id, String username) {
			this.id = id;
			this.username = username;
		}

		public String getEmail() {
			return email;
		}

		public boolean isPaid() {
			return paid;
		}

		public boolean isEmailVerified() {
			return emailVerified;
		}

		public long getVipExpire() {
			return vipExpire;
		}
	}

	/** A mail the server would have sent. */
	public static final class Mail {
		public final String to;
		public final String subject;
		public final String body;

		Mail(String to, String subject, String body) {
			this.to = to;
			this.subject = subject;
			this.body = body;
		}

		@Override
		public String toString() {
			return "To: " + to + "\nSubject: " + subject + "\n\n" + body + "\n";
		}
	}

	private static final class Token {
		final int userId;
		final long expires;

		Token(int userId, long expires) {
			this.userId = userId;
			this.expires = expires;
		}
	}

	private final File folder;
	private final SecureRandom random = new SecureRandom();
	private final Map<Integer, Account> accounts = new HashMap<Integer, Account>();
	private final Map<String, Token> accessTokens = new HashMap<String, Token>();
	private final Map<String, Integer> refreshTokens = new HashMap<String, Integer>();
	private final List<Mail> outbox = new ArrayList<Mail>();
	private int nextId = 1;

	/**
	 * @param folder where accounts.json and outbox.txt are kept; null keeps everything in memory
	 */
	public Store(File folder) throws IOException {
		this.folder = folder;
		if (folder != null) {
			if (!folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException("cannot make " + folder);
			}
			load();
		}
	}

	/** The folder given, or null. Later services keep their files under it. */
	public File getFolder() {
		return folder;
	}

	/** Seconds since the epoch. */
	public static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	// ----- users

	/**
	 * @return the new account, or null when the name is taken
	 */
	public synchronized Account register(String username, String password, String email) throws IOException {
		if (findByName(username) != null) {
			return null;
		}
		Account account = new Account(nextId++, username);
		account.email = email;
		setPassword(account, password);
		accounts.put(account.id, account);
		save();
		return account;
	}

	/**
	 * @return the account, matched without regard to case, or null
	 */
	public synchronized Account findByName(String username) {
		if (username == null) {
			return null;
		}
		for (Account account : accounts.values()) {
			if (account.username.equalsIgnoreCase(username)) {
				return account;
			}
		}
		return null;
	}

	/**
	 * @return the account whose name and password match, or null
	 */
	public synchronized Account checkPassword(String username, String password) {
		Account account = findByName(username);
		if (account == null || password == null
				|| !hash(account.salt, password).equals(account.passwordHash)) {
			return null;
		}
		return account;
	}

	public synchronized void changePassword(Account account, String password) throws IOException {
		setPassword(account, password);
		save();
	}

	/**
	 * Makes the user paid, or not: VIP upgrades and purchases are refused as unpaid otherwise.
	 * Tests call it; nothing the app sends does.
	 *
	 * @return false when there is no such user
	 */
	public synchronized boolean setPaid(String username, boolean paid) throws IOException {
		Account account = findByName(username);
		if (account == null) {
			return false;
		}
		account.paid = paid;
		save();
		return true;
	}

	/** Adds months of VIP time from the later of now and the current end. */
	public synchronized void addVipMonths(Account account, int months) throws IOException {
		long from = Math.max(now(), account.vipExpire);
		account.vipExpire = from + months * VIP_MONTH_SECONDS;
		save();
	}

	/** Records a bought pack. */
	public synchronized void addPack(Account account, int packId) throws IOException {
		account.packs.add(packId);
		save();
	}

	public synchronized boolean ownsPack(Account account, int packId) {
		return account != null && account.packs.contains(packId);
	}

	public synchronized boolean isVip(Account account) {
		return account.vipExpire > now();
	}

	/** The month's quota: VIP_QUOTA for a VIP, FREE_QUOTA otherwise. */
	public synchronized long quota(Account account) {
		return isVip(account) ? VIP_QUOTA : FREE_QUOTA;
	}

	/** Bytes uploaded this month. */
	public synchronized long usage(Account account) {
		return account.usageMonth == currentMonth() ? account.usage : 0L;
	}

	/**
	 * Counts bytes against this month's quota, for the services that store the user's files.
	 *
	 * @return false, counting nothing, when the bytes would pass the quota
	 */
	public synchronized boolean addUsage(Account account, long bytes) throws IOException {
		long used = usage(account);
		if (used + bytes > quota(account)) {
			return false;
		}
		account.usage = used + bytes;
		account.usageMonth = currentMonth();
		save();
		return true;
	}

	/** Starts e-mail verification: a new code, mailed. */
	public synchronized String startEmailVerification(Account account) throws IOException {
		account.verifyCode = String.valueOf(100000 + random.nextInt(900000));
		save();
		return account.verifyCode;
	}

	/**
	 * @return true when the code is the one mailed; the e-mail is then verified
	 */
	public synchronized boolean confirmEmail(Account account, String code) throws IOException {
		if (account.verifyCode == null || !account.verifyCode.equals(code)) {
			return false;
		}
		account.emailVerified = true;
		account.verifyCode = null;
		save();
		return true;
	}

	// ----- tokens

	/** The answer to a log-in: new access and refresh tokens. */
	public static final class Tokens {
		public final String accessToken;
		public final String refreshToken;
		public final long expiresIn;

		Tokens(String accessToken, String refreshToken, long expiresIn) {
			this.accessToken = accessToken;
			this.refreshToken = refreshToken;
			this.expiresIn = expiresIn;
		}
	}

	public synchronized Tokens issueTokens(Account account) throws IOException {
		String access = newToken();
		String refresh = newToken();
		accessTokens.put(access, new Token(account.id, now() + ACCESS_TOKEN_SECONDS));
		refreshTokens.put(refresh, account.id);
		save();
		return new Tokens(access, refresh, ACCESS_TOKEN_SECONDS);
	}

	/**
	 * @return the user of a live access token, or null
	 */
	public synchronized Account findByAccessToken(String accessToken) {
		Token token = accessToken == null ? null : accessTokens.get(accessToken);
		if (token == null) {
			return null;
		}
		if (token.expires <= now()) {
			accessTokens.remove(accessToken);
			return null;
		}
		return accounts.get(token.userId);
	}

	/**
	 * Spends a refresh token: it is forgotten, and the caller issues new tokens.
	 *
	 * @return its user, or null when the token is unknown
	 */
	public synchronized Account spendRefreshToken(String refreshToken) throws IOException {
		Integer userId = refreshToken == null ? null : refreshTokens.remove(refreshToken);
		if (userId == null) {
			return null;
		}
		save();
		return accounts.get(userId);
	}

	/** Forgets every token of the user, as after a password change. */
	public synchronized void revokeTokens(Account account) throws IOException {
		for (Iterator<Token> it = accessTokens.values().iterator(); it.hasNext();) {
			if (it.next().userId == account.id) {
				it.remove();
			}
		}
		refreshTokens.values().removeIf(id -> id == account.id);
		save();
	}

	// ----- mail

	public synchronized void mail(String to, String subject, String body) throws IOException {
		Mail mail = new Mail(to, subject, body);
		outbox.add(mail);
		if (folder != null) {
			try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(folder, "outbox.txt"), true),
					StandardCharsets.UTF_8)) {
				out.write(mail.toString());
				out.write("\n");
			}
		}
	}

	/** The mails sent to an address, oldest first. */
	public synchronized List<Mail> mailsTo(String to) {
		List<Mail> mails = new ArrayList<Mail>();
		for (Mail mail : outbox) {
			if (mail.to.equalsIgnoreCase(to)) {
				mails.add(mail);
			}
		}
		return mails;
	}

	// ----- helpers

	/** A new random password of 8 letters and digits. */
	public synchronized String newPassword() {
		String chars = "abcdefghjkmnpqrstuvwxyz23456789";
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			builder.append(chars.charAt(random.nextInt(chars.length())));
		}
		return builder.toString();
	}

	/** The digest of the text's UTF-8 bytes as lower-case hex. */
	public static String hex(String algorithm, String text) {
		return hex(algorithm, text.getBytes(StandardCharsets.UTF_8));
	}

	/** The digest of the bytes as lower-case hex. */
	public static String hex(String algorithm, byte[] data) {
		try {
			StringBuilder builder = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(algorithm, e);
		}
	}

	/** Writes the JSON to the file through a temporary file, so a crash never leaves half of it. */
	static void writeJson(File file, JSONObject root) throws IOException, JSONException {
		File tmp = new File(file.getPath() + ".tmp");
		Files.write(tmp.toPath(), root.toString(1).getBytes(StandardCharsets.UTF_8));
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	static JSONObject readJson(File file) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	private void setPassword(Account account, String password) {
		account.salt = newToken().substring(0, 16);
		account.passwordHash = hash(account.salt, password);
	}

	private static String hash(String salt, String password) {
		return hex("SHA-256", salt + ":" + password);
	}

	private String newToken() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			builder.append(String.format("%02x", b & 0xff));
		}
		return builder.toString();
	}

	private static int currentMonth() {
		return Integer.parseInt(new SimpleDateFormat("yyyyMM").format(new Date()));
	}

	// ----- the file

	private File file() {
		return new File(folder, "accounts.json");
	}

	private void save() throws IOException {
		if (folder == null) {
			return;
		}
		try {
			JSONObject root = new JSONObject();
			root.put("next_id", nextId);
			JSONArray users = new JSONArray();
			for (Account a : accounts.values()) {
				JSONObject u = new JSONObject();
				u.put("id", a.id);
				u.put("username", a.username);
				u.put("email", a.email == null ? "" : a.email);
				u.put("salt", a.salt);
				u.put("password_hash", a.passwordHash);
				u.put("paid", a.paid);
				u.put("email_verified", a.emailVerified);
				u.put("verify_code", a.verifyCode == null ? "" : a.verifyCode);
				u.put("vip_expire", a.vipExpire);
				u.put("usage", a.usage);
				u.put("usage_month", a.usageMonth);
				u.put("packs", new JSONArray(a.packs));
				users.put(u);
			}
			root.put("users", users);
			JSONObject access = new JSONObject();
			for (Map.Entry<String, Token> e : accessTokens.entrySet()) {
				JSONObject t = new JSONObject();
				t.put("user_id", e.getValue().userId);
				t.put("expires", e.getValue().expires);
				access.put(e.getKey(), t);
			}
			root.put("access_tokens", access);
			JSONObject refresh = new JSONObject();
			for (Map.Entry<String, Integer> e : refreshTokens.entrySet()) {
				refresh.put(e.getKey(), e.getValue().intValue());
			}
			root.put("refresh_tokens", refresh);
			writeJson(file(), root);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void load() throws IOException {
		File file = file();
		if (!file.isFile()) {
			return;
		}
		try {
			JSONObject root = readJson(file);
			nextId = root.getInt("next_id");
			JSONArray users = root.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				JSONObject u = users.getJSONObject(i);
				Account a = new Account(u.getInt("id"), u.getString("username"));
				a.email = u.optString("email", "");
				a.salt = u.getString("salt");
				a.passwordHash = u.getString("password_hash");
				a.paid = u.optBoolean("paid");
				a.emailVerified = u.optBoolean("email_verified");
				String code = u.optString("verify_code", "");
				a.verifyCode = code.length() == 0 ? null : code;
				a.vipExpire = u.optLong("vip_expire");
				a.usage = u.optLong("usage");
				a.usageMonth = u.optInt("usage_month");
				JSONArray packs = u.optJSONArray("packs");
				for (int p = 0; packs != null && p < packs.length(); p++) {
					a.packs.add(packs.getInt(p));
				}
				accounts.put(a.id, a);
			}
			JSONObject access = root.optJSONObject("access_tokens");
			if (access != null) {
				for (Iterator<String> it = access.keys(); it.hasNext();) {
					String key = it.next();
					JSONObject t = access.getJSONObject(key);
					accessTokens.put(key, new Token(t.getInt("user_id"), t.getLong("expires")));
				}
			}
			JSONObject refresh = root.optJSONObject("refresh_tokens");
			if (refresh != null) {
				for (Iterator<String> it = refresh.keys(); it.hasNext();) {
					String key = it.next();
					refreshTokens.put(key, refresh.getInt(key));
				}
			}
		} catch (JSONException e) {
			throw new IOException("bad " + file + ": " + e.getMessage(), e);
		}
	}
}
