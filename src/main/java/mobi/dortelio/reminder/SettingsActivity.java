/*
 * Shows the preferences from R.xml.settings and handles the action bar items. Home and back show a
 * saved toast and request a restart of the main activity; billing opens the billing screen; export
 * writes the database out at once. Import and clear first ask for confirmation and then request
 * the same restart.
 */
package mobi.dortelio.reminder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class SettingsActivity extends SherlockPreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Returns true here, so super.onOptionsItemSelected is skipped for home.
				changeSaved();	
				Utils.requestRestartMainActivity(this,0);
				finish();
				return true;
			case R.id.billing:
				intent = new Intent(getBaseContext(), mobi.dortelio.reminder.billing.MainActivity.class);
				startActivity(intent);
				break;
			case R.id.import_db: {				
				new BooleanQuestion(this, getString(R.string._all_present_data_will_be_destroyed_are_you_sure_), new BooleanAnswer() {					
					@Override
					void yes() {
						// Whether or not the import succeeds, "cleaned" is set true and a restart
						// is requested; commit writes the flag before the restart request.
						if (ImportExportDB.importDB())
							Toast.makeText(SettingsActivity.this, R.string.import_successfull, Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(SettingsActivity.this, R.string.import_error, Toast.LENGTH_SHORT).show();
						
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());		
						sp.edit().putBoolean("cleaned", true).commit();
						Utils.requestRestartMainActivity(SettingsActivity.this,0);
					}
				});
				}			
				break;
			case R.id.export_db:
				if (ImportExportDB.exportDB())
					Toast.makeText(this, R.string.export_successfull, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(this, R.string.export_error, Toast.LENGTH_SHORT).show();
				break;
			case R.id.clear_db: {				
				new BooleanQuestion(this, getString(R.string._all_present_data_will_be_destroyed_are_you_sure_), new BooleanAnswer() {					
					@Override
					void yes() {
						// Clearing shows no toast; the restart rebuilds the main screen from the
						// emptied database.
						DBAdapter dba = DBHelper.get(getApplicationContext());
						dba.clear();						
						Utils.requestRestartMainActivity(SettingsActivity.this,0);
					}
				});
				}			
				break;
		}
		// Billing, import, export and clear fall through to here.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {							
		getSupportMenuInflater().inflate(R.menu.menu_about, menu);		
			
		// Returning true makes the menu_about items show.
		return true;
	}

	public void changeSaved() {
		Toast.makeText(this, R.string.changes_saved, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onBackPressed() {
		// Back does the same as home: toast, restart request, then close.
		changeSaved();
		Utils.requestRestartMainActivity(this,0);
		super.onBackPressed();
	}
}
