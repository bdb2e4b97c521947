package server;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the replacement server (stubs/, not the app).
 *
 * The pack calls, over the packs of MomentsServer.getPacks(). Signed form POSTs that answer JSON:
 *
 * - /iap/list: type, device_width, lang, and access_token when logged in: the packs of the type;
 * - /iap/owned: access_token, lang: the packs the user bought, by kind ("card", "face", "paper");
 * - /iap/buy: access_token, iap_id: buys a priced pack; refused as unpaid (107) unless a test made
 *   the user paid (MomentsServer.setPaid);
 * - /iap/free_url: device_width, iap_id, and access_token when logged in: the download address
 *   of a free pack or of one the user bought; 107 for a priced pack not bought;
 * - /iap/resource: access_token, path = TYPE/ID/FILE: one file of a pack's zip, as the diary
 *   keeps it after unzipping (a priced pack's only for a user who bought it), as octet-stream.
 *
 * and GET /iap/file/TYPE/ID/NAME, the pack's files: its zip (a priced pack's only with the
 * access_token of a user who bought it), icon.png, preview_N.png.
 */
public class IAPHandler extends ApiHandler {
	private static final String FILES = "/iap/file/";

	public IAPHandler(MomentsServer server) {
		super(server);
		signed("/iap/list", this::list);
		signed("/iap/owned", this::owned);
		signed("/iap/buy", this::buy);
		signed("/iap/free_url", this::freeUrl);
		signed("/iap/resource", this::resource);
		open(FILES, this::file);
	}

	/** {iap_list: [pack...]}, each pack as describe() gives it. */
	private void list(Request r) throws Exception {
		if (!require(r, "type", "device_width", "lang")) {
			return;
		}
		Store.Account account = store().findByAccessToken(r.param("access_token"));
		JSONArray list = new JSONArray();
		for (Packs.Pack pack : server.getPacks().ofType(toInt(r.param("type")))) {
			list.put(describe(pack, account));
		}
		JSONObject body = ok();
		body.put("iap_list", list);
		r.json(body);
	}

	/** {iap_map: {kind: [pack...]}}, with only the kinds the user bought. */
	private void owned(Request r) throws Exception {
		Store.Account account = authorized(r);
		if (account == null || !require(r, "lang")) {
			return;
		}
		JSONObject map = new JSONObject();
		for (Packs.Pack pack : server.getPacks().all()) {
			if (store().ownsPack(account, pack.id)) {
				String kind = Packs.KINDS[pack.type];
				if (!map.has(kind)) {
					map.put(kind, new JSONArray());
				}
				map.getJSONArray(kind).put(describe(pack, account));
			}
		}
		JSONObject body = ok();
		body.put("iap_map", map);
		r.json(body);
	}

	/** {url}: the bought pack's zip. */
	private void buy(Request r) throws Exception {
		Store.Account account = authorized(r);
		Packs.Pack pack = account == null ? null : pack(r);
		if (pack == null) {
			return;
		}
		if (!pack.isFree() && !store().ownsPack(account, pack.id)) {
			if (!account.isPaid()) {
				r.error(Codes.UNPAID, "unpaid");
				return;
			}
			store().addPack(account, pack.id);
		}
		JSONObject body = ok();
		body.put("url", fileUrl(pack, pack.zipName()));
		r.json(body);
	}

	/** {url}: the zip of a free pack, or of a priced one the user bought. */
	private void freeUrl(Request r) throws Exception {
		Packs.Pack pack = require(r, "device_width") ? pack(r) : null;
		if (pack == null) {
			return;
		}
		if (!pack.isFree() && !store().ownsPack(store().findByAccessToken(r.param("access_token")), pack.id)) {
			r.error(Codes.UNPAID, "not bought: " + pack.name);
			return;
		}
		JSONObject body = ok();
		body.put("url", fileUrl(pack, pack.zipName()));
		r.json(body);
	}

	private void resource(Request r) throws Exception {
		Store.Account account = authorized(r);
		String[] parts = account == null || !require(r, "path") ? null : r.param("path").split("/", 3);
		if (parts == null) {
			return;
		}
		Packs.Pack pack = parts.length == 3 ? server.getPacks().find(toInt(parts[1])) : null;
		if (pack == null || pack.type != toInt(parts[0])) {
			r.error(404, Codes.NOT_FOUND, "no such pack: " + r.param("path"));
			return;
		}
		if (!pack.isFree() && !store().ownsPack(account, pack.id)) {
			r.error(403, Codes.UNPAID, "not bought: " + pack.name);
			return;
		}
		ZipFile zip = new ZipFile(pack.file(pack.zipName()));
		try {
			ZipEntry entry = zip.getEntry(parts[2]);
			if (entry == null) {
				r.error(404, Codes.NOT_FOUND, "no such file: " + r.param("path"));
				return;
			}
			r.send(200, "application/octet-stream", zip.getInputStream(entry).readAllBytes());
		} finally {
			zip.close();
		}
	}

	private void file(Request r) throws Exception {
		String[] parts = r.path().substring(FILES.length()).split("/");
		Packs.Pack pack = parts.length == 3 ? server.getPacks().find(toInt(parts[1])) : null;
		File file = pack == null || parts[2].startsWith(".") ? null : pack.file(parts[2]);
		if (file == null || !file.isFile() || pack.type != toInt(parts[0])) {
			r.error(404, Codes.NOT_FOUND, "no such file: " + r.path());
			return;
		}
		boolean zip = file.getName().equals(pack.zipName());
		if (zip && !pack.isFree()
				&& !store().ownsPack(store().findByAccessToken(r.param("access_token")), pack.id)) {
			r.error(403, Codes.UNPAID, "not bought: " + pack.name);
			return;
		}
		r.send(200, zip ? "application/zip" : "image/png", Files.readAllBytes(file.toPath()));
	}

	/**
	 * {id, iap_id, icon_url, name, price, size (the zip's bytes), is_own (1/0), version,
	 * show_page_img_url_list, url (the zip, "" for a priced pack not bought)}.
	 */
	private JSONObject describe(Packs.Pack pack, Store.Account account) throws Exception {
		boolean own = store().ownsPack(account, pack.id);
		JSONObject item = new JSONObject();
		item.put("id", pack.id);
		item.put("iap_id", "moments.iap." + pack.id);
		item.put("icon_url", fileUrl(pack, "icon.png"));
		item.put("name", pack.name);
		item.put("price", pack.price);
		item.put("size", pack.file(pack.zipName()).length());
		item.put("is_own", own ? 1 : 0);
		item.put("version", "1.0");
		JSONArray pages = new JSONArray();
		pages.put(fileUrl(pack, "preview_1.png"));
		pages.put(fileUrl(pack, "preview_2.png"));
		item.put("show_page_img_url_list", pages);
		item.put("url", pack.isFree() || own ? fileUrl(pack, pack.zipName()) : "");
		return item;
	}

	private String fileUrl(Packs.Pack pack, String name) {
		return server.getBaseUrl() + FILES + pack.type + "/" + pack.id + "/" + name;
	}

	/** The pack of the call's iap_id; answers the failure itself. */
	private Packs.Pack pack(Request r) throws Exception {
		if (!require(r, "iap_id")) {
			return null;
		}
		Packs.Pack pack = server.getPacks().find(toInt(r.param("iap_id")));
		if (pack == null) {
			r.error(Codes.BAD_PARAMETER, "no such pack: " + r.param("iap_id"));
		}
		return pack;
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
