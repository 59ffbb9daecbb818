/*
 * Lets the user pick contexts or tasks, then either save each item's visibility from its checkbox
 * or delete the checked items, and returns RESULT_OK or RESULT_CANCELED to the caller. refresh
 * shows two extra buttons, and tapping one runs oic.onAddClicked. That records type, swaps in the
 * list from refreshContexts or refreshTasks, and reveals the save item and the radio group. Save
 * dispatches on type to saveContext or saveTasks, which read ids and checkbox states from the
 * current adapter. onResume calls refresh again, so coming back resets to the two-button choice.
 */
package mobi.dortelio.reminder;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class SetVisibilityActivity extends PomeloListActivity {

	private RadioGroup rg;
	private RadioButton rb_visib;
	private MenuItem menu_save;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_set_visibility);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		rg = (RadioGroup) findViewById(R.id.rg_delete_visib);
		// The radio group stays hidden until a list is chosen; rb_visib checked means save
		// visibility, otherwise the checked items are deleted.
		rg.setVisibility(View.GONE);
		
		rb_visib = (RadioButton) findViewById(R.id.rb_visibility);
					
		refresh();
	}
	
	void refresh() {
		final String names[] = {};
		final String subtitle[] = {};
		// The name arrays are empty, so only the extra buttons show; they become positions 0 and
		// 1, which arrive as pos in onAddClicked.
		adapter = new IconListAdapter(this, names, subtitle, null, null);
		adapter.setShowCheckBox(false);
		adapter.manageClick(getListView());
		adapter.setItemClickedListener(oic);
		adapter.addExtraButton("Contexts", "Set Contexts visibility", android.R.drawable.ic_menu_view);
		adapter.addExtraButton("Tasks", "Set Tasks visibility", android.R.drawable.ic_menu_view);
		
		getListView().setAdapter(adapter);
	}

	void refreshContexts() {
		Cursor c = dba.getContexts();
		c.moveToFirst();
		
		String[] names = new String[c.getCount()];
		String[] subtitle = new String[c.getCount()];
		String[] icons = new String[c.getCount()];
		boolean[] selected = new boolean[c.getCount()];
		long[] _ids_places = new long[c.getCount()];
		
		for (int i=0; i<c.getCount(); i++) {
			// Ids are read with getInt and widened to long for the adapter.
			_ids_places[i] = c.getInt(DBAdapter._KEY_CONTEXT_ID);
			names[i] = c.getString(DBAdapter._KEY_CONTEXT_NAME);
			icons[i] = c.getString(DBAdapter._KEY_CONTEXT_ICON);
			// Context visibility is stored as an integer, and any value above 0 counts as checked.
			selected[i] = (c.getInt(DBAdapter._KEY_CONTEXT_VISIBLE) > 0);
			subtitle[i] = dba.getTriggersStringByContextId(_ids_places[i]);
			
			c.moveToNext();
		}
		c.close();
		
		adapter = new IconListAdapter(this, names, subtitle, icons, null, null, _ids_places);
		adapter.setShowCheckBox(true);
		adapter.setCheckBoxValues(selected);
		adapter.manageClick(getListView());
		
		getListView().setAdapter(adapter);
	}
	
	void refreshTasks() {
		Cursor c = dba.getTasks();
		c.moveToFirst();
		
		String[] names = new String[c.getCount()];
		String[] subtitle = new String[c.getCount()];
		String[] icons = new String[c.getCount()];
		boolean[] selected = new boolean[c.getCount()];
		long[] _ids_tasks = new long[c.getCount()];
		
		for (int i=0; i<c.getCount(); i++) {
			_ids_tasks[i] = c.getInt(DBAdapter._KEY_TASK_ID);
			names[i] = c.getString(DBAdapter._KEY_TASK_NAME);
			icons[i] = c.getString(DBAdapter._KEY_TASK_ICON);
			// Task visibility is a string: null or "true" in any case means visible, so tasks
			// never set start checked.
			selected[i] = (c.getString(DBAdapter._KEY_TASK_VISIBLE)==null || c.getString(DBAdapter._KEY_TASK_VISIBLE).equalsIgnoreCase("true"));
			subtitle[i] = dba.getContextsStringByTaskId(_ids_tasks[i]);
			
			c.moveToNext();
		}
		c.close();
		
		adapter = new IconListAdapter(this, names, subtitle, icons, null, null, _ids_tasks);
		adapter.setShowCheckBox(true);
		adapter.setCheckBoxValues(selected);
		adapter.manageClick(getListView());
		
		getListView().setAdapter(adapter);
	}
	
	private IconListAdapter adapter;
	/**
	 * Defaults to 0 (contexts), but save stays hidden until onAddClicked sets it.
	 */
	private int type;	// type: 0 - contexts, 1 - tasks;
	private OnItemClicked oic = new OnItemClicked() {
		@Override
		public void onAddClicked(int pos) {
			type = pos;
			if (pos == 0)	// contexts
				refreshContexts();
			else if (pos == 1) 	// tasks
				refreshTasks();
			
			// menu_save is assigned in onCreateOptionsMenu, which has to have run before a button
			// is tapped.
			menu_save.setVisible(true);
			rg.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAddLongClicked(int pos) {}
		
		@Override
		public void onItemClicked(int position) {}

		@Override
		public void onItemLongClicked(int position) {}
	};

	// ActionBar
		@Override
	public boolean onCreateOptionsMenu(Menu menu) {							
		getSupportMenuInflater().inflate(R.menu.menu_done_only, menu);
		// The save item starts hidden and appears only after a list is chosen.
		menu_save = menu.findItem(R.id.save).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}
	@Override	
	public void onResume() {
		super.onResume();
		// onCreate also calls refresh, so on first start the two-button list is built twice, and
		// any chosen list is discarded on every resume.
		refresh();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent returnIntent;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				returnIntent = new Intent();
				setResult(RESULT_CANCELED, returnIntent);		
				finish();
				break;
			case R.id.save:
				// 0 means contexts; any other value goes to tasks.
				if (type == 0)	// contexts
					saveContext();
				else	// tasks
					saveTasks();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	void saveContext() {
		// Visibility mode writes 1 or 0 for every row, checked or not.
		if (rb_visib.isChecked()) {	// save visibilities
			for (int i=0; i<adapter.getSize(); i++)
				dba.setContextVisible(adapter.getId(i), adapter.isChecked(i)?1:0);
			done();
		} else {	// delete all selected contexts
			// ORs every checkbox so the confirmation is asked only when at least one row is
			// checked; otherwise it returns RESULT_OK at once.
			boolean checked = false;
			for (int i=0; i<adapter.getSize(); i++)
				checked |= adapter.isChecked(i);
			
			if (checked) {
				// Deletion and done() run only from yes().
				new BooleanQuestion(this, "Are you sure?", new BooleanAnswer() {
					@Override
					void yes() {
						for (int i=0; i<adapter.getSize(); i++)
							if (adapter.isChecked(i))
								dba.deleteContext(adapter.getId(i));
						
						done();
					}
				});
			} else {
				done();
			}
		}
	}
	
	/**
	 * Returns RESULT_OK with an empty intent and closes.
	 */
	void done() {
		Intent returnIntent = new Intent();
		setResult(RESULT_OK, returnIntent);		
		finish();
	}
	
	
	void saveTasks() {
		if (rb_visib.isChecked()) {	// save visibilities
			for (int i=0; i<adapter.getSize(); i++)
				dba.updateTaskVisibility(adapter.getId(i), ""+adapter.isChecked(i));
			done();
		} else {	// delete all selected tasks
			boolean checked = false;
			for (int i=0; i<adapter.getSize(); i++)
				checked |= adapter.isChecked(i);
			
			if (checked) {
				new BooleanQuestion(this, "Are you sure?", new BooleanAnswer() {
					@Override
					void yes() {
						for (int i=0; i<adapter.getSize(); i++)
							if (adapter.isChecked(i)) {
								dba.deleteTask(adapter.getId(i));
								// Deleting a task also removes its associations, which saveContext
								// does not do for contexts.
								dba.deleteAssociationByTaskId(adapter.getId(i));
							}
						
						done();
					}
				});
			} else {
				done();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);		
		super.onBackPressed();
	}
}
