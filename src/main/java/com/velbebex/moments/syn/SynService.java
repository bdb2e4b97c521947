/*
 * Every sync goes through runSyn, which allows one run at a time through the syning flag and
 * records the end time and code for refreshSynProgress. A sync can start from onStartCommand on a
 * new thread, from the binder's startSyn on the caller's thread, or from the loop timer every 30
 * minutes. The two automatic paths pass gotoSynDiary's checks first. syn checks login, network and
 * SD card, refreshes the token, uploads marked rows in order, merges the server list, then updates
 * the quota. Progress runs to 80 over uploads and to 100 over downloaded notes.
 */
package com.velbebex.moments.syn;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.velbebex.moments.MomentsApplication;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.account.ResponseInfo;
import com.velbebex.moments.account.ResponseLoginInfo;
import com.velbebex.moments.account.VelbeBexSupport;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.diary.Diary;
import com.velbebex.moments.loginRegist.AccountService;
import com.velbebex.moments.loginRegist.AccountServiceImpl;
import com.velbebex.moments.loginRegist.ResponseUserInfo;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.Md5Util;
import com.velbebex.moments.util.NetworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Syncs the logged-in user's diaries with the server. A sync first uploads what MyDataBaseAdapter
 * marks (_operation): new diaries are created, changed ones updated, deleted ones deleted there,
 * each with the files its content names (photos, paintings, handwriting, recordings, music,
 * videos, maps) that the server lacks. Then it brings down the diaries that are new or newer on
 * the server, drops the ones deleted there, records the time in SynCheckTimeManager and refreshes
 * the user info (the quota). Files of a diary brought down are fetched when the diary is shown
 * (NewDiaryActivity's LoadResAsynTask).
 * <p>
 * Started with "synStatusName" 306 after a diary is saved or deleted, it syncs when auto sync is
 * on and the network suits the Wi-Fi-only setting. Bound (SynBinder), it syncs on startSyn and
 * reports to the RefreshSynProgressListener set; a failure the user must see opens
 * SynErrorActivity.
 */
public class SynService extends Service {
    private static final String TAG = "SynService";

    public static final String SYN_STATUS_KEY = "synStatusName";
    /** Asked after a diary is saved or deleted: sync if auto sync allows it. */
    public static final int SYN_STATUS_AUTO = 306;

    /** The access token is unknown or there is no login: log in again. */
    public static final int ERROR_NEED_LOGIN = 106;
    /** The month's quota is used up. */
    public static final int ERROR_NO_SPACE = 112;
    public static final int ERROR_DB = 505;
    /** No network, none that the Wi-Fi-only setting allows, no answer, or the sync was stopped. */
    public static final int ERROR_NETWORK = 520;
    public static final int ERROR_NO_SDCARD = 700;
    /** The server's code for a note it does not have. */
    private static final int NO_SUCH_NOTE = 200;

    /**
     * Thirty minutes, used as both the first delay and the period of startLoopSyn's timer.
     */
    private static final long LOOP_MILLIS = 30 * 60 * 1000L;
    /** A media token of a diary's content; the map's holds "path&@&latitude&@&...". */
    private static final Pattern MEDIA_TOKEN = Pattern
        .compile("\\[moments_(?:photo|paint|hand|record|music|video|map)_(.*?)_moments\\]");

    private final SynBinder synBinder = new SynBinder();
    private final ServerNoteService noteService = new ServerNoteServiceImpl();
    /**
     * Changed only under synchronized (this) in runSyn. It is volatile so isSyning and
     * refreshSynProgress on other threads see the latest value.
     */
    private volatile boolean syning;
    /**
     * Reset when each run starts, so a stopSyn that comes before a run has no effect on it. syn
     * reads it only before each upload.
     */
    private volatile boolean stopped;
    /**
     * Ranges from 0 to 100. It is written by the sync thread and read by refreshSynProgress and
     * tellProgress.
     */
    private volatile int progress;
    /**
     * Wall-clock milliseconds at the end of the last run, compared with refreshSynProgress's
     * startMillis. It is 0 before any sync.
     */
    private long lastEndMillis;
    /**
     * 0 when the last run succeeded, otherwise the code it failed with.
     */
    private int lastErrorCode;
    /**
     * Readers copy this into a local first, so the null check and the calls that follow use the
     * same listener.
     */
    private RefreshSynProgressListener rspl;
    private Timer loopTimer;

    @Override
    public IBinder onBind(Intent intent) {
        return synBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent or a missing extra gives 0, which gotoSynDiary ignores.
        final int status = intent == null ? 0 : intent.getIntExtra(SYN_STATUS_KEY, 0);
        // The sync does network and disk work, so it runs off the main thread. stopSelf(startId)
        // stops the service only if no later start has arrived since, so overlapping starts keep
        // it running until the last one ends.
        new Thread() {
            @Override
            public void run() {
                synBinder.gotoSynDiary(status);
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels the loop so the timer starts no more syncs. Setting stopped makes a running sync
        // quit before its next upload.
        synBinder.stopLoopSyn();
        stopped = true;
        super.onDestroy();
    }

    /**
     * The binder every client gets. startSyn and gotoSynDiary run the sync on the calling thread.
     */
    public class SynBinder extends Binder implements SynServiceInterface {

        @Override
        public void startSyn() {
            // Blocks the caller for the whole sync. It returns at once if a sync is already
            // running.
            runSyn();
        }

        @Override
        public void stopSyn() {
            // The network call in progress finishes first, and the download step never checks this
            // flag.
            stopped = true;
        }

        @Override
        public void startLoopSyn() {
            // Cancels any earlier timer so that only one loop runs.
            stopLoopSyn();
            // A daemon timer thread, so it does not keep the process alive. Each tick syncs on
            // that thread.
            loopTimer = new Timer(TAG, true);
            loopTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Goes through the automatic checks, so a tick with no login, auto sync off,
                    // or the wrong network does nothing.
                    gotoSynDiary(SYN_STATUS_AUTO);
                }
            }, LOOP_MILLIS, LOOP_MILLIS);
        }

        @Override
        public void stopLoopSyn() {
            if (loopTimer != null) {
                loopTimer.cancel();
                loopTimer = null;
            }
        }

        @Override
        public boolean isSyning() {
            return syning;
        }

        @Override
        public Cursor getNeedUploadDiary() {
            // The caller must close the returned cursor.
            return adapter().fetchNeedSynDiary(OauthUtil.getUserID(SynService.this));
        }

        @Override
        public void updateUidForDefaultDiarys(long uid) {
            adapter().updateUidForDefaultDiarys(uid);
        }

        /**
         * @param id the status asked for; SYN_STATUS_AUTO syncs when the user is logged in, auto
         *            sync is on and the network suits, and does nothing otherwise
         */
        @Override
        public void gotoSynDiary(int id) {
            // Any id other than SYN_STATUS_AUTO is ignored. checkCanSyn runs again inside syn.
            if (id == SYN_STATUS_AUTO && GetLoginInfoHelper.isLogin(SynService.this)
                && VelbeBexSupport.isAutoSyn(SynService.this) && checkCanSyn() == 0) {
                runSyn();
            }
        }

        public void setRspl(RefreshSynProgressListener listener) {
            rspl = listener;
        }

        /**
         * Tells the listener where things stand: the progress while a sync runs, or how the last
         * sync ended when it ended after startMillis.
         */
        public void refreshSynProgress(long startMillis) {
            // Copied once so that a concurrent setRspl cannot swap the listener between the check
            // and the calls.
            RefreshSynProgressListener listener = rspl;
            if (listener == null) {
                return;
            }
            // Example: a screen that passes the time it began waiting gets onSynComplete only if a
            // run ended at or after that time with code 0. A result from an earlier run produces
            // no call.
            if (syning) {
                listener.onProgressChanged(progress);
            } else if (lastEndMillis >= startMillis) {
                if (lastErrorCode == 0) {
                    listener.onSynComplete();
                } else {
                    listener.onSynFailure(lastErrorCode);
                }
            }
        }
    }

    private void runSyn() {
        // The check and the set happen under one lock, so two threads cannot both start. The
        // second one returns without any report.
        synchronized (this) {
            if (syning) {
                return;
            }
            syning = true;
            stopped = false;
            progress = 0;
        }
        int code;
        try {
            // A RuntimeException, for example from toJson or the database, ends the run as
            // ERROR_DB instead of ending the thread.
            code = syn();
        } catch (RuntimeException e) {
            Log.e(TAG, "syn", e);
            code = ERROR_DB;
        }
        if (code == 0) {
            // A time is recorded only for a full success, in epoch seconds. Uploads that went
            // through before a failure are not recorded.
            new SynCheckTimeManager(this).saveLastCheck(System.currentTimeMillis() / 1000);
        }
        // syning is cleared last, after the end time and code, so a reader that sees it false also
        // sees this run's result.
        synchronized (this) {
            lastEndMillis = System.currentTimeMillis();
            lastErrorCode = code;
            syning = false;
        }
        Log.d(TAG, "syn done: " + code);
        RefreshSynProgressListener listener = rspl;
        if (code == 0) {
            if (listener != null) {
                // Sends 100 even when no step reported progress, for example when there was
                // nothing to sync.
                listener.onProgressChanged(100);
                listener.onSynComplete();
            }
        } else {
            if (listener != null) {
                listener.onSynFailure(code);
            }
            // SynErrorActivity closes at once for these.
            if (code != ERROR_NO_SPACE && code != ERROR_NETWORK && code != ERROR_NO_SDCARD) {
                // Codes such as 106, 505 or another server code open SynErrorActivity. It needs a
                // new task because a Service has no task of its own to start it in.
                Intent intent = new Intent(this, SynErrorActivity.class);
                intent.putExtra(SynErrorActivity.SYN_ERROR_CODE_KEY, code);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * @return 0, or why a sync can't run now
     */
    private int checkCanSyn() {
        // Example: on mobile data with Wi-Fi-only on, this answers ERROR_NETWORK before the SD
        // card is checked.
        if (!NetworkUtil.existNetwork(this)
            || (VelbeBexSupport.isSynOnlyWifi(this) && !NetworkUtil.isWifiForNetwork(this))) {
            return ERROR_NETWORK;
        }
        return IOUtil.existSDCard() ? 0 : ERROR_NO_SDCARD;
    }

    /**
     * @return 0 when done, else the code it failed with
     */
    private int syn() {
        // Login is checked before anything reaches the network.
        if (!GetLoginInfoHelper.isLogin(this)) {
            return ERROR_NEED_LOGIN;
        }
        int code = checkCanSyn();
        if (code == 0) {
            // A refresh failure's server code, such as 106, is returned as it is.
            code = refreshAccessToken();
        }
        if (code != 0) {
            return code;
        }
        String token = OauthUtil.getOauthAccessToken(this);
        long uid = OauthUtil.getUserID(this);
        MyDataBaseAdapter db = adapter();

        // All rows are read into memory and the cursor is closed before any network call, so no
        // cursor stays open during uploads.
        List<UploadTask> tasks = new ArrayList<UploadTask>();
        Cursor cursor = db.fetchNeedSynDiary(uid);
        try {
            while (cursor.moveToNext()) {
                tasks.add(toUploadTask(cursor));
            }
        } finally {
            cursor.close();
        }
        // Stops at the first failing upload. Rows after it stay marked for the next sync.
        for (int i = 0; i < tasks.size() && code == 0; i++) {
            code = stopped ? ERROR_NETWORK : upload(db, token, tasks.get(i));
            // Example: with 4 tasks progress goes 20, 40, 60, 80. With 3 tasks integer division
            // gives 26, 53, 80.
            progress = (i + 1) * 80 / tasks.size();
            tellProgress();
        }
        if (code == 0) {
            // The download step runs only after every upload has succeeded.
            code = download(db, token, uid);
        }
        // The quota is fetched on ERROR_NO_SPACE too. Its outcome never changes the code that is
        // returned.
        if (code == 0 || code == ERROR_NO_SPACE) {
            ResponseUserInfo info = new AccountServiceImpl().getUserInfo(this, token);
            if (info != null && info.getCode() == 0) {
                OauthUtil.saveUserVipInfo(this, info.getUserInfo());
            }
        }
        return code;
    }

    /** Logs in again with the refresh token when the access token's time is up. */
    private int refreshAccessToken() {
        // Answers the refresh's server code. On 0 the new login info is saved, and any other code
        // ends the sync with that code.
        if (!OauthUtil.isAccessTokenExpired(this)) {
            return 0;
        }
        AccountService accountService = new AccountServiceImpl();
        ResponseLoginInfo info = accountService.verifyUser(this, "refresh_token", null, null,
            OauthUtil.getOauthRefreshToken(this));
        if (info == null) {
            // No answer at all counts as a network failure.
            return ERROR_NETWORK;
        }
        if (info.getCode() == 0) {
            OauthUtil.saveOauthLoginInfo(this, info);
        }
        return info.getCode();
    }

    /** A row of fetchNeedSynDiary as one upload; taskId is the row id. */
    private UploadTask toUploadTask(Cursor c) {
        int rowId = c.getInt(c.getColumnIndex(MyDataBaseAdapter.KEY_ID));
        long noteId = c.getLong(c.getColumnIndex(MyDataBaseAdapter.KEY_NOTEID));
        int operation = c.getInt(c.getColumnIndex(MyDataBaseAdapter.KEY_OPERATION));
        // A delete row needs only its row id and note id, so no diary is built for it.
        if (operation == MyDataBaseAdapter.OPERATION_DELETE) {
            return new UploadTask(rowId, noteId, null, null, operation);
        }
        MomentServerDiary diary = new MomentServerDiary(column(c, MyDataBaseAdapter.KEY_CONTENT),
            column(c, MyDataBaseAdapter.KEY_SUMMARY), column(c, MyDataBaseAdapter.KEY_FONTS),
            c.getInt(c.getColumnIndex(MyDataBaseAdapter.KEY_SIZE)),
            column(c, MyDataBaseAdapter.KEY_COLOR), column(c, MyDataBaseAdapter.KEY_HEART),
            c.getInt(c.getColumnIndex(MyDataBaseAdapter.KEY_WEATHER)),
            column(c, MyDataBaseAdapter.KEY_WALLPAPER), column(c, MyDataBaseAdapter.KEY_GROUP),
            c.getLong(c.getColumnIndex(MyDataBaseAdapter.KEY_CREATEDATE)),
            c.getLong(c.getColumnIndex(MyDataBaseAdapter.KEY_LASTMODIFIED)));
        // Builds the names and their MD5s in the same order. Example: files a.jpg and b.amr give
        // "a.jpg|b.amr" and their two MD5s joined the same way. A file missing from disk keeps its
        // name with an empty MD5.
        StringBuilder names = new StringBuilder();
        StringBuilder md5s = new StringBuilder();
        for (File file : getResourceFiles(diary.getContent()).values()) {
            String separator = names.length() > 0 ? "|" : "";
            names.append(separator).append(file.getName());
            md5s.append(separator).append(getFileMd5(file));
        }
        // A note id of 0 means the server never had this row, so it goes as a new note. Otherwise
        // it goes as an update carrying the row's version.
        if (noteId == 0) {
            return new UploadTask(rowId, 0, new ServerDiary(diary, names.toString(), md5s.toString()),
                null, operation);
        }
        long version = c.getLong(c.getColumnIndex(MyDataBaseAdapter.KEY_VERSION));
        return new UploadTask(rowId, noteId, null, new UpdateServerDiary(noteId, diary, version,
            names.toString(), md5s.toString()), operation);
    }

    private int upload(MyDataBaseAdapter db, String token, UploadTask task) {
        if (task.getOperationType() == MyDataBaseAdapter.OPERATION_DELETE) {
            // The local row is removed also when the server answers 200, meaning it has no such
            // note.
            int code = codeOf(noteService.deleteDiary(this, token, task.getNoteId()));
            if (code == 0 || code == NO_SUCH_NOTE) {
                db.deleteSpecialServerDiaryByRowID(task.getTaskId());
                return 0;
            }
            return code;
        }
        UpdateServerDiary update = task.getUpdateDiary();
        ResponseNoteInfo answer = null;
        if (update != null) {
            answer = noteService.updateDiary(this, token, update);
            // Deleted on another install while changed here: the change is kept as a new note.
            if (answer != null && answer.getCode() == NO_SUCH_NOTE) {
                // The change's diary and file lists are reused, so the new note carries exactly
                // what the update would have.
                task.setDiary(new ServerDiary(update.getServerDiary(), update.getResources(),
                    update.getMd5s()));
                answer = null;
            }
        }
        // created tells which diary holds the content, and whether a failed file upload must undo
        // the note.
        boolean created = answer == null;
        if (created) {
            answer = noteService.uploadDiary(this, token, task.getDiary());
        }
        int code = codeOf(answer);
        if (code != 0) {
            return code;
        }
        MomentServerDiary diary = created ? task.getDiary().getDiary() : update.getServerDiary();
        // Files are matched by name against the server's need_resources, using the content that
        // was just sent.
        Map<String, File> files = getResourceFiles(diary.getContent());
        for (String name : answer.getNeedResources()) {
            File file = files.get(name);
            // A needed name that is not in the content or not on disk is skipped, and the note
            // still counts as synced.
            if (file == null || !file.isFile()) {
                Log.w(TAG, "not here to upload: " + name);
                continue;
            }
            code = codeOf(noteService.uploadResource(this, token, answer.getNoteId(), file));
            if (code != 0) {
                // A new note stays only with its files, so the next sync creates it once.
                if (created) {
                    noteService.deleteDiary(this, token, answer.getNoteId());
                }
                return code;
            }
        }
        // Stores the server's note id and version on the row. This is reached only after every
        // needed file has gone up.
        db.updateSynState(task.getTaskId(), answer.getNoteId(), answer.getVersion());
        return 0;
    }

    private int download(MyDataBaseAdapter db, String token, long uid) {
        // A list failure ends the sync with its code and leaves the local rows untouched.
        ResponseNoteInfo list = noteService.listDiary(this, token);
        int code = codeOf(list);
        if (code != 0) {
            return code;
        }
        Set<Long> noteIds = new HashSet<Long>();
        List<UpdateServerDiary> notes = list.getNotes();
        for (int i = 0; i < notes.size(); i++) {
            UpdateServerDiary note = notes.get(i);
            noteIds.add(note.getNoteId());
            Cursor c = db.fetchDataByNoteId(note.getNoteId());
            try {
                MomentServerDiary d = note.getServerDiary();
                // Built with OPERATION_SYN_DONE so the row written from it is not sent back up.
                Diary diary = new Diary(d.getWeather(), d.getContent(), d.getFonts(),
                    d.getCharacterSize(), d.getColor(), d.getHeart(),
                    MyDataBaseAdapter.OPERATION_SYN_DONE, d.getCreateDate(), d.getLastModified(),
                    uid, d.getSummary(), d.getGroup(), d.getWallPaper());
                diary.setNoteID(note.getNoteId());
                diary.setVersion(note.getVersion());
                // With no local row the note is inserted. A row with an older version and nothing
                // pending is overwritten. A row with a pending operation, or the same or a newer
                // version, is left alone.
                if (!c.moveToFirst()) {
                    db.insertData(diary);
                } else if (c.getLong(c.getColumnIndex(MyDataBaseAdapter.KEY_VERSION)) < note.getVersion()
                    && c.getInt(c.getColumnIndex(MyDataBaseAdapter.KEY_OPERATION)) == MyDataBaseAdapter.OPERATION_SYN_DONE) {
                    diary.setId(c.getLong(c.getColumnIndex(MyDataBaseAdapter.KEY_ID)));
                    db.updateData(diary);
                    // The row's note id and version are then set to the server's.
                    db.updateSynState(diary.getId(), note.getNoteId(), note.getVersion());
                }
            } finally {
                c.close();
            }
            // Example: with 5 notes progress goes 84, 88, 92, 96, 100. With no notes it stays at
            // the upload value.
            progress = 80 + (i + 1) * 20 / notes.size();
            tellProgress();
        }
        // What another install deleted.
        List<Long> gone = new ArrayList<Long>();
        // Collects this user's rows that were synced before (note id set, nothing pending) but are
        // missing from the server list. They are deleted after the cursor is closed.
        Cursor c = db.fetchAllData();
        try {
            while (c.moveToNext()) {
                long noteId = c.getLong(c.getColumnIndex(MyDataBaseAdapter.KEY_NOTEID));
                if (c.getLong(c.getColumnIndex(MyDataBaseAdapter.KEY_USERID)) == uid && noteId != 0
                    && c.getInt(c.getColumnIndex(MyDataBaseAdapter.KEY_OPERATION)) == MyDataBaseAdapter.OPERATION_SYN_DONE
                    && !noteIds.contains(noteId)) {
                    gone.add(c.getLong(c.getColumnIndex(MyDataBaseAdapter.KEY_ID)));
                }
            }
        } finally {
            c.close();
        }
        for (long rowId : gone) {
            db.deleteSpecialServerDiaryByRowID(rowId);
        }
        return 0;
    }

    private void tellProgress() {
        RefreshSynProgressListener listener = rspl;
        // A progress of 0 is never reported, so a run that has done nothing yet stays silent.
        if (listener != null && progress > 0) {
            listener.onProgressChanged(progress);
        }
    }

    private static int codeOf(ResponseInfo answer) {
        // null means no answer arrived, which is reported as ERROR_NETWORK.
        return answer == null ? ERROR_NETWORK : answer.getCode();
    }

    private static String column(Cursor c, String name) {
        return c.getString(c.getColumnIndex(name));
    }

    /**
     * @return the files that the content's media tokens name, by file name
     */
    static Map<String, File> getResourceFiles(String content) {
        Map<String, File> files = new LinkedHashMap<String, File>();
        // Null content gives an empty map.
        Matcher matcher = MEDIA_TOKEN.matcher(content == null ? "" : content);
        while (matcher.find()) {
            // group(1) is the shortest text between "moments_<kind>_" and "_moments]". The part
            // before the first "&@&" is taken as the path, which drops the map token's
            // coordinates. Example: "[moments_photo_/x/a.jpg_moments]" gives /x/a.jpg under the
            // key "a.jpg".
            File file = new File(matcher.group(1).split("&@&")[0]);
            // Keyed by file name only, so a later path with the same name replaces the earlier one
            // but keeps its first-seen position.
            files.put(file.getName(), file);
        }
        return files;
    }

    /**
     * @return the file's MD5, "" when it isn't here to read
     */
    private static String getFileMd5(File file) {
        // A missing file gives "", so its name still goes into the list.
        if (!file.isFile()) {
            return "";
        }
        try {
            return Md5Util.getMd5ForBytes(IOUtil.readAll(new FileInputStream(file)), "MD5");
        } catch (IOException e) {
            Log.w(TAG, "can't read " + file + ": " + e);
            return "";
        }
    }

    private MyDataBaseAdapter adapter() {
        // Opens one shared adapter on first use and keeps it in MomentsApplication for later
        // callers.
        if (MomentsApplication.adapter == null) {
            MomentsApplication.adapter = new MyDataBaseAdapter(this);
            MomentsApplication.adapter.open();
        }
        return MomentsApplication.adapter;
    }
}
