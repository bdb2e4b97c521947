package com.velbebex.moments.diary;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.method.ArrowKeyMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.iap.HeartHelper;
import com.velbebex.moments.util.CalendarUtil;
import com.velbebex.moments.util.LanguageUtil;
import com.velbebex.moments.util.StringUtils;
import com.velbebex.moments.wheel.WheelView;
import com.velbebex.moments.wheeladapter.ArrayWheelAdapter;
import com.velbebex.moments.wheeladapter.DayArrayForMAXAdapter;
import com.velbebex.moments.wheeladapter.NumericWheelAdapter;
import com.velbebex.moments.wheeladapter.WheelViewAdapter;
import com.velbebex.moments.widget.ClickableImageSpan;
import com.velbebex.moments.widget.ClipListener;
import com.velbebex.moments.widget.EnterEditText;
import com.velbebex.moments.widget.HeartGridView;
import com.velbebex.moments.widget.HorizontalListView;
import com.velbebex.moments.widget.MyPageControl;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.jasonfry.android.tools.ui.PageControl;
import uk.co.jasonfry.android.tools.ui.SwipeView;

@SuppressLint("HandlerLeak")
public class NewDiaryActivity extends BaseActivity implements AsynLoadDiaryResource, ClipListener, OnIAPLoadListener, GestureDetector.OnGestureListener {

    /**
     * Created on first insert and reused for every later one.
     */
    ClickableImageSpan mClickableImageSpan;
    RelativeLayout keyboardTopLayout;
    LinearLayout keyboardContentLayout;
    RadioButton btnDefaultEmoj;
    RadioButton btnNormalEmoj;
    RadioButton btnFavEmoj;
    SwipeView favEmojSwipeView;
    Button btnEmojDelete;
    Button btnEmojManage;
    SwipeView defaultEmojSwipeView;
    SwipeView emojSwipeView;
    PageControl defaultEmojPageControl;
    PageControl emojPageControl;
    MyPageControl favEmojPageControl;
    TextView tvDownEmojRem;
    TextView tvDownPaperRem;
    LinearLayout normalEmojLayout;
    LinearLayout defaultEmojLayout;
    LinearLayout favEmojLayout;
    LinearLayout fontSetLayout;
    Button btnFontLeft;
    Button btnFontRight;
    TextView tvCurrentFont;
    HorizontalListView fontColorPopLV;
    SeekBar fontSizeSeekBar;
    Button btnPaperManage;
    RadioButton btnDefaultPaper;
    RadioButton btnFavPaper;
    HorizontalListView defaultPaperLV;
    HorizontalListView favPaperLV;

    LinearLayout favHeartLayout;
    LinearLayout defaultHeartLayout;
    MyPageControl favHeartPageControl;
    SwipeView favHeartSwipeView;
    List<String> favHeartList;

    Button btnKeyboardDown;
    Button btnKeyEmoj;
    EnterEditText etNewContent;
    LinearLayout keyboardAllLayout;

    LinearLayout bottomBgLayout;
    FrameLayout sharePopLayout;
    Button btnShareEmail;
    Button btnSharePDF;
    Button btnShareSina;
    Button btnShareTenc;

    Diary diary;
    LinearLayout paperSetLayout;

    InputMethodManager imm;
    /**
     * Bitmaps for inserted emoji, keyed by resource name and created on first use.
     */
    Map<String, Bitmap> diaryContentBitmap;

    TextView tvToday;
    TextView tvWeek;
    TextView tvHMS;

    WheelView periWheel;
    WheelViewAdapter periWheelAdapter;
    WheelView hourWheel;
    WheelViewAdapter hourWheelAdapter;
    WheelView minWheel;
    WheelViewAdapter minWheelAdapter;
    WheelView apWheel;
    WheelViewAdapter apWheelAdapter;

