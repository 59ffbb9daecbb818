package mobi.dortelio.reminder;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends ReminderTestBase {

	Intent launcher() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	String tabs(MainActivity main) {
		ActionBar bar = main.getSupportActionBar();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < bar.getTabCount(); i++)
			s.append(i == 0 ? "" : "|").append(bar.getTabAt(i).getText());
		return s.toString();
	}

	static ListAdapter page(MainActivity main, int position) {
		ListFragment f = (ListFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
		return f.getListAdapter();
	}

	@Test
	public void firstRunEasyShowsAllTasksWithTheDemoTask() {
		MainActivity first = start(MainActivity.class, launcher()).get();
		assertEquals(app.getString(R.string.easy_mode), org.robolectric.Shadows.shadowOf(dialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent restart = nextStarted(first);
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

		MainActivity main = start(MainActivity.class, restart).get();
		assertEquals("All tasks", tabs(main));
		assertEquals(1, page(main, 0).getCount());
		assertEquals(app.getString(R.string.time_activated_task), page(main, 0).getItem(0));
	}

	@Test
	public void firstRunAdvancedShowsContextTabs() {
		MainActivity first = start(MainActivity.class, launcher()).get();
		answer(DialogInterface.BUTTON_NEGATIVE);
		MainActivity main = start(MainActivity.class, nextStarted(first)).get();
		assertEquals("Contexts|All tasks|" + app.getString(R.string.first_run), tabs(main));
		assertTrue(page(main, 2).getCount() == 2);
	}
}
