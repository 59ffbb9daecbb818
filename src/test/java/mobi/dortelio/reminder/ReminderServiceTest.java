/*
 * Drives ReminderService end to end. It covers the boot start, time tasks, tasks fired by wifi,
 * Bluetooth, power, headset, tag, call and command triggers, and renotification of snoozed
 * pedantic tasks. The service runs its passes on a java.util.Timer thread, so tests wait for that
 * thread and poll the database and NotificationManager through waitFor. The notified column is the
 * shared state: as these tests use it, 0 is pending, 1 notified and 4 snoozed.
 * triggerNotifications(true) runs a further pass on demand.
 */
package mobi.dortelio.reminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reminder service fires tasks by time and by their contexts' triggers. */
public class ReminderServiceTest extends ReminderTestBase {

	/**
	 * Set by startService, after which tests call its passes directly.
	 */
	ReminderService service;

	/** A task due since a minute ago, warn 0 (trigger) or 3 (time), with a notification. */
	long task(String name, int warn, int alarm, int popup, int pedantic) {
		// Due one minute ago so the first pass finds it due. Warn 3 fires it by time, while warn 0
		// leaves it to its context's triggers.
		long id = db().insertTask(name, "", TimeManager.addMinutesToNow(-1));
		db().updateTaskNotifMethods(id, 0, pedantic, 1, alarm, popup, warn, 0);
		db().setTaskNotified(id, 0);
		return id;
	}

	/** A trigger-fired task in a context of its own holding one trigger. */
	long taskOn(String name, int triggerType, String address) {
		long task = task(name, 0, 0, 0, 0);
		long context = db().insertContext(name);
		// The trigger kind is the value of the integer resource passed in, such as
		// R.integer.trig_conn_wifi.
		db().insertTrigger(context, name, address, app.getResources().getInteger(triggerType));
		db().insertAssociation(task, context);
		return task;
	}

	int notified(long task) {
		Cursor c = db().getTask(task);
		c.moveToFirst();
		int n = c.getInt(DBAdapter._KEY_TASK_NOTIFIED);
		c.close();
		return n;
	}

