/*
 * Finds one location fix and centres the map on it. Once the Geocoder answers, it labels the
 * marker with the address, and Done turns the visible map into a PNG. onResume tries the last
 * known GPS fix, then the network fix, and otherwise listens to every enabled provider. The first
 * fix that reaches onLocationChanged stops all listening, so later fixes are ignored. The address
 * lookup runs on a worker thread and reaches the UI thread through mHandler, which fills
 * addressNameUp and addressNameDown; PlaceOverlay reads them on each draw. choosePlace needs a fix
 * and the SD card.
 */
package com.velbebex.moments.richmedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.velbebex.moments.R;
import com.velbebex.moments.util.IOUtil;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * Shows the map at the device's last known location (or its next fix) with the place's address
 * from the Geocoder. Done keeps a picture of the map in IOUtil's map folder and returns it as
 * "mapUri", with "mapInfoLatitude", "mapInfoLongtitude", "mapInfoAddressNameUp" and
 * "mapInfoAddressNameDown".
 */
public class RichMediaMapChooseActivity extends MapActivity implements LocationListener {
	private static final String TAG = "RichMediaMapChoose";
	/**
	 * Message code for a found Address that a worker thread passes to mHandler.
	 */
	private static final int MSG_ADDRESS = 1;

	MapView mapView;
	LocationManager locationManager;
	Geocoder geocoder;
	Location location;
	String addressNameUp;
	String addressNameDown;

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and the
	 * address fields and invalidate are only touched from the UI thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_ADDRESS) {
				Address address = (Address) msg.obj;
				// getMaxAddressLineIndex is -1 when the address has no lines, and the feature name
				// is then used instead.
				addressNameUp = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0)
						: address.getFeatureName();
				// addressNameDown is never null once this runs, because join returns an empty
				// string when every part is missing.
				addressNameDown = join(address.getLocality(), address.getAdminArea(),
						address.getCountryName());
				// Redraws so that PlaceOverlay adds the address text.
				mapView.invalidate();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.moments_new_diary_map);
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapView.getController().setZoom(15);
		// The overlay is added before any fix arrives and draws nothing until location is set.
		mapView.getOverlays().add(new PlaceOverlay());
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(this);
		findViewById(R.id.btnDone).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				choosePlace();
			}
		});
		findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once a fix exists, resuming does not look for another, so the place the user sees stays
		// chosen.
		if (location != null) {
			return;
		}
		Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last == null) {
			last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (last != null) {
			onLocationChanged(last);
			return;
		}
		for (String provider : locationManager.getProviders(true)) {
			// A minimum time and distance of 0 ask for updates as often as each provider can give
			// them; only the first one is used.
			locationManager.requestLocationUpdates(provider, 0, 0, this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Listening stops while paused; onResume starts it again if there is still no fix.
		locationManager.removeUpdates(this);
	}

	/**
	 * Centres the map on the fix and looks its address up off the UI thread.
	 */
	@Override
	public void onLocationChanged(final Location fix) {
		// Removing the updates first means later fixes neither move the map nor start more
		// lookups.
		locationManager.removeUpdates(this);
		location = fix;
		// GeoPoint takes microdegrees; a latitude of 48.8566 becomes 48856600.
		mapView.getController().animateTo(new GeoPoint((int) (fix.getLatitude() * 1E6),
				(int) (fix.getLongitude() * 1E6)));
		new Thread() {
			@Override
			public void run() {
				try {
					// At most one result is asked for. Any failure is only logged, and the marker
					// then stays without an address.
					List<Address> found = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
					if (found != null && !found.isEmpty()) {
						mHandler.obtainMessage(MSG_ADDRESS, found.get(0)).sendToTarget();
					}
				} catch (Exception e) {
					Log.w(TAG, "no address for " + fix, e);
				}
			}
		}.start();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	private void choosePlace() {
		if (location == null) {
			Toast.makeText(this, R.string.map_rem_no_location, Toast.LENGTH_LONG).show();
			return;
		}
		if (!IOUtil.existSDCard()) {
			Toast.makeText(this, R.string.sdcardRem, Toast.LENGTH_LONG).show();
			return;
		}
		// Each side is at least 1 because Bitmap.createBitmap rejects a zero size, which the view
		// has before layout. The bitmap captures what the map view shows at that moment.
		Bitmap picture = Bitmap.createBitmap(Math.max(1, mapView.getWidth()),
				Math.max(1, mapView.getHeight()), Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(picture));
		String mapUri;
		try {
			// A random UUID gives each saved map its own file name, and the returned path becomes
			// "mapUri".
			mapUri = IOUtil.getSavePathForReplace(picture,
					IOUtil.getMapSaveDir() + File.separator + UUID.randomUUID() + ".png");
		} catch (Exception e) {
			Log.e(TAG, "save map", e);
			Toast.makeText(this, R.string.rich_media_rem_save_fail, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = getIntent();
		intent.putExtra("mapUri", mapUri);
		// Latitude and longitude travel as decimal strings. The address names are still null if
		// the Geocoder has not answered yet.
		intent.putExtra("mapInfoLatitude", String.valueOf(location.getLatitude()));
		intent.putExtra("mapInfoLongtitude", String.valueOf(location.getLongitude()));
		intent.putExtra("mapInfoAddressNameUp", addressNameUp);
		intent.putExtra("mapInfoAddressNameDown", addressNameDown);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Joins the non-empty parts with ", "; ("Lyon", null, "France") gives "Lyon, France", and
	 * all-missing parts give "".
	 */
	private static String join(String... parts) {
		StringBuilder builder = new StringBuilder();
		for (String part : parts) {
			if (part != null && part.length() > 0) {
				// The separator goes in only once something has been appended, so there is never a
				// leading comma.
				builder.append(builder.length() > 0 ? ", " : "").append(part);
			}
		}
		return builder.toString();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// Required by MapActivity; this screen shows no route.
		return false;
	}

	/**
	 * The marker on the place, with its address beside it once it is known.
	 */
	private class PlaceOverlay extends Overlay {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		@Override
		public void draw(Canvas canvas, MapView map, boolean shadow) {
			if (location == null) {
				return;
			}
			// The marker sits at the map's centre, which animateTo moved to the fix; if the user
			// pans, the marker follows the centre.
			Point point = map.getProjection().toPixels(map.getMapCenter(), null);
			Bitmap marker = BitmapFactory.decodeResource(getResources(), R.drawable.map_my_pos);
			// Offsetting by half the width and the full height puts the bottom centre of the
			// marker image on the point.
			canvas.drawBitmap(marker, point.x - marker.getWidth() / 2, point.y - marker.getHeight(), null);
			if (addressNameUp != null) {
				paint.setColor(Color.BLACK);
				paint.setTextSize(18);
				// beside the marker, moved left as far as the longer line needs to stay in the picture
				float width = Math.max(paint.measureText(addressNameUp), paint.measureText(addressNameDown));
				// With a canvas 480 wide, the point at x 400, a marker 30 wide and text 120 wide,
				// min(430, 360) puts the text at 360.
				float x = Math.max(0, Math.min(point.x + marker.getWidth(), canvas.getWidth() - width));
				// The upper line's baseline is 20 pixels above the lower one's, and the lower
				// line's baseline is level with the marker's tip.
				canvas.drawText(addressNameUp, x, point.y - 20, paint);
				canvas.drawText(addressNameDown, x, point.y, paint);
			}
		}
	}
}
