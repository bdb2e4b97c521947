package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Stand-in for the Google Maps add-on's overlay (the maps service can't be had here): something
 * that draws itself over a MapView.
 */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}
}
