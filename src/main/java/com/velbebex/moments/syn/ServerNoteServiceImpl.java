/*
 * Builds each request's keys in a name-sorted map that starts with the access token, then hands
 * them to AccountServiceDaoImpl to sign and send. Bean calls go through json and are parsed by
 * toNoteInfo, which turns a missing answer into null. Downloads go through stream, which gives
 * back the open body only for a 200 octet-stream answer. toJson and fromJson map MomentServerDiary
 * to and from the server's keys, so a key renamed on one side must be renamed on the other.
 */
package com.velbebex.moments.syn;

import android.content.Context;
import android.util.Log;

import com.velbebex.moments.account.ResponseInfo;
import com.velbebex.moments.loginRegist.AccountServiceDaoImpl;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.Md5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the note calls to the app's server (VelbeBexSupport.getServerUrl) as signed POSTs, signed
 * as AccountServiceImpl signs: client_id, timestamp, nonce and sign, the lower-case MD5 of every
 * other key sorted by name as "k=v&" followed by the client secret. They go through
 * AccountServiceDaoImpl's sign and send: forms are form-encoded; a file goes as the body with its
 * keys in the query. A diary travels as JSON text (toJson).
 */
public class ServerNoteServiceImpl implements ServerNoteService {
    private static final String TAG = "ServerNoteServiceImpl";

    /**
     * Request paths handed to AccountServiceDaoImpl, one per server call.
     */
    public static final String PATH_LIST = "note/list";
    public static final String PATH_UPLOAD = "note/upload";
    public static final String PATH_UPDATE = "note/update";
    public static final String PATH_DELETE = "note/delete";
    public static final String PATH_RESOURCE_UPLOAD = "note/resource/upload";
    public static final String PATH_RESOURCE = "note/resource";
    public static final String PATH_IAP_RESOURCE = "iap/resource";

    @Override
    public ResponseNoteInfo listDiary(Context context, String accessToken) {
        JSONObject json = json(context, PATH_LIST, params(accessToken), null);
        ResponseNoteInfo info = toNoteInfo(json);
        // Guarded because info is null when json is. With no notes array the loop never runs and
        // the null info comes back untouched.
        JSONArray notes = json == null ? null : json.optJSONArray("notes");
        for (int i = 0; notes != null && i < notes.length(); i++) {
            JSONObject n = notes.optJSONObject(i);
            // Each entry holds note_id, a nested note object, and its version, file names and
            // MD5s. A missing note object gives a null diary from fromJson.
            info.getNotes().add(new UpdateServerDiary(n.optLong("note_id"),
                fromJson(n.optJSONObject("note")), n.optLong(UpdateServerDiary.VERSION),
                n.optString(UpdateServerDiary.RESOURCES), n.optString(UpdateServerDiary.RESOURCES_MD5)));
        }
        return info;
    }

    @Override
    public ResponseNoteInfo uploadDiary(Context context, String accessToken, ServerDiary diary) {
        Map<String, String> params = params(accessToken);
        // The diary travels as one JSON text under "note", next to its file lists, and is signed
        // along with the other keys.
        putDiary(params, diary.getDiary(), diary.getResources(), diary.getMd5s());
        return toNoteInfo(json(context, PATH_UPLOAD, params, null));
    }

    @Override
    public ResponseNoteInfo updateDiary(Context context, String accessToken, UpdateServerDiary diary) {
        Map<String, String> params = params(accessToken);
        // The note id and the row's last known version are sent with the diary so the server knows
        // which note is meant.
        params.put("note_id", String.valueOf(diary.getNoteId()));
        params.put(UpdateServerDiary.VERSION, String.valueOf(diary.getVersion()));
        putDiary(params, diary.getServerDiary(), diary.getResources(), diary.getMd5s());
        return toNoteInfo(json(context, PATH_UPDATE, params, null));
    }

    @Override
    public ResponseInfo deleteDiary(Context context, String accessToken, long noteId) {
        Map<String, String> params = params(accessToken);
        params.put("note_id", String.valueOf(noteId));
        // toNoteInfo is reused here because only the code and message matter. The other fields
        // stay at 0 and empty.
        return toNoteInfo(json(context, PATH_DELETE, params, null));
    }

    @Override
    public ResponseInfo uploadResource(Context context, String accessToken, long noteId, File file) {
        byte[] data;
        try {
            // The whole file is read into memory so the MD5 and the body come from the same bytes.
            data = IOUtil.readAll(new FileInputStream(file));
        } catch (IOException e) {
            Log.w(TAG, "can't read " + file + ": " + e);
            // Answering null makes SynService's codeOf report ERROR_NETWORK, so the note's row is
            // not marked synced.
            return null;
        }
        Map<String, String> params = params(accessToken);
        params.put("note_id", String.valueOf(noteId));
        params.put("file_name", file.getName());
        // Computed the same way as getFileMd5 computes the list sent with the diary, so both agree
        // for an unchanged file.
        params.put("md5", Md5Util.getMd5ForBytes(data, "MD5"));
        return toNoteInfo(json(context, PATH_RESOURCE_UPLOAD, params, data));
    }

