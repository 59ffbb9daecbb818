/*
 * Drives the app's outside entry points: the launcher's create-shortcut flow, a plain-text share,
 * and a command intent from another app. Each test builds the intent an outside caller would send
 * and checks which activity the package manager resolves it to. It then starts that activity and
 * follows the result or the next-started intent into the following screen. Every test first calls
 * answeredMode(true), which the first-run tests in MainScreenTest leave out. What the screens
 * saved is read back through db().
 */
package mobi.dortelio.reminder;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Entries from outside the app: home-screen shortcuts, shared text, other apps. */
public class EntriesTest extends ReminderTestBase {

	/** The activity the intent resolves to, as the launcher or another app would find it. */
	String resolve(Intent intent) {
		// setPackage changes the passed intent itself, so the caller's intent keeps this package
		// afterwards. It also limits matching to the app's own activities.
		return app.getPackageManager().resolveActivity(intent.setPackage(app.getPackageName()), 0)
				.activityInfo.name;
	}

	/** Clicks the list row of a context in the launcher's "create shortcut" screen. */
	Intent shortcut(boolean addTask, int row) {
		// Plays the launcher's part: it sends ACTION_CREATE_SHORTCUT and returns the result intent
		// holding the shortcut name and the intent the shortcut will launch.
		Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		assertEquals(ShortcutManagerActivity.class.getName(), resolve(create));
		ShortcutManagerActivity s = start(ShortcutManagerActivity.class, create).get();
		// The radio group is reached through rb_addtask's parent. Child 1 picks the add-task kind
		// ("Add ...") and child 0 the open-tab kind ("Show ...").
		RadioButton rb = (RadioButton) s.findViewById(R.id.rb_addtask);
		((RadioButton) ((RadioGroup) rb.getParent()).getChildAt(addTask ? 1 : 0)).performClick();
		s.getListView().performItemClick(null, row, 0);
		// A cancelled choice would leave no result intent, so RESULT_OK and finishing are checked
		// before the result is returned.
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertTrue(s.isFinishing());
		return shadowOf(s).getResultIntent();
	}

	/**
	 * Counts the rows and closes the cursor, so a query can be counted in one expression without
	 * leaving it open.
	 */
	static int count(android.database.Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void shortcutAddsTaskInContextOrOpensItsTab() {
		answeredMode(true);
		db().insertContext("work");
		long home = db().insertContext("home");

		// In this test, row 2 is the home context. The launch intent targets AddTaskActivity and
		// carries home's id in id_place, so the editor opens bound to that context.
		Intent add = shortcut(true, 2);
		assertEquals("Add home", add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(AddTaskActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals(home, launch.getLongExtra("id_place", -1));
		AddTaskActivity editor = start(AddTaskActivity.class, launch).get();
		assertNull("no context chooser", nextStarted(editor));
		((TextView) editor.findViewById(R.id.add_name)).setText("Milk");
		clickMenu(editor, R.id.save);
		// Saving must file the task under home, giving exactly one task in that context.
		assertEquals(1, count(db().getTasksByContextIdOrderedByPriority(home)));

		// The show-tab kind carries the context name in shortcut_tab instead of an id.
		// MainActivity then selects that tab, which is pager page 3 here.
		Intent open = shortcut(false, 2);
		assertEquals("Show home", open.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		launch = open.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("home", launch.getStringExtra("shortcut_tab"));
		MainActivity main = start(MainActivity.class, launch).get();
		assertEquals(3, main.mViewPager.getCurrentItem());
		assertEquals("home", main.getSupportActionBar().getSelectedTab().getText());
	}

	@Test
	public void sharedLongTextBecomesTaskNamedByItsStart() {
		answeredMode(true);
		String text = "Remember to call the plumber about the kitchen sink";
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, text);
		assertEquals(AddTaskActivity.class.getName(), resolve(send));
		AddTaskActivity editor = start(AddTaskActivity.class, send).get();
		// A long shared text is cut to its first 20 characters plus "...", giving "Remember to
		// call the...". The whole text goes into the memo.
		assertEquals(text.substring(0, 20) + "...",
				((TextView) editor.findViewById(R.id.add_name)).getText().toString());
		assertEquals(text, ((TextView) editor.findViewById(R.id.add_memo)).getText().toString());

		// With no id_place, the editor starts ChoseContextActivity. Its result is handed back to
		// the editor by hand through receiveResult.
		Intent chooser = nextStarted(editor);
		ChoseContextActivity contexts = start(ChoseContextActivity.class, chooser).get();
		contexts.getListView().performItemClick(null, 1, 0); // "none"
		shadowOf(editor).receiveResult(chooser, shadowOf(contexts).getResultCode(),
				shadowOf(contexts).getResultIntent());
		clickMenu(editor, R.id.save);

		// The chooser intent carries the new task's row id in _id, which is how the saved task is
		// found.
		DBAdapter.ReminderTask t = db().getTaskObj(chooser.getLongExtra("_id", -1));
		assertEquals(text.substring(0, 20) + "...", t.name);
		assertEquals(text, t.memo);
		assertTrue(editor.isFinishing());
	}

	@Test
	public void otherAppAddsTaskAndItOpensInTheEditor() {
		answeredMode(true);
		// The intent has no action or component, only the command extra add_task.
		// InterfaceActivity creates a task and opens it in AddTaskActivity by its _id.
		Intent command = new Intent().putExtra("command", "add_task");
		InterfaceActivity ia = start(InterfaceActivity.class, command).get();
		Intent opened = nextStarted(ia);
		assertEquals(AddTaskActivity.class.getName(), opened.getComponent().getClassName());
		long id = opened.getLongExtra("_id", -1);
		DBAdapter.ReminderTask t = db().getTaskObj(id);
		assertNotNull("task created", t.name);

		AddTaskActivity editor = start(AddTaskActivity.class, opened).get();
		assertEquals(t.name, ((TextView) editor.findViewById(R.id.add_name)).getText().toString());
		// Opening an existing task by _id skips the context chooser.
		assertNull("no context chooser", nextStarted(editor));
		clickMenu(editor, R.id.save); // ends the editor's transaction
	}
}
