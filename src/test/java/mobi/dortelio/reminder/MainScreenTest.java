/*
 * Covers MainActivity's launch behaviour: the first-run mode question and the tabs each answer
 * gives, list navigation, the events screen, the favorite home tab, quick taps on the home icon
 * and removal of demo data. Tests that skip answeredMode(true) see the first-run dialog, answer it
 * with a dialog button, then start the intent MainActivity restarts itself with. Saved choices are
 * read back from the default SharedPreferences.
 */
package mobi.dortelio.reminder;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends ReminderTestBase {

	@Test
	public void firstRunEasyShowsAllTasksWithTheDemoTask() {
		MainActivity first = start(MainActivity.class, launcher()).get();
		// On a first run the easy-mode question is shown. The positive button picks easy mode, and
		// MainActivity then starts itself again.
		assertEquals(app.getString(R.string.easy_mode), shadowOf(dialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent restart = nextStarted(first);
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

		MainActivity main = start(MainActivity.class, restart).get();
		// Easy mode shows a single All tasks tab holding the one demo task.
		assertEquals("All tasks", tabs(main));
		assertEquals(1, page(main, 0).getListAdapter().getCount());
		assertEquals(app.getString(R.string.time_activated_task), page(main, 0).getListAdapter().getItem(0));
	}

	@Test
	public void firstRunAdvancedShowsContextTabs() {
		MainActivity first = start(MainActivity.class, launcher()).get();
		// The negative button picks advanced mode: Contexts, All tasks and a demo context tab
		// whose page lists two tasks.
		answer(DialogInterface.BUTTON_NEGATIVE);
		MainActivity main = start(MainActivity.class, nextStarted(first)).get();
		assertEquals("Contexts|All tasks|" + app.getString(R.string.first_run), tabs(main));
		assertTrue(page(main, 2).getListAdapter().getCount() == 2);
	}

	/**
	 * Depth-first search of the view tree for the first Spinner, which reaches the action bar's
	 * navigation list. Returns null when there is none.
	 */
	static Spinner spinner(View v) {
		if (v instanceof Spinner)
			return (Spinner) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Spinner s = spinner(((ViewGroup) v).getChildAt(i));
				if (s != null)
					return s;
			}
		return null;
	}

	@Test
	public void advancedListStyleUsesListNavigationAndStartsTheService() {
		answeredMode(true);
		// The List style swaps tabs for a drop-down with the same entries: Contexts, All tasks,
		// then each context.
		prefs("style", "List");
		db().insertContext("Home");
		MainActivity main = start(MainActivity.class, launcher()).get();
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, main.getSupportActionBar().getNavigationMode());
		Spinner list = spinner(main.getWindow().getDecorView());
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(i == 0 ? "" : "|").append(list.getAdapter().getItem(i));
		assertEquals("Contexts|All tasks|Home", s.toString());
		// Opening the main screen here also starts ReminderService.
		assertEquals(ReminderService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void seeEventsListsTheLastEventsNewestFirst() {
		answeredMode(true);
		db().insertEvent("first", "", "", "");
		db().insertEvent("second", "", "", "");
		MainActivity main = start(MainActivity.class, launcher()).get();
		clickMenu(main, R.id.see_events);
		EventsActivity events = start(EventsActivity.class, nextStarted(main)).get();
		assertEquals(2, events.getListAdapter().getCount());
		// Events are listed newest first, so "second" is at position 0.
		assertEquals("second", events.getListAdapter().getItem(0));
		assertEquals("first", events.getListAdapter().getItem(1));
	}

	@Test
	public void setAsHomeThenFavoriteGoesBackToThatTab() {
		answeredMode(true);
		db().insertContext("Home");
		MainActivity main = start(MainActivity.class, launcher()).get();
		// Tab 2 is Home, after Contexts and All tasks. set_as_home saves that tab's name under the
		// home preference.
		main.getSupportActionBar().getTabAt(2).select();
		clickMenu(main, R.id.set_as_home);
		assertEquals("Home", PreferenceManager.getDefaultSharedPreferences(app).getString("home", null));
		main.getSupportActionBar().getTabAt(0).select();
		// favorite goes back to the saved tab, moving both the pager and the action bar selection
		// to index 2.
		clickMenu(main, R.id.favorite);
		assertEquals(2, main.mViewPager.getCurrentItem());
		assertEquals(2, main.getSupportActionBar().getSelectedNavigationIndex());
	}

	/** Taps the action bar's home icon (clickMenu does not reach android.R.id.home). */
	static void tapHome(MainActivity main) {
		View icon = main.getWindow().getDecorView().findViewById(android.R.id.home);
		((View) icon.getParent().getParent()).performClick();
		idle();
	}

	@Test
	public void threeQuickHomeTapsToggleTheMode() {
		answeredMode(true);
		MainActivity main = start(MainActivity.class, launcher()).get();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		tapHome(main);
		// Taps come 300 ms apart. After the second tap advanced reads true, and after the third it
		// reads false with MainActivity restarted.
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		tapHome(main);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("advanced", false));
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		tapHome(main);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("advanced", true));
		assertEquals(MainActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void clearDemoDataDeletesTheDemoRows() {
		MainActivity first = start(MainActivity.class, launcher()).get();
		answer(DialogInterface.BUTTON_NEGATIVE);
		MainActivity main = start(MainActivity.class, nextStarted(first)).get();
		// The item is added by title only, so its id is Menu.NONE (0).
		clickMenu(main, 0);
		// The advanced first run holds only demo rows, so clearing leaves no tasks or contexts.
		// The cleaned flag is then set and the screen restarts.
		assertEquals(0, db().getTasks().getCount());
		assertEquals(0, db().getContexts().getCount());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("cleaned", false));
		assertEquals(MainActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}
}
