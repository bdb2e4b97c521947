package server;

import org.json.JSONObject;

/**
 * Part of the replacement server (stubs/, not the app).
 *
 * The account calls: register, verify e-mail, reset password, log in (password or refresh token),
 * change password, user info and VIP upgrade. Each is a signed form POST that answers JSON; the
 * form keys are exactly those that AccountServiceImpl signs.
 */
public class AccountHandler extends ApiHandler {

	public AccountHandler(MomentsServer server) {
		super(server);
		signed("/user/register", this::register);
		signed("/user/verify_email", this::verifyEmail);
		signed("/user/reset_password", this::resetPassword);
		signed("/oauth/token", this::token);
		signed("/user/change_password", this::changePassword);
		signed("/user/info", this::userInfo);
		signed("/user/upgrade_vip", this::upgradeVip);
	}

	/** username, password, language. The user name is the account's e-mail, refused unless it looks like one. */
	private void register(Request r) throws Exception {
		if (!require(r, "username", "password", "language")) {
			return;
		}
		String username = r.param("username").trim();
		if (!username.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			r.error(Codes.BAD_PARAMETER, "not an e-mail address: " + username);
			return;
		}
		Store.Account account = store().register(username, r.param("password"), username);
		if (account == null) {
			r.error(Codes.USER_EXISTS, "user exists: " + username);
			return;
		}
		JSONObject body = ok();
		body.put("uid", account.id);
		r.json(body);
	}

	/** username, type: mails a verification code. */
	private void verifyEmail(Request r) throws Exception {
		if (!require(r, "username", "type")) {
			return;
		}
		Store.Account account = store().findByName(r.param("username"));
		if (account == null) {
			r.error(Codes.BAD_CREDENTIALS, "no such user");
			return;
		}
		store().mail(account.getEmail(), "Moments: verify your e-mail",
				"Your verification code is " + store().newVerifyCode() + " (type " + r.param("type") + ").");
		r.json(ok());
	}

	/** username, language: sets a new random password and mails it. */
	private void resetPassword(Request r) throws Exception {
		if (!require(r, "username", "language")) {
			return;
		}
		Store.Account account = store().findByName(r.param("username"));
		if (account == null) {
			r.error(Codes.BAD_CREDENTIALS, "no such user");
			return;
		}
		String password = store().newPassword();
		store().changePassword(account, password);
		store().revokeTokens(account);
		store().mail(account.getEmail(), "Moments: your new password",
				"Your new password is " + password);
		r.json(ok());
	}

	/**
	 * grant_type=password with username and password, or grant_type=refresh_token with
	 * refresh_token. Answers the tokens, their life in seconds, the user's id and e-mail.
	 */
	private void token(Request r) throws Exception {
		if (!require(r, "grant_type")) {
			return;
		}
		String grant = r.param("grant_type");
		Store.Account account;
		if ("password".equalsIgnoreCase(grant)) {
			if (!require(r, "username", "password")) {
				return;
			}
			account = store().checkPassword(r.param("username"), r.param("password"));
			if (account == null) {
				r.error(Codes.BAD_CREDENTIALS, "wrong user name or password");
				return;
			}
		} else if ("refresh_token".equalsIgnoreCase(grant)) {
			if (!require(r, "refresh_token")) {
				return;
			}
			account = store().spendRefreshToken(r.param("refresh_token"));
			if (account == null) {
				r.error(Codes.BAD_REFRESH_TOKEN, "unknown refresh token");
				return;
			}
		} else {
			r.error(Codes.UNSUPPORTED_GRANT, "unsupported grant_type: " + grant);
			return;
		}
		Store.Tokens tokens = store().issueTokens(account);
		JSONObject body = ok();
		body.put("access_token", tokens.accessToken);
		body.put("refresh_token", tokens.refreshToken);
		body.put("expires_in", tokens.expiresIn);
		body.put("uid", account.id);
		body.put("email", account.getEmail());
		r.json(body);
	}

	/**
	 * username, old_password, new_password. The app signs and sends its access token as
	 * "username". Every token of the user is revoked.
	 */
	private void changePassword(Request r) throws Exception {
		if (!require(r, "username", "old_password", "new_password")) {
			return;
		}
		Store.Account account = store().findByAccessToken(r.param("username"));
		if (account == null) {
			r.error(Codes.BAD_ACCESS_TOKEN, "unknown access token");
			return;
		}
		if (store().checkPassword(account.username, r.param("old_password")) == null) {
			r.error(Codes.BAD_CREDENTIALS, "wrong password");
			return;
		}
		store().changePassword(account, r.param("new_password"));
		store().revokeTokens(account);
		r.json(ok());
	}

	/** access_token: answers user_info {is_vip, vip_expire, usage, total}. */
	private void userInfo(Request r) throws Exception {
		Store.Account account = authorized(r);
		if (account == null) {
			return;
		}
		JSONObject body = ok();
		body.put("user_info", accountState(account));
		r.json(body);
	}

	/**
	 * access_token, month (1-24): refused as unpaid unless a test made the user paid; otherwise
	 * adds the months and answers the state as flat fields.
	 */
	private void upgradeVip(Request r) throws Exception {
		Store.Account account = authorized(r);
		if (account == null || !require(r, "month")) {
			return;
		}
		int months;
		try {
			months = Integer.parseInt(r.param("month").trim());
		} catch (NumberFormatException e) {
			months = 0;
		}
		if (months < 1 || months > 24) {
			r.error(Codes.BAD_PARAMETER, "month must be 1 to 24");
			return;
		}
		if (!account.isPaid()) {
			r.error(Codes.UNPAID, "unpaid");
			return;
		}
		store().addVipMonths(account, months);
		JSONObject body = ok();
		JSONObject state = accountState(account);
		for (String key : new String[] { "is_vip", "vip_expire", "usage", "total" }) {
			body.put(key, state.get(key));
		}
		r.json(body);
	}

	/** {is_vip: 1|0, vip_expire: epoch seconds, usage: bytes, total: bytes}. */
	protected JSONObject accountState(Store.Account account) throws Exception {
		JSONObject state = new JSONObject();
		state.put("is_vip", store().isVip(account) ? 1 : 0);
		state.put("vip_expire", account.getVipExpire());
		state.put("usage", store().usage(account));
		state.put("total", store().quota(account));
		return state;
	}
}
