/*
 * Carries a diary prepared for sharing: its text and a list of its files' paths, both filled by
 * the code that prepares the share.
 */
package com.velbebex.moments.diary;

import java.util.ArrayList;
import java.util.List;

/**
 * A diary made ready to share: its text, each media token replaced by the name of its file, and
 * the files, in the order the text names them.
 */
public class ShareEmailDiary {
    private String content;
    private List<String> shareDiaryList = new ArrayList<String>();

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * @return the paths of the diary's files
     */
    public List<String> getShareDiaryList() {
        // Returns the list itself, not a copy, so callers add paths to it directly.
        return shareDiaryList;
    }
}
