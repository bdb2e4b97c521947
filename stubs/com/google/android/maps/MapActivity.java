package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the Google Maps add-on's activity (the maps service can't be had here): a plain
 * Activity that hosts a MapView.
 */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
