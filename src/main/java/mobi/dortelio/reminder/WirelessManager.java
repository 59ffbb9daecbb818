/*
 * Scans Wi-Fi networks for DeviceManager. scan switches Wi-Fi on if allowed and waits for it, then
 * registers a receiver and starts a scan. The receiver turns each scan result into a Device via
 * addDevice, and also adds the configured networks marked as known when asked. It then calls
 * scanFinished and restores Wi-Fi to its earlier off state. The receiver unregisters itself after
 * the first results, and cancelScan unregisters it too.
 */
package mobi.dortelio.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import java.util.List;

public class WirelessManager extends DeviceManager {
	/**
	 * Counts 100 ms waits for Wi-Fi to turn on; past 50 the scan is abandoned.
	 */
	int tries = 0;
	private WifiManager adapter;
	/**
	 * Set by scan and read later by the receiver, because results arrive asynchronously.
	 */
	private boolean include_known;

	WirelessManager(Context ctx) {
		super(ctx);
		adapter = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		this.ctx = ctx;
	}

	@Override
	boolean scan() {
		return scan(false);
	}

	@Override
	boolean scan(boolean include_known) {
		if(!super.scan() || adapter == null) return(false);
		this.include_known = include_known;
		tries = 0;

		// Holds the state from before the scan so the receiver can restore it.
		enabled = adapter.isWifiEnabled();
		if (!enabled && can_turn_on) {
			adapter.setWifiEnabled(true);

			// wait for the wifi to turn on, giving up after about 5 seconds and turning it off again
			while ( !adapter.isWifiEnabled()) {
				try {
					Thread.sleep(100, 0);
					tries++;
					if (tries > 50) {
						adapter.setWifiEnabled(false);
						scanFinished();
						return (false);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} else if(!enabled && !can_turn_on) {
			Toast.makeText(ctx, R.string.wireless_is_off_you_will_get_no_results_from_scan, Toast.LENGTH_SHORT).show();
			scanFinished();
			return(false);
		}

		IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// Registered before startScan so the results broadcast is not missed.
		ctx.registerReceiver(mReceiver, filter);
		adapter.startScan();

		return(true);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			List<ScanResult> list = adapter.getScanResults();
			int i;

			// scan for wifi networks
			for (i = 0; i < list.size(); i++) {
				Device dev = new Device(list.get(i).SSID, list.get(i).BSSID, Device.WIFI);
				addDevice(dev);
			}

			if (include_known) {
				List<WifiConfiguration> configured = adapter.getConfiguredNetworks();
				for (i = 0; i < configured.size(); i++) {
					// Configured SSIDs are stored wrapped in double quotes, which are stripped to
					// match the plain SSIDs of scan results.
					String ssid = configured.get(i).SSID.replaceAll("\"", "");
					Device dev = new Device(ssid, configured.get(i).BSSID, Device.WIFI);
					dev.setExtra(context.getString(R.string.known));
					addDevice(dev);
				}
			}

			// Turns Wi-Fi off only when it was off before this scan.
			if (!enabled) adapter.setWifiEnabled(enabled);
			scanFinished();
			ctx.unregisterReceiver(this);		
		}
	};
	
	@Override
	void cancelScan() {
		super.cancelScan();
		try {
		// unregisterReceiver throws when the receiver is not registered, e.g. after results
		// already arrived, so the exception is ignored.
		ctx.unregisterReceiver(mReceiver);
		} catch(Exception e){}
	}
}
