/*
 * Lets the user pick Wi-Fi networks, Bluetooth devices, GSM cells or NFC tags as triggers for the
 * item given by the _id extra, with the type extra choosing the kind. onCreate builds a
 * DeviceManager for that kind, registers this activity as its listener and starts a scan behind a
 * cancelable progress dialog. Results arrive in scanFinished, which merges in the devices stored
 * in the database and builds a checkable list whose rows line up with devList. NFC skips scanning
 * and lists stored tags only. The address radio button decides whether saved triggers use device
 * addresses or only names, with duplicate names merged.
 */
package mobi.dortelio.reminder;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Vector;

public class ChoseDeviceActivity extends PomeloListActivity implements
		ScanFinishedListener {
	private long _id;
	private int type;
	private int dev_type;
	private MenuItem menu_save;
	private IconListAdapter adapter;
	private ProgressDialog scanning_dialog;
    private SharedPreferences sp;
	/**
	 * Devices in list row order. Save indexes it by adapter position, so it must be replaced
	 * together with the adapter, as scanFinished does.
	 */
	private Vector<Device> devList;
	private DeviceManager device_manager;
	private Spinner sp_cell;
	private RadioButton rb_address;
	private RadioButton rb_name;

	private DialogInterface.OnCancelListener scan_canceled = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
        	device_manager.cancelScan();
        }
	};

	/**
	 * Switching between address and name mode rescans, passing true for include_known in name
	 * mode.
	 */
	private OnCheckedChangeListener check_changed = new OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			do_scan(!rb_address.isChecked());
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		setContentView(R.layout.layout_chose_wifi);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		RadioGroup rg = (RadioGroup) findViewById(R.id.radioSex);
		sp_cell = (Spinner) findViewById(R.id.sp_cell);
		LinearLayout cell = (LinearLayout) findViewById(R.id.cell);
		rb_address = (RadioButton) findViewById(R.id.rb_address);
		rb_address.setOnCheckedChangeListener(check_changed);

		_id = getIntent().getLongExtra("_id", -1);
		type = getIntent().getIntExtra("type", 0);

		Resources res = getResources();
		// NFC is not scanned. Stored tags are listed directly and device_manager stays null, which is
		// why the refresh item is hidden for NFC in onCreateOptionsMenu.
		if (type == res.getInteger(R.integer.trig_add_nfc)) {
			dev_type = 0;
			devList = new Vector<Device>();
			// These stored tags go to scanFinished, which runs the same stored-device query again
			// and merges it through addDeviceIfNotPresent.
			Cursor c = dba.getDevices(typeToDeviceType(type));
			c.moveToFirst();

			for (int i = 0; i < c.getCount(); i++) {
				Device d = new Device(c.getString(DBAdapter._KEY_DEVICES_NAME), c.getString(DBAdapter._KEY_DEVICES_UID),
						Device.NFC);
				Device.addDeviceIfNotPresent(devList, d);
				c.moveToNext();
			}
			c.close();
			scanFinished(devList);
			return;
		}

		if (type == res.getInteger(R.integer.trig_add_wifi)
	    		|| type == res.getInteger(R.integer.trig_conn_wifi)
	    		|| type == res.getInteger(R.integer.trig_disc_wifi) ) {
	    	device_manager = new WirelessManager(this);

	        // Whether the manager may switch Wi-Fi on comes from the allow_wifi_on preference,
	        // false when unset.
	        boolean allow_wifi_on = sp.getBoolean("allow_wifi_on", false);
	        device_manager.setCanTurnOn(allow_wifi_on);
	        
	        rg.setVisibility(View.VISIBLE);
	    } else if (type == res.getInteger(R.integer.trig_add_bt)
	    		|| type == res.getInteger(R.integer.trig_conn_bt)
	    		|| type == res.getInteger(R.integer.trig_disc_bt)) {
	    	device_manager = new BluetoothManager(this);

	        boolean allow_bt_on = sp.getBoolean("allow_bt_on", false);
	        device_manager.setCanTurnOn(allow_bt_on);
	        
	        rg.setVisibility(View.VISIBLE);
	    } else if (type == res.getInteger(R.integer.trig_add_cell)) {
	    	device_manager = new CellManager(this);

	    	// Cell scans show the delay spinner instead of the address and name radio group.
	    	cell.setVisibility(View.VISIBLE);
	    }
		device_manager.setListener(this);

		// The first scan passes false for include_known whatever the radio button state.
		do_scan(false);
	}

	/**
	 * Each call opens a new progress dialog. Cancelling it calls cancelScan on the manager, and
	 * scanFinished dismisses the latest dialog.
	 */
	void do_scan(boolean include_known) {
		scanning_dialog = ProgressDialog.show(this, getString(R.string.scanning),
				getString(R.string.please_wait_), true);
		scanning_dialog.setCancelable(true);
		scanning_dialog.setOnCancelListener(scan_canceled);
		
		if (type == getResources().getInteger(R.integer.trig_add_cell)) {
	        String[] txt = getResources().getStringArray(R.array.array_scan_delay);
	        int delay = 5;
	        try {
	        	// The spinner position picks an entry of array_scan_delay. Any failure, such as
	        	// position -1 with nothing selected or a non-numeric entry, keeps the default of 5
	        	// seconds.
	        	delay = Integer.parseInt(txt[sp_cell.getSelectedItemPosition()]);
	        } catch (Exception e) {
	        }
			((CellManager) device_manager).setDelay(delay);
		}
		
		device_manager.scan(include_known);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_refresh_save, menu);
		if (type == getResources().getInteger(R.integer.trig_add_nfc)) {
			menu.findItem(R.id.refresh).setVisible(false);
		}
		menu_save = menu.findItem(R.id.save);
		// Save starts disabled and is enabled by row clicks in oic once any row is checked.
		menu_save.setEnabled(false);
		return true;
	}

	@Override
	public void scanFinished(Vector<Device> devList) {
		// Stored devices of the same kind are merged into the scan results through
		// addDeviceIfNotPresent, marked with the stored extra text.
		Cursor c = dba.getDevices(typeToDeviceType(type));
		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			Device d = new Device(c.getString(DBAdapter._KEY_DEVICES_NAME), c.getString(DBAdapter._KEY_DEVICES_UID),
					typeToDeviceType(type));
			d.setExtra(getString(R.string.stored));

			Device.addDeviceIfNotPresent(devList, d);
			c.moveToNext();
		}
		c.close();

		// The NFC path reaches here from onCreate without ever opening a dialog, so the field can
		// still be null.
		if (scanning_dialog != null) {
			scanning_dialog.dismiss();
		}

		this.devList = devList;

		// In name mode, devices sharing a name collapse to the first one. After each removal i is
		// set to -1, so the outer loop restarts at 0: [A, B, A] loses its third entry, then a full
		// pass finds no more pairs.
		if (!rb_address.isChecked()) {
			for (int i = 0; i < devList.size(); i++) {
				for (int j = i + 1; j < devList.size(); j++)
					if (devList.elementAt(i).getName()
							.equals(devList.elementAt(j).getName())) {
						devList.remove(j);
						i = -1;
						break;
					}
			}
		}

		int[] ids = new int[devList.size()];
		String[] text = new String[devList.size()];
		String[] subtext = new String[devList.size()];
		String[] icons = new String[devList.size()];
		String[] dx = new String[devList.size()];

		Resources res = getResources();
		
		for (int i = 0; i < devList.size(); i++) {
			// Row ids are list positions, so a checked row i maps to devList.elementAt(i) when
			// saving.
			ids[i] = i;
			text[i] = devList.elementAt(i).getName();
			if (rb_address.isChecked())
				subtext[i] = devList.elementAt(i).getAddress();
			dx[i] = devList.elementAt(i).getExtra();
	        // For trig_add_pos no icon is set and the entry stays null.
	        if (type != res.getInteger(R.integer.trig_add_pos)) {
				if (type == res.getInteger(R.integer.trig_conn_wifi)) {
					icons[i] = "2130837890";
				} else if (type == res.getInteger(R.integer.trig_disc_wifi)) {
					icons[i] = "2130837890";
				} else if (type == res.getInteger(R.integer.trig_add_wifi)) {
					icons[i] = "2130837890";
				} else if (type == res.getInteger(R.integer.trig_add_bt)) {
					icons[i] = "2130837883";
				} else if (type == res.getInteger(R.integer.trig_conn_bt)) {
					icons[i] = "2130837883";
				} else if (type == res.getInteger(R.integer.trig_disc_bt)) {
					icons[i] = "2130837883";
				} else if (type == res.getInteger(R.integer.trig_add_cell)) {
					icons[i] = "2130837884";
				} else if (type == res.getInteger(R.integer.trig_add_people)) {
					icons[i] = "2130837884";
				} else if (type == res.getInteger(R.integer.trig_add_nfc)) {
					icons[i] = "2130837886";
				} else {
					icons[i] = "2130837997";
				}
			}
		}

		// The hint appears only as the subtitle of the no-results button; types outside the listed
		// ones get an empty hint.
		String hint = "";
		if (type == res.getInteger(R.integer.trig_conn_wifi)) {
			hint = getString(R.string.is_wifi_turned_on_and_enabled_in_the_settings_);
		} else if (type == res.getInteger(R.integer.trig_disc_wifi)) {
			hint = getString(R.string.is_wifi_turned_on_and_enabled_in_the_settings_);
		} else if (type == res.getInteger(R.integer.trig_add_wifi)) {
			hint = getString(R.string.is_wifi_turned_on_and_enabled_in_the_settings_);
		} else if (type == res.getInteger(R.integer.trig_add_bt)) {
			hint = getString(R.string.is_bluetooth_turned_on_and_enabled_in_the_settings_);
		} else if (type == res.getInteger(R.integer.trig_conn_bt)) {
			hint = getString(R.string.is_bluetooth_turned_on_and_enabled_in_the_settings_);
		} else if (type == res.getInteger(R.integer.trig_disc_bt)) {
			hint = getString(R.string.is_bluetooth_turned_on_and_enabled_in_the_settings_);
		} else if (type == res.getInteger(R.integer.trig_add_cell)) {
			hint = getString(R.string.is_the_phone_in_cellular_range_);
		} else if (type == res.getInteger(R.integer.trig_add_nfc)) {
			hint = getString(R.string.have_you_added_nfc_tags_);
		}

		adapter = new IconListAdapter(this, text, subtext, icons, dx);
		adapter.manageClick(getListView());
		adapter.setItemClickedListener(oic);
		adapter.setShowCheckBox(true);
		// With no devices, a single no-results extra button is shown in place of rows.
		if (text.length == 0) {
			adapter.addExtraButton(getString(R.string.no_results), hint,
					R.drawable.ic_cross);
		}
		setListAdapter(adapter);
	}

	private OnItemClicked oic = new OnItemClicked() {
		@Override
		public void onItemLongClicked(int position) {
		}

		@Override
		public void onItemClicked(int position) {
			// A row whose isChecked throws counts as unchecked.
			boolean selected = false;
			if (adapter != null) {
				for (int i = 0; i < adapter.getCount(); i++)
					try {
						selected |= adapter.isChecked(i);
					} catch (Exception e) {
					}
			}

			menu_save.setEnabled(selected);
		}

		@Override
		public void onAddClicked(int extra_position) {
		}

		@Override
		public void onAddLongClicked(int extra_position) {
		}
	};

	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		edit_done(false);
	    		break;
	    	case R.id.save:
	    		boolean at_least_one = false;

	    		if (adapter != null) {
	    			for (int i = 0; i < adapter.getItemCount(); i++) {
	    				if (adapter.isChecked(i)) {
	    					// In address mode the trigger stores the device address and the device
	    					// is also written to the device table. In name mode the name fills
	    					// both trigger fields and no device row is written.
	    					if (rb_address.isChecked()) {
		    					dba.insertTrigger(_id, devList.elementAt(i).getName(),
		    							devList.elementAt(i).getAddress(), type);
		    					dba.insertDevice(devList.elementAt(i).getName(),
		    							devList.elementAt(i).getAddress(),
		    							typeToDeviceType(type));
		    				} else {
		    					dba.insertTrigger(_id, devList.elementAt(i).getName(),
		    							devList.elementAt(i).getName(), type);
		    				}
	    					at_least_one = true;
	    				}
	    			}
	    		}
	    		// With nothing checked the screen stays open and no result is set.
	    		if (at_least_one) {
	    			edit_done(true);

	    		}
	    		break;
	    	case R.id.refresh:
				do_scan(!rb_address.isChecked());
	    		break;
	    }
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Both branches finish the activity; only the result code differs.
	 */
	private void edit_done(boolean save) {
		if (save) {
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			finish();
		} else {
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();
		}
	}

	/**
	 * Maps trigger types to Device kinds: the three Wi-Fi types to WIFI, the three Bluetooth types
	 * to BLUETOOTH, cell to CELLULAR and NFC to NFC. Any other type, such as trig_add_pos, gives
	 * -1.
	 */
	int typeToDeviceType(int type) {
		Resources res = getResources();
		if (type == res.getInteger(R.integer.trig_add_wifi)
				|| type == res.getInteger(R.integer.trig_conn_wifi)
				|| type == res.getInteger(R.integer.trig_disc_wifi)) {
			return Device.WIFI;
		} else if (type == res.getInteger(R.integer.trig_add_bt)
				|| type == res.getInteger(R.integer.trig_conn_bt)
				|| type == res.getInteger(R.integer.trig_disc_bt) ) {
			return Device.BLUETOOTH;
		} else if (type == res.getInteger(R.integer.trig_add_cell)) {
			return Device.CELLULAR;
		} else if (type == res.getInteger(R.integer.trig_add_nfc)) {
			return Device.NFC;
		}
		return -1;
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called; edit_done sets RESULT_CANCELED and finishes the
		// activity itself.
		edit_done(false);
	}
}
