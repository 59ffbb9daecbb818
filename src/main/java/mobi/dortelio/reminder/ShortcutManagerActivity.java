/*
 * Lets the user pick a shortcut target from a list. The first row stands for no context, and the
 * remaining rows are contexts in the order getContextsOrderedByPriority returns them. The arrays
 * ctx_name, icons and ids share indexes with list positions, so a tapped position reads its label,
 * icon and id directly. The click handler builds a shortcut result that launches AddTaskActivity
 * or MainActivity, depending on the radio button, then returns it with RESULT_OK and finishes.
 */
package mobi.dortelio.reminder;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.Spinner;

public class ShortcutManagerActivity extends ListActivity {
	

	private Spinner sp;
	private RadioButton add_to_context;
	private DBAdapter dba;
	private String[] ctx_name;
	private String[] icons;
	/**
	 * Each array has one slot more than the cursor has rows: index 0 holds the no-context entry
	 * with id -1, and cursor row k lands at index k+1.
	 */
	private long[] ids;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_shortcut);
		
		add_to_context = (RadioButton)findViewById(R.id.rb_addtask);
		
		dba = DBHelper.get(getApplicationContext());
		Cursor c = dba.getContextsOrderedByPriority();
		// The loop advances the cursor once per pass, so it reads exactly getCount rows; with an
		// empty cursor only index 0 is filled.
		c.moveToFirst();
		ctx_name = new String[c.getCount()+1];
		String[] subtitle = new String[c.getCount()+1];
		icons = new String[c.getCount()+1];
		ids = new long[c.getCount()+1];
		
		ctx_name[0] = getString(R.string.no_contexts);
		subtitle[0] = "";
		icons[0] = ""+getResources().getDrawable(R.drawable.pomelo);
		ids[0] = -1L;
		for (int i=0; i<c.getCount(); i++) {
			ctx_name[i+1] = c.getString(DBAdapter._KEY_CONTEXT_NAME);
			subtitle[i+1] = "";
			icons[i+1] = c.getString(DBAdapter._KEY_CONTEXT_ICON);
			ids[i+1] = c.getInt(DBAdapter._KEY_CONTEXT_ID);
			c.moveToNext();
		}
		c.close();
		
		IconListAdapter ad = new IconListAdapter(getApplicationContext(), ctx_name, subtitle, icons);
		getListView().setAdapter(ad);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent.ShortcutIconResource icon;
				if (position==0){
					icon = Intent.ShortcutIconResource.fromContext(ShortcutManagerActivity.this, R.drawable.pomelo);
				} else {
					// Context icons are stored as strings, and one that does not parse as an
					// integer falls back to the default drawable.
					int r_id = R.drawable.pomelo;
					try {
						r_id = Integer.parseInt(icons[position]);
					} catch (Exception e) {}
					icon = Intent.ShortcutIconResource.fromContext(ShortcutManagerActivity.this, r_id);
				}
				
				if (add_to_context.isChecked()) {
					
					Intent intent = new Intent();
					
					Intent launchIntent = new Intent(ShortcutManagerActivity.this, AddTaskActivity.class);
					// For position 0 this passes the id -1.
					launchIntent.putExtra("id_place", ids[position]);
					intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
					if (position==0){
						intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.add_task));
					}
					else {
						intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.add_) + ctx_name[position]);
					}
					intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
					setResult(RESULT_OK, intent);
				} else {
					Intent intent = new Intent();
					
					Intent launchIntent = new Intent(ShortcutManagerActivity.this, MainActivity.class);
					if (position==0){
						intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.show_) + getString(R.string.all_tasks));
						// In show mode the tab to open is named by its displayed text, not by an
						// id: the all-tasks string for the first row, the context name otherwise.
						launchIntent.putExtra("shortcut_tab", getString(R.string.all_tasks));
					}
					else {
						intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.show_) + ctx_name[position]);
						launchIntent.putExtra("shortcut_tab", ctx_name[position]);
					}
					intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
					intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
					setResult(RESULT_OK, intent);
				}
				
				finish();
			}
			
		});
		
		
	}
	

}
