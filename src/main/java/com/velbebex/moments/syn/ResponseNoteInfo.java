/*
 * Holds the parsed answer of a note call. The code and message go to the base class, and
 * ServerNoteServiceImpl fills in the rest after construction through the setters and by adding to
 * the two live lists.
 */
package com.velbebex.moments.syn;

import com.velbebex.moments.account.ResponseInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The sync server's answer to a note call: upload and update give the note's id, its new version
 * and the files the server still needs; the list gives the user's notes.
 */
public class ResponseNoteInfo extends ResponseInfo {
    /**
     * Read from the answer's note_id and version keys. Both stay 0 when the answer lacks them.
     */
    private long noteId;
    private long version;
    /**
     * Never null and starts empty. Callers add to the returned list directly, so an answer that
     * names nothing leaves it empty.
     */
    private List<String> needResources = new ArrayList<String>();
    private List<UpdateServerDiary> notes = new ArrayList<UpdateServerDiary>();

    public ResponseNoteInfo(int code, String message) {
        super(code, message);
    }

    public long getNoteId() {
        return noteId;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /** The names of the note's files that the server lacks. */
    public List<String> getNeedResources() {
        return needResources;
    }

    /** The user's notes, each with its id, version, file names and their MD5s. */
    public List<UpdateServerDiary> getNotes() {
        return notes;
    }
}
