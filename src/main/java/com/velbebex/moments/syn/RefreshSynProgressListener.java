package com.velbebex.moments.syn;

/**
 * What SynService tells the screen that watches a sync (SettingAccountActivity sets itself through
 * SynService.SynBinder.setRspl). The service calls it from its sync thread.
 */
public interface RefreshSynProgressListener {

    /**
     * @param progress 1 to 100 while a sync runs
     */
    void onProgressChanged(int progress);

    /**
     * Asked by the screen itself before it starts a sync.
     * 
     * @return true when a sync may start now
     */
    boolean onSynStart();

    /** The sync is done and its time recorded in SynCheckTimeManager. */
    void onSynComplete();

    /**
     * @param errorCode the server's code (106 and 111 need a new login, 112 no space) or
     *            SynService's own (505 database, 520 network, 700 no SD card)
     */
    void onSynFailure(int errorCode);
}
