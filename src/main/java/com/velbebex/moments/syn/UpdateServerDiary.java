/*
 * Holds one diary's server-side update data: the diary itself, its version number, a string
 * listing resource names, the MD5 of that list, and the local note id it belongs to. Each field
 * has a plain getter and setter with no checks, and the no-argument constructor leaves every field
 * at its default.
 */
package com.velbebex.moments.syn;

public class UpdateServerDiary {

    public UpdateServerDiary() {
    }

    /**
     * The short parameters res and md5 fill resources and md5s.
     */
    public UpdateServerDiary(long noteId, MomentServerDiary diary, long version, String res,
                             String md5) {
        this.noteId = noteId;
        this.serverDiary = diary;
        this.version = version;
        this.resources = res;
        this.md5s = md5;
    }

    public MomentServerDiary getServerDiary() {
        return serverDiary;
    }

    public void setServerDiary(MomentServerDiary serverDiary) {
        this.serverDiary = serverDiary;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getResources() {
        return resources;
    }

    public void setResources(String resources) {
        this.resources = resources;
    }

    public String getMd5s() {
        return md5s;
    }

    public void setMd5s(String md5s) {
        this.md5s = md5s;
    }

    public long getNoteId() {
        return noteId;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    @Override
    public String toString() {
        return "UpdateServerDiary [noteId=" + noteId + ", serverDiary=" + serverDiary + ", version="
               + version + ", resources=" + resources + ", md5s=" + md5s + "]";
    }

    // 日记
    private MomentServerDiary serverDiary;
    // 版本号
    private long version;
    // 资源名字列表
    private String resources;
    // 资源名字列表的MD5
    private String md5s;

    /**
     * Local note id; the full constructor takes it as its first argument.
     */
    private long noteId;
    // 资源名字列表
    public static final String RESOURCES = "resources";
    // 资源名字列表的MD5
    public static final String RESOURCES_MD5 = "resources_md5";
    
    //version
    public static final String VERSION = "version";
}
