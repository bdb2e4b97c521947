/*
 * Welcome screen for a new user: a four-page ViewPager with radio buttons kept in step, plus
 * buttons to register, sign in or skip to MainActivity. It uses a themed layout when ThemeUtil
 * supplies one, and the default layout when setting or searching that layout throws. 1.5 s after
 * each start it probes the database through the shared application adapter and closes it. If
 * DBManager then reports a pending upgrade, it runs UpgradeServerImpl on a worker thread behind a
 * progress dialog. A failed upgrade or a missing SD card ends with this screen finishing.
 */
package com.velbebex.moments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velbebex.moments.account.GetLoginInfoHelper;
import com.velbebex.moments.account.VelbeBexSupport;
import com.velbebex.moments.adapter.MyDataBaseAdapter;
import com.velbebex.moments.diary.DBManager;
import com.velbebex.moments.home.MainActivity;
import com.velbebex.moments.loginRegist.LoginActivity;
import com.velbebex.moments.loginRegist.RegistActivity;
import com.velbebex.moments.theme.ThemeUtil;
import com.velbebex.moments.upgrade.UpgradeServerImpl;
import com.velbebex.moments.upgrade.UpgradeService;
import com.velbebex.moments.util.IOUtil;
import com.velbebex.moments.util.NetworkUtil;
import com.velbebex.moments.util.Util;

public class MomentsRemActivity extends com.velbebex.moments.BaseActivity {

    private static final String  TAG = "MomentsRemActivity";

    LinearLayout rootLayout;
    View themeView;
    Button btnRegist;
    Button btnLogin;
    TextView tvSkip;
    /**
     * Page indicators. The pager's listener checks one on each page change, and each button's
     * checked listener moves the pager, so the two stay in step.
     */
    RadioButton btnPageOne,btnPageTwo,btnPageThree,btnPageFour;
    VisitPageAdapter pageAdapter;
    ViewPager visitViewPager;

    /** 更新数据库弹出的Progress Dialog对话框。 */
    ProgressDialog upgradeRemDialog;
    /** Set while an upgrade runs on its worker thread, for any instance of this screen. */
    private static boolean upgrading;

    /**
     * Created while the activity is constructed on the main thread, so its runnables run on the UI
     * thread. It carries the delayed probe and the delayed finish after a failed upgrade, and
     * onPause removes both.
     */
    Handler mHandler = new Handler();


    /**
     * Tell apart the results of the register and sign-in screens in onActivityResult; results with
     * any other request code are ignored.
     */
    private static final int REQUEST_CODE_REGIST=0x000a3;
    private static final int REQUEST_CODE_LOGIN=0x00112;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before any setContentView call below, or the window rejects the feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A null result means no themed layout is available, and the default layout is used.
        View view=ThemeUtil.getSkinLayoutByActivity(this,1009);
        LayoutInflater inflater = LayoutInflater.from(this);
        if(view!=null){
            // Setting a themed view can throw; the default layout then takes its place.
            try {
                setContentView(view);
                themeView = view;
            }catch (Exception e){
                View oriView = inflater.inflate(R.layout.moments_new_user_visit_rem, null);
                setContentView(oriView);
                themeView = oriView;
            }
        }
        else{
            View oriView = inflater.inflate(R.layout.moments_new_user_visit_rem, null);
            setContentView(oriView);
            themeView = oriView;
        }

        // findViews throws if the themed layout lacks an expected view or has one of a different
        // type. The default layout is then set instead and its views found.
        try {
            findViews();
        }catch (Exception e){
            View oriView = inflater.inflate(R.layout.moments_new_user_visit_rem, null);
            setContentView(oriView);
            themeView = oriView;
            // Not guarded: the default layout is expected to hold every id that findViews looks
            // up.
            findViews();
        }

