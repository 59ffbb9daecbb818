/*
 * Shows every task as a checkable row and, on save, makes the tasks associated with the context id
 * from the intent match the ticks. refreshList reads the tasks from dba, seeds each tick from the
 * stored association or from the previous adapter, and replaces the adapter. The extra add row
 * opens AddTaskActivity for this context, and onResume rebuilds the list on return. Saving walks
 * every adapter row, inserting an association for ticked rows and deleting it for the rest, then
 * closes.
 */
package mobi.dortelio.reminder;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class ChoseTaskActivity extends PomeloListActivity {

	/**
	 * Context id from the intent's "_id" extra, or -1 when the extra is absent; every association
	 * read or written here pairs a task with this id.
	 */
	private long _id;
	/**
	 * Null until the first refreshList; each rebuild reads the old adapter's ticks before
	 * replacing it.
	 */
	private IconListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_chose_context);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		_id = getIntent().getLongExtra("_id", -1);

		refreshList();
	}

	void refreshList(){
		Cursor c = dba.getTasks();
		c.moveToFirst();
		
		String[] names =new String[c.getCount()];
		String[] subtitle =new String[c.getCount()];
		String[] icons =new String[c.getCount()];
		boolean[] checked =new boolean[c.getCount()];
		long[] _ids_tasks = new long[c.getCount()];

		// The cursor advances once per pass from the first row, so the arrays stay in row order;
		// an empty cursor gives zero-length arrays and a list holding only the add row.
		for (int i=0;i<c.getCount();i++){
			_ids_tasks[i] = c.getInt(DBAdapter._KEY_TASK_ID);
			names[i] = c.getString(DBAdapter._KEY_TASK_NAME);
			icons[i] = c.getString(DBAdapter._KEY_TASK_ICON);
			// A new row starts ticked only when the task is already associated with _id.
			checked[i] = dba.associationExists(_ids_tasks[i], _id); 
			// A task already listed keeps the tick the user gave it.
			for (int j=0;adapter!=null&&j<adapter.getSize();j++)
				if (adapter.getId(j)==_ids_tasks[i]) checked[i]=adapter.isChecked(j);
			subtitle[i] = "";
			c.moveToNext();
		}
		c.close();

		adapter  = new IconListAdapter(this, names, subtitle, icons, null, null,  _ids_tasks);
		adapter.setShowCheckBox(true);
		// This extra row is the add button whose clicks reach onAddClicked.
		adapter.addExtraButton(getString(R.string.no_contexts_yet), getString(R.string.use_in_the_menu_to_add_one), R.drawable.ic_plus);
		adapter.setCheckBoxValues(checked);
		adapter.manageClick(getListView());
		adapter.setItemClickedListener(oic);
		getListView().setAdapter(adapter);
	}
	private OnItemClicked oic = new OnItemClicked(){
		@Override
		public void onItemClicked(int index) { }
		public void onItemLongClicked(int index) { }
		@Override
		public void onAddClicked(int index) {
			Intent i = new Intent(getApplicationContext(), AddTaskActivity.class);
			i.putExtra("_id", -1);
			i.putExtra("nested", true);
			// The new task screen gets this context as id_place; on return onResume lists the new
			// task.
			i.putExtra("id_place", _id);
			startActivity(i);
		}
		@Override
		public void onAddLongClicked(int index) { }
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_save_only, menu);
		return true;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Rebuilding on every resume makes a task created through the add button appear on return;
		// the ticks made before it stay.
		// onCreate also builds the list, so the first display queries twice.
		refreshList();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			this.finish();
			break;

		case R.id.save:
			// Every row calls insert or delete, whether or not its tick changed, so afterwards the
			// associations for this context equal the ticks shown.
			for (int i=0;i<adapter.getSize();i++){
				if (adapter.isChecked(i))
					dba.insertAssociation(adapter.getId(i), _id);
				else
					dba.deleteAssociation(adapter.getId(i), _id);
			} 
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
