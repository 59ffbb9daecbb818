/*
 * Shows one tab and one ShowTaskFragment page for each task id passed in the launching intent,
 * starting at the requested index. onCreate clears all notifications, drops ids whose tasks no
 * longer exist and can mark the rest as notified. It then builds the pager and tabs from the same
 * _ids_task array the adapter reads. Tab selection and page swipes are mirrored through
 * onTabSelected and the page-change listener, so the pager and the action bar stay on the same
 * position.
 */
package mobi.dortelio.reminder;

import android.app.NotificationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Shows a set of tasks, one ShowTaskFragment per tab
 */

public class ShowTaskActivity extends PomeloFragmentActivity implements
		ActionBar.TabListener {

	/**
	 * Each screen keeps its own ids, which its pager adapter reads, so a later screen leaves them
	 * alone.
	 */
	private long[] _ids_task;
	private    String context_name;
	private    long   id_context;
	private    int    index;
	/**
	 * Moves both the tab and the pager, so it must run after the adapter is set and the tabs are
	 * added.
	 */
	void gotoTab(int position){
		getSupportActionBar().setSelectedNavigationItem(position);
		mViewPager.setCurrentItem(position);
	}
	
	AppSectionsPagerAdapter mAppSectionsPagerAdapter;
	ViewPager mViewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main);
		
		NotificationManager notificationManager = 
	    		(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    notificationManager.cancelAll();


		_ids_task      = getIntent().getLongArrayExtra("_ids_rules");
		context_name   = getIntent().getStringExtra("context_name");
		id_context     = getIntent().getLongExtra("id_context", -1);
		index          = getIntent().getIntExtra("index", 0);
		
		// filter out tasks that have been deleted
		int cnt = 0;
		// Surviving ids are copied in order into existing, then trimmed to length cnt; for
		// example, ids {4, 7, 9} with 7 deleted become {4, 9}.
		long existing[] = new long[_ids_task.length];
		for (int i=0; i<_ids_task.length; i++) {
			if (dba.getTaskExists(_ids_task[i])){
				existing[cnt]=_ids_task[i];
				cnt++;
			}
		}
		_ids_task = new long[cnt];
		for (int i=0; i<_ids_task.length; i++) _ids_task[i] = existing[i];
		
		// With nothing left the activity finishes before any view setup, so the adapter is never
		// built on an empty array.
		if (_ids_task.length == 0) { 
			finish(); // no task left to show
			return;
		}
		
		// The requested index can point past the filtered array once tasks are removed; for
		// example, index 2 with two survivors restarts at tab 0.
		if (index >= _ids_task.length) {
			index = 0;
		}
		
		boolean set_notified = getIntent().getBooleanExtra("set_notified", false);
		
		if (set_notified && _ids_task != null ){
			for (int i=0; i<_ids_task.length; ++i) {
				// Only surviving tasks are marked, and only when the intent carries set_notified
				// true.
				dba.setTaskNotified(_ids_task[i], Constants.NOTIFIED);
			}
		}


		mViewPager = (ViewPager) findViewById(R.id.pager);

		mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(
				getSupportFragmentManager());

		// home button closes this activity
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayHomeAsUpEnabled(true);

		
		mViewPager.setAdapter(mAppSectionsPagerAdapter);

		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						actionBar.setSelectedNavigationItem(position);
					}
				});

		// Tabs are added in _ids_task order, so tab i and pager page i show the same task.
		for (int i = 0; i < _ids_task.length; i++) {
			actionBar.addTab(actionBar.newTab()
					.setText(dba.getTaskName(_ids_task[i]))
					.setTabListener(this));
		}
		
		// The title changes only when the intent carries a context id of 0 or more; the default -1
		// keeps the current title.
		if (id_context >= 0 ){
			actionBar.setTitle(dba.getContextName(id_context));
		}

		gotoTab(index);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		mViewPager.getCurrentItem();
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

		public AppSectionsPagerAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public ShowTaskFragment getItem(int i) {
			// one fragment per task
			return ShowTaskFragment.newInstance(_ids_task[i]);
		}

		@Override
		public int getCount() {
			return _ids_task.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "Section " + (position + 1);
		}
	}

}
