/*
 * Shows a read-only map centred on a location passed in the starting intent as latitude and
 * longitude strings. An overlay draws a position marker and, when an upper address line is given,
 * a label bubble with one or two address lines. onCreate reads the extras before initView, so both
 * the camera move and the overlay use them; the overlay parses the same strings again on every
 * draw. Back, whether from the key or the on-screen button, closes the screen, and the key also
 * sets a cancelled result.
 */
package com.velbebex.moments.diary;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.velbebex.moments.R;
import com.velbebex.moments.theme.ThemeUtil;
import com.velbebex.moments.util.StringUtils;

import java.util.List;

public class RichMediaMapShowActivity extends MapActivity {

    private MapView mapView;

    private MapController mapController;

    private MyOverLay myOverLay;

    private Intent mIntent;

    private String latitude;

    private String longtitude;

    private String addressNameUp;

    private String addressNameDown;

    private Button btnOk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Tries a themed layout first, falling back to the bundled map layout when the theme
        // returns none or setting it throws.
        View chooseRichMediaView = ThemeUtil.getSkinLayoutByActivity(this, 1020);
        if (chooseRichMediaView != null) {
            try {
                setContentView(chooseRichMediaView);
            } catch (Exception e) {
                setContentView(R.layout.moments_new_diary_map);
            }
        } else {
            setContentView(R.layout.moments_new_diary_map);
        }
        mIntent = getIntent();
        // Expected as decimal-degree strings; a missing or malformed value makes the parsing in
        // initView and in draw throw.
        latitude = mIntent.getStringExtra("mapInfoLatitude");
        longtitude = mIntent.getStringExtra("mapInfoLongtitude");
        addressNameUp = mIntent.getStringExtra("mapInfoAddressNameUp");
        addressNameDown = mIntent.getStringExtra("mapInfoAddressNameDown");
        // If initView fails with the themed layout, for example because a view is missing, the
        // bundled layout is swapped in and initView runs again. A second failure is not caught.
        try {
            initView();
        } catch (Exception e) {
            setContentView(R.layout.moments_new_diary_map);
            initView();
        }
    }

    /**
     * 初始化
     */
    private void initView() {
        btnOk = (Button)findViewById(R.id.btnDone);
        // The confirm button is hidden because this screen only displays a location.
        btnOk.setVisibility(View.GONE);
        mapView = (MapView)findViewById(R.id.mapview);
        mapView.setTraffic(true);
        mapView.setSatellite(false);
        mapView.setBuiltInZoomControls(true);
        mapView.setClickable(true);
        mapView.setEnabled(true);
        mapController = mapView.getController();
        // The zoom is set to 15 before the camera moves to the point.
        mapController.setZoom(15);
        myOverLay = new MyOverLay();
        myOverLay.setLocation(addressNameUp, addressNameDown);
        List<Overlay> overLays = mapView.getOverlays();
        overLays.add(myOverLay);
        // Converts degrees to the integer microdegrees that GeoPoint takes: latitude "39.5"
        // becomes 39500000, and the cast drops any remaining fraction.
        GeoPoint geoPoint = new GeoPoint((int)(Double.parseDouble(latitude) * 1E6),
                (int)(Double.parseDouble(longtitude) * 1E6));
        mapController.animateTo(geoPoint);
        Button btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected boolean isRouteDisplayed() {
        // No route is drawn, which every MapActivity must report.
        return false;
    }

    /**
     * 监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back sets RESULT_CANCELED and finishes; any other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
            handled = true;

        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Draws the marker and the address label over the map. Both address fields are set once
     * through setLocation before the overlay is added.
     */
    class MyOverLay extends Overlay {

        private String addressNameUp;

        private String addressNameDown;

        public void setLocation(String addressNameUp, String addressNameDown) {
            this.addressNameUp = addressNameUp;
            this.addressNameDown = addressNameDown;
        }

        @Override
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
            super.draw(canvas, mapView, shadow);
            Paint paint = new Paint();
            Point myScreen = new Point();
            GeoPoint geoPoint = new GeoPoint((int)(Double.parseDouble(latitude) * 1E6),
                    (int)(Double.parseDouble(longtitude) * 1E6));
            // Projects the point to screen pixels; the marker's top-left corner, not its centre,
            // is placed at that pixel.
            mapView.getProjection().toPixels(geoPoint, myScreen);
            paint.setStrokeWidth(1);
            paint.setARGB(255, 255, 0, 0);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.map_my_pos);
            canvas.drawBitmap(bmp, myScreen.x, myScreen.y, paint);
            // The label appears only when the upper address is non-empty, and the lower line is
            // drawn only if it is also non-null.
            if (!StringUtils.isEmpty(addressNameUp)) {
                int offsetX = 23;
                int offsetY = 3;
                int paddingLeft = 21;
                int descripPaddingTop = 15;// 第一行文字上留空
                int descri2PaddingTop = 15;// 第二行文字上留空
                int locationIconPaddingTop = -10;
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // inSampleSize 2 decodes the bubble background at half its width and height.
                opts.inSampleSize = 2;
                Bitmap bg = BitmapFactory.decodeResource(RichMediaMapShowActivity.this.getResources(),
                        R.drawable.map_pos_des_bg, opts);
                // Centres the bubble horizontally on the point, shifts it right by 23 pixels, and
                // raises it by the marker height less 3. Example: a 200-pixel-wide bubble over a
                // point at x 100 starts at 100 - 100 + 23 = 23.
                canvas.drawBitmap(bg, myScreen.x - bg.getWidth() / 2 + offsetX, myScreen.y - bmp.getHeight()
                        + offsetY, paint);
                Bitmap descripIcon = BitmapFactory.decodeResource(getResources(), R.drawable.location_logo_icon);
                // The icon sits 21 pixels inside the bubble's left edge, centred vertically in the
                // bubble and lifted 10 pixels.
                canvas.drawBitmap(descripIcon, myScreen.x - bg.getWidth() / 2 + paddingLeft, myScreen.y
                        - bmp.getHeight() + offsetY + ((bg.getHeight() - descripIcon.getHeight()) / 2)
                        + locationIconPaddingTop, paint);
                paint.setARGB(255, 255, 255, 255);
                paint.setTextSize(18);
                paint.setStyle(Paint.Style.FILL);
                String descrip = addressNameUp;
                // The first line starts right after the icon, 15 pixels below the icon's centred
                // top; the second line sits 33 pixels lower.
                canvas.drawText(descrip, myScreen.x - bg.getWidth() / 2 + paddingLeft + descripIcon.getWidth(),
                        myScreen.y - bmp.getHeight() + offsetY + ((bg.getHeight() - descripIcon.getHeight()) / 2)
                                + descripPaddingTop, paint);
                if (addressNameDown != null) {
                    canvas.drawText(addressNameDown, myScreen.x - bg.getWidth() / 2 + paddingLeft
                            + descripIcon.getWidth(),
                            myScreen.y - bmp.getHeight() + offsetY + ((bg.getHeight() - descripIcon.getHeight()) / 2)
                                    + descri2PaddingTop + 33, paint);
                }
            }
            return true;
        }

    }

    @Override
    protected void onDestroy() {
        // Drops the references to the map objects and the button before the superclass teardown.
        mapController = null;
        mapView = null;
        myOverLay = null;
        btnOk = null;
        super.onDestroy();
    }
}
