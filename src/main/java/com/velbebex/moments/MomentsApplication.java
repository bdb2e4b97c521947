/*
 * Holds process-wide static state shared by the screens: the database adapter, the typeface and
 * theme-icon caches, and the diary list. It creates the icon cache at start and empties both
 * caches when the system reports low memory.
 */
package com.velbebex.moments;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.diary.Diary;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MomentsApplication extends Application {

    /** 标记是否点击退出键。 */
    public static boolean exitFlag = false;
    //通知和toast显示的时间
    public static final int TOAST_SHOW_NORMAL_TIME=3000;
    public static MyDataBaseAdapter adapter;

    public static Map<String, Typeface> typefaceMap = null;
    public static HashMap<String, Bitmap> themeIconMapCache = null;
    public static List<Diary> diaryList = null;

    @Override
    public void onCreate() {
        if(themeIconMapCache==null){
            themeIconMapCache=new HashMap<String, Bitmap>();
        }
        super.onCreate();
    }

    @Override
    public void onLowMemory() {
        // Null checks cover the typeface map, which nothing here creates. Cleared maps stay in
        // place for reuse.
        if (typefaceMap != null) {
            typefaceMap.clear();
        }

        if (themeIconMapCache != null) {
            themeIconMapCache.clear();
        }

        super.onLowMemory();

    }



}
