/*
 * Same setup as PomeloActivity, for fragment hosts: a subclass can use dba in its own onCreate
 * once it has called super.onCreate, which runs the SherlockFragmentActivity setup first.
 */
package mobi.dortelio.reminder;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the screens that host fragments: gives each subclass the shared database adapter in
 * dba once onCreate has run.
 */
public class PomeloFragmentActivity extends SherlockFragmentActivity {

	protected DBAdapter dba;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dba = DBHelper.get(getApplicationContext());
	}
}
