/*
 * Records a pending database upgrade so that it survives restarts until it is done.
 * saveDBUpgradeInfo stores the version pair, the two getters read it back (-1 when nothing is
 * pending), and clearDBUpgradeInfo removes it. The old-version key alone marks an upgrade as
 * pending.
 */
package com.velbebex.moments.diary;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the pending database upgrade in SharedPreferences: MyDataBaseAdapter's onUpgrade saves
 * the old and new versions, MomentsRemActivity then runs UpgradeService.upgradeAPP with them and
 * clears them once it succeeds, so a failed upgrade is tried again.
 */
public class DBManager {

    private static final String PREFS_NAME = "db_upgrade_info";
    private static final String KEY_OLD_VERSION = "old_version";
    private static final String KEY_NEW_VERSION = "new_version";

    /**
     * Called from onUpgrade. While an earlier upgrade is still pending, its old version is kept,
     * since the data has not left that version yet.
     */
    public static void saveDBUpgradeInfo(Context context, int oldVersion, int newVersion) {
        // Example: an upgrade from 3 to 4 is pending and onUpgrade now reports 4 to 5. min(4, 3)
        // keeps 3, so the saved pair becomes 3 to 5.
        if (isUpgradeDB(context)) {
            oldVersion = Math.min(oldVersion, getCurrentUpgradeOldVersion(context));
        }
        // commit writes synchronously, so the pair is on disk before onUpgrade returns.
        getPrefs(context).edit().putInt(KEY_OLD_VERSION, oldVersion)
                .putInt(KEY_NEW_VERSION, newVersion).commit();
    }

    public static boolean isUpgradeDB(Context context) {
        return getPrefs(context).contains(KEY_OLD_VERSION);
    }

    /**
     * @return the version the data is still in, -1 when no upgrade is pending
     */
    public static int getCurrentUpgradeOldVersion(Context context) {
        return getPrefs(context).getInt(KEY_OLD_VERSION, -1);
    }

    /**
     * @return the version the data must be moved to, -1 when no upgrade is pending
     */
    public static int getCurrentUpgradeNewVersion(Context context) {
        return getPrefs(context).getInt(KEY_NEW_VERSION, -1);
    }

    public static boolean clearDBUpgradeInfo(Context context) {
        // Clears the whole preferences file, which only this class writes and which holds just
        // these two keys. Returns whether the write succeeded.
        return getPrefs(context).edit().clear().commit();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