    /**
     * Builds the favourite-heart pager with 18 hearts per page and fills only the first two pages
     * here. Pages past the second get an empty container only.
     */
    private void initExtraCartLayout() {
        favHeartList = HeartHelper.getFavHeartList(this, mHandler);
        int pageNum;
        // Round up so a partial last page still gets a page: 36 hearts give 2 pages, 37 give 3,
        // and an empty list gives 0.
        if(favHeartList.size() % 18 == 0) {
            pageNum = favHeartList.size() / 18;
        } else {
            pageNum = favHeartList.size() / 18 + 1;
        }
        
        // Every page container has to be added before the getChildAt(0) and getChildAt(1) casts
        // below, which assume these LinearLayouts.
        for(int i = 0; i < pageNum; i ++) {
            LinearLayout contentLayout = new LinearLayout(this);
            contentLayout.setGravity(1);
            contentLayout.setPadding(0, 0, 0, 0);
            favHeartSwipeView.addView(contentLayout);
        }
        
        if(pageNum > 0) {
            HeartGridView gvEmoj1 = new HeartGridView(this);
            gvEmoj1.setVerticalSpacing(8);
            EmojImageAdapter adapter = new EmojImageAdapter(this, getEmojList(favHeartList, 0, 18));
            
            // The intrinsic width of face_none is used as the cell width for both grids, so all
            // pages lay out with the same cell size.
            int defaultHeartWidth = getResources().getDrawable(R.drawable.face_none).getIntrinsicWidth();
            Log.d("NewDiaryActivity", String.valueOf(defaultHeartWidth));
            adapter.setWidth(defaultHeartWidth);
            
            gvEmoj1.setAdapter(adapter);
            gvEmoj1.setOnItemClickListener(cardItemClickListener);
            ((LinearLayout)favHeartSwipeView.getChildContainer().getChildAt(0)).addView(gvEmoj1);
            
            // The second page is filled only when there are hearts past the first 18; getEmojList
            // returns the last 1 to 18 of them.
            if(favHeartList.size() > 18) {
                HeartGridView gvEmoj2 = new HeartGridView(this);
                gvEmoj2.setVerticalSpacing(8);
                EmojImageAdapter adapter2 = new EmojImageAdapter(this, getEmojList(favHeartList, 18, 18));
                adapter2.setWidth(defaultHeartWidth);
                gvEmoj2.setAdapter(adapter2);
                gvEmoj2.setOnItemClickListener(cardItemClickListener);
                ((LinearLayout)favHeartSwipeView.getChildContainer().getChildAt(1)).addView(gvEmoj2);
            }
            
            SwipeFavHeartImageLoader mSwipeFavHeartImageLoader = new SwipeFavHeartImageLoader(favHeartSwipeView);
            favHeartSwipeView.setOnPageChangedListener(mSwipeFavHeartImageLoader);
            // The second argument is true only when the list is empty and no page was built.
            onIAPLoad(2, false);
        } else {
            onIAPLoad(2, true);
        }
        // The page control is attached even when there are no pages.
        favHeartSwipeView.setPageControl(favHeartPageControl);
        initPageControlSelectAndUnSelectDrawable(favHeartPageControl);
    }
    
