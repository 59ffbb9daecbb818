/*
 * Each test subclass gets a fresh application with CalendarProvider and ContactsProvider
 * registered under the calendar and contacts authorities before every test. After every test, the
 * static fields that outlive a Robolectric run are put back to their starting values. The helpers
 * drive the app the way a user does: clickMenu, answer and choose act on a menu or the latest
 * dialog and then drain the main looper with idle. start builds an activity from the intent an
 * earlier screen fired, as read by nextStarted. Data is set up through db, prefs, answeredMode and
 * contact, and waitFor polls for work done off the main thread.
 */
package mobi.dortelio.reminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import devicestubs.CalendarProvider;
import devicestubs.ContactsProvider;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test on a fresh app: registers the device stand-ins, and afterwards resets the static
 * state the app keeps between screens (the shared database adapters, their lock, MainActivity's
 * tabs) and stops the reminder service's endless timer thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReminderTestBase {

	protected Application app;

	@Before
	public void setUpDevice() {
		app = RuntimeEnvironment.getApplication();
		// Registered before any activity starts, so the app's calendar and contact queries resolve
		// to these providers.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	@After
	public void resetStatics() throws Exception {
		// Both DBHelper adapters are static and survive the test, so each one is closed and set to
		// null through reflection. Without this, the next test could be handed an adapter opened
		// under the previous test's application.
		for (String name : new String[] { "instance", "instance_ro" }) {
			DBAdapter dba = (DBAdapter) field(DBHelper.class, name).get(null);
			if (dba != null)
				dba.close();
			field(DBHelper.class, name).set(null, null);
		}
		// The timer thread dies at its next database call once it is woken.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-")) {
				// Interrupting wakes the timer thread if it is sleeping. join waits up to 10 s so
				// the thread has ended before the semaphore and other statics below are replaced.
				t.interrupt();
				t.join(10000);
			}
		// A new single-permit semaphore, so a permit left taken by this test cannot block the next
		// one.
		DBAdapter.sem = new Semaphore(1);
		// Both are static on MainActivity: the tab ids are emptied and the advanced flag goes back
		// to true.
		MainActivity.ids_context.clear();
		field(MainActivity.class, "advanced").set(null, true);
	}

	/**
	 * Looks up a declared field, private ones included, and makes it accessible; callers pass null
	 * to get and set for static fields.
	 */
	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Intent launcher() {
		// The package's launch intent, used to start MainActivity as the home screen would.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** The list fragment at that position of the main screen's pager. */
	static ListFragment page(MainActivity main, int position) {
		// The tag is the one FragmentPagerAdapter gives each page, built from the pager's view id
		// and the position. The result is null if that page was never created.
		return (ListFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	/** The main screen's tab titles, joined by "|". */
	static String tabs(MainActivity main) {
		ActionBar bar = main.getSupportActionBar();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < bar.getTabCount(); i++)
			s.append(i == 0 ? "" : "|").append(bar.getTabAt(i).getText());
		return s.toString();
	}

	DBAdapter db() {
		return DBHelper.get(app);
	}

	/**
	 * Only Boolean and String values are handled; anything else fails the String cast. commit
	 * writes at once, so the value is there when the next screen reads it.
	 */
	void prefs(String key, Object value) {
		android.content.SharedPreferences.Editor e =
				android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit();
		if (value instanceof Boolean)
			e.putBoolean(key, (Boolean) value);
		else
			e.putString(key, (String) value);
		e.commit();
	}

	/** A returning user: the first-run question was answered in the given mode. */
	void answeredMode(boolean advanced) {
		// Together these flags make the main screen skip the first-run and mode questions. The
		// events table is created here because created_events_table says it already exists.
		prefs("first_run", false);
		prefs("asked4mode", true);
		prefs("advanced", advanced);
		prefs("created_events_table", true);
		db().createEventsTable();
	}

	static void idle() {
		// Runs everything queued on the main looper, so posted UI work is done before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a menu item as the user does, through the window's options panel. */
	static void clickMenu(Activity activity, int id) {
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		idle();
	}

	static AlertDialog dialog() {
		// answer and choose act on whichever AlertDialog was shown last, so the dialog must be
		// opened first.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks a button (AlertDialog.BUTTON_*) of the latest dialog. */
	static void answer(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** Clicks an item of the latest list dialog. */
	static void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	static Intent nextStarted(Activity activity) {
		// Returns the next intent the activity started and consumes it, or null when there is none
		// left.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Starts the activity the intent names, as Android would. */
	static <T extends Activity> ActivityController<T> start(Class<T> c, Intent intent) {
		// setup runs create, start, postCreate, resume and visible; idle then drains whatever
		// those steps posted.
		ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
		idle();
		return controller;
	}

	long contact(String name, String number) {
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		// The provider returns the new row's URI, and the contact id is its last path segment.
		return Long.parseLong(app.getContentResolver()
				.insert(ContactsContract.Contacts.CONTENT_URI, v).getLastPathSegment());
	}

	/** Waits for work the app does on its own threads. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// 200 rounds of 50 ms make up the 10 s in the failure message. Each round idles the main
		// looper first, so results that worker threads post back are delivered before the
		// condition is checked.
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		fail("condition not reached in 10 s");
	}
}
