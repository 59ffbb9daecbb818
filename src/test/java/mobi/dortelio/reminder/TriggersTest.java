/*
 * Adds triggers to a new context as a user does. pick clicks the context's first row, starts
 * TriggerSelectionPopupActivity from the intent that fires, and clicks a trigger kind. For device
 * kinds, devices starts ChoseDeviceActivity from the selection's next intent. save checks device
 * rows, saves, and hands the device screen's result to the selection screen; the context is then
 * resumed, and its rows after the first are the triggers. Wi-Fi scans, Bluetooth, cell location
 * and contacts come from Robolectric shadows and the registered contacts provider.
 */
package mobi.dortelio.reminder;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Triggers added to a context through TriggerSelectionPopupActivity. */
public class TriggersTest extends ReminderTestBase {

	/**
	 * Kept in fields because pick, devices and save each work on the screen the step before
	 * opened.
	 */
	ActivityController<AddContextActivity> context;
	TriggerSelectionPopupActivity selection;
	Intent started; // the device screen's intent

	@Before
	public void openContext() {
		context = start(AddContextActivity.class, new Intent(app, AddContextActivity.class));
	}

	/** Clicks the context's "add trigger" row, then the trigger kind at row. */
	void pick(int row) {
		// Row 0 of the context list opens the trigger selection. The context is paused while that
		// screen is in front, as when Android covers it.
		context.get().getListView().performItemClick(null, 0, 0);
		Intent intent = nextStarted(context.get());
		context.pause();
		selection = start(TriggerSelectionPopupActivity.class, intent).get();
		selection.getListView().performItemClick(null, row, 0);
		idle();
	}

	ChoseDeviceActivity devices() {
		// Kept in started so save can deliver the device screen's result against the same intent.
		started = nextStarted(selection);
		return start(ChoseDeviceActivity.class, started).get();
	}

	/** Checks the device rows, saves, and hands the result back as Android does. */
	void save(ChoseDeviceActivity screen, int... rows) {
		// The checkboxes are clicked on views that getView builds fresh, so the checked state has
		// to be kept by the adapter rather than by a view on screen.
		for (int row : rows)
			screen.getListView().getAdapter().getView(row, null, screen.getListView())
					.findViewById(R.id.selected).performClick();
		clickMenu(screen, R.id.save);
		assertTrue(screen.isFinishing());
		shadowOf(selection).receiveResult(started, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		backToContext();
	}

	void backToContext() {
		// The selection screen must have finished, after a result or after being backed out of;
		// resuming the context then refreshes its list.
		assertTrue(selection.isFinishing());
		context.resume();
		idle();
	}

	/** The rows of a list: the texts shown (label, sublabel, right-hand text) joined by "|". */
	static List<String> rows(ListView list) {
		List<String> s = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			String row = "";
			for (int id : new int[] { R.id.label, R.id.label2, R.id.label3 }) {
				TextView t = (TextView) v.findViewById(id);
				// Only visible labels count, so a row whose sublabel is hidden gives "Home" rather
				// than "Home|".
				if (t.getVisibility() == View.VISIBLE)
					row += (row.isEmpty() ? "" : "|") + t.getText();
			}
			s.add(row);
		}
		return s;
	}

	List<String> triggers() {
		List<String> r = rows(context.get().getListView());
		// Drops row 0, the add-trigger row.
		return r.subList(1, r.size());
	}

	void scanResults(String... ssidBssid) {
		List<ScanResult> list = new ArrayList<ScanResult>();
		// Arguments are read as SSID and BSSID pairs, one scan result per pair.
		for (int i = 0; i < ssidBssid.length; i += 2)
			list.add(ShadowScanResult.newInstance(ssidBssid[i], ssidBssid[i + 1], "", -50, 2412));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched on before the results are set, so the device screen's scan gets them.
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setScanResults(list);
	}

	@Test
	public void wifiFromAScanByAddressAndByName() {
		scanResults("Home", "aa:aa:aa:aa:aa:01", "Home", "aa:aa:aa:aa:aa:02", "Office", "bb:bb:bb:bb:bb:01");
		pick(0); // within Wi-Fi range
		ChoseDeviceActivity wifi = devices(); // the shadow answers its scan with SCAN_RESULTS_AVAILABLE_ACTION
		assertEquals(Arrays.asList("Home|aa:aa:aa:aa:aa:01", "Home|aa:aa:aa:aa:aa:02",
				"Office|bb:bb:bb:bb:bb:01"), rows(wifi.getListView()));
		// Row 1 is the second Home network, and the trigger keeps that network's address.
		save(wifi, 1);
		assertEquals(Arrays.asList("Home|aa:aa:aa:aa:aa:02|On scan"), triggers());
		assertEquals(1, db().getDevices(Device.WIFI).getCount());

		pick(1); // connect Wi-Fi, by name: equal names collapse
		wifi = devices();
		((RadioGroup) wifi.findViewById(R.id.radioSex)).getChildAt(1).performClick();
		idle();
		assertEquals(Arrays.asList("Home", "Office"), rows(wifi.getListView()));
		save(wifi, 1);
		assertEquals(Arrays.asList("Home|aa:aa:aa:aa:aa:02|On scan", "Office|Office|On connect"), triggers());

		// a checked network scrolled off screen and back stays checked
		WifiListAdapter networks = new WifiListAdapter(wifi,
				new Vector<Device>(Arrays.asList(new Device("Home", "aa:aa:aa:aa:aa:01", 0))));
		((CheckBox) networks.getView(0, null, null).findViewById(R.id.selected)).setChecked(true);
		// Both calls pass no convertView, so the second view is new; the check must survive in the
		// adapter for getCheckBox to report it.
		networks.getView(0, null, null);
		assertTrue(networks.getCheckBox(0).isChecked());
	}