    private void findBottomViews() {
        fontSetLayout = (LinearLayout) findViewById(R.id.fontSetPopLayout);
        btnFontLeft = (Button) findViewById(R.id.btnFontLeft);
        btnFontRight = (Button) findViewById(R.id.btnFontRight);
        tvCurrentFont = (TextView) findViewById(R.id.tvFontMid);
        fontColorPopLV = (HorizontalListView) findViewById(R.id.fontPopColorLV);
        fontSizeSeekBar = (SeekBar) findViewById(R.id.sbPaintSize);

        paperSetLayout = (LinearLayout) findViewById(R.id.paperSelectLayout);
        defaultPaperLV = (HorizontalListView) findViewById(R.id.defaultPaperLV);
        favPaperLV = (HorizontalListView) findViewById(R.id.favPaperLV);
        btnDefaultPaper = (RadioButton) findViewById(R.id.btnDefaultPaper);
        btnFavPaper = (RadioButton) findViewById(R.id.btnFavPaper);
        btnPaperManage = (Button) findViewById(R.id.btnManage);

        sharePopLayout = (FrameLayout) findViewById(R.id.diaryShareContentLayout);
        btnShareEmail = (Button) findViewById(R.id.btnSendEmail);
        btnSharePDF = (Button) findViewById(R.id.btnExpPDF);
        btnShareSina = (Button) findViewById(R.id.btnProShareSina);
        btnShareTenc = (Button) findViewById(R.id.btnProShareTeno);

        keyboardAllLayout = (LinearLayout) findViewById(R.id.keyBoardAllLayout);
        keyboardTopLayout = (RelativeLayout) findViewById(R.id.keyBoardLayout);
        keyboardContentLayout = (LinearLayout) findViewById(R.id.emojAllLayout);
        btnKeyEmoj = (Button) findViewById(R.id.btnKeyboardEmoj);
        btnKeyboardDown = (Button) findViewById(R.id.btnKeyboardDown);
        
        defaultEmojLayout = (LinearLayout) findViewById(R.id.defaultEmojLayout);
        defaultEmojSwipeView = (SwipeView) findViewById(R.id.default_swipe_view);
        defaultEmojPageControl = (PageControl) findViewById(R.id.default_page_control);
        
        normalEmojLayout = (LinearLayout) findViewById(R.id.normalEmojLayout);
        emojSwipeView = (SwipeView) findViewById(R.id.normal_swipe_view);
        emojPageControl = (PageControl) findViewById(R.id.normal_page_control);
        
        favEmojLayout = (LinearLayout) findViewById(R.id.favEmojLayout);
        favEmojSwipeView = (SwipeView) findViewById(R.id.fav_swipe_view);
        favEmojPageControl = (MyPageControl) findViewById(R.id.fav_page_control);
        btnEmojManage = (Button) findViewById(R.id.btnEmojManage);
        btnEmojDelete = (Button) findViewById(R.id.btnEmojDelete);
        btnDefaultEmoj = (RadioButton) findViewById(R.id.btnDefaultEmoj);
        btnNormalEmoj = (RadioButton) findViewById(R.id.btnNormalEmoj);
        btnFavEmoj = (RadioButton) findViewById(R.id.btnFavEmoj);
        
        tvDownEmojRem = (TextView) findViewById(R.id.tvDownEmojRem);
        tvDownPaperRem = (TextView) findViewById(R.id.tvDownPaperRem);
    }

    
    /**
     * 0, 1 and 2 show exactly one emoji layout; any other value hides all three.
     */
    public void setVisibileForEmojLayout(int type) {
        switch (type) {
        case 0: // default Emoj
            normalEmojLayout.setVisibility(View.GONE);
            favEmojLayout.setVisibility(View.GONE);
            defaultEmojLayout.setVisibility(View.VISIBLE);
            break;
        case 1: // normal emoj
            defaultEmojLayout.setVisibility(View.GONE);
            favEmojLayout.setVisibility(View.GONE);
            normalEmojLayout.setVisibility(View.VISIBLE);
            break;
        case 2:  //fav emoj
            defaultEmojLayout.setVisibility(View.GONE);
            normalEmojLayout.setVisibility(View.GONE);
            favEmojLayout.setVisibility(View.VISIBLE);
            break;
        default:
            defaultEmojLayout.setVisibility(View.GONE);
            normalEmojLayout.setVisibility(View.GONE);
            favEmojLayout.setVisibility(View.GONE);
            break;
            
        }
    }
    
    /**
     * 0 shows the default hearts and 1 the favourites; any other value hides both.
     */
    public void setVisibileForHeartLayout(int type) {
        switch (type) {
        case 0:
            favHeartLayout.setVisibility(View.GONE);
            defaultHeartLayout.setVisibility(View.VISIBLE);
            break;
        case 1:
            defaultHeartLayout.setVisibility(View.GONE);
            favHeartLayout.setVisibility(View.VISIBLE);
            break;
        default:
            favHeartLayout.setVisibility(View.GONE);
            defaultHeartLayout.setVisibility(View.GONE);
            break;
        }
    }
    
    
    /**
     * Returns a new list with up to emojNum items starting at beginIndex, cut short at the end of
     * the list. With 20 items, (18, 18) gives items 18 and 19. A negative or out-of-range
     * beginIndex, or a negative emojNum, gives an empty list instead of throwing.
     */
    private List<String> getEmojList(List<String> emojList, int beginIndex, int emojNum) {
        List<String> tempEmojList = new ArrayList<String>();
        if(beginIndex < 0 || beginIndex >= emojList.size() || emojNum < 0) {
            return tempEmojList;
        }
        // The count runs past the end, so copy only up to the last item.
        if(beginIndex + emojNum >= emojList.size()) {
            for(int i = beginIndex; i < emojList.size(); i ++) {
                tempEmojList.add(emojList.get(i));
            }
        } else {
            for(int i = beginIndex; i < beginIndex + emojNum; i ++) {
                tempEmojList.add(emojList.get(i));
            }
        }
        return tempEmojList;
    }

