/*
 * Shows reminder contexts and their tasks, either as swipeable action-bar tabs backed by a
 * ViewPager or as an action-bar drop-down list, picked in init from the "advanced" and "style"
 * preferences. onCreate loads preferences and the Google Tasks interface, then init builds the
 * action bar, runs one-time setup steps and starts ReminderService; onResume rebuilds the tabs or
 * list through refreshList only when the database modification stamp has changed. The static
 * ids_context vector maps each tab or list position to a context id and is shared with the pager
 * adapter and the add-task handler, so every rebuild must keep positions aligned. Google Tasks
 * sync runs from do_gtasks, and the listener methods beginTransaction, updateUid, callBack and
 * errorOccurred open, fill, and commit or end one database transaction. Calendar import deletes
 * every calendar-linked task and re-creates tasks from entries whose text or location names an
 * existing context.
 */
package mobi.dortelio.reminder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import ws.pomelo.libtasks.GTasksData;
import ws.pomelo.libtasks.Interface;
import ws.pomelo.libtasks.TasksDataListener;
import ws.pomelo.libtasks.TasksEntry;

public class MainActivity extends PomeloFragmentActivity implements ActionBar.TabListener, FragmentListener, TasksDataListener {

	/**
	 * Fragments built by refreshList in tab order; cleared and refilled on every rebuild.
	 */
	private static Vector<ListFragment> vec_frag = new Vector<ListFragment>();
	/**
	 * One entry per tab or list position: -2 for the contexts tab, -1 for the all-tasks entry,
	 * otherwise the context's database id.
	 */
	public static Vector<Long> ids_context = new Vector<Long>();

	/**
	 * Static so the static nested pager adapter can read it; it decides whether page 0 is the
	 * context list.
	 */
	private static boolean advanced = true;

	private boolean single = false;

	private int currentTab = 0;

	private String home = null;
	private boolean is_onpause = true;
	/**
	 * True means tabs with the ViewPager, false means the drop-down list navigation.
	 */
	boolean sliding = true;

	AppSectionsPagerAdapter mAppSectionsPagerAdapter;
	
	private long last_ctx;
	private long last_trig;
	private long last_task;
	private long last_assoc;
	
	protected String selectedItem = "";
	/**
	 * Count and time of recent home presses, used by fastSwitch to detect a quick triple press.
	 */
	private int home_pushed = 0;
	private long last_home_push_ms = 0;
	private long time = 0;
	private ArrayAdapter<String> fragmentList;
	ViewPager mViewPager;
	/**
	 * Last database modification stamp seen; onResume rebuilds the list whenever the stored stamp
	 * differs from it.
	 */
	String mod_time = "";
	private ActionBar actionBar;
	private MenuItem upd;
	private Interface taskin;
	private ProgressDialog pd;
	private SharedPreferences sp;
	private BroadcastReceiver closeReceiver;

