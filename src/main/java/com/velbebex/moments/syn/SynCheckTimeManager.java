/*
 * Stores one long per user under "last_check_" followed by OauthUtil's user id, so each user has a
 * separate value. The key is fixed at construction, so an instance made before a login change
 * keeps the old user's key.
 */
package com.velbebex.moments.syn;

import android.content.Context;
import android.content.SharedPreferences;

import com.velbebex.moments.account.OauthUtil;

/**
 * When the logged-in user's diaries last synced, kept per user in the private preference file
 * "syn_check_time".
 */
public class SynCheckTimeManager {
    private static final String PREFS = "syn_check_time";
    private static final String KEY_LAST_CHECK = "last_check_";

    private final SharedPreferences prefs;
    private final String key;

    public SynCheckTimeManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        key = KEY_LAST_CHECK + OauthUtil.getUserID(context);
    }

    /**
     * @return the last sync's end in epoch seconds, 0 when never
     */
    public long getLastCheck() {
        return prefs.getLong(key, 0L);
    }

    /**
     * @param seconds epoch seconds
     */
    public void saveLastCheck(long seconds) {
        // commit writes synchronously on the calling thread. SynService calls this from its sync
        // thread only after a sync ends with code 0.
        prefs.edit().putLong(key, seconds).commit();
    }
}
