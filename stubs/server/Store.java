package server;

import java.nio.charset.StandardCharsets;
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

/**
 * The replacement server's users, their tokens and bought packs, shared by all its handlers, in
 * memory. Mails that the server "sends" (verification codes, reset passwords) go to an outbox
 * that tests read.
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
	}

	private static final class Token {
		final int userId;
		final long expires;

		Token(int userId, long expires) {
			this.userId = userId;
			this.expires = expires;
		}
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<Integer, Account> accounts = new HashMap<Integer, Account>();
	private final Map<String, Token> accessTokens = new HashMap<String, Token>();
	private final Map<String, Integer> refreshTokens = new HashMap<String, Integer>();
	private final List<Mail> outbox = new ArrayList<Mail>();
	private int nextId = 1;

	/** Seconds since the epoch. */
	public static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	// ----- users

	/**
	 * @return the new account, or null when the name is taken
	 */
	public synchronized Account register(String username, String password, String email) {
		if (findByName(username) != null) {
			return null;
		}
		Account account = new Account(nextId++, username);
		account.email = email;
		setPassword(account, password);
		accounts.put(account.id, account);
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

	public synchronized void changePassword(Account account, String password) {
		setPassword(account, password);
	}

	/**
	 * Makes the user paid, or not: VIP upgrades and purchases are refused as unpaid otherwise.
	 * Tests call it; nothing the app sends does.
	 *
	 * @return false when there is no such user
	 */
	public synchronized boolean setPaid(String username, boolean paid) {
		Account account = findByName(username);
		if (account == null) {
			return false;
		}
		account.paid = paid;
		return true;
	}

	/** Adds months of VIP time from the later of now and the current end. */
	public synchronized void addVipMonths(Account account, int months) {
		long from = Math.max(now(), account.vipExpire);
		account.vipExpire = from + months * VIP_MONTH_SECONDS;
	}

	/** Records a bought pack. */
	public synchronized void addPack(Account account, int packId) {
		account.packs.add(packId);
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
	public synchronized boolean addUsage(Account account, long bytes) {
		long used = usage(account);
		if (used + bytes > quota(account)) {
			return false;
		}
		account.usage = used + bytes;
		account.usageMonth = currentMonth();
		return true;
	}

	/** A new e-mail verification code of 6 digits, to be mailed. */
	public synchronized String newVerifyCode() {
		return String.valueOf(100000 + random.nextInt(900000));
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

	public synchronized Tokens issueTokens(Account account) {
		String access = newToken();
		String refresh = newToken();
		accessTokens.put(access, new Token(account.id, now() + ACCESS_TOKEN_SECONDS));
		refreshTokens.put(refresh, account.id);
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
	public synchronized Account spendRefreshToken(String refreshToken) {
		Integer userId = refreshToken == null ? null : refreshTokens.remove(refreshToken);
		if (userId == null) {
			return null;
		}
		return accounts.get(userId);
	}

	/** Forgets every token of the user, as after a password change. */
	public synchronized void revokeTokens(Account account) {
		for (Iterator<Token> it = accessTokens.values().iterator(); it.hasNext();) {
			if (it.next().userId == account.id) {
				it.remove();
			}
		}
		refreshTokens.values().removeIf(id -> id == account.id);
	}

	// ----- mail

	public synchronized void mail(String to, String subject, String body) {
		outbox.add(new Mail(to, subject, body));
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
}
