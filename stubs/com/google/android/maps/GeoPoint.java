/*
 * Stand-in for the Google Maps v1 add-on's GeoPoint, which no registry serves: a position in
 * microdegrees, with only the constructor the app calls.
 */
package com.google.android.maps;

/**
 * Equality is identity here, unlike the Maps v1 GeoPoint, which compares coordinates.
 */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}
