/*
 * Gets one location fix for a caller and hands it to OnGpsFixed, or null when the wait ends first.
 * Building it runs requestGpsFix at once, which checks the GPS and network providers and may
 * prompt to open location settings before showAcquiring shows a cancellable progress dialog and
 * registers for updates from both providers. The first update dismisses the dialog, unregisters
 * and reports the location; closing the dialog first unregisters and reports null. Prompts about
 * one missing provider can be turned off for good through the ask_gps and ask_net preferences.
 */
package mobi.dortelio.reminder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class GpsHelper implements DialogInterface.OnDismissListener, LocationListener {

	private LocationManager locationManager = null;
	private ProgressDialog dialog = null;
	private Context ctx;
	private OnGpsFixed gps_fixed;
	private SharedPreferences prefs;
	/**
	 * askGps and askNet are read once here; a "never" answer stores the preference but the field
	 * changes only for later instances.
	 */
	private boolean askGps, askNet, quiet;

	GpsHelper(Context context, OnGpsFixed gps_fixed) {
		this.ctx = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		askGps=prefs.getBoolean("ask_gps", true);
		askNet=prefs.getBoolean("ask_net", true);
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		this.gps_fixed = gps_fixed;

		// quiet is still false here, since setQuiet can only run after construction, so building
		// always checks providers and may show dialogs.
		requestGpsFix();
	}

	/**
	 * Affects only later calls: when quiet, requestGpsFix does nothing at all, so a quiet caller
	 * must call showAcquiring itself to get updates.
	 */
	void setQuiet(boolean quiet){
		this.quiet = quiet;
	}
	
	void requestGpsFix(){ 

		if (!quiet){
			boolean hasGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean hasNet = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);


			// With both providers off the user only gets a settings prompt; no updates are
			// requested, so no callback follows unless this or showAcquiring is called again.
			if (!hasGps && !hasNet){
				AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
				alert.setTitle(ctx.getString(R.string.dialog_config));
				alert.setMessage(ctx.getString(R.string.dialog_switch_something_on));
				alert.setPositiveButton(ctx.getString(R.string.btn_ok), new DialogInterface.OnClickListener() { 
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						ctx.startActivity(intent);
					}
				});
				alert.show();
				return;
			}else if (!hasNet){
				// Yes opens settings without waiting for a fix; No and never start waiting with
				// only GPS enabled.
				if(askNet){
					AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
					alert.setTitle(ctx.getString(R.string.dialog_config));
					alert.setMessage(ctx.getString(R.string.dialog_switch_net_on));
					alert.setPositiveButton(ctx.getString(R.string.btn_yes), new DialogInterface.OnClickListener() { 
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							ctx.startActivity(intent);
						}
					});
					alert.setNeutralButton(ctx.getString(R.string.btn_no), new DialogInterface.OnClickListener() { 
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showAcquiring();
						}
					});
					alert.setNegativeButton(ctx.getString(R.string.btn_no_never), new DialogInterface.OnClickListener() { 
						@Override
						public void onClick(DialogInterface dialog, int which) {
							prefs.edit().putBoolean("ask_net", false).commit();
							showAcquiring();
						}
					});
					alert.show();
				}else	
					showAcquiring();

			}else if (!hasGps ){
				// Same three answers as for the network case, with the GPS preference.
				if(askGps){
					AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
					alert.setTitle(ctx.getString(R.string.dialog_config));
					alert.setMessage(ctx.getString(R.string.dialog_switch_gps_on));
					alert.setPositiveButton(ctx.getString(R.string.btn_yes), new DialogInterface.OnClickListener() { 
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							ctx.startActivity(intent);
						}
					});
					alert.setNeutralButton(ctx.getString(R.string.btn_no), new DialogInterface.OnClickListener() { 
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showAcquiring();
						}
					});
					alert.setNegativeButton(ctx.getString(R.string.btn_no_never), new DialogInterface.OnClickListener() { 
						@Override
						public void onClick(DialogInterface dialog, int which) {
							prefs.edit().putBoolean("ask_gps", false).commit();
							showAcquiring();
						}
					});
					alert.show();
				}else	
					showAcquiring();

			}
			else
				showAcquiring();
		}
	}

	public void showAcquiring() {
		if (!quiet){
			// The dialog is indeterminate and cancellable; its dismiss reaches onDismiss.
			dialog = ProgressDialog.show(ctx, "", ctx.getString(R.string.waiting_for_position_), true);
			dialog.setCancelable(true);
			dialog.setOnDismissListener(this);
		}
		// Asks for updates at most every 10 ms and 10 m from both providers, even one that is
		// disabled; both use this listener, so the first fix from either wins.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 10, this);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10, 10, this);
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs when the progress dialog closes before a fix, as when the user cancels it
		// (onLocationChanged removes this listener before its dismiss). It stops updates and
		// reports null.
		locationManager.removeUpdates(this);

		gps_fixed.gpsFixed(null);
	}

	@Override
	public void onLocationChanged(Location location) {
		// The dialog exists only when not quiet. Its dismiss must not report null as well.
		if (!quiet) {
			dialog.setOnDismissListener(null);
			dialog.dismiss();
		}
		locationManager.removeUpdates(this);
		gps_fixed.gpsFixed(location);
	}

	@Override
	public void onProviderDisabled(String provider) { }
	@Override
	public void onProviderEnabled(String provider) { }
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	public void cancelRequest() {
		// Only unregisters; an open dialog stays and nothing is reported.
		locationManager.removeUpdates(this);
	}

}
