/*
 * Drives the map place chooser, the place viewer that a diary's map span opens, and the video
 * chooser. The first test sets a last known GPS fix and a geocoder answer before the chooser
 * starts, waits until the chooser holds an address, then checks that Done saves a picture of the
 * map with its marker and the address text, and returns latitude, longitude and two address lines
 * as strings that the viewer reopens and draws. The second starts with no fix and checks that Done
 * is refused until a fix arrives. The third answers the video chooser twice: once with no data,
 * then with a stored video that it must copy.
 */
package com.velbebex.moments.richmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.google.android.maps.MapView;
import com.velbebex.moments.R;
import com.velbebex.moments.diary.RichMediaMapShowActivity;
import com.velbebex.moments.util.IOUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapChooseTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Shadowed in the tests to set a last known fix or to push a new one.
	 */
	private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	private static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Each fix carries the current time.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void thePlaceAtTheLastKnownLocationIsChosenWithItsAddressAndShown() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(39.9042, 116.4074));
		// Only created at first: the geocoder field exists from then on and gets its answer before
		// the remaining lifecycle steps run.
		ActivityController<RichMediaMapChooseActivity> controller = Robolectric.buildActivity(
				RichMediaMapChooseActivity.class, new Intent(app, RichMediaMapChooseActivity.class)).create();
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "4 Chang'an Avenue");
		address.setLocality("Beijing");
		address.setCountryName("China");
		shadowOf(controller.get().geocoder).setFromLocation(Collections.singletonList(address));
		RichMediaMapChooseActivity chooser = controller.start().postCreate(null).resume().visible().get();
		// Up to 200 rounds of 10 ms, running the main looper's posted work each time, until the
		// chooser has filled in its first address line.
		for (int i = 0; i < 200 && chooser.addressNameUp == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		MapView map = (MapView) chooser.findViewById(R.id.mapview);
		// Longitude in millionths of a degree: 116.4074 gives 116407400.
		assertEquals(116407400, map.getMapCenter().getLongitudeE6());

		chooser.findViewById(R.id.btnDone).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		Intent place = shadowOf(chooser).getResultIntent();
		File picture = new File(place.getStringExtra("mapUri"));
		assertEquals(IOUtil.getMapSaveDir(), picture.getParent());
		// the saved picture: the map with the marker standing on the place
		Bitmap saved = BitmapFactory.decodeFile(picture.getPath());
		// The marker stands on the place, so a point 5 px above the map's middle must be its
		// colour.
		assertEquals(0xFFD32F2F, saved.getPixel(map.getWidth() / 2, map.getHeight() / 2 - 5));
		// and its address in black, whole inside the picture: none of it reaches the right edge
		int rightmost = -1;
		// Any pixel whose three channels add up to less than 192 counts as dark text; the last
		// such column is kept.
		for (int x = 0; x < saved.getWidth(); x++) {
			for (int y = 0; y < saved.getHeight(); y++) {
				int pixel = saved.getPixel(x, y);
				if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 192) {
					rightmost = x;
				}
			}
		}
		// The text runs past the middle but stops short of the last column, so it is not cut off
		// at the right edge.
		assertTrue(rightmost > map.getWidth() / 2 && rightmost < saved.getWidth() - 1);
		assertEquals("39.9042", place.getStringExtra("mapInfoLatitude"));
		// Keys are read exactly as written here, spelling included, by the viewer below.
		assertEquals("116.4074", place.getStringExtra("mapInfoLongtitude"));
		assertEquals("4 Chang'an Avenue", place.getStringExtra("mapInfoAddressNameUp"));
		// The second address line joins locality and country with a comma and a space.
		assertEquals("Beijing, China", place.getStringExtra("mapInfoAddressNameDown"));

		// a tap on the diary's map span opens the place with the same four values
		Intent show = new Intent(app, RichMediaMapShowActivity.class);
		for (String key : new String[] { "mapInfoLatitude", "mapInfoLongtitude", "mapInfoAddressNameUp",
				"mapInfoAddressNameDown" }) {
			show.putExtra(key, place.getStringExtra(key));
		}
		RichMediaMapShowActivity shown = Robolectric.buildActivity(RichMediaMapShowActivity.class, show).setup().get();
		MapView shownMap = (MapView) shown.findViewById(R.id.mapview);
		// The viewer only shows the place, so its Done button is gone.
		assertEquals(View.GONE, shown.findViewById(R.id.btnDone).getVisibility());
		// 39.9042 gives 39904200 in millionths of a degree, so the viewer centres on the returned
		// latitude string.
		assertEquals(39904200, shownMap.getMapCenter().getLatitudeE6());
		// Draws the whole map view into a bitmap of its own size, so overlays can be read as
		// pixels.
		Bitmap screen = Bitmap.createBitmap(shownMap.getWidth(), shownMap.getHeight(), Bitmap.Config.ARGB_8888);
		shownMap.draw(new Canvas(screen));
		// the address label, over the marker at the middle
		assertEquals(0xFF263238, screen.getPixel(shownMap.getWidth() / 2 + 5, shownMap.getHeight() / 2 + 5));
	}

	@Test
	public void withoutAFixDoneWaitsForTheNextFix() {
		RichMediaMapChooseActivity chooser = Robolectric.buildActivity(RichMediaMapChooseActivity.class,
				new Intent(app, RichMediaMapChooseActivity.class)).setup().get();
		// With no last known fix, Done gives the no-location toast instead of an answer.
		chooser.findViewById(R.id.btnDone).performClick();
		assertEquals(chooser.getString(R.string.map_rem_no_location), ShadowToast.getTextOfLatestToast());
		// The pushed fix reaches the listener the chooser registered; after the looper runs, the
		// map must centre on it.
		shadowOf(locationManager).simulateLocation(fix(48.8584, 2.2945));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(48858400, ((MapView) chooser.findViewById(R.id.mapview)).getMapCenter().getLatitudeE6());
		// No listener is left, so the chooser stops listening after its first fix.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	/** A camera answer without data is passed over; a stored video is copied while its dialog shows. */
	@Test
	public void aStoredVideoIsCopiedBehindItsProgressDialog() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RichMediaVideoChooseActivity chooser = Robolectric.buildActivity(RichMediaVideoChooseActivity.class,
				new Intent(app, RichMediaVideoChooseActivity.class)).setup().get();
		chooser.findViewById(R.id.btnCamera).performClick();
		// A camera answer with RESULT_OK but a null intent must leave the chooser open.
		shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertFalse(chooser.isFinishing());

		Uri video = Uri.parse("content://media/external/video/media/7");
		// The registered stream is what the chooser must copy from the video's content URI.
		shadowOf(app.getContentResolver()).registerInputStream(video, new ByteArrayInputStream("a video".getBytes()));
		chooser.findViewById(R.id.btnPhoto).performClick();
		shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(video));
		// The dialog is already showing right after the answer, before the copy is done.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Up to 200 rounds of 10 ms, running the main looper each time, until the chooser
		// finishes.
		for (int i = 0; i < 200 && !chooser.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// By the time the chooser finishes, its dialog has been dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		File copy = new File(shadowOf(chooser).getResultIntent().getStringExtra("videoUri"));
		// The copy must hold exactly the bytes of the registered stream.
		assertEquals("a video", new String(Files.readAllBytes(copy.toPath())));
	}
}
