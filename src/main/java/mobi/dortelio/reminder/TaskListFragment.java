/*
 * Shows the tasks of one context, or of all contexts, in a drag-sortable list and lets the user
 * open, edit, delete, reactivate, reorder or remove them. The context id arrives as the "index"
 * argument, and any negative value means all tasks. dba is set in onActivityCreated and lv in
 * onStart, and both must exist before refreshList or setEditable run. onResume and
 * setUserVisibleHint call refreshList, which queries dba, fills parallel arrays and builds a new
 * adapter. Drop and remove events write priorities or deletions back through dba and then rebuild
 * the list from the database.
 */
package mobi.dortelio.reminder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.mobeta.android.dslv.DragSortListView;

import mobi.dortelio.reminder.PomeloListActivity.OnItemClicked;

public class TaskListFragment extends SherlockListFragment {

    private DBAdapter dba;
    private IconListAdapter adapter;
    private SharedPreferences sp;
    /**
     * Task ids of the current list in display order; a list position is an index into this array,
     * so it is rebuilt in the same pass as the adapter.
     */
    private long[] _ids_task;
    /**
     * Context shown, negative for all tasks; onStart, onResume and refreshList reread it from the
     * arguments, so the value restored in onCreate is replaced by the argument each time.
     */
    private long _id_context;

    /**
     * Stores the context id under "index", the key every lifecycle method reads back; pass -1 to
     * list all tasks.
     */
    public static TaskListFragment newInstance(long index) {
        TaskListFragment f = new TaskListFragment();

        Bundle args = new Bundle();
        args.putLong("index", index);
        f.setArguments(args);

        return f;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here, before onStart and onResume, because refreshList queries through dba on its
        // first run from onResume.
        dba = DBHelper.get(getActivity().getApplicationContext());
    }

