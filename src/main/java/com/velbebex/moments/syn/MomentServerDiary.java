/*
 * Holds one diary as the sync server knows it: plain values set once through the constructor and
 * read back through getters, with no setters and no checks.
 */
package com.velbebex.moments.syn;

/**
 * A diary as the sync server keeps it: the fields of a local diary that travel, with dates in
 * seconds.
 */
public class MomentServerDiary {
    private String content;
    private String summary;
    private String fonts;
    private int characterSize;
    private String color;
    private String heart;
    private int weather;
    private String wallPaper;
    private String group;
    private long createDate;
    private long lastModified;

    /**
     * The arguments follow the field order exactly, and since many of them are Strings, a swap
     * would not be caught by the compiler.
     */
    public MomentServerDiary(String content, String summary, String fonts, int characterSize,
                             String color, String heart, int weather, String wallPaper, String group,
                             long createDate, long lastModified) {
        this.content = content;
        this.summary = summary;
        this.fonts = fonts;
        this.characterSize = characterSize;
        this.color = color;
        this.heart = heart;
        this.weather = weather;
        this.wallPaper = wallPaper;
        this.group = group;
        this.createDate = createDate;
        this.lastModified = lastModified;
    }

    public String getContent() {
        return content;
    }

    public String getSummary() {
        return summary;
    }

    public String getFonts() {
        return fonts;
    }

    public int getCharacterSize() {
        return characterSize;
    }

    public String getColor() {
        return color;
    }

    public String getHeart() {
        return heart;
    }

    public int getWeather() {
        return weather;
    }

    public String getWallPaper() {
        return wallPaper;
    }

    public String getGroup() {
        return group;
    }

    public long getCreateDate() {
        return createDate;
    }

    public long getLastModified() {
        return lastModified;
    }

    @Override
    public String toString() {
        // Only the fields that identify and date a diary are printed, leaving out the content and
        // the styling fields.
        return "MomentServerDiary [summary=" + summary + ", createDate=" + createDate
               + ", lastModified=" + lastModified + ", weather=" + weather + ", heart=" + heart
               + ", wallPaper=" + wallPaper + "]";
    }
}
