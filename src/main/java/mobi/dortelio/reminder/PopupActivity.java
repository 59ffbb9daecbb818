/*
 * Shows a popup that can appear over the lock screen and lists the tasks whose ids arrive in the
 * "_ids_rules" intent extra. From there the user applies one spinner action to the checked tasks
 * or snoozes all of them. onCreate cancels notifications, disables the keyguard, sets window
 * flags, optionally plays a ringtone on a background thread, then calls refreshList to build the
 * adapter. The OK handler writes the chosen action to the database for checked rows, shrinks
 * _ids_rules to the unchecked ones and rebuilds the list, finishing once none remain. dates and
 * active_from are filled by refreshList and read by index in the OK handler, so they must stay
 * aligned with _ids_rules.
 */
package mobi.dortelio.reminder;

import android.app.KeyguardManager;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import mobi.dortelio.reminder.PomeloListActivity.OnItemClicked;

public class PopupActivity extends ListActivity {

	/**
	 * Ids of the tasks currently listed; index i is row i of the adapter and entry i of dates and
	 * active_from. After OK it is replaced by the subset left unchecked.
	 */
	private long[] _ids_rules;
	private Spinner sp;
	private DBAdapter dba;

	private IconListAdapter adapter;
	private int cnt = 0;
		/**
		 * Each task's stored date and active-from strings, filled per row in refreshList; the
		 * month and next-day actions shift these values rather than the current time.
		 */
		private String dates[];
		private String active_from[];

	/**
	 * Keyguard lock taken in onCreate; onDestroy re-enables it, so the lock screen comes back when
	 * the popup goes away.
	 */
	KeyguardManager.KeyguardLock kl;
	SharedPreferences shp;
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// reenable keyguard
		kl.reenableKeyguard();
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		shp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// cancel notifications
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has posted, not only those for the tasks
		// listed here.
		nm.cancelAll();
		
		// set the layout view
		setContentView(R.layout.layout_popup);
		
		this.setTitleColor(Color.BLACK);
		
		// disable keyguard
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// disableKeyguard lets the popup be used without unlocking the device; the string is only
		// a tag for the lock.
		kl = km.newKeyguardLock("My_App");
		kl.disableKeyguard();
		