    /**
     * Sends the whole id array plus the tapped position, so ShowTaskActivity can step through the
     * same ordered list; position matches the array index because both come from the same cursor
     * pass.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent i = new Intent(getActivity(), ShowTaskActivity.class);
        i.putExtra("_ids_rules", _ids_task);
        i.putExtra("index", position);
        i.putExtra("id_context", _id_context);// -1: all, else: specified context
        startActivity(i);
    }

    public void onHiddenChanged(boolean hidden){
    	super.onHiddenChanged(hidden);
    }

    public void onStart() {
        super.onStart();
        _id_context = getArguments().getLong("index", -1);
        // The cast throws ClassCastException unless the list in the inflated layout is a
        // DragSortListView.
        lv = (DragSortListView) getListView();

        lv.setDropListener(onDrop);
        lv.setRemoveListener(onRemove);
        lv.setDragScrollProfile(ssProfile);
        lv.setDragEnabled(true);
        // Sorting starts enabled; removal stays off, as the layout's list leaves it.
        // onCreateOptionsMenu later calls setEditable(edit), which turns sorting off while edit
        // is false.
        // This replaces the field default of true on every start, before onResume calls
        // refreshList.
        advanced = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("advanced", false);

        
    }

    public void onResume() {
        super.onResume();
        _id_context = getArguments().getLong("index", -1);
        refreshList();
    }

    public void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate can restore it; the random string makes each saved bundle differ from
        // the previous one.
        outState.putLong("index", _id_context);
        outState.putString("rand", "" + Math.random());
        super.onSaveInstanceState(outState);
    }

    public void refreshList() {
        _id_context = getArguments().getLong("index", -1);
        Cursor crs_task;
        // Chooses one of three queries: a non-negative id gives that context's tasks; otherwise
        // advanced mode with show_hidden_contexts_task off gives only tasks with a visible
        // context; otherwise all tasks by priority.
        if (_id_context >= 0)
            crs_task =
                dba.getTasksByContextIdOrderedByPriority(_id_context);
        else if (advanced && ! PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show_hidden_contexts_task", true) ){
        	crs_task = dba.getTasksWithAtLeastOneVisibleContext();
        }
        else
            crs_task = dba.getTasksOrderedByPriority();

        // Six parallel arrays sized by the cursor, where index i in each describes row i; subitems
        // and details stay null for rows that no branch below fills.
        String[] task_name = new String[crs_task.getCount()];
        String[] subitems = new String[crs_task.getCount()];
        String[] icons = new String[crs_task.getCount()];
        String[] details = new String[crs_task.getCount()];
        _ids_task = new long[crs_task.getCount()];
        int[] pos = new int[crs_task.getCount()];
        // On an empty cursor the count is 0, so the loop never runs and the adapter gets empty
        // arrays.
        crs_task.moveToFirst();
        for (int i = 0; i < crs_task.getCount(); i++) {
                _ids_task[i] =
                    crs_task.getLong(DBAdapter._KEY_TASK_ID);
                task_name[i] =
                    crs_task.getString(DBAdapter._KEY_TASK_NAME);
                icons[i] = crs_task.getString(DBAdapter._KEY_TASK_ICON);
                pos[i] =
                    crs_task.getInt(DBAdapter._KEY_TASK_PRIORITY);

                int warn_type =
                    crs_task.getInt(DBAdapter._KEY_TASK_WARN);
                // next warning
                if (warn_type > 0 && warn_type < 4) {
                    String date =
                        crs_task.getString(DBAdapter._KEY_TASK_DATE);
                    details[i] = "" + TimeManager.formatDateTimeForShowing(date);
                }
                
                // Inside one context the subtitle shows the notification state; for all contexts
                // it lists the task's contexts instead.
                if (_id_context >= 0) {
                    int notified =
                        crs_task.getInt(DBAdapter._KEY_TASK_NOTIFIED);
                    if (notified == Constants.NOTIFIED)
                        subitems[i] = getActivity().getString(R.string.disabled);
                    else if (notified == Constants.PEDANTIC)
                        subitems[i] = getActivity().getString(R.string.pedantic_warning);
                    else if (notified == Constants.SNOOZED)
                        subitems[i] = "Snoozed";
                    else {
                    	// isPast returns false for an unparsable or empty date, so such a task
                    	// falls to the "active at" text followed by whatever
                    	// formatDateTimeForShowing returns for it.
                    	if (TimeManager.isPast(crs_task.getString(DBAdapter._KEY_TASK_ACTIVE_FROM)))
                    		subitems[i] = getActivity().getString(R.string.active);
                        
                    	else{
                        	String activeFrom = crs_task.getString(DBAdapter._KEY_TASK_ACTIVE_FROM);
                        	subitems[i] = getActivity().getString(R.string.active_at_) + TimeManager.formatDateTimeForShowing(activeFrom);

                    	}
                        
                    }

                } else {
                    int warn =
                        crs_task.getInt(DBAdapter._KEY_TASK_WARN);
                    subitems[i] =
                        dba.getContextsStringByTaskId(_ids_task[i]);
                    // Warn type 3 is labelled time-triggered and shows its date; any other type
                    // shows its trigger addresses under its context list.
                    if (warn != 3) {
                        details[i] =
                            dba.getTriggersAddressStringByTaskId(_ids_task[i]);
                    } else {
                        subitems[i] = getActivity().getString(R.string.time_triggered);
                        details[i] = TimeManager.formatDateTimeForShowing(crs_task.getString(DBAdapter._KEY_TASK_DATE));
                    }

                }

                crs_task.moveToNext();
        }
        // Closed once the arrays are filled; nothing later reads the cursor.
        crs_task.close();
        if (adapter != null)
        	adapter.notifyDataSetChanged();
        // A fresh adapter is built every refresh, so its positions and ids always match the new
        // _ids_task array.
        adapter =
            new IconListAdapter(getActivity(), task_name, subitems,
                                icons, details, pos, _ids_task);
        adapter.setModTime(dba.getModTime());
        setListAdapter(adapter);

        // Reattached on each refresh; the listener reads _ids_task when the click happens, so it
        // indexes the latest array.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			public boolean onItemLongClick(AdapterView<?> parent, View v, int index,
					long id) {
                showDialogButtonClick((int)_ids_task[index]);	
                return true;
			}
		});
    }

    /**
     * Builds a three-item dialog whose index in choiceList selects the action: 0 edit, 1 delete
     * after a yes/no question, 2 reactivate now.
     */
    private void showDialogButtonClick(final int id_task) {
        // Display Alert Message
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.chose_action);
        CharSequence[] choiceList = {getString(R.string.edit),
                                     getString(R.string.delete),
                                     getString(R.string.activate)
                                    };
        builder.setItems(choiceList, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case 0:
                    Intent i =
                        new Intent(getActivity(), AddTaskActivity.class);
                    i.putExtra("_id", (long)id_task);
                    startActivity(i);
                    break;
                case 1:
                    new BooleanQuestion(getActivity(),
                        new BooleanAnswer() {
                            void yes() {
                            	// Only a non-negative id leads to DeleteCalendarEntry; a negative
                            	// one skips the calendar step and the task is still deleted.
                            	int id_gc = dba.getGCalendarId(id_task);
                            	if (id_gc>=0) {
                            		/*Delete entry*/
                            		CalendarHelper calHelper = new CalendarHelper(getActivity());
                            		calHelper.DeleteCalendarEntry(id_gc);
                            		}
                                // The private context is deleted first, under the same task id,
                                // then the task itself.
                                dba.deletePrivateContext(id_task);
                                dba.deleteTask(id_task);
                                sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                boolean show_empty =
                                    sp.getBoolean("show_empty", true);
                                // With show_empty off the main activity is restarted instead of
                                // refreshing only this list.
                                if (!show_empty)
                                    Utils.forceRestartMainActivity(getActivity());
                                else
                                    refreshList();
                                super.yes();
                            }
                        });
                    break;
                case 2:
                    // Clears the notified state and sets activation to the current second; the
                    // stored pattern drops milliseconds, so isPast already sees that time as past
                    // when refreshList runs.
                    dba.setTaskNotified(id_task, 0);
                    dba.setTaskActivationDate(id_task, TimeManager.addSecondsToNow(0));
                    refreshList();
                    break;
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes only while the fragment is visible, so hint changes before it is added and
        // shown do nothing.
        if(isVisible()){
          refreshList();
        }
    }

