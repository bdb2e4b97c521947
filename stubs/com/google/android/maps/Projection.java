package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for the Google Maps add-on's projection (the maps service can't be had here): places a
 * point on its MapView, the centre in the middle, 256 pixels for the world at zoom 0.
 */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		double pixelsPerDegree = 256.0 * (1 << mapView.getZoomLevel()) / 360.0;
		GeoPoint center = mapView.getMapCenter();
		out.x = (int) Math.round(mapView.getWidth() / 2.0
				+ (point.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * pixelsPerDegree);
		// Latitude is scaled linearly here; the add-on's Mercator projection stretches it towards
		// the poles.
		out.y = (int) Math.round(mapView.getHeight() / 2.0
				- (point.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * pixelsPerDegree);
		return out;
	}
}
