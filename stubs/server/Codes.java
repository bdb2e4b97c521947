package server;

/**
 * The codes that the replacement server answers in the "code" field of every JSON answer. 0 is
 * success; the app treats any other code as a failure and shows or logs the message.
 */
public final class Codes {
	public static final int OK = 0;
	/** A required parameter is missing or empty. */
	public static final int MISSING_PARAMETER = 100;
	/** The sign does not match the parameters and the client secret. */
	public static final int BAD_SIGN = 101;
	/** The client_id is not the server's. */
	public static final int UNKNOWN_CLIENT = 102;
	/** Registering a user name that is taken. */
	public static final int USER_EXISTS = 103;
	/** No such user, or the password is wrong. */
	public static final int BAD_CREDENTIALS = 104;
	/** A parameter has a value the call does not take. */
	public static final int BAD_PARAMETER = 105;
	/** The access token is unknown or expired: log in again. */
	public static final int BAD_ACCESS_TOKEN = 106;
	/** The user has not paid: a VIP upgrade or purchase is refused. */
	public static final int UNPAID = 107;
	/** The grant_type is neither password nor refresh_token. */
	public static final int UNSUPPORTED_GRANT = 109;
	/** The refresh token is unknown: log in again with the password. */
	public static final int BAD_REFRESH_TOKEN = 111;
	/** The upload would pass the month's quota of the user info: no space. */
	public static final int NO_SPACE = 112;
	/** The user has no such note (deleted, or never uploaded). */
	public static final int NO_SUCH_NOTE = 200;
	/** A file the note does not list, or whose bytes do not match the MD5 sent. */
	public static final int BAD_RESOURCE = 201;
	/** No such path. */
	public static final int NOT_FOUND = 404;
	/** The path does not take this HTTP method. */
	public static final int BAD_METHOD = 405;
	/** The server failed. */
	public static final int SERVER_ERROR = 500;

	private Codes() {
	}
}
