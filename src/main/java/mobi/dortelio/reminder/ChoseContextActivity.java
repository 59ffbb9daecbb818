/*
 * Lets the user choose which contexts a task, given by the _id extra, belongs to, shown as a
 * checkable list whose first checks mirror the stored associations. In advanced mode, set by the
 * advanced preference or forced by the external extra, all contexts are listed. Extra buttons
 * there open AddContextActivity or, with show_options, end the screen with no context, a time task
 * or a one-off disposable context. Otherwise a single fixed-id context lookup is listed, with two
 * buttons for a trigger or a time reminder. The type extra of the result tells the caller which
 * path ended the screen.
 */
package mobi.dortelio.reminder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class ChoseContextActivity extends PomeloListActivity  {
	/**
	 * Task whose associations are edited; -1 when the caller passes no _id.
	 */
	private long _id;
	private String task_name;
	private boolean show_options;
	private IconListAdapter adapter;
	// The disposable context last made for the trigger selection.
	private long id_context;
	
	/**
	 * Shows save only when the list has rows beyond the extra buttons and at least one is checked.
	 * It does nothing until both adapter and menu exist, which is why onCreateOptionsMenu and
	 * onResume call it again.
	 */
	void enable_save() {
		if (adapter != null && menu_save != null) {
			if (adapter.getCount() > adapter.getExtraButtonsCount()) {
				boolean selected = false;
				for (int i = 0; i < adapter.getItemCount(); i++)
					selected |= adapter.isChecked(i);
				menu_save.setVisible(selected);
			} else {
				menu_save.setVisible(false);
			}
		}
	}
	/**
	 * Listener for the non-advanced list: position 0 is the trigger reminder button and position 1
	 * the time reminder button, in the order refreshList adds them.
	 */
	private OnItemClicked oic = new OnItemClicked() {

		@Override
		public void onItemClicked(int position) {
		}

		@Override
		public void onItemLongClicked(int position) {
		}

		@Override
		public void onAddClicked(int pos) {
			if (pos == 0) {
				// The context and its association exist before the picker opens, and the picker
				// receives the new context's id as its _id extra.
				id_context = dba.insertContext("Disposable", "2130837862", -1);

				dba.insertAssociation(_id, id_context);

				Intent i = new Intent(getApplicationContext(), TriggerSelectionPopupActivity.class);
				i.putExtra("_id", id_context);
				i.putExtra("type", 3);
				startActivityForResult(i, Constants.ADDING_PRIVATE_CONTEXT);
			} else if (pos == 1) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("type", Constants.ADD_DATE_TASK);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		}

		@Override
		public void onAddLongClicked(int pos) {
		}
	};

	/**
	 * Listener for advanced mode: row clicks only refresh the save item, and the extra buttons are
	 * told apart by the Constants position values.
	 */
	private OnItemClicked oic_advanced = new OnItemClicked() {

		@Override
		public void onItemClicked(int position) {
			enable_save();
		}

		@Override
		public void onItemLongClicked(int position) {
		}

		@Override
		public void onAddClicked(int pos) {
			if (pos == Constants._NEW_CONTEXT) {
				Intent i = new Intent(getApplicationContext(), AddContextActivity.class);
				// Request code 0 has no branch in onActivityResult; a context made there shows up
				// through the refresh in onResume.
				i.putExtra("_id", -1);
				i.putExtra("nested", true);
				i.putExtra("task_name", task_name);
				i.putExtra("_id_task", _id);
				startActivityForResult(i, 0);
			} else if (pos == Constants._NO_CONTEXT) {
				// Finishes with RESULT_OK and no type extra, writing no association.
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);
				finish();
			} else if (pos == Constants._AUTO) {
				id_context = dba.insertContext("Disposable", "2130837862", -1);

				dba.insertAssociation(_id, id_context);

				Intent i = new Intent(getApplicationContext(), TriggerSelectionPopupActivity.class);
				i.putExtra("_id", id_context);
				i.putExtra("type", 3);
				startActivityForResult(i, Constants.ADDING_PRIVATE_CONTEXT);
			} else if (pos == Constants._DATE) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("type", Constants.ADD_DATE_TASK);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		}

		@Override
		public void onAddLongClicked(int pos) {
		}
	};

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only a successful trigger selection (request 3) closes this screen, reporting type 2.
    	// Any other result leaves it open; a cancelled one drops the disposable context made for it.
    	if (requestCode == Constants.ADDING_PRIVATE_CONTEXT && resultCode == RESULT_OK) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("type", Constants.ADDED_PRIVATE_CONTEXT);
			setResult(resultCode, returnIntent);
			finish();
    	} else if (requestCode == Constants.ADDING_PRIVATE_CONTEXT) {
    		dba.deleteAssociation(_id, id_context);
    		dba.deleteContext(id_context);
    	}
	}

    private MenuItem menu_save;
	
	/**
	 * Overwritten in onCreate: the advanced preference decides it unless the external extra is
	 * true, which forces advanced mode.
	 */
	private boolean advanced = true;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.layout_chose_context);
    	
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

		_id = getIntent().getLongExtra("_id", -1);
		task_name = getIntent().getStringExtra("task_name");
		show_options = getIntent().getBooleanExtra("show_options", false);

		if (!getIntent().getBooleanExtra("external", false)) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			advanced = sp.getBoolean("advanced", false);
		} else {
			advanced = true;
		}

        refreshList();
    }

    /**
     * Rebuilds the adapter from the database on each call. onCreate and onResume both call it, so
     * the list is built twice when the screen first opens.
     */
    void refreshList() {
		Cursor c;
		if (advanced) {
			c = dba.getContexts();
		} else {
			c = dba.getContext(-1000L);
		}
        c.moveToFirst();
        
    	String[] names = new String[c.getCount()];
    	String[] subtitle = new String[c.getCount()];
    	String[] icons = new String[c.getCount()];
    	boolean[] checked = new boolean[c.getCount()];
    	long[] _ids_places = new long[c.getCount()];
        
        for (int i = 0; i < c.getCount(); i++) {
        	// Columns are read through the DBAdapter index constants, so these must match the
        	// column order of the query.
        	_ids_places[i] = c.getInt(DBAdapter._KEY_CONTEXT_ID);
        	names[i] = c.getString(DBAdapter._KEY_CONTEXT_NAME);
        	icons[i] = c.getString(DBAdapter._KEY_CONTEXT_ICON);
        	// A new row starts checked when this task is already associated with that context.
        	checked[i] = dba.associationExists(_id, _ids_places[i]);
        	// A context already listed keeps the check the user gave it.
        	for (int j = 0; adapter != null && j < adapter.getSize(); j++)
        		if (adapter.getId(j) == _ids_places[i]) checked[i] = adapter.isChecked(j);
        	subtitle[i] = dba.getTriggersStringByContextId(_ids_places[i]);
        	c.moveToNext();
        }
        c.close();
        
        adapter = new IconListAdapter(this, names, subtitle, icons, null, null, _ids_places);
        adapter.setShowCheckBox(true);
        adapter.setCheckBoxValues(checked);
        adapter.manageClick(getListView());
        
        // Extra buttons are added after the context rows; enable_save counts anything above
        // getExtraButtonsCount as a real row.
        if (advanced) {
	        adapter.setItemClickedListener(oic_advanced);
	        adapter.addExtraButton(getString(R.string.new_context), getString(R.string.click_here_to_create_a_new_context), R.drawable.ic_plus);
	        
	        if (show_options) {
		        adapter.addExtraButton(getString(R.string.none), getString(R.string.don_t_add_to_any_contexts), R.drawable.ic_none);
		        adapter.addExtraButton(getString(R.string.auto), getString(R.string.create_an_invisible_context_only_for_this_task), R.drawable.ic_auto);
		        adapter.addExtraButton(getString(R.string.time), getString(R.string.create_a_time_based_task), R.drawable.ic_clock);
	        }
        } else {
        	setTitle(R.string.select_reminder_type);
        	
            adapter.addExtraButton(getString(R.string.trigger_activated_reminder), getString(R.string.chose_among_wi_fi_bluetooth_position_etc_), R.drawable.ic_auto);
            adapter.addExtraButton(getString(R.string.time_activated_reminder), getString(R.string.set_date_and_time), R.drawable.ic_clock);
            adapter.setItemClickedListener(oic);
        }
        
        getListView().setAdapter(adapter);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_done_only, menu);
        menu_save = menu.findItem(R.id.save);
        enable_save();
        return true;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Rebuilding here shows contexts added in AddContextActivity. Unsaved checks of the
    	// contexts already listed are kept.
    	refreshList();
    	enable_save();
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case android.R.id.home:
        		Intent returnIntent = new Intent();
    			setResult(RESULT_CANCELED, returnIntent);
    			finish();
        		break;
        	case R.id.save:
        		// Saving with nothing checked only shows a toast and leaves the screen open.
        		int count = 0;
        		for (int i = 0; i < adapter.getSize(); i++)
        			if (adapter.isChecked(i))
        				count++;
        		if (count == 0) {
		            Toast.makeText(this, R.string.chose_at_least_one_context_or_make_a_different_selection, Toast.LENGTH_SHORT).show();
		            return super.onOptionsItemSelected(item);
        		}

        		// Every listed row is written, checked ones inserted and unchecked ones deleted,
        		// so unchecking a context here removes the task from it.
        		for (int i = 0; i < adapter.getSize(); i++) {
        			if (adapter.isChecked(i))
                		dba.insertAssociation(_id, adapter.getId(i));
        			else 
        				dba.deleteAssociation(_id, adapter.getId(i));
        		}
        		returnIntent = new Intent();
    			setResult(RESULT_OK, returnIntent);
    			finish();
        		break;
        }
    	return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives RESULT_CANCELED.
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
		super.onBackPressed();
	}
}
