/*
 * Edits three text fields, latitude, longitude and radius, and turns them into one DBAdapter call
 * on save: updatePosition when editing, insertPositionTrigger otherwise. The fields hold decimal
 * degrees, and the E6 integer form exists only in storage, converted on load and again on save.
 * GpsHelper is created only for a new trigger. It fills the fields through gpsFixed, and its
 * request is cancelled in onDestroy.
 */
package mobi.dortelio.reminder;

import android.location.Location;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Takes a position and a radius in metres and stores them as a position trigger, whose address
 * is "latE6,lonE6". A new trigger (extra "_id" is the context) starts from the current position
 * given by GpsHelper; an edited one (extra "_id" is the trigger, "editing" true) starts from the
 * extras "position" and "radius". Saving finishes with RESULT_OK.
 */
public class MapsActivity extends PomeloActivity implements OnGpsFixed {

	private long _id;
	private boolean editing;
	private EditText et_lat, et_lon, et_radius;
	private GpsHelper gps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_maps);
		setTitle(R.string.close_to_position);
		et_lat = (EditText) findViewById(R.id.et_lat);
		et_lon = (EditText) findViewById(R.id.et_lon);
		et_radius = (EditText) findViewById(R.id.et_radius);

		_id = getIntent().getLongExtra("_id", -1);
		editing = getIntent().getBooleanExtra("editing", false);
		if (editing) {
			String[] latlon = getIntent().getStringExtra("position").split(",");
			// Example: a stored "45500000,9200000" shows as 45.5 and 9.2.
			et_lat.setText("" + Integer.parseInt(latlon[0].trim()) / 1e6);
			et_lon.setText("" + Integer.parseInt(latlon[1].trim()) / 1e6);
			et_radius.setText("" + getIntent().getIntExtra("radius", 100));
		} else {
			// A new trigger starts with a 100 m radius, the same default an edit gets when the
			// radius extra is missing.
			et_radius.setText("100");
			gps = new GpsHelper(this, this);
		}
	}

	/**
	 * A null fix means the wait was cancelled: without a position there is nothing to store.
	 */
	public void gpsFixed(Location location) {
		if (location != null) {
			et_lat.setText("" + location.getLatitude());
			et_lon.setText("" + location.getLongitude());
		} else if (et_lat.getText().length() == 0) {
			// Reached only when the wait was cancelled and no latitude has been entered yet;
			// values already in the fields keep the screen open.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_done_only, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.save)
			save();
		return super.onOptionsItemSelected(item);
	}

	void save() {
		String position;
		int radius;
		try {
			// Example: 45.5 and 9.2 become "45500000,9200000". Rounding, not truncation, keeps a
			// product that lands just under a whole number from dropping by one.
			position = Math.round(Double.parseDouble(et_lat.getText().toString()) * 1e6) + ","
					+ Math.round(Double.parseDouble(et_lon.getText().toString()) * 1e6);
			radius = Integer.parseInt(et_radius.getText().toString());
		} catch (NumberFormatException e) {
			// An empty or non-numeric field ends the save here: nothing is stored and the screen
			// stays open.
			Toast.makeText(this, R.string.give_a_position_and_a_radius, Toast.LENGTH_SHORT).show();
			return;
		}
		if (editing)
			dba.updatePosition(_id, getString(R.string.close_to_position), position, radius);
		else
			dba.insertPositionTrigger(_id, getString(R.string.close_to_position), position, radius);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (gps != null)
			gps.cancelRequest();
	}
}