    public long get_id() {
        return _id_context;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment takes the saved value, a new one takes the argument; both hold the
        // id given to newInstance.
        if (savedInstanceState == null)
            _id_context = getArguments().getLong("index", -1);
        else
            _id_context = savedInstanceState.getLong("index", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must hold the list that onStart casts to DragSortListView.
        return inflater.inflate(R.layout.warp_main, container, false);
    }

    private DragSortListView lv;

    /**
     * After adapter.move reorders its rows, every row's position is written back as its task's
     * priority, and refreshList then reloads from the database in that order.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
        	adapter.notifyDataSetChanged();
            adapter.move(from, to);
            int[] pos = adapter.getPositions();
            long[] ids = adapter.getIds();
            for (int i=0; i<pos.length; i++) {
                dba.updateTaskPriority(ids[i], pos[i]);
            }
            refreshList();
        }
    };

    /**
     * Deletes each id in the adapter's removed collection, then refreshList replaces the adapter
     * with one built from the database.
     */
    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            adapter.remove(which);
            for (int i=0; i<adapter.getRemoved().size(); i++) {
                dba.deleteTask(adapter.getRemoved().elementAt(i));
            }
            refreshList();
        }
    };

    /**
     * Above w = 0.8 the speed is row count / 0.001, so 50 rows give 50000; at or below it the
     * speed is 10 * w, so w = 0.5 gives 5.
     */
    private DragSortListView.DragScrollProfile ssProfile =
        new DragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float w, long t) {
            if (w > 0.8f) {
                // Traverse all views in a millisecond
                return ((float) adapter.getCount()) / 0.001f;
            } else {
                return 10.0f * w;
            }
        }
    };

    /**
     * While false, onCreateOptionsMenu switches off the dragging that onStart enabled.
     */
    private boolean edit = false;
    private boolean advanced = true;

    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return true;
    }

    /**
     * setEditable uses lv, so this must run after onStart has assigned it.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        setEditable(edit);

        super.onCreateOptionsMenu(menu, inflater);
    }

    void setEditable(boolean yes) {
        lv.setDragEnabled(yes);
    }

    /**
     * Gives OnItemClicked callers the same behaviour as onListItemClick and the long-click dialog;
     * the two add callbacks do nothing.
     */
    private OnItemClicked oic = new OnItemClicked() {

        @Override
        public void onItemLongClicked(int index) {
            showDialogButtonClick((int)_ids_task[index]);
        }

        @Override
        public void onItemClicked(int position) {
            Intent i = new Intent(getActivity(), ShowTaskActivity.class);
            i.putExtra("_ids_rules", _ids_task);
            i.putExtra("index", position);
            i.putExtra("id_context", _id_context);// -1: all, else: specified context
            startActivity(i);
        }

        @Override
        public void onAddClicked(int extra_position) {}

        @Override
        public void onAddLongClicked(int extra_position) {}

    };
}
