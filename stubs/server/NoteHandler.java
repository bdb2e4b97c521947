package server;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the replacement server (stubs/, not the app).
 *
 * The diary sync calls that ServerNoteServiceImpl makes: list, upload, update and delete a user's
 * notes, and upload and download the files a note lists. Each is a signed POST with the user's
 * access_token. The note itself is the app's JSON text, kept as sent; a file list is sent as names
 * joined by "|" with their MD5s in the same order ("" for a file the app does not have). Notes and
 * files count against the month's quota of the user info.
 */
public class NoteHandler extends ApiHandler {

	public NoteHandler(MomentsServer server) {
		super(server);
		signed("/note/list", this::list);
		signed("/note/upload", this::upload);
		signed("/note/update", this::update);
		signed("/note/delete", this::delete);
		signed("/note/resource/upload", this::uploadResource);
		signed("/note/resource", this::resource);
	}

	private Notes notes() {
		return server.getNotes();
	}

	/** access_token: notes [{note_id, version, note, resources, resources_md5}], oldest first. */
	private void list(Request r) throws Exception {
		Store.Account account = authorized(r);
		if (account == null) {
			return;
		}
		JSONArray list = new JSONArray();
		for (Notes.Note note : notes().list(account.id)) {
			JSONObject n = new JSONObject();
			n.put("note_id", note.id);
			n.put("version", note.getVersion());
			n.put("note", new JSONObject(note.getDiary()));
			n.put("resources", String.join("|", note.getResources()));
			n.put("resources_md5", notes().md5s(note));
			list.put(n);
		}
		JSONObject body = ok();
		body.put("notes", list);
		r.json(body);
	}

	/** access_token, note, resources, resources_md5: note_id, version, need_resources. */
	private void upload(Request r) throws Exception {
		Store.Account account = authorized(r);
		if (account == null || !require(r, "note") || !counted(r, account)) {
			return;
		}
		Notes.Note note = notes().create(account.id, r.param("note"), Notes.split(r.param("resources")));
		answerNote(r, note);
	}

	/**
	 * access_token, note_id, version (the one the app's copy came from), note, resources,
	 * resources_md5: the latest upload wins; answers note_id, the new version, need_resources.
	 */
	private void update(Request r) throws Exception {
		Store.Account account = authorized(r);
		if (account == null || !require(r, "note_id", "note")) {
			return;
		}
		Notes.Note note = note(r, account);
		if (note == null || !counted(r, account)) {
			return;
		}
		notes().update(note, r.param("note"), Notes.split(r.param("resources")));
		answerNote(r, note);
	}

	/** access_token, note_id: the note and its files are gone. */
	private void delete(Request r) throws Exception {
		Store.Account account = authorized(r);
		if (account == null || !require(r, "note_id")) {
			return;
		}
		Notes.Note note = note(r, account);
		if (note != null) {
			notes().delete(note);
			r.json(ok());
		}
	}

	/** access_token, note_id, file_name, md5, with the file as the body: usage, total. */
	private void uploadResource(Request r) throws Exception {
		Store.Account account = authorized(r);
		if (account == null || !require(r, "note_id", "file_name", "md5")) {
			return;
		}
		Notes.Note note = note(r, account);
		if (note == null) {
			return;
		}
		byte[] data = r.body();
		if (!note.getResources().contains(r.param("file_name")) || !Notes.md5(data).equalsIgnoreCase(r.param("md5"))) {
			r.error(Codes.BAD_RESOURCE, "not a file of the note, or not its MD5: " + r.param("file_name"));
			return;
		}
		if (!store().addUsage(account, data.length)) {
			r.error(Codes.NO_SPACE, "no space: the month's quota is used up");
			return;
		}
		notes().putFile(note, r.param("file_name"), data);
		JSONObject body = ok();
		body.put("usage", store().usage(account));
		body.put("total", store().quota(account));
		r.json(body);
	}

	/** access_token, note_id, file_name: the file's bytes (application/octet-stream). */
	private void resource(Request r) throws Exception {
		Store.Account account = authorized(r);
		if (account == null || !require(r, "note_id", "file_name")) {
			return;
		}
		Notes.Note note = note(r, account);
		byte[] data = note == null ? null : notes().getFile(note, r.param("file_name"));
		if (note != null && data == null) {
			r.error(Codes.BAD_RESOURCE, "no such file: " + r.param("file_name"));
		} else if (data != null) {
			r.send(200, "application/octet-stream", data);
		}
	}

	/** The user's note of note_id; answers NO_SUCH_NOTE itself. */
	private Notes.Note note(Request r, Store.Account account) throws Exception {
		Notes.Note note = null;
		try {
			note = notes().find(account.id, Long.parseLong(r.param("note_id").trim()));
		} catch (NumberFormatException e) {
			// answered below
		}
		if (note == null) {
			r.error(Codes.NO_SUCH_NOTE, "no such note: " + r.param("note_id"));
		}
		return note;
	}

	/** Counts the note's text against the quota; answers NO_SPACE itself. */
	private boolean counted(Request r, Store.Account account) throws Exception {
		if (!store().addUsage(account, r.param("note").getBytes(StandardCharsets.UTF_8).length)) {
			r.error(Codes.NO_SPACE, "no space: the month's quota is used up");
			return false;
		}
		return true;
	}

	private void answerNote(Request r, Notes.Note note) throws Exception {
		List<String> needed = notes().needed(note, Notes.split(r.param("resources_md5")));
		JSONObject body = ok();
		body.put("note_id", note.id);
		body.put("version", note.getVersion());
		body.put("need_resources", new JSONArray(needed));
		r.json(body);
	}
}
