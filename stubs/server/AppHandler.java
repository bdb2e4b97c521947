package server;

import org.json.JSONObject;

/**
 * Part of the replacement server (stubs/, not the app).
 *
 * The app-version call: a signed form POST with device ("2" for Android) and lang, answered with
 * the version the server is configured with (MomentsServer.setAppVersion).
 */
public class AppHandler extends ApiHandler {

	public AppHandler(MomentsServer server) {
		super(server);
		signed("/app/version", this::version);
	}

	/** device, lang: {version, version_code, content, alert_title, alert_content}. */
	private void version(Request r) throws Exception {
		if (!require(r, "device", "lang")) {
			return;
		}
		MomentsServer.AppVersion version = server.getAppVersion();
		JSONObject body = ok();
		body.put("version", version.version);
		body.put("version_code", version.versionCode);
		body.put("content", version.content);
		body.put("alert_title", version.alertTitle);
		body.put("alert_content", version.alertContent);
		r.json(body);
	}
}
