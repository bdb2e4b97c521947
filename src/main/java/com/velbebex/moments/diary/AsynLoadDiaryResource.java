package com.velbebex.moments.diary;

import android.widget.EditText;

/**
 * Fetches a file of a diary that the SD card hasn't got, and puts it in the text when it comes.
 */
public interface AsynLoadDiaryResource {

    /**
     * @param type the resource type: 159 photo, 260 doodle, 371 handwriting, 482 map, 593 recording,
     *            604 video, 826 music, 715 and 3260 face, 937 emoji, 1048 card, 2159 paper header,
     *            2260 paper footer
     * @param noteId the server's note id of the diary
     * @param fileName the file's name
     * @param basicPath the folder it belongs in
     * @param desET the text that shows it
     */
    public void loadResource(int type, long noteId, String fileName, String basicPath,
            EditText desET);
}
