/*
 * Base for the app's screens. On each resume it starts PasscodeProtectedActivity when the stored
 * protection setting is on and the static DISPLAY_PASSWORD flag is set, and it restarts itself
 * when the current theme package differs from the one read in onCreate. onSaveInstanceState sets
 * that flag again when another package is on top, so the passcode returns after the user leaves
 * the app. ALREADY_DISPLAY_PASSCODE makes it skip the save that follows opening the passcode
 * screen. onStart and onStop bracket a Flurry session.
 */
package com.velbebex.moments;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.theme.ThemeUtil;
import com.velbebex.moments.util.StringUtils;
import com.velbebex.moments.util.Util;

/**
 * 所有Activity都需要继承该Activity
 */
public class BaseActivity extends Activity {

    /**
     * Static, so shared by every screen. Starting true lets the first resumed screen ask for the
     * passcode when protection is on.
     */
    public static boolean DISPLAY_PASSWORD=true;	/** 标记显示密码页面*/
    public static boolean ALREADY_DISPLAY_PASSCODE=false;

    protected Util util = Util.getInstance(this);
    private String currentThemePackageName; /** 当前的主题包名*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Read before super.onCreate, so that onResume can compare against the theme this screen
        // was built with.
        currentThemePackageName=ThemeUtil.getCurrentTheme(BaseActivity.this);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onStart() {

        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onResume() {

        //是否启动密码页面
        if (isAppProtected() && DISPLAY_PASSWORD) {

            Intent intent=new Intent(this,PasscodeProtectedActivity.class);
            startActivity(intent);

            ALREADY_DISPLAY_PASSCODE=true;
            DISPLAY_PASSWORD=false;

        }

        //判断当前Activity的皮肤是否已经更新，如果已经更新则重新获取皮肤。
        String tempPackageName= ThemeUtil.getCurrentTheme(this);

        // Compared case-insensitively; an empty name on either side never triggers a reskin.
        if(!StringUtils.isEmpty(currentThemePackageName)&&
        !StringUtils.isEmpty(tempPackageName)&&
        !currentThemePackageName.equalsIgnoreCase(tempPackageName)){

            resetAllSkins(); //重新设置当前activity皮肤
        }

        super.onResume();

    }

    /**
     * 换肤，所有子Activity只需要重写该方法即可换肤
     */
    public void resetAllSkins(){
        // Starts this screen again, which builds it with the current skin.
        startActivity(getIntent());
        finish();
    }

    public String getTopActivityPackage(){
        ActivityManager manager=(ActivityManager)this.getSystemService(Activity.ACTIVITY_SERVICE);
        ComponentName cn=manager.getRunningTasks(1).get(0).topActivity;

        return cn.getPackageName();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        //统一保存出在密码验证页面才修改
        if(!ALREADY_DISPLAY_PASSCODE){
            // Only a different package on top, such as the launcher, counts as leaving. Moving
            // between this app's screens leaves the flag as it is.
            if(!getTopActivityPackage().equals(this.getPackageName())){
                if (isAppProtected()) {
                    DISPLAY_PASSWORD=true;
                }else{
                    DISPLAY_PASSWORD=false;
                }
            }
        }else{
            // Reached on the save that follows starting the passcode screen. Only the marker is
            // reset, so DISPLAY_PASSWORD stays false.
            ALREADY_DISPLAY_PASSCODE=false;
        }
    }

    private boolean isAppProtected(){
        return util.getBoolean("moments_pwd_info","is_protect");
    }

    /**
     *只有HomeActivity需要重写该方法
     * @param isShow - true 显示；false 消失
     */
    public void refreshSynState(boolean isShow){
    }

    public void refreshDiaryList(){

    }


}
