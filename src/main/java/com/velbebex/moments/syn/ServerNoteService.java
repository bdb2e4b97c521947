/*
 * Declares the calls SynService makes for notes and their files, one request per call, each
 * carrying the access token. SynService reads a bean answer through its code, with 0 counting as
 * success. A stream answer is left open for the caller to read and close.
 */
package com.velbebex.moments.syn;

import android.content.Context;

import com.velbebex.moments.account.ResponseInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The server's note calls: the user's diaries and the files they list. A file list travels as
 * names joined by "|" with their MD5s in the same order. Calls answering a bean answer null when
 * the server cannot be reached.
 */
public interface ServerNoteService {

    /** The user's notes on the server. */
    ResponseNoteInfo listDiary(Context context, String accessToken);

    /** A new note; the answer has its id, version and the files to upload. */
    ResponseNoteInfo uploadDiary(Context context, String accessToken, ServerDiary diary);

    /** A new version of a note (code 200 when the server has no such note). */
    ResponseNoteInfo updateDiary(Context context, String accessToken, UpdateServerDiary diary);

    /**
     * Removes a note on the server. SynService treats both 0 and code 200 as gone, and also calls
     * this to undo a new note whose files failed to upload.
     */
    ResponseInfo deleteDiary(Context context, String accessToken, long noteId);

    /** One of the note's files, under its name (code 112 when it passes the quota). */
    ResponseInfo uploadResource(Context context, String accessToken, long noteId, File file);

    /**
     * @return the file of the note, null when the server has none
     */
    InputStream getResources(Context context, String accessToken, long noteId, String fileName)
        throws IOException;

    /**
     * A file of a pack the diary uses (card, face or paper).
     * 
     * @param resPath "type/packId/file"; when null it is made of type, iapId and fileName
     * @return the file, null when the server has none
     */
    InputStream downloadIAPResourceForDiary(Context context, int type, int iapId, String fileName,
                                            String resPath, String accessToken) throws IOException;
}
