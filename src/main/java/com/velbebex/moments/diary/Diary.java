/*
 * Holds one diary page in memory and carries it between screens, since it is Serializable. The
 * no-argument constructor makes a fresh page for now. The thirteen-argument constructor fills a
 * page from stored values but leaves id, noteID, version and resourceState at their defaults for
 * the setters to set. The accessors only read and write fields, with no checks.
 */
package com.velbebex.moments.diary;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One diary page, a row of MyDataBaseAdapter's table: each field is one column. Dates are in
 * seconds. A new Diary has id -1 (not stored yet) and is dated now, in the current year-month
 * group.
 */
public class Diary implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized Diary objects readable after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The database row id, -1 until the row is inserted.
     */
    private long id = -1;
    /** The server's note id, 0 while the server has no copy. */
    private long noteID = 0;
    /** -1 or 0 means the default size. */
    private int characterSize = -1;
    private String content;
    private long createDate;
    /**
     * Left at 0 by the no-argument constructor until a setter fills it.
     */
    private long lastModified;
    /**
     * The year-month the diary is listed under, as "yyyy-MM" text.
     */
    private String group;
    private String fonts;
    private String color;
    private int weather;
    /** The server's version of the note, -1 while the server has no copy. */
    private long version = -1;
    /** -1 for a diary written while logged out. */
    private long userId = -1;
    private String summary;
    /**
     * Default operation and resource-state codes for a new page; this class only stores them.
     */
    private int operation = 1361;
    /**
     * Default card and wallpaper resource names for a new page.
     */
    private String heart = "card_none";
    private String wallPaper = "wallpaper_icon";
    private int resourceState = 2200;

    public Diary() {
        // Example: now = 1,700,000,000,123 ms gives createDate 1,700,000,000 s, since integer
        // division drops the milliseconds.
        long now = System.currentTimeMillis();
        createDate = now / 1000;
        // Formatted in the device's default time zone with Locale.US, so the digits stay ASCII
        // whatever the user's language.
        group = new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date(now));
    }

    /**
     * Dates passed here stay in seconds, matching the rest of the class. A page built this way
     * keeps id -1 until setId is called.
     */
    public Diary(int weather, String content, String fonts, int characterSize, String color,
            String heart, int operation, long createDate, long lastModified, long userId,
            String summary, String group, String wallPaper) {
        this.weather = weather;
        this.content = content;
        this.fonts = fonts;
        this.characterSize = characterSize;
        this.color = color;
        this.heart = heart;
        this.operation = operation;
        this.createDate = createDate;
        this.lastModified = lastModified;
        this.userId = userId;
        this.summary = summary;
        this.group = group;
        this.wallPaper = wallPaper;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getNoteID() {
        return noteID;
    }

    public void setNoteID(long noteID) {
        this.noteID = noteID;
    }

    public int getCharacterSize() {
        return characterSize;
    }

    public void setCharacterSize(int characterSize) {
        this.characterSize = characterSize;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getFonts() {
        return fonts;
    }

    public void setFonts(String fonts) {
        this.fonts = fonts;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getWeather() {
        return weather;
    }

    public void setWeather(int weather) {
        this.weather = weather;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public String getHeart() {
        return heart;
    }

    public void setHeart(String heart) {
        this.heart = heart;
    }

    public String getWallPaper() {
        return wallPaper;
    }

    public void setWallPaper(String wallPaper) {
        this.wallPaper = wallPaper;
    }

    public int getResourceState() {
        return resourceState;
    }

    public void setResourceState(int resourceState) {
        this.resourceState = resourceState;
    }
}
