/*
 * Shows the stored events as a list that does nothing when tapped. It is built in onCreate and
 * again from the refresh menu item; the save item of the shared menu is hidden.
 */
package mobi.dortelio.reminder;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Vector;

public class EventsActivity extends PomeloListActivity {
	Vector<String> vec1=new Vector<String>();
	Vector<String> vec2=new Vector<String>();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_refresh_save, menu);
		menu.findItem(R.id.save).setVisible(false);
		return true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) { }

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		refreshList();
	}

	void refreshList(){

		Cursor c=dba.getEvents();
		c.moveToFirst();

		String[] event=new String[c.getCount()];
		String[] subitems=new String[c.getCount()];
		String[] dx=new String[c.getCount()];
		String[] icons=new String[c.getCount()];

		for (int i=0;i<c.getCount();i++){
			// Columns 1 to 4 are read by position; column 0 is not read.
			event[i] = c.getString(1);
			subitems[i] = c.getString(2);
			dx[i] = c.getString(3);
			icons[i] = c.getString(4);
			c.moveToNext();
		}
		c.close();

		// dx fills the slot where ContextListFragment puts the task count; no positions or ids are
		// passed, and none are needed since rows do nothing.
		IconListAdapter adapter  = new IconListAdapter(this, event, subitems, icons, dx, null, null);
		setListAdapter(adapter);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
			
			
		case R.id.refresh:
			refreshList();
			break;
		}
		
		// Both handled items still fall through to the superclass result.
		return super.onOptionsItemSelected(item);
	}
	
}
