/*
 * MapsActivity implements this and copies the fix's latitude and longitude into its fields.
 */
package mobi.dortelio.reminder;

import android.location.Location;

/**
 * Receives the fix GpsHelper waited for, or null when the wait was cancelled.
 */
public interface OnGpsFixed {
	void gpsFixed(Location location);
}
