/*
 * Provides paper names for the diary: a fixed default, the user's selected papers read through the
 * iap package's helper, and conversion of a name to a drawable ID by reflection. It also stores
 * the most recently used paper info in private shared preferences. That info is keyed by user ID,
 * or by a fixed default key when no ID is given.
 */
package com.velbebex.moments.diary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.velbebex.moments.R;
import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.OauthUtil;
import com.velbebex.moments.iap.IAPSupport;
import com.velbebex.moments.iap.bean.MyEmoj;
import com.velbebex.moments.iap.bean.SingleEmoj;
import com.velbebex.moments.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PaperHelper {

    public static final String DEFAULT_PAPER_NAME = "diary_paper_00";

    private static final String PAPER_SELECT_INFO = "paper_select_info";

    private static final String PAPER_SELECT_INFO_KEY_DEFALULT = "default";

    public static List<String> getDefaultPaperIds() {
        List<String> list = new ArrayList<String>();
        list.add(DEFAULT_PAPER_NAME);
        return list;
    }

    /**
     * Collects the name of every selected entry across all groups. When the iap helper returns
     * null, an empty list is saved through IAPSupport under type 4, with the logged-in user's ID
     * (or null when logged out or the ID is -1), and that empty list is returned.
     */
    public static List<String> getFavPaperIds(Context context, Handler mHandler) {
        List<String> list = new ArrayList<String>();
        List<MyEmoj> myEmojList = com.velbebex.moments.iap.PaperHelper.getEmojList(context, mHandler);
        if (myEmojList == null) {
            String uidStr = null;
            if (GetLoginInfoHelper.isLogin(context)) {
                int uid = OauthUtil.getUserID(context);
                uidStr = uid != -1 ? String.valueOf(uid) : null;
            }
            IAPSupport.saveIAPInfo(context, list, 4, "iap_paper_my.xml", uidStr);
        } else {
            for (MyEmoj myEmoj : myEmojList) {
                List<SingleEmoj> singlePaperList = myEmoj.getEmojList();
                for (SingleEmoj singlePaper : singlePaperList) {
                    if (singlePaper.isSelect()) {
                        list.add(singlePaper.getName());
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns -1 and prints the stack trace when no drawable field has this name.
     */
    public static int getPaperIdByPaperName(String key) {
        int id = -1;
        try {
            id = Integer.parseInt(R.drawable.class.getField(key).get(null).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * 保存用户当前最近使用的日记的模板信息
     */
    public static boolean saveUsedPaperIDInfo(Context context, String userId, String usedPaperInfo) {
        SharedPreferences sp = context.getSharedPreferences(PAPER_SELECT_INFO, Context.MODE_PRIVATE);
        boolean success;
        // A null or empty user ID falls back to the shared default key, so every logged-out use
        // shares one entry. commit writes synchronously and returns whether it succeeded.
        if (StringUtils.isEmpty(userId)) {
            success = sp.edit().putString(PAPER_SELECT_INFO_KEY_DEFALULT, usedPaperInfo).commit();
        } else {
            success = sp.edit().putString(userId, usedPaperInfo).commit();
        }
        return success;
    }

    /**
     * 获得用户当前最近使用的日记的模板信息
     */
    public static String getUsedPaperIDInfo(Context context, String userId) {
        SharedPreferences sp = context.getSharedPreferences(PAPER_SELECT_INFO, Context.MODE_PRIVATE);
        String paperIdInfo;
        if (StringUtils.isEmpty(userId)) {
            // Returns an empty string when nothing has been saved under that key.
            paperIdInfo = sp.getString(PAPER_SELECT_INFO_KEY_DEFALULT, "");
        } else {
            paperIdInfo = sp.getString(userId, "");
        }
        return paperIdInfo;
    }

}
