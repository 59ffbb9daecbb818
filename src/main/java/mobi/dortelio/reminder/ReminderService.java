/*
 * Watches device context (Wi-Fi and Bluetooth connections and scan results, incoming and outgoing
 * calls, power, headset, location, cell) and time, and raises reminders for the stored tasks whose
 * triggers match. Broadcast receivers and listeners map each event to task ids through the DB
 * adapter, while a single timer thread repeatedly starts scans, checks times, positions and
 * re-notification. Matched ids collect in two shared vectors, ids_context and ids_time.
 * triggerNotifications merges them, decides which tasks fire according to each task's warn mode,
 * updates their notified state and hands the result to do_notif. do_notif logs events, vibrates,
 * shows a popup or plays a sound, and posts one status-bar notification. DB access is bracketed by
 * waitDB/releaseDB pairs.
 */
package mobi.dortelio.reminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ReminderService extends Service {

	/**
	 * Runs timedTask once; the task itself loops until destroyed is set, so the timer never
	 * reschedules it.
	 */
	private Timer timer = new Timer();
	private NotificationManager mNotificationManager;
	private SharedPreferences sp;
	/**
	 * Used for almost every query and write here, and waitDB/releaseDB lock through it.
	 */
	private DBAdapter dba;
	/**
	 * Used only for the notified-state writes made in triggerNotifications when update_notified is
	 * set.
	 */
	private DBAdapter dbaw;
	private WirelessManager wm = null;
	private BluetoothManager bm = null;
	private CellManager cm = null;
	private LocationManager locationManager;
	/**
	 * Ids of tasks matched by context events (devices, calls, power, headset, position,
	 * re-notification); filled by many threads and emptied by clearIdsVectors.
	 */
	private Vector<Integer> ids_context = new Vector<Integer>();
	/**
	 * Ids of tasks whose date has passed, filled by check_times; kept apart from ids_context so
	 * warn mode 1 can require both.
	 */
	private Vector<Integer> ids_time = new Vector<Integer>();
	private int pedantic_check = 0;
	private int snoozed_check = 0;
	/**
	 * Written on the main thread in onDestroy and read by the timer loop and its inner loop;
	 * volatile makes the change visible there without locking.
	 */
	private volatile boolean destroyed = false;
	private PhoneStateListener teleListener;

	private BroadcastReceiver receiver;

	/**
	 * Removes itself on the first fix, so each request yields one update; the position is then
	 * read back with getLastKnownLocation in the timer loop.
	 */
	private LocationListener gpsListener = new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) { }
		public void onProviderEnabled(String provider) { }
		public void onProviderDisabled(String provider) { }
		public void onLocationChanged(Location location) {
			locationManager.removeUpdates(this);
		}
	};

	private LocationListener netListener = new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) { }
		public void onProviderEnabled(String provider) { }
		public void onProviderDisabled(String provider) { }
		public void onLocationChanged(Location location) {
			locationManager.removeUpdates(this);
		}
	};

	/**
	 * Shared by the Wi-Fi, Bluetooth and cell helpers; every reported device is checked twice,
	 * once by address and once by name, so a trigger can be stored under either. Both checks defer
	 * evaluation to the timer loop.
	 */
	private ScanFinishedListener wlistener = new ScanFinishedListener(){
		public synchronized void scanFinished(Vector<Device> devList){
			for (int i=0; i < devList.size(); i++){
				checkTrigger(devList.elementAt(i).getAddress(), false);
				checkTrigger(devList.elementAt(i).getName(), false);
			}

		}
	};

	/**
	 * Resolves the dialled number to a contact name and checks it as a trigger address, evaluating
	 * at once; an unknown number becomes "not found" and is looked up as such.
	 */
	BroadcastReceiver outgoing_bcr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null){
				String phonenumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				String name = contactNameFromNumber(phonenumber);
				checkTrigger(name, true);
			}
		}
	};

	/**
	 * Maps power connect and disconnect to their trigger types and evaluates matching tasks at
	 * once.
	 */
	private BroadcastReceiver pwr_r = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(Intent.ACTION_POWER_CONNECTED)){
				checkType(getResources().getInteger(R.integer.trig_power_conn), true);
			}else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)){
				checkType(getResources().getInteger(R.integer.trig_power_disc), true);
			}
		}
	};

	/**
	 * Starts at 0, so the first unplug broadcast after start is ignored until a plug-in (state 1)
	 * has been seen.
	 */
	private int hs_state = 0; // last headset state
	private BroadcastReceiver headset = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				// A missing extra yields -1, which matches neither branch and leaves hs_state
				// unchanged; a repeated state is also ignored, so only real transitions fire.
				int state = intent.getIntExtra("state", -1);

				if ((hs_state != state) && (state ==0) ){
					checkType(getResources().getInteger(R.integer.trig_headset_disconn), true);
					hs_state = state;
				}else if ((hs_state != state) && (state ==1) ){
					checkType(getResources().getInteger(R.integer.trig_headset_conn), true);
					hs_state = state;
				}
			}
		}
	};

	int lock_idx = 0;

	/**
	 * Body of the single timer thread: an outer pass reads trigger types and starts scans, then an
	 * inner loop of 5-second steps checks times, positions and re-notifications and fires pending
	 * notifications.
	 */
	TimerTask timedTask = new TimerTask() {
		@Override
		public void run() {
			// Gives this worker thread a Looper, which requestLocationUpdates without an explicit
			// looper requires on the calling thread.
			Looper.prepare();
			do {
				boolean scan_bt = false;
				boolean scan_wifi = false;
				boolean scan_pos = false;
				boolean scan_cell = false;

				// get what intents (active rules) use conn/disc wifi/bt
				waitDB("begin");
				// Each outer pass starts from empty id vectors, so matches from before the new
				// scans are dropped.
				clearIdsVectors();
				int types[] = dba.getAllTriggersType();
				releaseDB("begin");
				// get types of triggers
				for (int i = 0; i<types.length;i++){
					// A scan kind is enabled if any stored trigger has that type; e.g. types {bt,
					// pos} start only the Bluetooth scan and location requests.
					scan_bt |= types[i] == getResources().getInteger(R.integer.trig_add_bt);
					scan_wifi |= types[i] == getResources().getInteger(R.integer.trig_add_wifi);
					scan_pos |= types[i] == getResources().getInteger(R.integer.trig_add_pos);
					scan_cell |= types[i] == getResources().getInteger(R.integer.trig_add_cell);
				}

					// start wifi scan
					boolean use_wifi = sp.getBoolean("use_wifi", true);

					// Scanning also requires the preference and an existing helper; allow_wifi_on
					// is passed to the helper before each scan, so a preference change applies on
					// the next pass.
					if ((scan_wifi) && use_wifi && (wm != null)) {
						boolean allow_wifi_on = sp.getBoolean("allow_wifi_on", false);
						wm.setCanTurnOn(allow_wifi_on);
						wm.scan();
					}

					boolean use_bt = sp.getBoolean("use_bt", false);

					if ((scan_bt) && use_bt && (bm != null)) {
						boolean allow_bt_on = sp.getBoolean("allow_bt_on", false);
						bm.setCanTurnOn(allow_bt_on);
						bm.scan();
					}

					boolean use_gps = sp.getBoolean("use_gps", false);
					boolean use_net = sp.getBoolean("use_net", true);

					// drop previous listeners
					locationManager.removeUpdates(gpsListener);
					locationManager.removeUpdates(netListener);

					if ((scan_pos) && use_gps){
						// start listening again
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, gpsListener);

					}

					if ((scan_pos) && use_net){
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 1, netListener);
					}


				// the bucle control how often location is resolved (a 30 seconds interval min is warranted)
				String upd_int = sp.getString("update_interval", "300");

				// Seconds between rescans; a value below 30 is raised to 30. A non-numeric
				// preference throws here and ends the thread.
				int interval = Integer.parseInt(upd_int);

				if (interval<30) interval = 30;

				// Runs interval/5 steps of about 5 seconds each, e.g. the default 300 gives 60
				// steps before scans are restarted; 30 gives 6. Stops early once destroyed is set.
				for (int i = 0; i< (interval/5) && !destroyed; i++) {

					// The lock covers check_times, both checkPosition calls and
					// manage_renotification, which all query dba and append to the id vectors.
					waitDB("bucle");
					// check tasks triggered by time
					check_times();

					// check if last match, using last locations resolved
					Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (loc != null){
						checkPosition(loc, "GPS");
					}
					loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

					if (loc != null){
						checkPosition(loc, "NET");
					}

					// re-activate snoozed and pedantic tasks
					manage_renotification();

					// release db for a short moment
					releaseDB("bucle");

					if ((scan_cell) && (cm != null)){
						cm.getCell();
					}

					// trigger active notifications, if there are
					if ((ids_context.size() > 0) || (ids_time.size() > 0)) {
						// wait until this activity ends (not editing data)
						int idx = 5;
						// Retries every second while triggerNotifications reports false, and every
						// tenth retry (idx starts at 5, so the 5th, 15th, ...) posts a toast on
						// the main thread, since this thread's Looper is never run.
						while (triggerNotifications(true) == false){
							idx++;
							if ((idx % 10) == 0){
								Handler h = new Handler(getApplicationContext().getMainLooper());
								h.post(new Runnable() {
									public void run() {
										Toast.makeText(getApplicationContext(), R.string.there_is_a_notification_pending_but_it_can_t_be_shown_while_editing_i_will_wait_for_edit_to_be_completed_, Toast.LENGTH_LONG).show();
									}
								});
							}
							Utils.sleep(1000);
						}
						// Ids are cleared under the lock so a receiver thread holding it is not
						// interrupted mid-update.
						waitDB("clear");
						clearIdsVectors();
						releaseDB("clear");
					}

					// wait 5 secs
					Utils.sleep(5000);
				}
			} while (!destroyed);
		}
	};

	/**
	 * Receives commands from the UI on the custom action registered in onCreate; only command 0 is
	 * handled, checking its subinfo as a trigger address (default "unknown") and evaluating at
	 * once.
	 */
	BroadcastReceiver ui_to_srv = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null){
				int cmd = extras.getInt("command", -1);
				switch (cmd){
				case 0:
					String subinfo = extras.getString("subinfo", "unknown");
					checkTrigger(subinfo, true);
				}
			}

		}
	};

	/**
	 * Keeps the last connected BSSID and SSID and turns connectivity changes into connect and
	 * disconnect trigger checks for both values.
	 */
	BroadcastReceiver wr = new BroadcastReceiver() {
		private String connected_mac = "";
		private String connected_ssid = "";

		@Override
		public void onReceive(Context context, Intent intent) {

			ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conMan.getActiveNetworkInfo();
			if ((netInfo != null) && (netInfo.getType() == ConnectivityManager.TYPE_WIFI)){ // wifi is active
				WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				String mac = wifiMgr.getConnectionInfo().getBSSID();
				// Only a change of BSSID counts as a connection, so repeated connectivity
				// broadcasts for the same access point do not re-trigger.
				if (!connected_mac.equalsIgnoreCase(mac)){
					connected_mac = mac;
					checkWirelessDevice(connected_mac, true, true);
				}
				String ssid = wifiMgr.getConnectionInfo().getSSID();
				// remove the ""
				if (ssid != null){
					// The SSID may come wrapped in quotes, e.g. "\"Home\"" becomes "Home", so it
					// matches the stored trigger text.
					ssid = ssid.replaceAll ("\"", "");
				}
				if (!connected_ssid.equalsIgnoreCase(ssid)){
					connected_ssid = ssid;
					checkWirelessDevice(connected_ssid, true, true);
				}

				// Records the current network on every broadcast with Wi-Fi active, whether or not
				// it changed.
				waitDB("ins_dev");
				dba.insertDevice(ssid, mac,  0);
				releaseDB("ins_dev");

			}else {
				// no wifi network active
				if (connected_mac.length() != 0){
					checkWirelessDevice(connected_mac, false, true);
					connected_mac = "";
				}
				if (connected_ssid.length() != 0){
					checkWirelessDevice(connected_ssid, false, true);
					connected_ssid = "";
				}
			}
		}
	};

	/**
	 * Handles only ACL connect and disconnect; the other registered actions reach this method but
	 * fall through both branches.
	 */
	BroadcastReceiver br = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				checkWirelessDevice(device.getAddress(), true, true);
			} else if (action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
				checkWirelessDevice(device.getAddress(), false, true);
			}

		}
	};

	/**
	 * Looks up the display name for a phone number through the contacts PhoneLookup filter URI;
	 * returns "not found" when no contact matches, and that string is then used as the trigger
	 * address.
	 */
	String contactNameFromNumber(String phonenumber) {
		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phonenumber));
		String[] projection = new String[] {
				ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup._ID};
		Cursor c = getContentResolver().query(lookupUri, projection,
				null, null,null);
		String name = "not found";
		if (c.moveToFirst()) {
			name = c.getString(
					c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		}
		c.close();
		return name;
	}


	/**
	 * Order matters: preferences, notification manager and DB adapters are set before the timer
	 * thread starts, because timedTask uses them from its first pass.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mNotificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		// The read-only adapter also serves the DB lock used by waitDB and releaseDB.
		dba = DBHelper.getReadOnly(getApplicationContext());
		dbaw = DBHelper.get(getApplicationContext()); // to get write perm

		// instantiate needed classes
		wm = new WirelessManager(this);
		wm.setListener(wlistener);
		bm = new BluetoothManager(this);
		bm.setListener(wlistener);
		cm = new CellManager(this);
		cm.setListener(wlistener);

		// Acquire a reference to the system Location Manager
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		// Snoozed and pedantic states left from an earlier run are cleared before the loop can
		// re-notify them.
		this.cancel_pedantic();
		_startService();

		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		// The listener is kept in teleListener so onDestroy can unregister the same instance.
		mTelephonyMgr.listen(teleListener = new TeleListener(),
				PhoneStateListener.LISTEN_CALL_STATE);

		registerReceiver(outgoing_bcr, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));

		registerReceiver(ui_to_srv, new IntentFilter("mobi.dortelio.ui.to.srv"));

		registerReceiver(wr, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		registerReceiver(br, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
		registerReceiver(br, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		registerReceiver(br, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
		registerReceiver(br, new IntentFilter("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED"));

		registerReceiver(pwr_r, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
		registerReceiver(pwr_r, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));

		registerReceiver(headset, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

		IntentFilter filter = new IntentFilter();
		filter.addAction("notif_cancelled");

		// Handles deletion of the status-bar notification through its delete intent: every task id
		// in the extra is marked NOTIFIED, taking the lock per id.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("notif_cancelled")) {
					long[] _ids_task = intent.getLongArrayExtra("_ids_rules");
					if (_ids_task != null){
						for (int i = 0; i< _ids_task.length; i++){
							waitDB("setTaskNotif");
							dba.setTaskNotified(_ids_task[i], Constants.NOTIFIED);
							releaseDB("setTaskNotif");
						}
					}
				}
			}
		};

		registerReceiver(receiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}


	@Override
	public void onDestroy() {
		// Ends the timer loop at its next check; Timer.cancel does not stop a task already
		// running, so this flag is what stops it.
		destroyed = true;
		timer.cancel();
		unregisterReceiver(outgoing_bcr);
		unregisterReceiver(ui_to_srv);
		unregisterReceiver(wr);
		unregisterReceiver(br);
		unregisterReceiver(pwr_r);
		unregisterReceiver(headset);
		unregisterReceiver(receiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(teleListener,
				PhoneStateListener.LISTEN_NONE);
		locationManager.removeUpdates(gpsListener);
		locationManager.removeUpdates(netListener);
		// Id 0 is the only id do_notif posts under, so this removes the reminder notification.
		mNotificationManager.cancel(0);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs on a new thread so receivers return quickly: adds every task with a trigger of the
	 * given type, then optionally evaluates at once. Evaluation starts after releaseDB, since
	 * triggerNotifications takes the lock itself.
	 */
	synchronized void checkType(final int type, final boolean inmediate_evaluation){
		new Thread(new Runnable() {
			public void run() {
				waitDB("ChType");
				Cursor c = dba.getTaskFromTriggerType(type);
				// An empty cursor gives getCount 0, so the loop body never reads the unpositioned
				// row.
				c.moveToFirst();
				for (int i = 0; i< c.getCount(); i++){
					addTaskByContextActivation(c.getInt(DBAdapter._KEY_TASK_ID));
					c.moveToNext();
				}
				c.close();
				releaseDB("ChType");
				if ((inmediate_evaluation) && ids_context.size()>0){
					triggerNotifications(true);
				}
			}
		}).start(); // start thread

	}
	/**
	 * Same as checkType but selects active tasks whose trigger address equals the given string
	 * (device address or name, contact name or UI subinfo).
	 */
	synchronized void checkTrigger(final String address, final boolean inmediate_evaluation){
		new Thread(new Runnable() {
			public void run() {

				waitDB("ChTrig "+address);
				Cursor c = dba.getActiveTasksFromDeviceAddress(address);
				c.moveToFirst();
				for (int i = 0; i< c.getCount(); i++){
					addTaskByContextActivation(c.getInt(DBAdapter._KEY_TASK_ID));
					c.moveToNext();
				}
				c.close();
				releaseDB("ChTrig ");
				if ((inmediate_evaluation) && ids_context.size()>0){
					triggerNotifications(true);
				}
			}
		}).start(); 
	}

	/**
	 * Called from the timer loop while it holds the lock; adds every active task whose location
	 * trigger lies within its radius of the given fix. The provider argument is not used.
	 */
	void checkPosition(Location location, String provider){
		Cursor c = dba.getActiveTasksAndTriggersForLocations();
		c.moveToFirst();
		for (int i = 0; i< c.getCount(); i++){
			// tasks vectors starts in task_last
			int radius = c.getInt(DBAdapter._KEY_TASK_LAST + DBAdapter._KEY_TRIGGER_RADIUS + 1);
			String pose = c.getString(DBAdapter._KEY_TASK_LAST + DBAdapter._KEY_TRIGGER_ADDRESS + 1);
			int lat = 0; int lon = 0;

			try{
				// The address holds "lat,lon" in millionths of a degree; a parse failure leaves 0
				// for the missing parts, placing the target at 0,0.
				String[] latlon = pose.split(",");
				lat = Integer.parseInt(latlon[0].trim());
				lon = Integer.parseInt(latlon[1].trim());
			}catch (Exception e){ }

			// target location
			Location place = new Location("hola");
			// Converts to degrees, e.g. 45123456 becomes 45.123456.
			place.setLatitude(lat/1000000.0);
			place.setLongitude(lon/1000000.0);

			// actual location
			if (location != null) {
				float distance = place.distanceTo(location);
				// Distance is in metres and compared strictly, so a radius of 0 never matches.
				if (distance < radius) { // we are there!
					addTaskByContextActivation(c.getInt(DBAdapter._KEY_TASK_ID));
				}
			}
			c.moveToNext();
		}
		c.close();
	}

	/**
	 * Duplicates are skipped, so each task id appears at most once however many events match it.
	 */
	private void addTaskByContextActivation(int id){
		// check if is already on vector

		if (!ids_context.contains(id)){
			ids_context.add(id);
		}
	}

	private void addTaskByTimeActivation(int id){
		// check if is already on vector
		if (!ids_time.contains(id)){
			ids_time.add(id);
		}
	}

	/**
	 * Empties both vectors; called at the start of each outer pass, after each firing and at the
	 * end of triggerNotifications.
	 */
	private void clearIdsVectors(){
		ids_context.clear();
		ids_time.clear();
	}

	/**
	 * Merges context and time matches into one id list, checks each task's notified state and warn
	 * mode, marks processed tasks as notified, launches tasks that name an app, and passes the
	 * rest to do_notif. Flags are OR-ed over all processed tasks, while icon and postpone come
	 * from the last one.
	 */
	synchronized boolean triggerNotifications(boolean update_notified){

		String longText = "";
		String icon = "";
		boolean alarm = false; boolean vibrate = false;
		boolean popup = false; boolean notif = false;
		int ppone = 0;

		// Held until the end of the method, across all task queries and state writes.
		waitDB("trig notif");

		// tasks with notified state 1, 4 or 5 are skipped;
		// states 2 and 3 are re-notifications and are always processed

		check_times(); // refresh ids_time


		// cat lists of activated tasks (context and time)
		Vector<Integer> ids = new Vector<Integer>();
		// Collects only tasks that still need a notification; app-launch tasks are handled here
		// and never reach it.
		Vector<Integer> ids_notify = new Vector<Integer>();
		for (int i = 0; i < ids_context.size(); i++){
			ids.addElement(ids_context.elementAt(i));
		}
		// Time matches are appended after context matches, skipping ids already present, so each
		// task is read once.
		for (int i = 0; i < ids_time.size(); i++){
			int id = ids_time.elementAt(i);
			if (ids.contains(id) == false){ // not already stored
				ids.addElement(id);
			}
		}
		for (int j = 0; j< ids.size(); j++){
			int id = ids.elementAt(j);
			Cursor c = dba.getTask(id);
			if (c.getCount() != 0){
				c.moveToFirst();
				int notified = c.getInt(DBAdapter._KEY_TASK_NOTIFIED);
				String active_from = c.getString(DBAdapter._KEY_TASK_ACTIVE_FROM);

				// Tasks already notified or waiting for their snooze interval are skipped, as are
				// tasks whose active_from time is still in the future.
				if ((notified != Constants.NOTIFIED) && (notified != Constants.PEDANTIC_WAITING) && (notified != Constants.SNOOZED_WAITING) &&
						!TimeManager.isFuture(active_from)){ // is waiting to be watched
					int warn = c.getInt(DBAdapter._KEY_TASK_WARN);

					boolean process = false;
					// A task put back by manage_renotification fires regardless of its warn mode,
					// since it was already selected once.
					if ((notified == Constants.PEDANTIC) || (notified == Constants.SNOOZED) ) {
						process = true;
					}else{
						// if flag is disabled,
						if (warn == 0){ // activate on location match
							if (ids_context.contains(id)) {
								process = true; }
						}else if (warn == 1){ //  activate on location and time match
							if (ids_context.contains(id)) {
								if (ids_time.contains(id)) {
									process = true;
								}
							}
						}
						else if (warn == 2){ //  activate on location or time match
							if (ids_context.contains(id)) {
								process = true; }
							else if (ids_time.contains(id)) {
								process = true;
							}
						}
						else if (warn == 3){ //  activate on time match only
							if (ids_time.contains(id)) {
								process = true;
							}
						}else if (warn == 4){  // activate manually only
							process = false;
						}
					}

					// Example: warn 1 with the id only in ids_context leaves process false, so the
					// task waits until its date has also passed.
					if (process){
						// extract data
						alarm = (alarm || (c.getInt(DBAdapter._KEY_TASK_ALARM) > 0));
						vibrate = (vibrate || (c.getInt(DBAdapter._KEY_TASK_VIBRATE) > 0));
						popup = (popup || (c.getInt(DBAdapter._KEY_TASK_POPUP) > 0));
						notif = (notif || (c.getInt(DBAdapter._KEY_TASK_NOTIFICATION) > 0));
						// Names are joined with ", " into the notification title; the trailing
						// separator is trimmed after the loop.
						longText += c.getString(DBAdapter._KEY_TASK_NAME) + ", ";
						icon = c.getString(DBAdapter._KEY_TASK_ICON);
						ppone = c.getInt(DBAdapter._KEY_TASK_EXTRA3);
						String memo = c.getString(DBAdapter._KEY_TASK_MEMO);

						if (update_notified){
							// mark as notified for future snoozes and pedantic
							int pedantic = c.getInt(DBAdapter._KEY_TASK_EXTRA2);
							// Pedantic tasks go to PEDANTIC_WAITING so manage_renotification
							// brings them back after the snooze interval; all others become
							// NOTIFIED.
							if (pedantic == 1){ // pedantic
								dbaw.setTaskNotified(id, Constants.PEDANTIC_WAITING);

							}else{
								dbaw.setTaskNotified(id, Constants.NOTIFIED);

							}
						}
						// A memo containing the launch tag names a package; the tag is removed and
						// the rest is used as the package name.
						if (memo.contains(">>>launch:::")){
							// app to be launched
							// clean tag
							memo = memo.replace(">>>launch:::", "");
							// Returns null when the package is missing or has no launcher
							// activity, which takes the error branch.
							Intent launchIntent = getPackageManager()
									.getLaunchIntentForPackage(memo);

							if (launchIntent != null){ // app exists
								launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(launchIntent);

								// After a successful launch the notified state is reset to 0, so
								// the task can fire again at its next match.
								dba.insertEvent("Launch app", memo, TimeManager.getNow(), "");
								// reset notified state
								dba.setTaskNotified(id, 0);
							}else {
								// signal error, on the main thread: this may run on a worker without a Looper
								final String text = "Failed to launch " + memo;
								// Posted to the main looper because this method also runs on
								// worker threads from the check methods.
								new Handler(getMainLooper()).post(new Runnable() {
									public void run() {
										Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
									}
								});
								dba.insertEvent("Failed to launch app", memo, TimeManager.getNow(), "");

							}

						}else {
							// add it to new tasks list
							ids_notify.addElement(id);

						}
					}
					c.close();
				}else{
					c.close();
				}
			}else{
				c.close();
			}
		}



		// Removes the final ", ", e.g. "Milk, Bread, " becomes "Milk, Bread"; a text of 2 or fewer
		// characters is left as is.
		if (longText.length() > 2){
			// delete last comma
			longText = longText.substring(0, longText.length() -2);

		}


		//convert to vector
		long[] vec = new long[ids_notify.size()] ;
		// Intent extras take a long[], so the ids are copied into one.
		for (int i = 0; i < ids_notify.size(); i ++) vec[i] = ids_notify.elementAt(i);

		// Nothing is shown when only app-launch tasks, or none, were processed.
		if (vec.length != 0){
			// generate notifications for those active tasks

			pedantic_check = 0;
			snoozed_check = 0;

			do_notif(popup, vibrate, notif, alarm, vec, longText,
					icon, ppone, 0);
		}
		// Cleared under the lock, so events matched during this call are dropped with the rest.
		clearIdsVectors();

		releaseDB("trig notif");

		return true;
	}

	/**
	 * Logs an event for each task, then starts vibration, popup or sound on separate threads and
	 * posts the status-bar notification. vec is shared by every intent so the target activities
	 * and the delete receiver act on the same task set.
	 */
	void do_notif(final boolean popup, boolean vibrate,
			boolean notif, final boolean alarm, final long[] vec,
			String longText, String icon, final int ppone, final int type){

		for (int i = 0; i < vec.length; i++){
			Cursor c = dba.getTask(vec[i]);
			if (c.getCount() > 0){
				c.moveToFirst();
				long id = c.getLong(DBAdapter._KEY_TASK_ID);
				int notified = c.getInt(DBAdapter._KEY_TASK_NOTIFIED);

				// A snoozed task shown again is set to NOTIFIED here, so it does not come back
				// unless snoozed anew.
				if (notified == Constants.SNOOZED){
					// mark as notified
					dba.setTaskNotified(id, Constants.NOTIFIED);
				}

				// The event detail records the notified state and the vibrate, popup and
				// notification flags, e.g. "T: 0 V: true P: false N: true".
				dba.insertEvent(c.getString(DBAdapter._KEY_TASK_NAME),
						"T: "+notified+" V: "+vibrate+" P: "+popup
						+" N: "+notif, TimeManager.getNow(),
						(c.getString(DBAdapter._KEY_TASK_ICON)));


			}
			c.close();
		}

		if (vibrate){
			new Thread(new Runnable() {
				public void run() {

					// Duration in milliseconds from preferences, default 1000; a non-numeric value
					// throws inside this thread only.
					int vibrate_duration = Integer.parseInt(sp.getString("vibration_duration", "1000"));
					Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					v.vibrate(vibrate_duration);

				}
			}).start(); // start thread

		}
		// Popup takes priority: with popup set, the alarm flag is passed to PopupActivity instead
		// of a sound being played here.
		if (popup){
			new Thread(new Runnable() {
				public void run() {

					// Delays the popup by 1.5 seconds.
					Utils.sleep(1500);
					Intent i = new Intent(ReminderService.this, PopupActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					i.putExtra("_ids_rules", vec);
					i.putExtra("postpone", ppone);
					i.putExtra("alarm", alarm);
					startActivity(i);

				}
			}).start(); // start thread

		}else if (alarm){ // alarm does not mix with popup
			// Any failure while loading or playing the ringtone is swallowed inside this thread.
			new Thread(new Runnable() {
				public void run() {
					try {
						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						String s = sp.getString("keyRingTone", "default ringtone");
						// "default ringtone" is the value meaning no choice; any other value is
						// parsed as a ringtone URI.
						if (!s.equalsIgnoreCase("default ringtone")){
							notification = Uri.parse(s);
						}
						Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
						r.play();
						// wait a sec for sound to play
						Thread.sleep(1000);

					} catch (Exception e) {

					}
				}
			}).start(); // start thread

		}

		if (notif){
			Intent snoozeIntent = new Intent(this, SnoozeActivity.class);
			snoozeIntent.putExtra("_ids_rules", vec);
			// Distinct request codes 1 to 4 keep the four PendingIntents apart, and
			// FLAG_CANCEL_CURRENT replaces earlier ones so their extras hold the current ids.
			PendingIntent snoozePendingIntent = PendingIntent.getActivity(this, 1, snoozeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			Intent popupIntent = new Intent(getApplication(),PopupActivity.class);
			popupIntent.putExtra("_ids_rules", vec);
			popupIntent.putExtra("postpone", ppone);
			PendingIntent popupPendingIntent = PendingIntent.getActivity(this, 2, popupIntent, PendingIntent.FLAG_CANCEL_CURRENT);


			Intent showTaskIntent = new Intent(getApplication(),ShowTaskActivity.class);
			showTaskIntent.putExtra("set_notified", true);
			showTaskIntent.putExtra("_ids_rules", vec);
			PendingIntent showTaskPendingIntent = PendingIntent.getActivity(this, 3, showTaskIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			Intent dismissIntent = new Intent("notif_cancelled");
			dismissIntent.putExtra("_ids_rules", vec);
			PendingIntent dismissPendingIntent =  PendingIntent.getBroadcast(this, 4, dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT );


			// The task icon string is parsed as a drawable resource id; anything unparsable keeps
			// the app's default drawable.
			int _icon = R.drawable.pomelo;
			try{
				_icon = Integer.parseInt(icon);
			}catch (Exception e){

			}

			Notification note = new Notification();

			// API 17 and above gets action buttons and a delete intent; older builders set only
			// the content intent and auto-cancel.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				// api level >= 17
				int notif_click = 0;
				try{
					notif_click = Integer.parseInt(sp.getString("notif_click", "0"));
				}catch (Exception e){
					notif_click = 0;
				}
				// notif_click 0 (also used when the preference is unparsable) opens the task on
				// tap and offers postpone as an action; any other value swaps these two roles.
				if (notif_click == 0){
					note = new Notification.Builder(this)
					.setContentTitle(longText)
					.setContentText(getString(R.string.pomelo))
					.setSmallIcon(R.drawable.pomelo)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(),_icon))
					.setContentIntent(showTaskPendingIntent)
					.addAction(R.drawable.postpone, getString(R.string.postpone), popupPendingIntent)
					.addAction(android.R.drawable.ic_menu_view, getString(R.string.open_app), snoozePendingIntent)
					.setTicker(getString(R.string.upcoming_tasks_)+ longText)
					.setDeleteIntent(dismissPendingIntent)
					.build();
				}else {
					note = new Notification.Builder(this)
					.setContentTitle(longText)
					.setContentText(getString(R.string.pomelo))
					.setSmallIcon(R.drawable.pomelo)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(),_icon))
					.setContentIntent(popupPendingIntent)
					.addAction(R.drawable.ic_open_task, getString(R.string.open), showTaskPendingIntent)
					.addAction(android.R.drawable.ic_menu_view, getString(R.string.open_app), snoozePendingIntent)
					.setTicker(getString(R.string.upcoming_tasks_)+ longText)
					.setDeleteIntent(dismissPendingIntent)
					.build();


				}
			}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				//  api level >= 11
				Notification.Builder builder = new Notification.Builder(this);

				builder.setContentIntent(popupPendingIntent)
				.setSmallIcon(R.drawable.pomelo)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(),_icon))
				.setTicker(getString(R.string.upcoming_tasks_)+ longText)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(longText)
				.setContentText(getString(R.string.pomelo));

				// Notification.Builder.build() exists from API 16; API 11 to 15 uses
				// getNotification().
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					// api level >= 16
					note = builder.build();
				}else {
					note = builder.getNotification();
				}
			}else {
				// backward compatibility
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder.setContentIntent(popupPendingIntent)
				.setSmallIcon(R.drawable.pomelo)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(),_icon))
				.setTicker(getString(R.string.upcoming_tasks_)+ longText)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(longText)
				.setContentText(getString(R.string.pomelo));

				note = builder.getNotification();
			}

			// Auto-cancel is forced on every path, so tapping the notification removes it.
			note.flags |= Notification.FLAG_AUTO_CANCEL;
			// Always id 0, so a new reminder replaces the one already shown.
			mNotificationManager.notify(0, note);
		}

	}

	// DB Access -------------------------------------
	void waitDB(String where){
		// Every waitDB must be matched by releaseDB on the same path; the label only identifies
		// the caller to the adapter.
		dba.tryLock(where);
	}
	void releaseDB(String where){
		dba.release(where);
	}



	// remove snoozed and pedantic tasks
	void cancel_pedantic(){

		// Runs once from onCreate before the timer thread starts.
		dba.cancelSnoozedAndPedantic();

	}

	void manage_renotification(){
		// re-activate snoozed and pedantic tasks once the snooze interval has passed
		int snooze_interval = Integer.parseInt(sp.getString("snooze_interval", "300"));
		// Interval in seconds, default 300 and at least 30.
		if (snooze_interval<30) snooze_interval = 30;


		Cursor c = dba.getTasksSnoozedAndPedantic();


		if (c.getCount()>0) {
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {
				long id = c.getLong(DBAdapter._KEY_TASK_ID);
				String s = c.getString(DBAdapter._KEY_TASK_LAST_FIRED);
				int notified = c.getInt(DBAdapter._KEY_TASK_NOTIFIED);
				// Fires once the last-fired time plus the interval is past, e.g. last fired at
				// 10:00:00 with 300 seconds becomes due after 10:05:00. The waiting state moves to
				// its active form and the id is added as a context match, which
				// triggerNotifications then always processes.
				if (TimeManager.isPast(TimeManager.addSeconds(s, snooze_interval))) {
					if (notified == Constants.PEDANTIC_WAITING) {
						dba.setTaskNotified(id, Constants.PEDANTIC);
					}
					if (notified == Constants.SNOOZED_WAITING) {
						dba.setTaskNotified(id, Constants.SNOOZED);
					}
					// Added even when the state is already active, so the task stays matched on
					// later steps until it is notified again.
					addTaskByContextActivation((int) id);
				}
				c.moveToNext();
			}
		}
		c.close();
	}

	/**
	 * Adds every task with a time-based warn mode whose date has passed; it is called from the
	 * loop and again inside triggerNotifications, and duplicates are ignored.
	 */
	void check_times(){
		// Use when task is triggered by time

		Cursor c = dba.getTasks();


		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++){
			String date = c.getString(DBAdapter._KEY_TASK_DATE);
			int id = c.getInt(DBAdapter._KEY_TASK_ID);
			int warn = c.getInt(DBAdapter._KEY_TASK_WARN);
			// Warn 0 means location only, so such tasks are never added by time.
			if (warn > 0){
				if (TimeManager.isPast(date)){
					addTaskByTimeActivation(id);
				}
			}
			c.moveToNext();
		}
		c.close();

	}

	// make measures every 5 seconds
	private void _startService(){
		// A delay of 0 with no period starts the loop at once and runs it a single time.
		timer.schedule(timedTask, 0);
	}

	/**
	 * Runs on a new thread: selects tasks and triggers by address and keeps only those whose
	 * trigger type matches the direction, connect or disconnect, for Wi-Fi or Bluetooth.
	 * Evaluation, if asked, runs after the lock is released.
	 */
	synchronized void checkWirelessDevice(final String address, final boolean connect,
			final boolean inmediate_evaluation){
		new Thread(new Runnable() {
			public void run() {
				waitDB("cwd");
				Cursor c = dba.getTaskAndTriggersFromDeviceAddress(address);
				c.moveToFirst();
				for (int i = 0; i< c.getCount(); i++){
					// The trigger type sits after the task columns in the joined row, hence the
					// _KEY_TASK_LAST + 1 offset.
					int type = c.getInt(DBAdapter._KEY_TASK_LAST +
							DBAdapter._KEY_TRIGGER_TYPE + 1 );
					if (connect && (type == getResources().getInteger(R.integer.trig_conn_wifi))){
						addTaskByContextActivation(c.getInt(DBAdapter._KEY_TASK_ID));
					}else if (!connect && (type == getResources().getInteger(R.integer.trig_disc_wifi))){
						addTaskByContextActivation(c.getInt(DBAdapter._KEY_TASK_ID));
					}else if (connect && (type == getResources().getInteger(R.integer.trig_conn_bt))){
						addTaskByContextActivation(c.getInt(DBAdapter._KEY_TASK_ID));
					}else if (!connect && (type == getResources().getInteger(R.integer.trig_disc_bt))){
						addTaskByContextActivation(c.getInt(DBAdapter._KEY_TASK_ID));
					}
					c.moveToNext();
				}
				c.close();
				releaseDB("cwd");
				if ((inmediate_evaluation) && ids_context.size()>0){
					triggerNotifications(true);
				}
			}
		}).start();
	}


	/**
	 * Reacts only to ringing: the caller's number becomes a contact name, checked as a trigger
	 * address with immediate evaluation. Other call states are ignored.
	 */
	private class TeleListener extends PhoneStateListener{
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch(state){
			case TelephonyManager.CALL_STATE_RINGING:
				String name = contactNameFromNumber(incomingNumber);
				checkTrigger(name, true);

				break;
			default:
				break;
			}
		}
	}
}
