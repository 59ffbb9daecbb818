/*
 * Lists the visible contexts in priority order in a drag-sortable list and passes a tapped
 * context's id to the host activity through FragmentListener. refreshList rebuilds the adapter and
 * the parallel _ids_context array from dba on each resume and after each drop or removal. A drop
 * writes every row's new position back as its context priority. A long press offers edit, add task
 * or delete; a confirmed delete restarts the main activity on the contexts tab. dba is fetched in
 * onActivityCreated and the list listeners are attached in onStart, so both must run before any
 * drag.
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

public class ContextListFragment extends SherlockListFragment {

	private DBAdapter dba;
	private IconListAdapter adapter;
	/**
	 * Context ids in row order, replaced by each refreshList; click and long-click index it by
	 * list position.
	 */
	private long[] _ids_context;
	private boolean edit;

	private DragSortListView lv;

	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			adapter.notifyDataSetChanged();
			adapter.move(from, to);
			// get new ids order
			int[] pos = adapter.getPositions();
			long[] ids = adapter.getIds();
			// update them all
			for (int i=0;i<pos.length;i++){
				dba.updateContextPriority(ids[i], pos[i]);
			}
			// Rereads the order from the database, so the rows shown match the priorities just
			// written.
			refreshList();
		}
	};

	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			adapter.remove(which);
			// Deletes every id the adapter has collected as removed, not only the row at which.
			for (int i=0;i<adapter.getRemoved().size();i++)
				dba.deleteContext(adapter.getRemoved().elementAt(i));
			refreshList();
		}
	};

	private DragSortListView.DragScrollProfile ssProfile =
			new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			// Up to 0.8 the speed is 10 times w, so 0.5 gives 5; above it the speed is the row
			// count divided by 0.001, so 20 rows give 20000.
			if (w > 0.8f) {
				// Traverse all views in a millisecond
				return ((float) adapter.getCount()) / 0.001f;
			} else {
				return 10.0f * w;
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) { 
		super.onActivityCreated(savedInstanceState);
		dba = DBHelper.get( getActivity().getApplicationContext());
	}
	@Override
	public void onStart() {
		super.onStart(); 
		// The layout must provide a DragSortListView as the list or this cast fails. Sorting
		// starts on; removal stays off, as the layout's list leaves it.
		lv = (DragSortListView) getListView();
		lv.setDropListener(onDrop);
		lv.setRemoveListener(onRemove);
		lv.setDragScrollProfile(ssProfile);
		lv.setDragEnabled(true);
	}

	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The cast fails unless the host activity implements FragmentListener.
		final FragmentListener fl = (FragmentListener) getActivity();
		fl.contextSelected(_ids_context[position]);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshList();
	}

	private void refreshList() {
		Cursor c = dba.getVisibleContextsOrderedByPriority();
		c.moveToFirst();

		String[] names =new String[c.getCount()];
		String[] subtext =new String[c.getCount()];
		String[] icon =new String[c.getCount()];
		String[] ntasks =new String[c.getCount()];
		_ids_context = new long[c.getCount()];
		int[] pos = new int[c.getCount()];
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Both preferences default to true; when one is off, the matching array entries stay null.
		boolean show_ntasks=sp.getBoolean("show_ntasks", true);
		boolean show_triggers = sp.getBoolean("show_triggers", true);
		for (int i=0;i<names.length;i++){
			names[i] = c.getString(DBAdapter._KEY_CONTEXT_NAME);
			icon[i] = c.getString(DBAdapter._KEY_CONTEXT_ICON);
			pos[i] = c.getInt(DBAdapter._KEY_CONTEXT_PRIORITY);
			_ids_context[i] = c.getLong(DBAdapter._KEY_CONTEXT_ID);
			if (show_triggers)
				subtext[i] = dba.getTriggersStringByContextId(_ids_context[i]);
			if (show_ntasks){
				int nt = dba.getNumberOfTasksByContextId(_ids_context[i]);
				// A count of 0 shows the no_tasks text, 1 shows "1 " plus one_task, and 3 shows "3
				// " plus tasks.
				if (nt==0)
					ntasks[i] = ""+getActivity().getString(R.string.no_tasks);
				else if (nt==1)
					ntasks[i] = ""+nt+" "+getActivity().getString(R.string.one_task);
				else
					ntasks[i] = ""+nt+" "+getActivity().getString(R.string.tasks);
			}
			c.moveToNext();
		}
		c.close();

		adapter  = new IconListAdapter(getActivity(), names,subtext, icon, ntasks, pos, _ids_context);
		setListAdapter(adapter);

		// Set again on each refresh; the listener reads _ids_context when pressed, so it sees the
		// latest rows.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int index, long id) {
				// Passes the row's context id, not the row index.
				showDialogButtonClick((int) _ids_context[index]);
				return true;
			}
		});
	}

	private void showDialogButtonClick(final long id_context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.chose_action);
		// The order of these choices fixes the which values 0, 1 and 2 handled below.
		final CharSequence[] choiceList = { getString(R.string.edit),getString(R.string.add_task), getString(R.string.delete) };
		builder.setItems(choiceList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					Intent i = new Intent(getActivity(), AddContextActivity.class);
					i.putExtra("_id", id_context);
					i.putExtra("editing", true);
					startActivity(i);
					break;
				case 1:
					i = new Intent(getActivity(), AddTaskActivity.class);
					i.putExtra("id_place", id_context);
					startActivity(i);
					break;
				case 2:
					new BooleanQuestion(getActivity(), new BooleanAnswer() {
						// On yes, the context is deleted, the contexts tab is stored as the last
						// tab and the main activity is restarted.
						@Override void yes() {
							dba.deleteContext(id_context);
							Utils.setLastTab(getActivity(), getActivity().getString(R.string.contexts));
							Utils.forceRestartMainActivity(getActivity());
						}
					});
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		}

		// Returns true for every item, so no menu event passes on from here.
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	void setEditable(boolean yes){
		// lv is assigned in onStart, so calling this earlier fails on null.
		lv.setDragEnabled(yes);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.warp_main, container, false);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Refreshes only while the fragment is visible and is being hidden from the user.
		if (isVisible() && !isVisibleToUser)
			refreshList();
	}
}