	Notification notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the first posted notification is examined. Returns null while none is posted.
		return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
	}

	String title() {
		Notification n = notification();
		return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
	}

	/** Starts the service as Android does and waits for its timer's first pass. */
	void startService(Intent intent) throws Exception {
		service = Robolectric.buildService(ReminderService.class, intent).create().get();
		// The service counts as ready once a thread named Timer- sits in TIMED_WAITING, which
		// means it is waiting for its next run.
		waitFor(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().startsWith("Timer-") && t.getState() == Thread.State.TIMED_WAITING)
					return true;
			return false;
		});
	}

	/** Sends the broadcast and waits until it has notified the task alone. */
	void fires(Intent broadcast, final long task, final String name) throws Exception {
		if (broadcast != null)
			app.sendBroadcast(broadcast);
		// Done only when the task is notified and the title is its name alone. A pass that fired a
		// second task too would keep the wait going.
		waitFor(() -> notified(task) == 1 && name.equals(title()));
	}

	@Test
	public void bootStartsTheServiceWhichNotifiesATimeTaskOnceOrShowsThePopup() throws Exception {
		answeredMode(true);
		long bread = task("Buy bread", 3, 0, 0, 0);
		// The boot broadcast must start ReminderService, and the test then starts that same intent
		// itself.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ReminderService.class.getName(), started.getComponent().getClassName());

		startService(started);
		fires(null, bread, "Buy bread");
		// A second pass must not notify again, so exactly one event is logged.
		service.triggerNotifications(true); // the next pass
		Cursor events = db().getEvents();
		assertEquals(1, events.getCount());
		events.close();

		// Alarm and popup are set, so the pass starts PopupActivity with this one id and the alarm
		// flag, and also marks the task notified.
		final long mum = task("Call mum", 3, 1, 1, 0);
		service.triggerNotifications(true);
		final Intent[] popup = new Intent[1];
		waitFor(() -> (popup[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(PopupActivity.class.getName(), popup[0].getComponent().getClassName());
		assertArrayEquals(new long[] { mum }, popup[0].getLongArrayExtra("_ids_rules"));
		assertTrue(popup[0].getBooleanExtra("alarm", false));
		assertEquals(1, notified(mum));
	}

	@Test
	public void devicesCallsAndCommandsFireTheTasksOfTheirTriggers() throws Exception {
		answeredMode(true);
		// Each task has its own context and trigger, so each input must fire exactly one task. The
		// matching value is the trigger's address: a scanned or connected BSSID, a device address,
		// "on" or "off", a tag id or a contact name.
		long scan = taskOn("Near the office", R.integer.trig_add_wifi, "bb:bb:bb:bb:bb:01");
		long wifi = taskOn("Home wifi", R.integer.trig_conn_wifi, "aa:aa:aa:aa:aa:01");
		long bt = taskOn("In the car", R.integer.trig_conn_bt, "00:11:22:33:44:55");
		long power = taskOn("Charging", R.integer.trig_power_conn, "on");
		long headset = taskOn("Music", R.integer.trig_headset_conn, "on");
		long nfc = taskOn("Desk tag", R.integer.trig_add_nfc, "04:A2:3B");
		long anna = taskOn("Anna calls", R.integer.trig_add_people, "Anna");
		long launch = taskOn("Open app", R.integer.trig_power_disc, "off");
		// A memo of the form >>>launch::: names a package to open. That package is not installed,
		// so power disconnect is checked by its failure toast.
		db().updateTask(launch, "Open app", ">>>launch:::com.example.missing");
		contact("Anna", "600111222");
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		shadowOf(wm).setScanResults(Collections.singletonList(
				ShadowScanResult.newInstance("Office", "bb:bb:bb:bb:bb:01", "", -50, 2412)));

		startService(new Intent(app, ReminderService.class)); // its first pass scans
		fires(null, scan, "Near the office");

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID("aa:aa:aa:aa:aa:01");
		// The SSID is given in quotes, the way WifiInfo reports it.
		shadowOf(info).setSSID("\"Home\"");
		shadowOf(wm).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		fires(new Intent(ConnectivityManager.CONNECTIVITY_ACTION), wifi, "Home wifi");

		fires(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE,
				ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")), bt, "In the car");
		fires(new Intent(Intent.ACTION_POWER_CONNECTED), power, "Charging");
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED)); // the app is missing: a toast says so
		waitFor(() -> "Failed to launch com.example.missing".equals(ShadowToast.getTextOfLatestToast()));
		fires(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1), headset, "Music");
		// The app's own action, with command 0, hands the tag id in subinfo.
		fires(new Intent("mobi.dortelio.ui.to.srv").putExtra("command", 0).putExtra("subinfo", "04:A2:3B"),
				nfc, "Desk tag");

		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call from Anna's number is matched through the contact added above and fires
		// her task without any broadcast.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "600111222");
		fires(null, anna, "Anna calls");
	}

	@Test
	public void snoozedTaskComesBackAfterTheIntervalUntilItsNotificationIsDismissed() throws Exception {
		answeredMode(true);
		final Cursor[] read = new Cursor[1]; // what this thread's renotification pass read
		// The read-only DBHelper singleton is swapped by reflection for an adapter that keeps the
		// cursor returned on the main thread, so the test can check it was closed.
		field(DBHelper.class, "instance_ro").set(null, new DBAdapter(app) {
			@Override public Cursor getTasksSnoozedAndPedantic() {
				Cursor c = super.getTasksSnoozedAndPedantic();
				if (Looper.myLooper() == Looper.getMainLooper())
					read[0] = c;
				return c;
			}
		}.openReadOnly());
		startService(new Intent(app, ReminderService.class));
		long plants = task("Water plants", 0, 0, 0, 1); // pedantic: it stays snoozed when notified
		db().setTaskNotified(plants, 4);
		service.manage_renotification();
		service.triggerNotifications(true);
		// A task snoozed just now is left alone by manage_renotification.
		assertEquals(4, notified(plants)); // not yet: it was snoozed just now
		assertTrue(read[0].isClosed());

		SQLiteDatabase sql = (SQLiteDatabase) field(DBAdapter.class, "db").get(db());
		// extra4 is moved six minutes back so the interval has passed. The next pass then shows
		// the notification again while the task stays at 4.
		sql.execSQL("update rules set extra4 = ? where _id = ?",
				new Object[] { TimeManager.addMinutesToNow(-6), plants });
		service.manage_renotification();
		service.triggerNotifications(true);
		waitFor(() -> "Water plants".equals(title()));
		assertEquals(4, notified(plants));

		// Dismissing sends the notification's delete intent, which sets the task to notified 1 and
		// so ends renotifying.
		notification().deleteIntent.send();
		waitFor(() -> notified(plants) == 1);

		service.onDestroy(); // its receivers and timer thread stop
		db().setTaskNotified(plants, 0);
		// With the receivers gone, this broadcast leaves notified at 0.
		app.sendBroadcast(new Intent("notif_cancelled").putExtra("_ids_rules", new long[] { plants }));
		idle();
		assertEquals(0, notified(plants));
		// Every Timer thread must end within 10 s of onDestroy.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-")) {
				t.join(10000);
				assertFalse(t.isAlive());
			}
	}
}