        // Runs after findViews, because the listeners dereference the view fields it fills.
        addClickListeners();
        init();
    }

    private void init(){
        VelbeBexSupport.saveComeInAccountAdPageNum(this,125);
    }

    @Override
    protected void onStart() {

        // Posted 1500 ms after every onStart, so coming back to this screen runs the check again.
        // The upgrading flag and the adapter null check keep repeated runs from overlapping.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkWhetherToUpgradeDB();  //检查是否需要更新数据库。
            }
        }, 1500);
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Drops a check still pending: it would close the adapter that the next screen opened.
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }
    /**
     * 判断当前是否需要将数据库更新
     */
    private void checkWhetherToUpgradeDB(){
        // The database is not opened again until a running upgrade has ended.
        if(upgrading){
            return;
        }
        // Opens the shared adapter only when no other screen has opened it.
        if(MomentsApplication.adapter==null){//第一个运行的activity为全局变量的adapter
            MomentsApplication.adapter=new MyDataBaseAdapter(this);
            MomentsApplication.adapter.open();
        }
        Cursor cursor=MomentsApplication.adapter.fetchAllData();
        // A null cursor ends the check at once, leaving the adapter open and skipping the upgrade
        // test.
        if(cursor==null){
            return;
        }
        cursor.close();
        // Closes the shared adapter after the probe, so that the upgrade below has the database
        // to itself, and clears the field, so that the next user opens a new one.
        MomentsApplication.adapter.close();
        MomentsApplication.adapter=null;

        // DBManager alone decides whether an upgrade is pending. When it is not, nothing else
        // happens and the user stays on this screen.
        boolean isUpgrade=DBManager.isUpgradeDB(this);

        if(isUpgrade){   //需要更新
            if(!IOUtil.existSDCard()){ //判断是否存在sd卡，升级数据库需要基于sd卡的存在

                Toast.makeText(this,R.string.sdcardRem,MomentsApplication.TOAST_SHOW_NORMAL_TIME).show();//提示没有
                VelbeBexSupport.saveComeInAccountAdPageNum(MomentsRemActivity.this,236);//版本更新失败了

                // The dialog cannot be cancelled, so its button, which finishes this screen, is
                // the only way on.
                showUpgradeFailDialog();	//弹出提醒对话框

            }else{
                // Kept when a dialog from an earlier check still exists, so a second one is not
                // stacked over it.
                if(upgradeRemDialog==null){
                    //创建一个Dialog显示提醒
                    upgradeRemDialog = ProgressDialog.show(this, getString(R.string.upgrade_db_rem_dialog_title),getString(R.string.upgrade_db_rem_dialog_message));
                }

                final UpgradeService service=new UpgradeServerImpl(this);
                // Both versions are read on the UI thread before the worker starts. They are
                // final, so the upgrade call and both log lines use the same pair.
                final int oldVersion=DBManager.getCurrentUpgradeOldVersion(this);
                final int newVersion=DBManager.getCurrentUpgradeNewVersion(this);
                // Runs on a worker thread, so that the progress dialog shows meanwhile; the result
                // is handled back on the UI thread.
                upgrading=true;
                // The upgrading flag set just above stays true until the result runnable runs on
                // the UI thread. A probe posted in the meantime returns at once.
                new Thread(){
                    @Override
                    public void run(){
                        final boolean flag=service.upgradeAPP(oldVersion,newVersion);
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                upgrading=false;
                                if(flag){
                                    String message="onUpgrade:success->"+"oldVersion:"+oldVersion+"|newVersion:"+newVersion;
                                    Log.d(TAG,message);

                                    // Only a success clears the stored upgrade info; after a
                                    // failure it stays in place for DBManager.
                                    DBManager.clearDBUpgradeInfo(MomentsRemActivity.this);	//更新sharePrefenerce存储信息
                                }else{
                                    String message="onUpgrade:failure->"+"oldVersion:"+oldVersion+"|newVersion:"+newVersion;
                                    Log.d(TAG,message);
                                }

                                // The dialog may already be cancelled and cleared by onDestroy
                                // while the worker ran; the check covers that case.
                                if (upgradeRemDialog!=null&&upgradeRemDialog.isShowing()) {
                                    upgradeRemDialog.cancel();
                                    upgradeRemDialog = null;
                                }

                                if(!flag){ //更新失败
                                    Toast.makeText(MomentsRemActivity.this,R.string.upgrade_db_failure_rem,MomentsApplication.TOAST_SHOW_NORMAL_TIME).show();//提示
                                    VelbeBexSupport.saveComeInAccountAdPageNum(MomentsRemActivity.this,236);//版本更新失败了
                                    // The finish waits the toast time, 3000 ms, so the message
                                    // shows first. onPause removes it if the screen is left before
                                    // then.
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            MomentsRemActivity.this.finish();
                                        }
                                    }, MomentsApplication.TOAST_SHOW_NORMAL_TIME);

                                }
                            }
                        });
                    }
                }.start();
            }
        }

    }

    private void showUpgradeFailDialog(){
        // Shown when no SD card is present. It cannot be dismissed by back or outside touch; its
        // single button finishes this screen.
        new AlertDialog.Builder(MomentsRemActivity.this).setTitle(R.string.upgrade_db_failure_rem_dialog_title).setMessage(R.string.upgrade_db_failure_rem_dialog_message).setNeutralButton(R.string.upgrade_db_failure_rem_dialog_btn_netrul_text,new DialogInterface.OnClickListener() {
            //设置确定按钮
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //点击“确定”后的操作
                MomentsRemActivity.this.finish();
            }
        }).setCancelable(false).create().show();
    }


    @Override
    protected void onDestroy() {
        // Cancels a dialog still showing so that it does not outlive the activity. An upgrade
        // already running carries on, and its result runnable then finds the field null.
        if(null!=upgradeRemDialog&&upgradeRemDialog.isShowing()){
            upgradeRemDialog.cancel();
            upgradeRemDialog=null;
        }
        super.onDestroy();
        Log.v("nanoha", "onDestory MomentsRemActivity");

        // Looks up rootLayout in whichever layout ended up set, themed or default, and unbinds its
        // drawables.
        Util.unbindDrawables(themeView.findViewById(R.id.rootLayout));
        System.gc();
    }

    private void addClickListeners(){
        btnRegist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registHelp();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(MomentsRemActivity.this, LoginActivity.class);
                mIntent.putExtra("start_type", 299);
                startActivityForResult(mIntent, REQUEST_CODE_LOGIN);
                // Build.VERSION.SDK is a string, so it is parsed before comparing with ECLAIR (API
                // 5), the level at which overridePendingTransition exists.
                if ( Integer.valueOf(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR) {
                    overridePendingTransition(R.anim.down_in, 0);
                }
            }
        });

        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipToMainActivity(false);
            }
        });

        visitViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // Positions 0 to 3 match the four buttons; any other position leaves the checks
                // unchanged.
                switch (i){
                    case 0:btnPageOne.setChecked(true);break;
                    case 1:btnPageTwo.setChecked(true);break;
                    case 2:btnPageThree.setChecked(true);break;
                    case 3:btnPageFour.setChecked(true);break;
                }


            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        btnPageOne.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    // When a check comes from onPageSelected, this asks for the page already
                    // shown, so no new selection fires. The same holds for the three listeners
                    // below.
                    visitViewPager.setCurrentItem(0);
                }
            }
        });

        btnPageTwo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    visitViewPager.setCurrentItem(1);
                }
            }
        });

        btnPageThree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    visitViewPager.setCurrentItem(2);
                }
            }
        });

        btnPageFour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    visitViewPager.setCurrentItem(3);
                }
            }
        });

    }

    private void findViews(){
        rootLayout=(LinearLayout)themeView.findViewById(R.id.rootLayout);
        btnRegist=(Button)themeView.findViewById(R.id.regist_create_an_account);
        btnLogin=(Button)themeView.findViewById(R.id.regist_sign_in);
        tvSkip=(TextView)themeView.findViewById(R.id.tv_skip);
        btnPageOne=(RadioButton)themeView.findViewById(R.id.visit_page_one_btn);
        btnPageTwo=(RadioButton)themeView.findViewById(R.id.visit_page_two_btn);
        btnPageThree=(RadioButton)themeView.findViewById(R.id.visit_page_three_btn);
        btnPageFour=(RadioButton)themeView.findViewById(R.id.visit_page_four_btn);


        LinearLayout view_pager_layout=(LinearLayout)themeView.findViewById(R.id.view_pager_layout);
        // The pager is built in code and added to view_pager_layout, filling it both ways, so a
        // layout only needs that container.
        visitViewPager=new ViewPager(this);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewPager.LayoutParams.FILL_PARENT, ViewPager.LayoutParams.FILL_PARENT);
        view_pager_layout.addView(visitViewPager,params);

        // Four images from getPageImgIds, in the same order as the four indicator buttons.
        pageAdapter=new VisitPageAdapter(this,R.layout.moments_visit_page_item,getPageImgIds());
        visitViewPager.setAdapter(pageAdapter);

        visitViewPager.setCurrentItem(0);


    }

    private int[] getPageImgIds(){
        int [] imgIds=new int[]{R.drawable.log_logo_cn,R.drawable.log_show_1,R.drawable.log_show_2,R.drawable.log_show_3};

        return imgIds;
    }

    private void registHelp(){
        // Registration needs a network, and without one only an alert is shown. Sign-in opens
        // without this check.
        if(NetworkUtil.existNetwork(this)){

            Intent mIntent = new Intent(this, RegistActivity.class);
            mIntent.putExtra("regist_start_type", 299);
            startActivityForResult(mIntent, REQUEST_CODE_REGIST);
            if ( Integer.valueOf(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR) {
                overridePendingTransition(R.anim.down_in, 0);
            }

        }else{
            // The alert's single button does nothing beyond closing it.
            new AlertDialog.Builder(MomentsRemActivity.this).setTitle(R.string.regist_fail).setMessage(R.string.regist_fail_rem).setPositiveButton(R.string.network_dialog_cancel, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Either screen leads on to MainActivity only with RESULT_OK. A cancel leaves the user on
        // this screen.
        if(requestCode==REQUEST_CODE_REGIST){
            if (resultCode == RESULT_OK) {
                skipToMainActivity(true);
            }
        }
        else if (requestCode == REQUEST_CODE_LOGIN) {
            if (resultCode == RESULT_OK) {
                skipToMainActivity(true);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void skipToMainActivity(boolean isLogin){
        // Stores the inverse of isLogin: skipping stores true, and a successful register or
        // sign-in stores false.
        GetLoginInfoHelper.setLoginState(MomentsRemActivity.this, !isLogin);
        startActivity(new Intent(MomentsRemActivity.this, MainActivity.class));
        // Finishing here keeps back from MainActivity from returning to this screen.
        finish();
        if ( Integer.valueOf(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR) {
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }
}
