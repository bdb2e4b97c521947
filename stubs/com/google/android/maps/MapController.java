package com.google.android.maps;

/**
 * Stand-in for the Google Maps add-on's controller (the maps service can't be had here): moves the
 * centre and zoom of its MapView.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	/**
	 * Jumps to the point at once; the add-on's controller animates the move.
	 */
	public void animateTo(GeoPoint point) {
		mapView.setMapCenter(point);
	}
}
