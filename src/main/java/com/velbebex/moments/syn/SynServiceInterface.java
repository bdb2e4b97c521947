package com.velbebex.moments.syn;

import android.database.Cursor;

/**
 * Contract for the sync service: one-off and looping sync, a busy check, the pending-upload query
 * and diary helpers.
 */
public interface SynServiceInterface {
    /**
     * start syn service
     * */
    void startSyn();

    /**
     * stop syn service
     * */

    void stopSyn();

    /**
     * start loop syn diary
     * */
    void startLoopSyn();

    /**
     * stop loop syn diary
     * */
    void stopLoopSyn();

    /**
     * whether syning
     * 
     * @return true if syning. false otherwise
     * */
    boolean isSyning();

    /**
     * get the diary that need to upload.
     * 
     * @return the diary cursor
     * **/
    Cursor getNeedUploadDiary();

    /**
     * Update the uid of the default user's diarys.
     * 
     * @param uid
     *            uid
     */
    void updateUidForDefaultDiarys(long uid);

    /**
     * navigate to the diary
     * 
     * @param id
     *            diary id
     * 
     */
    void gotoSynDiary(int id);
}