	/** An adapter that is still switching on when the scan stops waiting for it. */
	@Implements(BluetoothAdapter.class)
	public static class SlowBluetooth extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean enable() {
			setState(BluetoothAdapter.STATE_TURNING_ON);
			return true;
		}

		@Override
		public void setEnabled(boolean on) {
			setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
		}
	}

	@Test
	@Config(shadows = SlowBluetooth.class)
	public void bluetoothPairedAndFoundAndTheCurrentCell() throws Exception {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		BluetoothDevice paired = bt.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(paired).setName("Car");
		shadowOf(bt).setBondedDevices(Collections.singleton(paired));
		pick(4); // Bluetooth connection
		ChoseDeviceActivity screen = devices();
		BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		shadowOf(found).setName("Speaker");
		// A found device arrives by broadcast, and the discovery-finished broadcast ends the scan,
		// leaving the paired device first and the found one second.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertEquals(Arrays.asList("Car|00:11:22:33:44:55", "Speaker|66:77:88:99:AA:BB"), rows(screen.getListView()));
		save(screen, 0, 1);

		GsmCellLocation cell = new GsmCellLocation();
		// LAC 7 and CID 4242; the row shows the CID.
		cell.setLacAndCid(7, 4242);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCellLocation(cell);
		pick(6); // within cellular range
		final ChoseDeviceActivity cells = devices(); // CellManager reads the cell for 5 s
		// The list gets its adapter only once the cell has been read, so waitFor polls for it.
		waitFor(() -> cells.getListView().getAdapter() != null);
		assertEquals(Arrays.asList("GSM repeater|4242"), rows(cells.getListView()));
		save(cells, 0);
		assertEquals(Arrays.asList("Car|00:11:22:33:44:55|On connect", "Speaker|66:77:88:99:AA:BB|On connect",
				"GSM repeater|4242|On scan"), triggers());

		// Bluetooth off, allowed on, but slow to come up: the scan ends empty and switches it off again
		bt.cancelDiscovery();
		shadowOf(bt).setEnabled(false);
		prefs("allow_bt_on", true);
		pick(4);
		ChoseDeviceActivity stored = devices();
		// Discovery was cancelled and the adapter turned off. With allow_bt_on set, the screen
		// switches the adapter on, but under SlowBluetooth it never comes up, so it ends STATE_OFF
		// and only the stored devices are listed.
		assertEquals(BluetoothAdapter.STATE_OFF, bt.getState());
		assertEquals(Arrays.asList("Car|00:11:22:33:44:55|Stored", "Speaker|66:77:88:99:AA:BB|Stored"),
				rows(stored.getListView()));
	}

	@Test
	public void nfcListsStoredTagsOrHintsToAddOne() {
		pick(7);
		ChoseDeviceActivity none = devices();
		// With no stored tag, the list holds a single hint row.
		assertEquals(Arrays.asList("No results|Have you added NFC tags?"), rows(none.getListView()));
		// Backing out of both screens adds no trigger before the tag is stored.
		none.onBackPressed();
		selection.onBackPressed();
		backToContext();

		// A stored tag is all the NFC list shows; no tag is read here.
		db().insertDevice("Desk tag", "04:A2:3B", Device.NFC);
		pick(7);
		ChoseDeviceActivity tags = devices();
		assertEquals(Arrays.asList("Desk tag|04:A2:3B|Stored"), rows(tags.getListView()));
		save(tags, 0);
		assertEquals(Arrays.asList("Desk tag|04:A2:3B|On read"), triggers());
	}

	@Test
	public void contactPowerAndHeadset() {
		// The number is stored with the contact, but the trigger row shows only the name.
		long id = contact("Anna", "+34 600 111 222");
		pick(9);
		Intent picker = nextStarted(selection);
		// The contact kind opens a pick intent, answered with the contact's URI built from the new
		// id.
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		shadowOf(selection).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
		backToContext();
		// The power and headset kinds add their trigger at once, with no device screen, so the
		// context can be resumed straight away.
		pick(10);
		backToContext();
		pick(12);
		backToContext();
		assertEquals(Arrays.asList("Contact|Anna|On call", "Power connection|Connected", "Headset|Connected"),
				triggers());
	}
}