		WindowManager.LayoutParams winParams = getWindow().getAttributes();
		// These flags let the window show above the lock screen and wake the display when the
		// popup opens.
		winParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		winParams.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		getWindow().setAttributes(winParams);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From API 11, touching outside the window does not finish the activity, so it closes
			// only through its buttons or back.
			setFinishOnTouchOutside(false);
		}
		
		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// The spinner position indexes array_sp_postpone, and the integer there picks the
				// action: 0 done, positive means minutes from now, -1 never, -2 delete, -3 one
				// month, -4 twelve months, -5 next day not yet past. Any other value changes
				// nothing, and since unchecked stays 0 the popup then finishes.
				int[] values= getResources().getIntArray(R.array.array_sp_postpone);
				int val = values[sp.getSelectedItemPosition()];
				
				int unchecked = 0;
				if (val == 0) {
					// done
					for (int i=0; i<_ids_rules.length; i++) {
						// Every branch has the same shape: unchecked rows are only counted,
						// checked rows are updated. Here "done" just resets the notified state to
						// 0.
						if (adapter.isChecked(i) == false)
							unchecked++;
						else
							dba.setTaskNotified(_ids_rules[i], 0);
					}
				} else if (val>0) {
					// postpone minutes from now
					String date = TimeManager.addMinutesToNow(val);
					// The target time is computed once, so all checked tasks get the same one; for
					// val 15 both the date and the activation date become now plus 15 minutes.
					for (int i=0; i<_ids_rules.length; i++) {
						if (adapter.isChecked(i) == false)
							unchecked++;
						else {
							dba.setTaskActivationDate(_ids_rules[i], date);
							dba.setTaskDate(_ids_rules[i], date);
							dba.setTaskNotified(_ids_rules[i], 0);
						}
					}
				} else if (val==-1) {
					// never
					for (int i=0; i<_ids_rules.length; i++) {
						// "Never" marks the task as NOTIFIED and leaves its dates as they are.
						if (adapter.isChecked(i) == false)
							unchecked++;
						else
							dba.setTaskNotified(_ids_rules[i], Constants.NOTIFIED);
					}
				} else if (val==-2) {
					// delete
					for (int i=0; i<_ids_rules.length; i++) {
						if (adapter.isChecked(i) == false)
							unchecked++;
						else
							dba.deleteTask(_ids_rules[i]);
					}
				} else if (val==-3) {
					// 1 month
					for (int i=0; i<_ids_rules.length; i++) {
						if (adapter.isChecked(i) == false)
							unchecked++;
						else {
							// Month steps shift each task's own active-from and date, so the gap
							// between them is kept.
							dba.setTaskActivationDate(_ids_rules[i], TimeManager.addMonths(active_from[i], 1));
							dba.setTaskDate(_ids_rules[i], TimeManager.addMonths(dates[i], 1));
							dba.setTaskNotified(_ids_rules[i], 0);
						}
					}
				} else if (val==-4) {
					// 12 months
					for (int i=0; i<_ids_rules.length; i++) {
						if (adapter.isChecked(i) == false)
							unchecked++;
						else {
							dba.setTaskActivationDate(_ids_rules[i], TimeManager.addMonths(active_from[i], 12));
							dba.setTaskDate(_ids_rules[i], TimeManager.addMonths(dates[i], 12));
							dba.setTaskNotified(_ids_rules[i], 0);
						}
					}
				} else if (val==-5) {
					// next day not yet past
					for (int i=0; i<_ids_rules.length; i++) {
						if (adapter.isChecked(i) == false)
							unchecked++;
						else {
							// Adds whole days to active-from until the result is not past. With
							// active-from at 09:00 three days ago and the time now 10:00 today, it
							// ends at 09:00 tomorrow; at 08:00 today it would stop at 09:00 today.
							String date = TimeManager.addHours(active_from[i], 24);
							while (TimeManager.isPast(date))
								date = TimeManager.addHours(date, 24);
							dba.setTaskActivationDate(_ids_rules[i], date);
							dba.setTaskDate(_ids_rules[i], date);
							dba.setTaskNotified(_ids_rules[i], 0);
						}
					}
				}
				
				// The loop runs over the old adapter, whose checkbox flags still line up with the
				// old _ids_rules. For rows [A, B, C] with only B unchecked, _ids_rules becomes
				// [B], and refreshList shows B checked again.
				if (unchecked > 0) {
					long[] tmp = new long[unchecked];
					
					int j = 0;
					for (int i=0; i<adapter.getItemCount(); i++)
						if (adapter.isChecked(i) == false) {
							tmp[j] = _ids_rules[i];
							j++;
						}
					
					_ids_rules = tmp;
					
					refreshList();
				} else {
					// Every row was handled, so the popup closes.
					finish();
				}
			}
		});
		
		Button snooze = (Button) findViewById(R.id.snooze);
		snooze.setOnClickListener(new View.OnClickListener() {
			
			// Snooze ignores the checkboxes and marks every listed task SNOOZED_WAITING; here the
			// interval is used only for the toast text.
			@Override
			public void onClick(View v) {
				// snooze notifications
				for (int i=0; i<_ids_rules.length; i++) {
					// snooze repetitions
					dba.setTaskNotified(_ids_rules[i], Constants.SNOOZED_WAITING);
				}
				
				// get snooze interval
				// The preference is in seconds, with a default of 300, and is raised to a
				// floor of 30.
				int snooze_interval = Integer.parseInt(shp.getString("snooze_interval", "300"));
				if (snooze_interval < 30) // at least 30 seconds between notifications
					snooze_interval = 30;
				
				// get time in minutes or seconds
				String time = "";
				// Values under 60 are shown in seconds, others as whole minutes with the remainder
				// dropped: 90 shows "1 m". A preference that is not a number makes parseInt throw.
				if (snooze_interval < 60)
					time += snooze_interval + "s";
				else
					time = (snooze_interval/60) + " m";
				
				Toast.makeText(PopupActivity.this, "Snoozed " + time, Toast.LENGTH_SHORT).show();
				
				finish();
			}
		});
		
		sp = (Spinner) findViewById(R.id.postpone);
		// The selection is read only when OK is pressed, so nothing happens on change.
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		dba = DBHelper.get(getApplicationContext());

		_ids_rules = getIntent().getLongArrayExtra("_ids_rules");
		// The "postpone" extra sets the initial spinner position, defaulting to the first entry.
		int ppone = getIntent().getIntExtra("postpone", 0);
		sp.setSelection(ppone);

		Bundle bundle = getIntent().getExtras();
		// The sound is the default notification sound unless the keyRingTone preference holds
		// another URI string. It plays on its own thread, and every exception is swallowed, so a
		// failed ringtone does not stop the popup.
		if (bundle.getBoolean("alarm", false)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// default sound
						Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						
						String s = shp.getString("keyRingTone", "default ringtone");
						if (!s.equalsIgnoreCase("default ringtone"))
							notification = Uri.parse(s);					
						Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
						r.play();
						
						Thread.sleep(1000);
					} catch (Exception e) {
					}					
				}
			}).start();
		}
		
		refreshList();
	}
	
	/**
	 * Rebuilds the per-row arrays and a new adapter from the database for the current _ids_rules.
	 * Every task that is found starts checked, so OK with no changes acts on all of them.
	 */
	void refreshList() {
		String names[]; names = new String[_ids_rules.length];
		String subitems[]; subitems = new String[_ids_rules.length];
		String img[]; img = new String[_ids_rules.length];
		dates = new String[_ids_rules.length];
		active_from = new String[_ids_rules.length];
		boolean[] selected = new boolean[_ids_rules.length];
		
		for (int i=0; i<_ids_rules.length; i++) {
			Cursor c = dba.getTask(_ids_rules[i]);
			// A task missing from the database, for example one deleted after the intent was sent,
			// gives an empty cursor; its row keeps null text and an unchecked box.
			c.moveToFirst();
			if (c.getCount() > 0) {
				names[i] = c.getString(DBAdapter._KEY_TASK_NAME);
				subitems[i] = dba.getContextsStringByTaskId(_ids_rules[i]);
				img[i] = c.getString(DBAdapter._KEY_TASK_ICON);
				dates[i] = c.getString(DBAdapter._KEY_TASK_DATE);
				active_from[i] = c.getString(DBAdapter._KEY_TASK_ACTIVE_FROM);
				selected[i] = true;
			}
			c.close();
		}
		
		adapter = new IconListAdapter(this, names, subitems, img);
		adapter.setShowCheckBox(true);
		adapter.manageClick(getListView());
		adapter.setCheckBoxValues(selected);
		adapter.disableCheckBoxClick();
		adapter.setItemClickedListener(new OnItemClicked() {
			@Override
			public void onAddClicked(int extra_position) {}
			@Override
			public void onAddLongClicked(int extra_position) {}
			
			@Override
			public void onItemClicked(int position) {
				// show the selected task
				Intent intent = new Intent(getApplication(), ShowTaskActivity.class);
				// Tapping a row opens ShowTaskActivity with the whole id list and the tapped
				// index.
				intent.putExtra("_ids_rules", _ids_rules);
				intent.putExtra("index", position);
				startActivity(intent);
			}

			@Override
			public void onItemLongClicked(int position) {
				
			}
		});
		
		getListView().setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		// Back only shows the task_disabled toast and closes; no task state is written.
		Toast.makeText(this, R.string.task_disabled, Toast.LENGTH_SHORT).show();		
		super.onBackPressed();
	}
}
