/*
 * Opens SettingsActivity from the main screen's settings menu, then checks its export, import and
 * clear items by the toast each shows and by what the database holds afterwards. It also checks
 * that the billing item opens a screen with a set text and picture. settings keeps the main screen
 * in a field, because the import test must pause and resume it to reach the reloaded list.
 */
package mobi.dortelio.reminder;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings with the database export, import and clear, and the about screen. */
public class SettingsTest extends ReminderTestBase {

	ActivityController<MainActivity> main;

	/**
	 * The user is a returning advanced-mode user. The settings screen is started from the intent
	 * MainActivity fires for the settings menu item.
	 */
	SettingsActivity settings() {
		answeredMode(true);
		main = start(MainActivity.class,
				launcher());
		clickMenu(main.get(), R.id.settings);
		return start(SettingsActivity.class, nextStarted(main.get())).get();
	}

	void assertToast(int text) {
		assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Closes the cursor once it has been counted, so no cursor is left open by an assertion.
	 */
	static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void exportedDatabaseIsImportedBack() {
		db().insertTask("Kept", "");
		SettingsActivity s = settings();
		assertNotNull(s.findPreference("style"));
		clickMenu(s, R.id.export_db);
		assertToast(R.string.export_successfull);
		// The export is expected to leave its copy at this path under external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Pomelo/Reminder/reminder.db").exists());

		// Added after the export, so a working import must drop this task again.
		db().insertTask("Added", "");
		clickMenu(s, R.id.import_db);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertToast(R.string.import_successfull);
		// Pausing and resuming the old main screen makes it start a new MainActivity, taken from
		// nextStarted, which reads the imported database.
		main.pause().resume();
		MainActivity restarted = start(MainActivity.class, nextStarted(main.get())).get();
		ListAdapter all = page(restarted, 1).getListAdapter();
		// Page 1 lists all tasks; only the exported task is left.
		assertEquals(1, all.getCount());
		assertEquals("Kept", all.getItem(0));
	}

	@Test
	public void importWithoutCopyFailsAndClearEmptiesTheDatabase() {
		db().insertContext("Home");
		db().insertTask("Milk", "");
		SettingsActivity s = settings();
		// No export ran in this test, so there is no copy to import: the error toast shows and the
		// task is still stored.
		clickMenu(s, R.id.import_db);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertToast(R.string.import_error);
		assertEquals(1, count(db().getTasks()));

		clickMenu(s, R.id.clear_db);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Clearing removes both the tasks and the contexts inserted at the start.
		assertEquals(0, count(db().getTasks()));
		assertEquals(0, count(db().getContexts()));
	}

	@Test
	public void aboutScreenShowsAuthorAndPicture() {
		SettingsActivity s = settings();
		clickMenu(s, R.id.billing);
		Intent about = nextStarted(s);
		mobi.dortelio.reminder.billing.MainActivity screen =
				start(mobi.dortelio.reminder.billing.MainActivity.class, about).get();
		assertEquals(app.getString(R.string.the_pomelo_reminder_written_by_danilo_tardioli),
				((TextView) screen.findViewById(R.id.textView1)).getText().toString());
		ImageView picture = (ImageView) screen.findViewById(R.id.iw);
		assertEquals(R.drawable.pomelo, shadowOf(picture.getDrawable()).getCreatedFromResId());
	}
}
