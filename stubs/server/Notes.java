package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The replacement server's diary notes: each user's notes with their versions and the files they
 * list (photos, recordings, paintings, maps, videos), in memory.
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
		/** The files' bytes, by name. */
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

	private final Map<Long, Note> notes = new LinkedHashMap<Long, Note>();
	private long nextId = 1;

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
	public synchronized Note create(int userId, String diary, List<String> resources) {
		Note note = new Note(nextId++, userId);
		notes.put(note.id, note);
		write(note, diary, resources);
		return note;
	}

	/** A new version of the note; files it no longer lists are dropped. */
	public synchronized void update(Note note, String diary, List<String> resources) {
		write(note, diary, resources);
	}

	public synchronized void delete(Note note) {
		notes.remove(note.id);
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
	public synchronized void putFile(Note note, String name, byte[] data) {
		note.bytes.put(name, data);
		note.md5s.put(name, md5(data));
	}

	/**
	 * @return the file's bytes, null when the server does not have it
	 */
	public synchronized byte[] getFile(Note note, String name) {
		return note.bytes.get(name);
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

	private void write(Note note, String diary, List<String> resources) {
		note.version++;
		note.diary = diary;
		note.resources = new ArrayList<String>(resources);
		note.md5s.keySet().retainAll(resources);
		note.bytes.keySet().retainAll(resources);
	}
}
