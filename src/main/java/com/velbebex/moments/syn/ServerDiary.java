/*
 * An immutable value handed to ServerNoteService.uploadDiary. SynService builds it from a database
 * row, or rebuilds one from an UpdateServerDiary when the server no longer has that note, with
 * names and MD5s in matching order.
 */
package com.velbebex.moments.syn;

/**
 * A diary to create on the sync server: the diary itself with the names of its resource files
 * and that list's MD5 (compare UpdateServerDiary, which updates one the server has).
 */
public class ServerDiary {
    private MomentServerDiary diary;
    private String resources;
    private String md5s;

    public ServerDiary(MomentServerDiary diary, String resources, String md5s) {
        this.diary = diary;
        this.resources = resources;
        this.md5s = md5s;
    }

    public MomentServerDiary getDiary() {
        return diary;
    }

    public String getResources() {
        return resources;
    }

    public String getMd5s() {
        return md5s;
    }

    @Override
    public String toString() {
        return "ServerDiary [diary=" + diary + ", resources=" + resources + ", md5s=" + md5s + "]";
    }
}