    //type:0  show all  1:hide all 2:only show top
    private void setVisibileForKeyboardAndEmojLayout(int type) {
        switch (type) {
        case 0:
            //fall down the keyboard at first
            imm.hideSoftInputFromWindow(etNewContent.getWindowToken(), 0);
            
            //set down emoj icon
            btnKeyEmoj.setBackgroundResource(R.drawable.keyboard_face_icon);
            
            //show keyboard and emoj layout
            keyboardAllLayout.setVisibility(View.VISIBLE);
            keyboardTopLayout.setVisibility(View.VISIBLE);
            keyboardContentLayout.setVisibility(View.VISIBLE);
            break;
        case 1:
            keyboardAllLayout.setVisibility(View.GONE);
            break;
        case 2:
            //set down keyboard icon
            btnKeyEmoj.setBackgroundResource(R.drawable.keyboard_keyboard_icon);
            
            keyboardAllLayout.setVisibility(View.VISIBLE);
            keyboardTopLayout.setVisibility(View.VISIBLE);
            keyboardContentLayout.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }
    
    public void setVisibileForBottomToolBgLayout(boolean isVisibile) {
        if(isVisibile) {
            bottomBgLayout.setVisibility(View.VISIBLE);
        } else {
            bottomBgLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Inserts an image span plus a trailing space at the cursor, or at the end when the cursor is
     * past the text. With no bitmap, the span is built from the resource name.
     */
    public void onClick_RandomInsertFace(String drawResName, Bitmap bitmap, CharSequence showName, AsynLoadDiaryResource adr,
                                         int resType, long folderId, EditText desET) {
        if(mClickableImageSpan == null) {
            mClickableImageSpan = new ClickableImageSpan(this);
        }
        SpannableStringBuilder builder = null;
        Bitmap tempBm = null;
        if(bitmap == null) {
            builder = mClickableImageSpan.getImageSpanString(drawResName, showName, adr, resType, folderId, desET);
        } else {
            if(diaryContentBitmap == null) {
                diaryContentBitmap = new HashMap<String, Bitmap>();
            }
            // The first bitmap stored under a name is reused, so a different bitmap passed later
            // under the same name is ignored.
            if(diaryContentBitmap.containsKey(drawResName)) {
                tempBm = diaryContentBitmap.get(drawResName);
            } else {
                tempBm = Bitmap.createBitmap(bitmap);
                diaryContentBitmap.put(drawResName, tempBm);
            }
            builder = mClickableImageSpan.getImageSpanEmojString(drawResName, tempBm, showName);
        }
        
        int index = etNewContent.getSelectionStart();
        // A negative selection start means there is no cursor, so the insert goes at the start.
        if(index < 0) {
            index = 0;
        }
        // The space follows the image so the cursor lands after the span rather than beside it.
        builder.append(" ");
        // This cast relies on the field's text being a SpannableStringBuilder.
        SpannableStringBuilder s = (SpannableStringBuilder) etNewContent.getText();
        int length = s.length();
        if(index < length) {
            s.insert(index, builder);
            // The field is cleared and refilled from s, which already holds the inserted span.
            etNewContent.setText(null);
            etNewContent.append(s);
        } else {
            etNewContent.append(builder);
        }
        // If index plus the inserted length is not a valid position in the new text, the cursor
        // moves to the end.
        try {
            etNewContent.setSelection(index + builder.length());
        } catch (Exception e) {
            etNewContent.setSelection(etNewContent.getText().length());
        }
        // The movement method is set again after each insert so the cursor still moves through
        // text that holds spans.
        etNewContent.setMovementMethod(ArrowKeyMovementMethod.getInstance());
    }
    
    public void onClick_RandomInsertEmoj(String drawResName, Bitmap bitmap, CharSequence showName, AsynLoadDiaryResource adr,
            int resType, long folderId, EditText desET) {
        onClick_RandomInsertFace(drawResName, bitmap, showName, adr, resType, folderId, desET);
    }

    /**
     * The date wheel starts 100 years back, and the item index is the number of days from that
     * start. The time wheels use the current time of day.
     */
    private void initDateWheel() {
        Calendar cal = Calendar.getInstance();
        // Adding -100 years changes only the date, so cal still holds the current hour, minute and
        // AM/PM used below.
        cal.add(Calendar.YEAR, -100);
        periWheelAdapter = new DayArrayForMAXAdapter(this, cal);
        periWheel.setViewAdapter(periWheelAdapter);
        
        Calendar desCal = cal;
        int itemNums;
        
        // A createDate of 0 is treated as no date, the same as having no diary.
        if (diary == null || diary.getCreateDate() == 0) {
            itemNums = CalendarUtil.getDaysForTwoCal(cal, Calendar.getInstance());
        } else {
            Calendar anoCal = Calendar.getInstance();
            // createDate is multiplied by 1000 to get milliseconds, so it is held in seconds.
            anoCal.setTimeInMillis(diary.getCreateDate() * 1000);
            itemNums = CalendarUtil.getDaysForTwoCal(anoCal, cal);
            desCal = anoCal;
        }
        periWheel.setCurrentItem(itemNums);

        // The hour wheel holds 1 to 12, so index = Calendar.HOUR - 1; for example 3 PM gives HOUR
        // 3 and index 2.
        hourWheelAdapter =  new NumericWheelAdapter(this, 1, 12);
        hourWheel.setViewAdapter(hourWheelAdapter);
        hourWheel.setCyclic(true);
        hourWheel.setCurrentItem(cal.get(Calendar.HOUR) - 1);

        minWheelAdapter = new ArrayWheelAdapter<String>(this, StringUtils.getStrArr(0, 59));
        minWheel.setViewAdapter(minWheelAdapter);
        minWheel.setCyclic(true);
        minWheel.setCurrentItem(cal.get(Calendar.MINUTE));
        
        apWheelAdapter = new ArrayWheelAdapter<String>(this, new String[]{"AM", "PM"});
        apWheel.setViewAdapter(apWheelAdapter);
        apWheel.setCurrentItem(cal.get(Calendar.AM_PM));
        
        // The date parts come from desCal (the diary's date, or the start date) and the time parts
        // from cal. initCurrentDate then sets all of them again.
        DiaryHelper.setCurrentDate(this, desCal.get(Calendar.YEAR), desCal.get(Calendar.MONTH)+1, desCal.get(Calendar.DAY_OF_MONTH), desCal.get(Calendar.DAY_OF_WEEK), 
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.AM_PM));
        initCurrentDate();
    }
    
    /**
     * Shows the diary's date and time, or now when there is no diary or its createDate is 0. It
     * sets the time wheels and the helper's current date to match, replacing what initDateWheel
     * set.
     */
    private void initCurrentDate() {
        Calendar cal = Calendar.getInstance();
        if (diary != null && diary.getCreateDate() != 0) {
            cal.setTimeInMillis(diary.getCreateDate() * 1000);
        }
        
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int weekDay = cal.get(Calendar.DAY_OF_WEEK);
        String week = CalendarUtil.getStrWeek(weekDay, LanguageUtil.isEnglish());
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so add 1 for a 1 to 12 month.
        int month = cal.get(Calendar.MONTH) + 1;
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int apm = cal.get(Calendar.AM_PM);
        String hourAndMin = CalendarUtil.getCurrentHourAndMin(hour, min);
        
        boolean isToday = DiaryHelper.isToday(year, month, day);
        // Today's date shows the "today" string; any other day shows the day of the month, padded
        // to two digits, so 7 shows as "07".
        if(isToday) {
            tvToday.setText(getResources().getString(R.string.listToday));
        } else {
            String date = (day < 10 ? "0" : "") + day;
            tvToday.setText(date);
        }
        tvWeek.setText(week);
        tvHMS.setText(hourAndMin);
        hourWheel.setCurrentItem(cal.get(Calendar.HOUR) - 1);
        minWheel.setCurrentItem(min);
        apWheel.setCurrentItem(apm);

        DiaryHelper.setCurrentDate(this, year, month, day, weekDay, hour, min, apm);
    }

}
