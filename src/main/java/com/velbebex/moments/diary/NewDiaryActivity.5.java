package com.velbebex.moments.diary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.richmedia.RichMediaMapChooseActivity;
import com.velbebex.moments.richmedia.RichMediaPaintChooseActivity;
import com.velbebex.moments.richmedia.RichMediaPhotoChooseActivity;
import com.velbebex.moments.richmedia.RichMediaRecordChooseActivity;
import com.velbebex.moments.richmedia.RichMediaVideoChooseActivity;
import com.velbebex.moments.util.WeatherUtil;
import com.velbebex.moments.wheel.OnWheelScrollListener;
import com.velbebex.moments.wheel.WheelView;
import com.velbebex.moments.widget.ClipListener;
import com.velbebex.moments.widget.EnterEditText;
import com.velbebex.moments.widget.HorizontalListView;
import com.velbebex.moments.widget.KeyboardLayout;

import java.lang.reflect.Field;

@SuppressLint("HandlerLeak")
public class NewDiaryActivity extends BaseActivity implements AsynLoadDiaryResource, ClipListener, OnIAPLoadListener,
		GestureDetector.OnGestureListener {

    private GestureDetector detector;

    KeyboardLayout rootLayout;

    RelativeLayout keyboardTopLayout,redLayout,WTHLayout;

    LinearLayout DateSetLayout,WeatherSetLayout,HeartSetLayout,TimeSetLayout,fontPaperShareLayout,keyboardContentLayout;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the gesture detector consumes an event it never reaches the views. When it does
        // not, the event goes to super, but false is still returned whatever super reported.
        boolean ret = detector.onTouchEvent(ev);
        if (!ret) super.dispatchTouchEvent(ev);
        // The return value is the detector's result only, not the combined result.
        return ret;
    }

    InputMethodManager imm;

    Button btnMediaPhoto,btnMediaAudio,btnMediaHand,btnMediaVideo,btnMediaMap;
    PopupWindow smallPlusPop;

    HorizontalListView lvWeatherSet;

    WeatherAdapter mWeatherAdapter;
    EnterEditText etNewContent;
    ImageView ivNewBigPlus,ivContentClick;
    ImageView ivNewWeather, ivNewHeart;

    WheelView periWheel, hourWheel, minWheel, apWheel;

    Intent mIntent;

    Diary diary;
    boolean isEdit = true;
    Button btnFlag,btnFont,btnPaper,btnShare, btnHomePage,btnNewDiary;

    /**
     * Looks up a colour resource id by its field name in R.color and returns -1 when no field
     * matches or the lookup fails. color must not be null, because the check before the try would
     * throw.
     */
    private int getColorIDByName(String color) {
        // "fontColor" is an alias and resolves to the color_01 resource.
        if (color.equalsIgnoreCase("fontColor")) color = "color_01";
        int colorID = -1;
        try {
            Field field = R.color.class.getField(color);
            // The static int field is read through reflection and turned back into an int by way
            // of its string form.
            colorID = Integer.parseInt(field.get(null).toString());
        } catch (Exception e) {
        }
        return colorID;
    }

    private void addClickListeners() {
        // Tapping the header bar closes whichever weather, time or sticker panel is open.
        WTHLayout.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                setBackgroundForWTHSetLayoutVisibile(false);
                setVisibileForWTH(3);
            }
        });
        btnHomePage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                remWhetherToSave();
            }
        });
        btnNewDiary.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // In edit mode the button saves and leaves editing. Otherwise it switches the
                // diary into edit mode and brings up the keyboard layout.
                if (isEdit) {
                    // Focus is moved off the text field before saving.
                    etNewContent.clearFocus();
                    btnNewDiary.requestFocus();
                    saveNewDiary();
                    setVisibileForPaperFontShareLayout(-1);
                    setVisibileForKeyboardAndEmojLayout(1);
                } else {
                    editDiary();
                    setVisibileForWTH(3);
                    setVisibileForPaperFontShareLayout(-1);
                    setVisibileForKeyboardAndEmojLayout(2);
                }
            }
        });
        ivNewWeather.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setVisibileForWTH(0);
                setVisibileForPaperFontShareLayout(-1);
                setVisibileForKeyboardAndEmojLayout(1);
            }
        });

        lvWeatherSet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FlurryAgent.logEvent("diary_edit_weather");
                // The adapter is refreshed only when the selection really changes. The icon and
                // the diary's weather are set on every tap.
                if (position != mWeatherAdapter.getSelectPosition()) {
                    mWeatherAdapter.setSelectPosition(position);
                    mWeatherAdapter.notifyDataSetChanged();
                }
                ivNewWeather.setBackgroundResource(WeatherUtil.getWeatherIds()[position]);

                // diary may be null here. The icon still changes, but no weather is stored.
                if (diary != null) {
                    diary.setWeather(WeatherUtil.getWeatherIndexByPos(position));
                }
                // Picking a weather while reading switches the diary to edit mode.
                if (!isEdit)
                    returnToEditState();
            }
        });

        periWheel.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            // Each wheel passes true only in its own slot, so only that part of the date/time
            // layout is updated. Finishing a scroll while reading also switches to edit mode.
            @Override
            public void onScrollingFinished(WheelView wheel) {
                updateDateTimeLayout(false, false, true, false, false, false);
                if (!isEdit)
                    returnToEditState();
            }
        });
        hourWheel.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                updateDateTimeLayout(false, false, false, true, false, false);
                if (!isEdit)
                    returnToEditState();
            }
        });
        minWheel.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                updateDateTimeLayout(false, false, false, false, true, false);
                if (!isEdit)
                    returnToEditState();
            }
        });
        apWheel.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                updateDateTimeLayout(false, false, false, false, false, true);
                if (!isEdit)
                    returnToEditState();
            }
        });

        // The time panel opens with the toolkit and keyboard layouts closed, the same as the
        // weather and sticker panels.
        TimeSetLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setVisibileForWTH(1);
                setVisibileForPaperFontShareLayout(-1);
                setVisibileForKeyboardAndEmojLayout(1);
            }
        });

        ivNewHeart.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("diary_edit_sticker");
                setVisibileForWTH(2);
                setVisibileForPaperFontShareLayout(-1);
                setVisibileForKeyboardAndEmojLayout(1);
            }
        });

        ivNewBigPlus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // If any settings panel is open, the first tap only closes the panels. The plus
                // popup toggles only when none of them is visible.
                if (DateSetLayout.getVisibility() == View.VISIBLE || HeartSetLayout.getVisibility() == View.VISIBLE || WeatherSetLayout.getVisibility() == View.VISIBLE
                        || fontPaperShareLayout.getVisibility() == View.VISIBLE) {
                    setBackgroundForWTHSetLayoutVisibile(false);
                    setVisibileForWTH(3);
                    setVisibileForPaperFontShareLayout(-1);
                } else {
                    // The keyboard/emoji area is switched away before the popup opens.
                    if (keyboardContentLayout.getVisibility() == View.VISIBLE)
                        setVisibileForKeyboardAndEmojLayout(2);
                    if (smallPlusPop.isShowing()) {
                        smallPlusPop.dismiss();
                    } else {
                        FlurryAgent.logEvent("diary_edit_plus");
                        smallPlusPop.showAsDropDown(v, 0, 0);
                    }
                }
            }
        });

        btnMediaPhoto.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("diary_edit_plus_photo");
                // Tapping a media button while reading switches to edit mode first and puts the
                // cursor at the end of the text. The diary is auto-saved before the chooser
                // starts, so the current text is kept while this screen is in the background.
                if (!isEdit) {
                    returnToEditState();
                    int selection = etNewContent.getText().length();
                    if (selection < 0) selection = 0;
                    etNewContent.setSelection(selection);
                }
                Log.d("NewDiaryActivity", "press photo button and go to auto-save.");
                autoSaveDiary();
                Intent mIntent = new Intent(NewDiaryActivity.this, RichMediaPhotoChooseActivity.class);
                // Each chooser is started with its own request code, so its result can be told
                // apart when it returns.
                startActivityForResult(mIntent, 125);
                mHandler.sendEmptyMessageDelayed(1000,500);
            }
        });
        btnMediaAudio.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isEdit) {
                    returnToEditState();
                    int selection = etNewContent.getText().length();
                    if (selection < 0) selection = 0;
                    etNewContent.setSelection(selection);
                }
                Log.d("NewDiaryActivity", "press audio button and go to auto-save.");
                autoSaveDiary();
                Intent mIntent = new Intent(NewDiaryActivity.this, RichMediaRecordChooseActivity.class);
                startActivityForResult(mIntent, 425);
                mHandler.sendEmptyMessageDelayed(1000,500);
            }
        });
        btnMediaHand.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("diary_edit_plus_doodle");
                if (!isEdit) {
                    returnToEditState();
                    int selection = etNewContent.getText().length();
                    if (selection < 0) selection = 0;
                    etNewContent.setSelection(selection);
                }
                Log.d("NewDiaryActivity", "press doodling button and go to auto-save.");
                autoSaveDiary();
                Intent mIntent = new Intent(NewDiaryActivity.this, RichMediaPaintChooseActivity.class);
                startActivityForResult(mIntent, 325);
                mHandler.sendEmptyMessageDelayed(1000,500);
            }
        });
        btnMediaVideo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("diary_edit_plus_video");
                if (!isEdit) {
                    returnToEditState();
                    int selection = etNewContent.getText().length();
                    if (selection < 0) selection = 0;
                    etNewContent.setSelection(selection);
                }
                Log.d("NewDiaryActivity", "press video button and go to auto-save.");
                autoSaveDiary();
                Intent mIntent = new Intent(NewDiaryActivity.this, RichMediaVideoChooseActivity.class);
                startActivityForResult(mIntent, 600);
                mHandler.sendEmptyMessageDelayed(1000,500);
            }
        });
        btnMediaMap.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without map support the location chooser is not opened and nothing is saved.
                if (!isSupportGoogleMapForApp()) {
                    Toast toast = Toast.makeText(NewDiaryActivity.this, R.string.not_support_google_map_rem_text, 3 * 1000);
                    toast.show();
                    return;
                }

                FlurryAgent.logEvent("diary_edit_plus_location");
                if (!isEdit) {
                    returnToEditState();
                    int selection = etNewContent.getText().length();
                    if (selection < 0) selection = 0;
                    etNewContent.setSelection(selection);
                }
                Log.d("NewDiaryActivity", "press map button and go to auto-save.");
                autoSaveDiary();
                Intent mIntent = new Intent(NewDiaryActivity.this, RichMediaMapChooseActivity.class);
                startActivityForResult(mIntent, 500);
                mHandler.sendEmptyMessageDelayed(1000,500);
            }
        });
        // Tapping the text closes the side panels. The keyboard layout opens only in edit mode.
        etNewContent.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setVisibileForWTH(3);
                setVisibileForPaperFontShareLayout(-1);
                if (isEdit)
                    setVisibileForKeyboardAndEmojLayout(2);
            }
        });
        etNewContent.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.d("NewDiaryActivity", "keycode:" + keyCode + ",event:" + event.describeContents());
                final int action = event.getAction();
                if (keyCode == KeyEvent.KEYCODE_DEL && action == KeyEvent.ACTION_DOWN) {
                    delEmojFromDiaryContent();
                }
                // Every DEL event is consumed, on both key down and key up, so the EditText never
                // deletes by itself. All deletion goes through delEmojFromDiaryContent on key
                // down. Other keys pass through.
                return keyCode == KeyEvent.KEYCODE_DEL;

            }
        });
        etNewContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The hint image is hidden as soon as the text changes.
                if (ivContentClick.getVisibility() == View.VISIBLE)
                    ivContentClick.setVisibility(View.GONE);
                // Extra height grows with the text: at least 13 lines, or the real line count plus
                // 5 spare lines once the text reaches 13 lines.
                int lineCount = etNewContent.getLineCount();
                if (lineCount < 13) {
                    lineCount = 13;
                } else {
                    lineCount = lineCount + 5;
                }

                //获取整个屏幕的高度
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                // The lines that fit below the visible header bars are rounded up. For example, a
                // 1280 px screen minus 200 px of bars with 50 px lines gives 1080 / 50 = 21.6, so
                // 22. With 20 text lines, 25 is larger than 22, so the minimum becomes 25 lines.
                int screenHeight = wm.getDefaultDisplay().getHeight();
                int viewHeight = 0;
                if(redLayout.getVisibility() == View.VISIBLE){
                    viewHeight += redLayout.getHeight();
                }
                if(WTHLayout.getVisibility() == View.VISIBLE){
                    viewHeight += WTHLayout.getHeight();
                }
                if(keyboardTopLayout.getVisibility() == View.VISIBLE){
                    viewHeight += keyboardTopLayout.getHeight();
                }
                //etNewContent的行高
                int height = etNewContent.getLineHeight();
                // A line height of 0 would divide by zero, so only the text-based count is used
                // then.
                if(height > 0){
                    int shuLineNum;
                    // This is ceiling division: a partly filled last line still counts as a whole
                    // line.
                    if((screenHeight - viewHeight) % height == 0){
                        shuLineNum = (screenHeight - viewHeight) / height;
                    }else{
                        shuLineNum = (screenHeight - viewHeight) / height + 1;
                    }
                    if(lineCount > shuLineNum){
                        etNewContent.setMinLines(lineCount);
                    }else{
                        etNewContent.setMinLines(shuLineNum);
                    }
                }else{
                    etNewContent.setMinLines(lineCount);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // Any text change closes the weather/time/sticker and toolkit panels, because this
                // runs before every edit.
                setVisibileForWTH(3);
                setVisibileForPaperFontShareLayout(-1);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // In read mode a long press enters edit mode and consumes the event. In edit mode it
        // returns false, so the field's default long-press handling still runs.
        etNewContent.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (!isEdit) {
                    editDiary();
                    setVisibileForWTH(3);
                    setVisibileForPaperFontShareLayout(-1);
                    setVisibileForKeyboardAndEmojLayout(2);
                    return true;
                } else {
                    return false;
                }

            }
        });
        btnFlag.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With the keyboard up, it is hidden first. The toolkit panel opens 300 ms later,
                // so it appears after the keyboard has gone. The analytics event is logged only
                // when no keyboard is showing.
                if (rootLayout.ismHasKeybord()) {
                    imm.hideSoftInputFromWindow(etNewContent.getWindowToken(),
                            0);
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            setVisibileForKeyboardAndEmojLayout(1);
                            setVisibileForPaperFontShareLayout(0);

                        }
                    }, 300);
                } else {
                    FlurryAgent.logEvent("diary_edit_toolkit");
                    setVisibileForKeyboardAndEmojLayout(1);
                    setVisibileForPaperFontShareLayout(0);

                }
            }
        });
        btnFont.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setVisibileForPaperFontShareSetLayout(1);

            }
        });
        btnPaper.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setVisibileForPaperFontShareSetLayout(0);

            }
        });
        btnShare.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("diary_edit_toolkit_share");
                setVisibileForPaperFontShareSetLayout(2);

            }
        });

        addFontSetClickListeners();
        addPaperSetClickListeners();
        addShareSetClickListeners();
        addKeyboardClickListeners();
        addCardLayoutClickListeners();
        
        // Keyboard states only matter while editing. -3 hides the hint image, and -2 shows it
        // again only when the content is empty. Any other state shows it whatever the content is.
        rootLayout.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener() {
            @Override
            public void onKeyBoardStateChange(int state) {
                if (isEdit) {
                    switch (state) {
                        case -3:
                            if (ivContentClick.getVisibility() == View.VISIBLE)
                                ivContentClick.setVisibility(View.GONE);
                            break;
                        case -2:
                            if (ivContentClick.getVisibility() == View.GONE && "".equals(etNewContent.getText().toString()))
                                ivContentClick.setVisibility(View.VISIBLE);
                            break;
                        default:
                            ivContentClick.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        });
    }


}
