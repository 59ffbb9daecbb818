/*
 * Builds its list from the fixed ICONS array, so a row's position indexes straight back into that
 * array when the OnItemClicked callback fires. Each row's readable name comes from the drawable's
 * resource entry name, with underscores turned into spaces. The icon column carries the numeric
 * drawable id as text, and that same text is what gets written to the database.
 */
package mobi.dortelio.reminder;

import android.os.Bundle;

/**
 * Lists the app's icons. A pick stores the drawable id as text on the task or context given by
 * the "_id" extra, depending on the "type" extra ("task" or "context"), and closes.
 */
public class ChoseIconActivity extends PomeloListActivity {

	/**
	 * This order is the list order; reordering the array changes which id a given row position
	 * stores.
	 */
	private static final int[] ICONS = { R.drawable.pomelo, R.drawable.pomelo2,
			R.drawable.forest, R.drawable.alarm_clock, R.drawable.finger_pressing_icon,
			R.drawable.contexts, R.drawable.ic_clock, R.drawable.ic_list,
			R.drawable.ic_auto, R.drawable.postpone };

	private long _id;
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 when the extra is missing.
		_id = getIntent().getLongExtra("_id", -1);
		type = getIntent().getStringExtra("type");

		String[] names = new String[ICONS.length];
		String[] icons = new String[ICONS.length];
		for (int i = 0; i < ICONS.length; i++) {
			names[i] = getResources().getResourceEntryName(ICONS[i]).replace('_', ' ');
			icons[i] = "" + ICONS[i];
		}
		IconListAdapter adapter = new IconListAdapter(this, names, null, icons);
		adapter.manageClick(getListView());
		adapter.setItemClickedListener(oic);
		setListAdapter(adapter);
	}

	private OnItemClicked oic = new OnItemClicked() {
		@Override
		public void onItemClicked(int position) {
			// Any type other than "context", including a missing (null) type, updates a task.
			if ("context".equals(type))
				dba.updateContextIcon(_id, "" + ICONS[position]);
			else
				dba.updateTaskIcon(_id, "" + ICONS[position]);
			finish();
		}

		@Override
		public void onItemLongClicked(int position) {
		}

		@Override
		public void onAddClicked(int extra_position) {
		}

		@Override
		public void onAddLongClicked(int extra_position) {
		}
	};
}