    @Override
    public InputStream getResources(Context context, String accessToken, long noteId, String fileName)
        throws IOException {
        Map<String, String> params = params(accessToken);
        params.put("note_id", String.valueOf(noteId));
        params.put("file_name", fileName);
        // Signed like the posts. The caller owns the returned stream and must close it.
        return stream(context, PATH_RESOURCE, params);
    }

    @Override
    public InputStream downloadIAPResourceForDiary(Context context, int type, int iapId,
                                                   String fileName, String resPath,
                                                   String accessToken) throws IOException {
        Map<String, String> params = params(accessToken);
        // Example: type 2, iapId 15 and fileName "a.png" with no resPath give the path
        // "2/15/a.png".
        params.put("path", resPath != null ? resPath : type + "/" + iapId + "/" + fileName);
        return stream(context, PATH_IAP_RESOURCE, params);
    }

    /** The diary's keys as the server keeps them. */
    public static JSONObject toJson(MomentServerDiary diary) {
        JSONObject json = new JSONObject();
        try {
            json.put("content", diary.getContent());
            json.put("summary", diary.getSummary());
            json.put("fonts", diary.getFonts());
            json.put("size", diary.getCharacterSize());
            json.put("color", diary.getColor());
            json.put("heart", diary.getHeart());
            json.put("weather", diary.getWeather());
            json.put("wallpaper", diary.getWallPaper());
            json.put("group", diary.getGroup());
            json.put("create_date", diary.getCreateDate());
            json.put("last_modified", diary.getLastModified());
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked. In SynService such a
            // RuntimeException ends the sync with ERROR_DB.
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Missing text keys become null through string. A missing size becomes -1, while a missing
     * weather, create_date or last_modified becomes 0.
     */
    public static MomentServerDiary fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        return new MomentServerDiary(string(json, "content"), string(json, "summary"),
            string(json, "fonts"), json.optInt("size", -1), string(json, "color"),
            string(json, "heart"), json.optInt("weather"), string(json, "wallpaper"),
            string(json, "group"), json.optLong("create_date"), json.optLong("last_modified"));
    }

    private static void putDiary(Map<String, String> params, MomentServerDiary diary,
                                 String resources, String md5s) {
        // Null file lists are sent as empty strings, so both keys are always present and always
        // signed.
        params.put("note", toJson(diary).toString());
        params.put(UpdateServerDiary.RESOURCES, resources == null ? "" : resources);
        params.put(UpdateServerDiary.RESOURCES_MD5, md5s == null ? "" : md5s);
    }

    private static Map<String, String> params(String accessToken) {
        // TreeMap keeps the keys sorted by name, matching the sorted order the signature is built
        // over.
        Map<String, String> params = new TreeMap<String, String>();
        // String.valueOf turns a null token into the text "null" rather than leaving the key out.
        params.put("access_token", String.valueOf(accessToken));
        return params;
    }

    private static ResponseNoteInfo toNoteInfo(JSONObject json) {
        if (json == null) {
            return null;
        }
        // A missing code becomes -1, which SynService counts as a failure since only 0 is success.
        ResponseNoteInfo info = new ResponseNoteInfo(json.optInt("code", -1), string(json, "message"));
        info.setNoteId(json.optLong("note_id"));
        info.setVersion(json.optLong(UpdateServerDiary.VERSION));
        JSONArray needed = json.optJSONArray("need_resources");
        for (int i = 0; needed != null && i < needed.length(); i++) {
            info.getNeedResources().add(needed.optString(i));
        }
        return info;
    }

    private static String string(JSONObject json, String key) {
        // isNull is true for both a missing key and JSON null, so neither one comes back as text.
        return json.isNull(key) ? null : json.optString(key, null);
    }

    /**
     * @return the answer's JSON, null when the server can't be reached or answers no JSON code
     */
    private static JSONObject json(Context context, String path, Map<String, String> params, byte[] body) {
        // Signing covers every key already in params, so it must run after all other keys are put
        // and before the request goes out.
        AccountServiceDaoImpl.sign(context, params);
        return AccountServiceDaoImpl.post(context, path, params, body);
    }

    /**
     * @return the body of a file answer; null, with the connection closed, for a JSON error answer
     */
    private static InputStream stream(Context context, String path, Map<String, String> params)
        throws IOException {
        AccountServiceDaoImpl.sign(context, params);
        // The null body means only the signed keys are sent.
        HttpURLConnection connection = AccountServiceDaoImpl.send(context, path, params, null);
        String type = connection.getContentType();
        // Only a 200 answer whose type starts with application/octet-stream counts as file data.
        // The connection then stays open for the caller to read.
        if (connection.getResponseCode() == 200 && type != null && type.startsWith("application/octet-stream")) {
            return connection.getInputStream();
        }
        // Anything else is read as text for the log. getErrorStream is null on a successful
        // status, so the normal stream is read in that case.
        InputStream in = connection.getErrorStream() != null ? connection.getErrorStream()
            : connection.getInputStream();
        Log.w(TAG, path + ": " + new String(IOUtil.readAll(in), "UTF-8"));
        // Closed here because the caller gets null and has nothing to close.
        connection.disconnect();
        return null;
    }

}
