/*
 * dba is fetched with the application context right after super.onCreate, so a subclass can use it
 * in its own onCreate once it has called super.
 */
package mobi.dortelio.reminder;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Base of the plain screens: gives each subclass the shared database adapter in dba once
 * onCreate has run.
 */
public class PomeloActivity extends SherlockActivity {

	protected DBAdapter dba;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dba = DBHelper.get(getApplicationContext());
	}
}
