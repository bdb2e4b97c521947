package server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The replacement server's diary notes: each user's notes with their versions and the files they
 * list (photos, recordings, paintings, maps, videos). In memory, or kept under the store's folder:
 * notes.json and each file as notes/NOTE_ID/NAME.
 *
 * Every method is synchronized on the notes.
 */
public class Notes {

	/** One note: the app's diary as the JSON text it sent, and its files by name. */
	public static final class Note {
		public final long id;
		public final int userId;
		long version;
		String diary;
		List<String> resources = new ArrayList<String>();
		/** The MD5 of each file the server has, by name. */
		final Map<String, String> md5s = new HashMap<String, String>();
		/** The files' bytes when there is no folder. */
		final Map<String, byte[]> bytes = new HashMap<String, byte[]>();

		Note(long id, int userId) {
			this.id = id;
			this.userId = userId;
		}

		public long getVersion() {
			return version;
		}

		public String getDiary() {
			return diary;
		}

		public List<String> getResources() {
			return resources;
		}
	}

	private final File folder;
	private final Map<Long, Note> notes = new LinkedHashMap<Long, Note>();
	private long nextId = 1;

	/**
	 * @param folder where notes.json and the files are kept; null keeps everything in memory
	 */
	public Notes(File folder) throws IOException {
		this.folder = folder;
		if (folder != null) {
			folder.mkdirs();
			load();
		}
	}

	/** The user's notes, oldest first. */
	public synchronized List<Note> list(int userId) {
		List<Note> list = new ArrayList<Note>();
		for (Note note : notes.values()) {
			if (note.userId == userId) {
				list.add(note);
			}
		}
		return list;
	}

	/**
	 * @return the user's note, null when the user has none by that id
	 */
	public synchronized Note find(int userId, long noteId) {
		Note note = notes.get(noteId);
		return note != null && note.userId == userId ? note : null;
	}

	/** A new note at version 1. */
	public synchronized Note create(int userId, String diary, List<String> resources) throws IOException {
		Note note = new Note(nextId++, userId);
		notes.put(note.id, note);
		write(note, diary, resources);
		return note;
	}

	/** A new version of the note; files it no longer lists are dropped. */
	public synchronized void update(Note note, String diary, List<String> resources) throws IOException {
		write(note, diary, resources);
	}

	public synchronized void delete(Note note) throws IOException {
		notes.remove(note.id);
		for (String name : new ArrayList<String>(note.md5s.keySet())) {
			dropFile(note, name);
		}
		save();
	}

	/**
	 * @param md5s the client's MD5 of each listed file, "" for one it does not have
	 * @return the listed files the server lacks, or holds with another MD5
	 */
	public synchronized List<String> needed(Note note, List<String> md5s) {
		List<String> needed = new ArrayList<String>();
		for (int i = 0; i < note.resources.size(); i++) {
			String name = note.resources.get(i);
			String md5 = i < md5s.size() ? md5s.get(i) : "";
			String have = note.md5s.get(name);
			if (have == null || (md5.length() > 0 && !md5.equalsIgnoreCase(have))) {
				needed.add(name);
			}
		}
		return needed;
	}

	/** The MD5s of the files the note lists, joined by "|"; "" for one the server lacks. */
	public synchronized String md5s(Note note) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < note.resources.size(); i++) {
			String md5 = note.md5s.get(note.resources.get(i));
			builder.append(i > 0 ? "|" : "").append(md5 == null ? "" : md5);
		}
		return builder.toString();
	}

	/** Keeps a listed file. */
	public synchronized void putFile(Note note, String name, byte[] data) throws IOException {
		if (folder != null) {
			File file = file(note, name);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), data);
		} else {
			note.bytes.put(name, data);
		}
		note.md5s.put(name, md5(data));
		save();
	}

	/**
	 * @return the file's bytes, null when the server does not have it
	 */
	public synchronized byte[] getFile(Note note, String name) throws IOException {
		if (!note.md5s.containsKey(name)) {
			return null;
		}
		return folder != null ? Files.readAllBytes(file(note, name).toPath()) : note.bytes.get(name);
	}

	/** The MD5 of the bytes as lower-case hex. */
	public static String md5(byte[] data) {
		return Store.hex("MD5", data);
	}

	/** The names of a list sent as "a|b|c"; empty for null or "". */
	public static List<String> split(String list) {
		return list == null || list.length() == 0 ? new ArrayList<String>()
				: new ArrayList<String>(Arrays.asList(list.split("\\|", -1)));
	}

	private void write(Note note, String diary, List<String> resources) throws IOException {
		note.version++;
		note.diary = diary;
		note.resources = new ArrayList<String>(resources);
		for (String name : new ArrayList<String>(note.md5s.keySet())) {
			if (!resources.contains(name)) {
				dropFile(note, name);
			}
		}
		save();
	}

	private void dropFile(Note note, String name) {
		note.md5s.remove(name);
		note.bytes.remove(name);
		if (folder != null) {
			file(note, name).delete();
		}
	}

	private File file(Note note, String name) {
		return new File(new File(new File(folder, "notes"), String.valueOf(note.id)), new File(name).getName());
	}

	private void save() throws IOException {
		if (folder == null) {
			return;
		}
		try {
			JSONObject root = new JSONObject();
			root.put("next_id", nextId);
			JSONArray list = new JSONArray();
			for (Note note : notes.values()) {
				JSONObject n = new JSONObject();
				n.put("id", note.id);
				n.put("user_id", note.userId);
				n.put("version", note.version);
				n.put("diary", note.diary);
				n.put("resources", new JSONArray(note.resources));
				n.put("md5s", new JSONObject(note.md5s));
				list.put(n);
			}
			root.put("notes", list);
			Store.writeJson(new File(folder, "notes.json"), root);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void load() throws IOException {
		File file = new File(folder, "notes.json");
		if (!file.isFile()) {
			return;
		}
		try {
			JSONObject root = Store.readJson(file);
			nextId = root.getLong("next_id");
			JSONArray list = root.getJSONArray("notes");
			for (int i = 0; i < list.length(); i++) {
				JSONObject n = list.getJSONObject(i);
				Note note = new Note(n.getLong("id"), n.getInt("user_id"));
				note.version = n.getLong("version");
				note.diary = n.getString("diary");
				JSONArray resources = n.getJSONArray("resources");
				for (int j = 0; j < resources.length(); j++) {
					note.resources.add(resources.getString(j));
				}
				JSONObject md5s = n.getJSONObject("md5s");
				for (Iterator<String> it = md5s.keys(); it.hasNext();) {
					String name = it.next();
					note.md5s.put(name, md5s.getString(name));
				}
				notes.put(note.id, note);
			}
		} catch (JSONException e) {
			throw new IOException("bad " + file + ": " + e.getMessage(), e);
		}
	}
}