	/**
	 * Returns a constant marker object, so no activity state is carried across configuration
	 * changes through it.
	 */
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        return true;
    }
	
	/**
	 * The layout must be set before init looks up the pager, and sp must be loaded before init
	 * reads preferences from it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_main);

		sp=PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		IconListAdapter.setGlobalIconSize(60);
		
		taskin=new Interface();
		taskin.init(this);

		init();
	}


	
	/**
	 * Non-advanced mode always uses tabs; advanced mode uses tabs only when the "style" value
	 * equals the tabbed label, ignoring case. A missing "style" defaults to that label, so it also
	 * gives tabs.
	 */
	void init() {
		advanced = sp.getBoolean("advanced", false);

		String style = sp.getString("style", getString(R.string.tabbed));
		
		if(advanced) {
			if(style.equalsIgnoreCase(getString(R.string.tabbed)))
				sliding = true;
			else              
				sliding = false;
		}
		else sliding = true; 
		
		
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle("Reminder");

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// Keeps the tab selection in step with swipes; onTabSelected moves the pager the other
		// way.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());
		

		// List mode leaves the pager without an adapter and hides the title behind an empty custom
		// view.
		if (sliding == false) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);


	        RelativeLayout relative = new RelativeLayout(getApplicationContext());
	        actionBar.setCustomView(relative);
	        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		}
		else {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			mViewPager.setAdapter(mAppSectionsPagerAdapter);
		}
			

		// dba must be assigned before any of the database calls below.
		dba=DBHelper.get(getApplicationContext());
		TimeManager.setContext(getApplicationContext());

		// The synched/desynched pair makes import or removal happen once per toggle of show_gc.
		// Turning show_gc on finds synched false, imports, then sets synched true and desynched
		// false; turning it off later finds desynched false and removes calendar tasks once.
		if(sp.getBoolean("show_gc", false)==true) {
			if(sp.getBoolean("synched", false)!=true) {
				syncGCalendar2(true);

				sp.edit().putBoolean("synched", true).commit();
				sp.edit().putBoolean("desynched", false).commit();
			}
		}
		else {
			if(sp.getBoolean("desynched", false)!=true) {
				syncGCalendar2(false);
				sp.edit().putBoolean("desynched", true).commit();
				sp.edit().putBoolean("synched", false).commit();
			}
		}

		// Ends any open database transaction before finishing, so a sync still in progress does
		// not leave the activity closing with a transaction open.
		closeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if(intent.getAction().equals(
						"pomelo.ui.close_main_activity")) {

					if(dba.inTransaction())
						dba.endTransaction();

					finish();                      			
				}
			}
		};
		registerReceiver(closeReceiver, new IntentFilter("pomelo.ui.close_main_activity"));

		// The flags are committed before the dialog is shown, so the restart that follows either
		// button does not ask again. Each button stores the mode, seeds demo data only on a first
		// run, and restarts so init rebuilds in that mode.
		final boolean first_run = sp.getBoolean("first_run", true);
		final boolean asked4mode = sp.getBoolean("asked4mode", false);
		
		if(first_run || !asked4mode) {

			sp.edit().putBoolean("first_run", false).commit();
			sp.edit().putBoolean("asked4mode", true).commit();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.easy_mode)
			.setCancelable(false)
			.setPositiveButton(R.string.easy, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					sp.edit().putBoolean("advanced", false).commit();
					if(first_run) firstRun(false);
					Utils.forceRestartMainActivity(MainActivity.this);
				}
			})
			.setNegativeButton(R.string.advanced, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					sp.edit().putBoolean("advanced", true).commit();
					if(first_run) firstRun(true);
					Utils.forceRestartMainActivity(MainActivity.this);
				}
			})
			.setIcon(R.drawable.pomelo2)
			.setTitle(R.string.mode_choice);

			AlertDialog alert = builder.create();
			alert.show();
		}
		
		if(sp.getBoolean("created_events_table", false) != true) {
			dba.createEventsTable();
			sp.edit().putBoolean("created_events_table", true).commit();
		}
		
		// A missing "version" reads as 200, so an install without one counts as older than 207 and
		// runs setupModifications once before 207 is stored.
		if(sp.getInt("version", 200) < 207) {
			sp.edit().putInt("version", 207).commit();
			dba.setupModifications();
		}
		
		// Started on every init, not only the first.
		Intent intent = new Intent(this, ReminderService.class);
		startService(intent);
	}

	/**
	 * Seeds demo data. In advanced mode it adds a context holding a sample task; in easy mode
	 * context_id stays -1, so the timed task's association uses -1. The stored last_* ids bound
	 * the ranges that the "clear demo data" menu item deletes. The last tab is set to the demo
	 * context's name, and getTabByTitle falls back to tab 0 when no such tab exists.
	 */
	public void firstRun(boolean advanced) {
		long context_id = -1;
		if(advanced) {

			context_id = dba.insertContext(getString(R.string.first_run));
			dba.updateContextIcon(context_id, "" + R.drawable.forest);

			long id_task = dba.insertTask(getString(R.string.touch_here), getString(R.string.this_is_a_task_)
					+ getString(R.string._you_can_add_one_in_the_previous_screen_touching_button_)
					+ getString(R.string._or_touch_the_pencil_up_here_to_edit_it_)
					+ getString(R.string._you_can_also_edit_or_delete_a_task_long_pressing_it_in_the_task_list));
			dba.updateTaskIcon(id_task, "" + R.drawable.finger_pressing_icon);

			dba.insertAssociation(id_task, context_id);
		}

		// Due one minute from now, so the time trigger fires soon after setup.
		String date = TimeManager.addMinutesToNow(1);
		long id_task = dba.insertTask(getString(R.string.time_activated_task), getString(R.string.the_trigger_of_this_task_is_uniquely_the_time_), date);
		dba.updateTaskIcon(id_task, "" + R.drawable.alarm_clock);
		dba.updateTaskNotifMethods(id_task, 1, 0, 0, 1, 1, 3, 1);

		sp.edit().putLong("last_task", id_task).commit();
		sp.edit().putLong("last_ctx", context_id).commit();

		sp.edit().putLong("last_assoc", dba.insertAssociation(id_task, context_id)).commit();
		
		Utils.setLastTab(this, getString(R.string.first_run));
	}

	/**
	 * Collects the calendar ids of all calendar-linked tasks first and closes the cursor, then
	 * deletes each of those tasks with its associations. With add false only this removal happens.
	 * With add true entries are re-imported: the calendar named "pomelo" (any case) only when
	 * sync_pomelo is set, every other calendar only when sync_all is set.
	 */
	public void syncGCalendar2(boolean add) {
		Vector<Integer> vec = new Vector<Integer>();

		Cursor c = dba.getGCTasks();
		c.moveToFirst();
		for(int i=0; i < c.getCount(); i++) {
			vec.add(c.getInt(DBAdapter._KEY_TASK_ID_GCALENDAR));
			c.moveToNext();
		}
		c.close();

		int i=0;

		for(i=0; i < vec.size(); i++) {
			long id_task = dba.getTaskIdByGCId(vec.elementAt(i));
			dba.deleteTask(id_task);
			dba.deleteAssociationByTaskId(id_task);
		}

		if(add) {
			CalendarHelper ch = new CalendarHelper(this);
			Vector<CalendarHelper.CalendarInfo> cals = ch.ListCalendars();
			for(int j=0; j<cals.size(); j++) {

				if(cals.elementAt(j).name.equalsIgnoreCase("pomelo")) {
					if(sp.getBoolean("sync_pomelo", false) == true)
						update(ch, cals.elementAt(j).cal_id, add, true);
				}
				else {
					if(sp.getBoolean("sync_all", false) == true)
						update(ch, cals.elementAt(j).cal_id, add, false);
				}
				
			}

		}
	}
	
	void update(CalendarHelper ch, int cal_id, boolean add, boolean pomelo) {
		Vector<CalendarHelper.CalendarEntryInfo> tasks = ch.ListAllCalendarEntries(cal_id);
		for(int j=0; j<tasks.size(); j++) {
			int id_context = -1;

			if(TimeManager.isPast(tasks.elementAt(j).dtbegin) == true || tasks.elementAt(j).text==null)
				continue;

			long id_task = dba.getTaskIdByGCId(tasks.elementAt(j)._id);
			String date = TimeManager.AddMinutes(-1440, tasks.elementAt(j).dtbegin);

			Cursor c1 = dba.getContexts();
			c1.moveToFirst(); 

			if(pomelo) {
				for(int k=0; k<c1.getCount(); k++) {
					String context_name = c1.getString(DBAdapter._KEY_CONTEXT_NAME);
					if(tasks.elementAt(j).text.toLowerCase().contains("@" + context_name.toLowerCase().trim())) {
						id_context = c1.getInt(DBAdapter._KEY_CONTEXT_ID);
						tasks.elementAt(j).text = tasks.elementAt(j).text.substring(0, tasks.elementAt(j).text.indexOf("@"));
						break;
					}
					c1.moveToNext();
				}
			}
			else
				for(int k=0; k<c1.getCount(); k++) {
					String context_name = c1.getString(DBAdapter._KEY_CONTEXT_NAME);
					if(tasks.elementAt(j).evLocation.toLowerCase().contains(context_name.toLowerCase().trim() + "@pomelo")) {
						id_context = c1.getInt(DBAdapter._KEY_CONTEXT_ID);
						break;
					}
					c1.moveToNext();
				}
			c1.close();

			if(id_context == -1) continue;

			// A negative id from getTaskIdByGCId means the entry has no task yet, so it is
			// inserted and linked; otherwise the existing task is updated in place.
			if(add) {
				if(id_task<0) {
					id_task = dba.insertGCTask(tasks.elementAt(j).text, "", tasks.elementAt(j)._id, date);
					dba.insertAssociation(id_task, id_context);
				}
				else {
					dba.updateGCTask(tasks.elementAt(j).text, "", tasks.elementAt(j)._id, date);
				}
			}
			else {
				dba.deleteTask(id_task);
				dba.deleteAssociationByTaskId(id_task);
			}

		}	    		
	}
	
	/**
	 * Maps each calendar to a context of the same name, creating it when adding and deleting it
	 * otherwise. The stored date is the start plus 1440 minutes. vec starts as every linked
	 * calendar id; entries still present are removed from it, and whatever remains is deleted at
	 * the end. Past or textless entries are skipped, so they stay in vec and their tasks are
	 * deleted.
	 */
	public void syncGCalendar(boolean add) {
		Vector<Integer> vec = new Vector<Integer>();

		Cursor c = dba.getGCTasks();
		c.moveToFirst();
		for(int i=0; i < c.getCount(); i++) {
			vec.add(c.getInt(DBAdapter._KEY_TASK_ID_GCALENDAR));
			c.moveToNext();
		}
		c.close();

		CalendarHelper ce = new CalendarHelper(this);
		Vector<CalendarHelper.CalendarInfo> cals = ce.ListCalendars();

		int i=0;
		for(i=0; i<cals.size(); i++) {
			Vector<CalendarHelper.CalendarEntryInfo> tasks = ce.ListAllCalendarEntries(cals.elementAt(i).cal_id);

			long id_context = dba.getContextId(cals.elementAt(i).name);
			if(add) {
				if(id_context < 0)
					id_context = dba.insertGCContext(cals.elementAt(i).name);
			}
			else dba.deleteContext(id_context);

			for(int j=0; j<tasks.size(); j++) {

				if(TimeManager.isPast(tasks.elementAt(j).dtbegin) == true || tasks.elementAt(j).text==null)
					continue;

				long id_task = dba.getTaskIdByGCId(tasks.elementAt(j)._id);
				String date = TimeManager.addMinutes(TimeManager.formatDateTimeConvert(tasks.elementAt(j).dtbegin), 1440);

				if(add) {
					if(id_task<0) {
						id_task = dba.insertGCTask(tasks.elementAt(j).text, "", tasks.elementAt(j)._id, date);
						dba.insertAssociation(id_task, id_context);
					}
					else {
						int id = tasks.elementAt(j)._id;
						// id autoboxes to Integer, so removeElement removes by value rather than
						// by index.
						vec.removeElement(id);
						dba.updateGCTask(tasks.elementAt(j).text, "", id, date);
					}
				}
				else {
					dba.deleteTask(id_task);
					dba.deleteAssociationByTaskId(id_task);
				}

			}	    		
		}

		for(i=0; i < vec.size(); i++) {
			long id_task = dba.getTaskIdByGCId(vec.elementAt(i));
			dba.deleteTask(id_task);
			dba.deleteAssociationByTaskId(id_task);
		}
	}

	/**
	 * The restart check runs before any refresh. The list is rebuilt only when the modification
	 * stamp moved. A "shortcut_tab" extra then selects a tab by title or a list entry by name,
	 * after refreshList has restored the remembered tab.
	 */
	public void onResume() {
		super.onResume();

		Utils.restartMainActivityIfRequested(this);

		
		if(!mod_time.equals(dba.getModTime())) {
			
			mod_time = dba.getModTime();
			mAppSectionsPagerAdapter.notifyDataSetChanged();
			refreshList();
		
			String s = getIntent().getStringExtra("shortcut_tab");
			if(s != null) {
				if(sliding)
					gotoTab(getTabByTitle(s));
				else setNavigationItemByName(s);
			}

			is_onpause = false;
		}
	}

	/**
	 * Clears and rebuilds ids_context and vec_frag together so positions stay aligned. List mode
	 * puts "contexts" at 0 and "all tasks" at 1, both with id -1, then the visible contexts in
	 * priority order from position 2; the arrays are sized count+2 for those two fixed entries.
	 */
	void refreshList() {

		ids_context.clear();
		vec_frag.clear();
		
		Cursor c = dba.getVisibleContextsOrderedByPriority();
		c.moveToFirst();
		int i;

		if (sliding == false) {
			Vector<String> list = new Vector<String>();
			String[] iconList = new String[c.getCount() + 2];
			String[] subtext = new String[c.getCount() + 2];

			list.add(getString(R.string.contexts));
			ids_context.add((long) -1);
			iconList[0] = "" + R.drawable.contexts;
			subtext[0] = "";

			list.add(getString(R.string.all_tasks));
			ids_context.add((long) -1);
			iconList[1] = "" + R.drawable.contexts;
			subtext[1] = "";

			for(i=0; i<c.getCount(); i++) {

				long _id_places = c.getInt(DBAdapter._KEY_CONTEXT_ID);
				ids_context.add(_id_places);

				String name = c.getString(DBAdapter._KEY_CONTEXT_NAME);
				list.add(name);

				String icon = c.getString(DBAdapter._KEY_CONTEXT_ICON);
				iconList[i+2] = icon;
				subtext[i+2] = "";

				c.moveToNext();
			}

			long[] idsArray = new long[ids_context.size()];
			for(i = 0; i < idsArray.length; i++) idsArray[i] = ids_context.elementAt(i);

			String[] namesArray = new String[list.size()];
			for(i = 0; i < namesArray.length; i++) namesArray[i] = list.elementAt(i);

			fragmentList = new ArrayAdapter<String>(this, R.layout.sherlock_spinner_dropdown_item, namesArray);
			actionBar.setListNavigationCallbacks(fragmentList, new ActionBar.OnNavigationListener() {
				@Override
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					selectedItem = list.elementAt(itemPosition);
					if (itemPosition == 0) {
						getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ContextListFragment()).commit();
					}
					else {
						getSupportFragmentManager().beginTransaction().replace(android.R.id.content, TaskListFragment.newInstance(ids_context.elementAt(itemPosition))).commit();
					}
					return false;
				}
			});

			
			// Restores the tab remembered by onPause; without one it falls back to the "home"
			// preference.
			String last_tab = Utils.getLastTab(getApplicationContext());
			if(last_tab!=null) {setNavigationItemByName(last_tab);}
			else {
				home = sp.getString("home", null);
				setNavigationItemByName(home);
			}
		}
		
		else {
			// Tab mode. Suppose advanced mode has visible contexts with ids 3 and 7: ids_context
			// becomes [-2, -1, 3, 7], and the pager shows context 3 on page 2. In easy mode only
			// [-1] is built.
			actionBar.removeAllTabs();

			if (advanced) {
				ContextListFragment clf = new ContextListFragment();
				ids_context.add((long) -2);
				vec_frag.add(clf);
				actionBar.addTab(actionBar.newTab().setText(R.string.contexts).setTabListener(this));
			}

			TaskListFragment tlf = TaskListFragment.newInstance(-1);
			ids_context.add((long) -1);
			actionBar.addTab(actionBar.newTab().setText(R.string.all_tasks).setTabListener(this));
			vec_frag.add(tlf);


			if(advanced) {
				boolean show_empty = sp.getBoolean("show_empty", true);        

				for(i=0; i<c.getCount(); i++) {

					long _id_places = c.getInt(DBAdapter._KEY_CONTEXT_ID);
					// When show_empty is off, contexts with no tasks get no tab and no ids_context
					// entry, so positions stay aligned.
					if(show_empty == false)
						if(dba.getNumberOfTasksByContextId(_id_places) == 0) {
							c.moveToNext();
							continue;
						}

					String name = c.getString(DBAdapter._KEY_CONTEXT_NAME);

					tlf = TaskListFragment.newInstance(_id_places);
					ids_context.add(_id_places);
					vec_frag.add(tlf);

					actionBar.addTab(actionBar.newTab().setText(name).setTabListener(this));
					c.moveToNext();
				}
			}
			c.close();

			// The adapter receives the same vector, so its page count follows ids_context.
			mAppSectionsPagerAdapter.putIds(ids_context);

			if(sliding) actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			
			String last_tab = Utils.getLastTab(getApplicationContext());
			if(last_tab!=null) currentTab = getTabByTitle(last_tab);
			else {
				home = sp.getString("home", null);
				currentTab = getTabByTitle(home);
			}
			gotoTab(currentTab);
		}
		c.close();
	}

	/**
	 * Matches ignoring case and returns 0 when no tab matches, including a null title, since
	 * equalsIgnoreCase(null) is false.
	 */
	int getTabByTitle(String title) {

		for(int i=0; i<actionBar.getTabCount(); i++) {
			String tab_name = (String) actionBar.getTabAt(i).getText();
			if(tab_name.equalsIgnoreCase(title)) return i;
		}
		return 0;
	}

	/**
	 * Easy mode hides all the advanced items, including calendar and tasks sync, overriding the
	 * show_gc setting made above.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		menu.findItem(R.id.update_gcalendar).setVisible(sp.getBoolean("show_gc", false));

		if(advanced == false) {
			menu.findItem(R.id.favorite).setVisible(false);
			menu.findItem(R.id.set_as_home).setVisible(false);
			menu.findItem(R.id.see_events).setVisible(false);
			menu.findItem(R.id.set_visibility).setVisible(false);
			menu.findItem(R.id.update_gcalendar).setVisible(false);
			menu.findItem(R.id.upd_tasks).setVisible(false);
		}
		return true;
	}

	/**
	 * Nothing is inflated when single is true. The sync item's title shows whether an account has
	 * been chosen, and "clear demo data" is offered until it has been used once.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		if(!single) {
			getSupportMenuInflater().inflate(R.menu.menu_main, menu);
			
			upd = menu.findItem(R.id.upd_tasks);
			upd.setVisible(sp.getBoolean("show_gtasks", true));
			
			if(sp.getBoolean("account_selected", false)==true)
				upd.setTitle("Synchronize Tasks");
			else upd.setTitle("Login Tasks");
			
			if(sp.getBoolean("cleaned", false)!=true) {
				menu.add(R.string.clear_demo_data)
				.setIcon(R.drawable.ic_delete)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int i;
						// Deletes every id from 1 up to each stored last id; with last_task 2,
						// tasks 1 and 2 go. A missing preference reads as 0, so its loop does
						// nothing.
						for(i=1; i<=sp.getLong("last_task", 0); i++) dba.deleteTask(i);
						for(i=1; i<=sp.getLong("last_ctx", 0); i++) dba.deleteContext(i);
						for(i=1; i<=sp.getLong("last_trig", 0); i++) dba.deleteTrigger(i);
						for(i=1; i<=sp.getLong("last_assoc", 0); i++) dba.deleteAssociation(i);
						sp.edit().putBoolean("cleaned", true).commit();
						Utils.forceRestartMainActivity(MainActivity.this);
						return false;
					}
				});
			}
		}
		return true;
	}


	protected void onStart() {
		super.onStart();
	}

	/**
	 * Presses less than 500 ms apart raise the count; a slower press resets it. At presses t,
	 * t+300 and t+600 the count becomes 0, 1, 2, and at 2 the advanced flag is flipped and the
	 * activity restarts in the other mode.
	 */
	void fastSwitch() {
		time = SystemClock.uptimeMillis();
		if(time - last_home_push_ms < 500)
			home_pushed++;

		else home_pushed = 0;

		last_home_push_ms = time;

		if(home_pushed == 2) {
			sp.edit().putBoolean("advanced", sp.getBoolean("advanced", false) ? false : true).commit();
			home_pushed = 0;

			Utils.forceRestartMainActivity(MainActivity.this);	                  			
		}
	}

	/**
	 * Every case falls through to the superclass after handling the item.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		currentTab = mViewPager.getCurrentItem();
		
		switch (item.getItemId()) {

		case android.R.id.home: {

			actionBar.setSelectedNavigationItem(0);
			mViewPager.setCurrentItem(0);
			
			TutorialHelper.homeButton(this);

			fastSwitch();

			break;
		}

		case R.id.add_context: {
			Intent intent = new Intent(getBaseContext(), AddContextActivity.class);
			intent.putExtra("_id", -1l);
			startActivity(intent);

			break;
		}
		case R.id.add_task: {

			// Proceeds only when the tutorial helper returns true. In advanced mode position 0 is
			// the context list, so adding there creates a context. Any position above 0 passes
			// that position's ids_context entry as id_place.
			if(TutorialHelper.addTaskButton(this)) {
				int id;
				if(sliding) id = mViewPager.getCurrentItem();
				else id = actionBar.getSelectedNavigationIndex();

				if(id == 0 && advanced) {
					Intent intent = new Intent(getBaseContext(), AddContextActivity.class);
					intent.putExtra("_id", -1l);
					startActivity(intent);
					break;
				}

				Intent intent = new Intent(getBaseContext(), AddTaskActivity.class);
				intent.putExtra("_id", -1l);
				if(id > 0) intent.putExtra("id_place", ids_context.elementAt(id));
				startActivity(intent);
			}

			break;
		}
		case R.id.set_as_home: {

			// Home is stored as a tab title or list label, so the favorite action and refreshList
			// find it again by name.
			if(sliding)
				home = (String) actionBar.getTabAt(mViewPager.getCurrentItem()).getText();
			else home = fragmentList.getItem(actionBar.getSelectedNavigationIndex());
			sp.edit().putString("home", home).commit();
			
			break;
		}
		case R.id.favorite: {
			
			TutorialHelper.favoriteButton(this);
			
			home = sp.getString("home", null);

			if(sliding) {
				int pos = getTabByTitle(home);
				actionBar.setSelectedNavigationItem(pos);
				mViewPager.setCurrentItem(pos);
			}
			else {
				setNavigationItemByName(home);
			}

			break;
		}
		case R.id.see_events: {
			Intent intent = new Intent(getBaseContext(), EventsActivity.class);
			startActivity(intent);

			break;
		}
		case R.id.set_visibility: {
			Intent intent = new Intent(getBaseContext(), SetVisibilityActivity.class);
			startActivity(intent);

			break;
		}
		case R.id.update_gcalendar: {

			syncGCalendar2(true);
			Utils.forceRestartMainActivity(MainActivity.this);

			break;
		}
		case R.id.upd_tasks: {
			// Non-cancelable; callBack, errorOccurred and accountSelected dismiss it.
			pd=ProgressDialog.show(this, "Synchronizing Tasks", "Please wait...", true, false);

			do_gtasks();

			break;
		}
		case R.id.settings: {
			Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
			startActivity(intent);
		}
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Selects the first entry that matches ignoring case; with no match or a null name the
	 * selection is left unchanged.
	 */
	void setNavigationItemByName(String s) {
		for(int i=0; i<fragmentList.getCount(); i++) {
			if(fragmentList.getItem(i).equalsIgnoreCase(s)) {
				actionBar.setSelectedNavigationItem(i);
				break;
			}
		}
	}
	
	/**
	 * Moves both the action bar and the pager so the two stay on the same position.
	 */
	void gotoTab(int id) {
		actionBar.setSelectedNavigationItem(id);
		mViewPager.setCurrentItem(id);

	}

	/**
	 * The Long elements unbox against the primitive id, so values are compared rather than
	 * references; each matching position is navigated to.
	 */
	public void contextSelected(long id) {
		for(int i=0; i<ids_context.size(); i++) {
			if(ids_context.elementAt(i) == id) gotoTab(i);
		}
	}

	public void contextDeleted() {
		refreshList();
	}

	public void onBackPressed() {

		this.finish();
	}

	/**
	 * Remembers the current tab title or list label so the next refreshList reopens it.
	 */
	public void onPause() {
		super.onPause();
		
		if(sliding) Utils.setLastTab(this, actionBar.getSelectedTab().getText().toString());
		else {
			int id = actionBar.getSelectedNavigationIndex();
			Utils.setLastTab(this, fragmentList.getItem(id));
		}

		is_onpause = true;
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in init.
		unregisterReceiver(closeReceiver);
		super.onDestroy();
	}

	/**
	 * Tab positions equal pager pages because both are built from ids_context.
	 */
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)

	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Forwards every result to the tasks interface as well.
		taskin.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds three upload lists. New tasks are tasks in Google Tasks contexts with no stored uid;
	 * that cursor holds the list uid in column 0, so the task columns are read one place further
	 * on. Rows with status 3 become deletions and rows with status 2 become modifications, the
	 * latter reading the task's current name, memo and date from the database. All three lists go
	 * out in one upload call.
	 */
	void do_gtasks() {
		dba.createGTaskTable();

		List<GTasksData> adding = new ArrayList<GTasksData>();
		Cursor c = dba.getAllTasksOfGTasksContexts();
		int j;
		if(c.getCount() > 0) {
			c.moveToFirst();
			for(j=0; j<c.getCount(); j++) {
				int _KEY_GTASKS_UID = 0;
				long task_id = c.getLong(DBAdapter._KEY_TASK_ID+1);
				String uid = dba.getUidByTaskId(task_id);
				if(uid == null) {
					GTasksData gtd=new GTasksData();
					gtd.setListUid(c.getString(_KEY_GTASKS_UID));
					gtd.setUid(uid);
					gtd.setName(c.getString(DBAdapter._KEY_TASK_NAME+1));
					gtd.setMemo(c.getString(DBAdapter._KEY_TASK_MEMO+1));
					gtd.setDate(c.getString(DBAdapter._KEY_TASK_ACTIVE_FROM+1));
					gtd.setId(task_id);
					adding.add(gtd);
				}
				c.moveToNext();
			}
		}
		c.close();

		List<GTasksData> deleting = new ArrayList<GTasksData>();
		c = dba.getGTasksByStatus(3);
		if(c.getCount() > 0) {
			c.moveToFirst();
			for(j=0; j<c.getCount(); j++) {
				long task_id = c.getLong(2);
				String uid = dba.getUidByTaskId(task_id);
				GTasksData gtd=new GTasksData();
				gtd.setUid(uid);
				gtd.setListUid(c.getString(5));
				deleting.add(gtd);
				c.moveToNext();
			}
		}
		c.close();

		List<GTasksData> modifying = new ArrayList<GTasksData>();
		c = dba.getGTasksByStatus(2);
		if(c.getCount() > 0) {
			c.moveToFirst();
			for(j=0; j<c.getCount(); j++) {
				DBAdapter.ReminderTask t = dba.getTaskObj(c.getLong(2));
				GTasksData gtd=new GTasksData();
				gtd.setListUid(c.getString(5));
				gtd.setUid(c.getString(3));
				gtd.setName(t.name);
				gtd.setMemo(t.memo);
				gtd.setDate(t.date);
				modifying.add(gtd);
				c.moveToNext();
			}
		}
		c.close();

		taskin.upload(adding, modifying, deleting);
	}

	/**
	 * resetGTasks(0) runs before the merge and resetGTasks(1) after it. Lists and task lists are
	 * matched by index i, and each list maps to a context found by uid or created and linked. A
	 * new task is inserted only when its title is not blank; known tasks are updated and marked
	 * with status 1. Null titles and notes become empty strings. The method then deletes tasks
	 * flagged as removed in the cloud, commits and ends the transaction, dismisses the dialog and
	 * restarts.
	 */
	public void callBack(TasksEntry te) {

		dba.resetGTasks(0);
		
		for(int i=0; i<te.getList().size(); i++) {
			String name = te.getList().get(i).getTitle();
			String context_uid = te.getList().get(i).getId();

			long context_id = dba.getContextIdByUid(context_uid);
			if(context_id < 0) {
				context_id = dba.insertContext(name);
				dba.insertGContext(context_id, context_uid);
			}

			List<Task> tl = te.getTasks().elementAt(i);
			if(tl != null)
				for(int k=0; k<tl.size(); k++) {
					String uid = tl.get(k).getId();
					long task_id = dba.getTaskIdByUid(uid);

					DateTime due = tl.get(k).getDue();
					String date = TimeManager.formatDate(due);

					String title; 
					String memo;

					if(tl.get(k).getTitle() == null)
						title = "";
					else title = tl.get(k).getTitle();

					if(tl.get(k).getNotes() == null)
						memo = "";
					else memo = tl.get(k).getNotes();

					if(task_id<0 && title.trim().length() > 0) {
						task_id = dba.insertTask(title, memo, date);
						dba.insertAssociation(task_id, context_id);
						dba.insertGTask(task_id, uid, context_uid);
					}
					else {
						dba.updateTask(task_id, title, memo, date, date);
						dba.updateGTaskStatusByTaskId(task_id, 1);
					}
				}
		}

		List<Long> deleted = dba.getDeletedOnTheCloudTasksId();
		for(int i=0; i<deleted.size(); i++) {
			long id = deleted.get(i);
			dba.deleteTask(id);
			dba.deleteGTaskByTaskId(id);
			dba.deleteAssociationByTaskId(id);
		}
		dba.resetGTasks(1);
		dba.setTransactionSuccessful();
		dba.endTransaction();
		pd.dismiss();
		Utils.forceRestartMainActivity(this);
	}

	/**
	 * Ends the transaction without marking it successful, so nothing from the failed sync is
	 * committed, and dismisses the dialog without restarting.
	 */
	public void errorOccurred(IOException e) {
		if(dba.inTransaction())
			dba.endTransaction();

		pd.dismiss();
	}

	/**
	 * Records the remote uid and list uid for a local task id.
	 */
	public void updateUid(long id, String uid, String listUid) {
		dba.insertGTask(id, uid, listUid);		
	}

	public void beginTransaction() {
		dba.beginTransaction();
	}

	/**
	 * Requires the menu to have been created, since it retitles the sync item held in upd.
	 */
	public void accountSelected() {
		sp.edit().putBoolean("account_selected", true).commit();
		upd.setTitle("Synchronize Tasks");
		pd.dismiss();
	}
	
	/**
	 * Pages are one per ids entry. In advanced mode page 0 is the context list; every other page
	 * shows the tasks of its ids entry.
	 */
	public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {
		
		private Vector<Long> ids = new Vector<Long>();
		
		public AppSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		/**
		 * Stores the given vector itself, so later changes to ids_context show through before the
		 * next refresh.
		 */
		public void putIds(Vector<Long> ids) {
			this.ids = ids;
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int i) {
			Fragment frg;
			if (advanced && i == 0) {
				frg = new ContextListFragment();
			}
			else frg = TaskListFragment.newInstance(ids.elementAt(i));

			return frg;
		}

		@Override
		public int getCount() {
			return ids.size();
		}

		/**
		 * POSITION_NONE makes every page be recreated on notifyDataSetChanged, so pages follow the
		 * rebuilt ids.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/**
		 * Generic one-based titles, so position 0 gives "Section 1".
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			return "Section " + (position + 1);
		}
	}
}
