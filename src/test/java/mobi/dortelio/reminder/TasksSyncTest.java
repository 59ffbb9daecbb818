/*
 * Runs the Google Tasks sign-in and sync against a local TasksServer. The server's URL goes into
 * the tasks_root_url preference, and the server starts with one list holding two tasks, while the
 * device has one com.google account. loginAndSync walks through the account picker and the first
 * sync. sync clicks the sync item again and waits, because the sync finishes off the main thread
 * and ends by starting a new MainActivity, which the test then builds. table and state read the
 * database through the adapter's private db field, so a failed sync can be compared row by row
 * with the state before it.
 */
package mobi.dortelio.reminder;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.actionbarsherlock.view.MenuItem;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import googletasks.TasksServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google Tasks sign-in and sync against the in-memory Tasks server. */
public class TasksSyncTest extends ReminderTestBase {

	TasksServer server = new TasksServer();
	String list, milkUid, bobUid;

	@Before
	public void setUpServer() throws Exception {
		// Set before the app starts, so every Tasks request goes to the local server.
		prefs("tasks_root_url", server.start());
		list = server.addList("Work");
		milkUid = server.addTask(list, "Buy milk", "2 litres");
		bobUid = server.addTask(list, "Call Bob", "");
		// The account type matches the one the account picker is asked to offer.
		shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
		answeredMode(true);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Logs in through the account picker, then downloads; returns the restarted screen. */
	MainActivity loginAndSync() throws Exception {
		MainActivity main = start(MainActivity.class,
				launcher()).get();
		clickMenu(main, R.id.upd_tasks);
		// The first click, with no account chosen yet, shows a progress dialog and opens the
		// account picker with request code 2.
		assertTrue(dialog() instanceof ProgressDialog && dialog().isShowing());
		Intent picker = nextStarted(main);
		assertEquals(2, shadowOf(main).getNextStartedActivityForResult().requestCode);
		// filterEquals compares action, data, type, class and categories but not extras, so this
		// checks the picker intent matches the framework's own.
		assertTrue(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" },
				true, null, null, null, null).filterEquals(picker));
		// The chosen account's name comes back as the picker's result. The dialog then closes and
		// the menu item switches to the sync title.
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
		idle();
		assertFalse(dialog().isShowing());
		assertEquals("Synchronize Tasks",
				((MenuItem) field(MainActivity.class, "upd").get(main)).getTitle().toString());
		return sync(main);
	}

	/** Clicks "Synchronize Tasks" and starts the screen the finished sync restarts. */
	MainActivity sync(MainActivity main) throws Exception {
		clickMenu(main, R.id.upd_tasks);
		final Intent[] restart = new Intent[1];
		// The one-element array lets the lambda keep the intent it finds; polling ends when the
		// sync starts a new screen or 10 s pass.
		waitFor(() -> (restart[0] = nextStarted(main)) != null);
		idle();
		assertFalse(dialog().isShowing());
		return start(MainActivity.class, restart[0]).get();
	}

	String table(String sql) throws Exception {
		// Raw SQL on the adapter's own SQLiteDatabase. Columns are joined by commas and each row
		// ends with a semicolon, so rows (1, a) and (2, b) give "1,a;2,b;".
		Cursor c = ((SQLiteDatabase) field(DBAdapter.class, "db").get(db())).rawQuery(sql, null);
		StringBuilder s = new StringBuilder();
		while (c.moveToNext())
			for (int i = 0; i < c.getColumnCount(); i++)
				s.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
		c.close();
		return s.toString();
	}

	/** Gives a task on the server a due time, as another Tasks client may. */
	@SuppressWarnings("unchecked")
	void due(String uid, String due) throws Exception {
		((Map<String, Map<String, JsonObject>>) field(TasksServer.class, "tasks").get(server))
				.get(list).get(uid).addProperty("due", due);
	}

	String state() throws Exception {
		// The gtasks rows and each rule's id and name, in a fixed order, so two snapshots compare
		// as plain strings.
		return table("select * from gtasks order by _id") + table("select _id, name from rules");
	}

	@Test
	public void loginDownloadUploadAndServerSideDelete() throws Exception {
		MainActivity main = loginAndSync();
		// The server list becomes a context, and each server task becomes a rule found by its uid.
		long context = db().getContextIdByUid(list);
		assertEquals("Work", db().getContextName(context));
		long milk = db().getTaskIdByUid(milkUid), bob = db().getTaskIdByUid(bobUid);
		assertEquals("Buy milk", db().getTaskName(milk));
		assertEquals("2 litres", db().getTaskObj(milk).memo);
		assertEquals("Call Bob", db().getTaskName(bob));

		// Due times in UTC and with an offset, downloaded on a device not set to UTC.
		due(milkUid, "2024-05-01T10:00:00.000+02:00");
		due(bobUid, "2024-05-01T10:00:00.000Z");
		TimeZone zone = TimeZone.getDefault();
		// The device runs at GMT+05:00. The offset time equals 08:00 UTC and the Z time 10:00 UTC,
		// so the stored dates must follow the instant, formatted by TimeManager, and not the clock
		// text.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		try {
			main = sync(main);
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals(TimeManager.formatDateTime(Date.from(Instant.parse("2024-05-01T08:00:00Z"))),
				db().getTaskObj(milk).date);
		assertEquals(TimeManager.formatDateTime(Date.from(Instant.parse("2024-05-01T10:00:00Z"))),
				db().getTaskObj(bob).date);

		// A new task in the list's context, an edited task and a deleted one are all sent on the
		// next sync. The server then holds only the edited and the new title.
		long rent = db().insertTask("Pay rent", "", "");
		db().insertAssociation(rent, context);
		db().updateTask(milk, "Buy oat milk", "1 litre", "", "");
		db().deleteTask(bob);
		main = sync(main);
		assertEquals(Arrays.asList("Buy oat milk", "Pay rent"), server.taskTitles(list));
		String rentUid = db().getUidByTaskId(rent);
		assertNotNull(rentUid);
		// The deleted task's uid mapping is removed as well.
		assertNull(db().getUidByTaskId(bob));

		// A task removed on the server is deleted locally by the next sync, and the other task
		// stays.
		assertTrue(server.removeTask(list, rentUid));
		sync(main);
		assertNull(db().getTaskName(rent));
		assertEquals("Buy oat milk", db().getTaskName(milk));
	}

	@Test
	public void serverDownClosesTheDialogAndWritesNothing() throws Exception {
		MainActivity main = loginAndSync();
		long rent = db().insertTask("Pay rent", "", "");
		db().insertAssociation(rent, db().getContextIdByUid(list));
		String before = state();
		// With the server stopped the sync fails. The dialog still closes, the tables match the
		// snapshot, and the semaphore has its single permit back.
		server.stop();
		clickMenu(main, R.id.upd_tasks);
		waitFor(() -> !dialog().isShowing());
		assertEquals(before, state());
		assertEquals(1, DBAdapter.sem.availablePermits());
	}
}
