/*
 * Drives the context screens end to end through ReminderTestBase. Each test seeds the database
 * through db(), starts activities from the intents the previous screen fired, and taps list rows,
 * menu items and dialog buttons. It then checks rows and links in the database rather than only
 * the views. The helpers here wrap ListActivity rows: click performs an item click and then calls
 * idle, tick toggles the checkbox of a freshly built row view, and names and column read a cursor
 * and close it.
 */
package mobi.dortelio.reminder;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.ListFragment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing, adding, listing, hiding and linking contexts. */
public class ContextScreensTest extends ReminderTestBase {

	ActivityController<MainActivity> main() {
		return start(MainActivity.class, launcher());
	}

	static ListView list(Activity a) {
		return ((ListActivity) a).getListView();
	}

	static void click(Activity a, int position) {
		// performItemClick needs no row view; the adapter position and id 0 are enough for the
		// list's item listener.
		list(a).performItemClick(null, position, 0);
		idle();
	}

	/** Toggles the checkbox of list row position, as a tap on it does. */
	static void tick(Activity a, int... positions) {
		ListView lv = list(a);
		// getView with a null convertView builds a new row from the adapter, so the click goes
		// through the checkbox's listener into the adapter's state rather than through a view on
		// screen.
		for (int p : positions)
			lv.getAdapter().getView(p, null, lv).findViewById(R.id.selected).performClick();
	}

	static void name(Activity a, String name) {
		((TextView) a.findViewById(R.id.add_name)).setText(name);
	}


	/**
	 * Consumes and closes the cursor; names are joined with commas, with no separator before the
	 * first.
	 */
	String names(Cursor c) {
		StringBuilder s = new StringBuilder();
		while (c.moveToNext())
			s.append(s.length() == 0 ? "" : ",").append(c.getString(DBAdapter._KEY_CONTEXT_NAME));
		c.close();
		return s.toString();
	}

	String column(Cursor c, int column) {
		// Reads only the first row, and closes the cursor afterwards.
		c.moveToFirst();
		String v = c.getString(column);
		c.close();
		return v;
	}

	long task(String name) {
		// insertEmptyTask followed by updateTask with an empty second argument yields a named task
		// under the returned id.
		long id = db().insertEmptyTask();
		db().updateTask(id, name, "");
		return id;
	}

	// Advanced: checked contexts and a new (nested) context are linked to the task.
	@Test
	public void advancedChooserLinksCheckedAndNewContexts() {
		answeredMode(true);
		long home = db().insertContext("Home"), work = db().insertContext("Work");
		ActivityController<AddTaskActivity> screen = start(AddTaskActivity.class,
				new Intent(app, AddTaskActivity.class).putExtra("_id", -1L));
		AddTaskActivity add = screen.get();
		// Starting AddTaskActivity with _id -1 fires the chooser at once; the chooser intent's _id
		// is the new task's id, used below for the link checks.
		Intent chooser = nextStarted(add);
		long task = chooser.getLongExtra("_id", -1);

		ChoseContextActivity c = start(ChoseContextActivity.class, chooser).get();
		// 4 + 2 counts the rows placed before the contexts plus the two contexts; ticking row 5
		// links Work, as the final asserts show.
		assertEquals(4 + 2, list(c).getAdapter().getCount());
		tick(c, 5);
		clickMenu(c, R.id.save);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());

		c = start(ChoseContextActivity.class, chooser).get();
		// Row 0 opens AddContextActivity for a new context; saving "Shop" there also links it to
		// the task.
		click(c, 0);
		Intent nested = nextStarted(c);
		AddContextActivity ac = start(AddContextActivity.class, nested).get();
		name(ac, "Shop");
		clickMenu(ac, R.id.save);
		long shop = db().getContextId("Shop");

		// "Edit" on a linked context, then back: the context and its link stay.
		screen.pause().resume();
		// The list is read only after the task screen has been paused and resumed, as it is on
		// returning from the chooser.
		ListView linked = list(add);
		linked.getOnItemLongClickListener().onItemLongClick(linked, null, 1, 0);
		// Option 1 of the long-press menu is the edit action; its intent's _id is the pressed
		// context.
		choose(1);
		Intent edit = nextStarted(add);
		start(AddContextActivity.class, edit).get().onBackPressed();
		long edited = edit.getLongExtra("_id", -1);
		// A non-empty name shows the back press kept the context.
		assertTrue(db().getContextName(edited).length() > 0);

		name(add, "Buy milk");
		clickMenu(add, R.id.save);
		assertTrue(db().associationExists(task, edited));
		assertTrue(db().associationExists(task, work));
		assertTrue(db().associationExists(task, shop));
		// Home was never ticked, so it stays unlinked.
		assertFalse(db().associationExists(task, home));
	}

	// Advanced: "none", "auto" and "time" return to the task.
	@Test
	public void advancedChooserNoneAutoAndTime() {
		answeredMode(true);
		AddTaskActivity add = start(AddTaskActivity.class,
				new Intent(app, AddTaskActivity.class).putExtra("_id", -1L)).get();
		Intent chooser = nextStarted(add);
		long task = chooser.getLongExtra("_id", -1);

		ChoseContextActivity c = start(ChoseContextActivity.class, chooser).get();
		// Row 1 returns to the task with no type extra, which the asserts read from the result
		// intent.
		click(c, 1);
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertFalse(shadowOf(c).getResultIntent().hasExtra("type"));

		c = start(ChoseContextActivity.class, chooser).get();
		// Row 2 first creates a context named Disposable with visible set to -1 and links it to
		// the task, and only then opens TriggerSelectionPopupActivity with that context's _id.
		click(c, 2);
		Intent trigger = nextStarted(c);
		assertEquals(TriggerSelectionPopupActivity.class.getName(), trigger.getComponent().getClassName());
		long auto = trigger.getLongExtra("_id", -1);
		assertEquals("Disposable", db().getContextName(auto));
		assertEquals("2130837862", column(db().getContext(auto), DBAdapter._KEY_CONTEXT_ICON));
		assertEquals("-1", column(db().getContext(auto), DBAdapter._KEY_CONTEXT_VISIBLE));
		assertTrue(db().associationExists(task, auto));
		// Feeding RESULT_OK back from the trigger screen is what makes the chooser set type 2 in
		// its own result.
		shadowOf(c).receiveResult(trigger, Activity.RESULT_OK, new Intent());
		assertEquals(2, shadowOf(c).getResultIntent().getIntExtra("type", 0));

		c = start(ChoseContextActivity.class, chooser).get();
		click(c, 3);
		// The chooser's result for row 3 is handed to AddTaskActivity as if the chooser had
		// returned; after saving, the task's warn column holds 3.
		shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		name(add, "At noon");
		clickMenu(add, R.id.save);
		assertEquals("3", column(db().getTask(task), DBAdapter._KEY_TASK_WARN));
	}

	// Easy mode: trigger-activated makes a private context, time-activated gives type 3.
	@Test
	public void easyChooserOffersTriggerOrTime() {
		answeredMode(false);
		db().insertContext("Home");
		AddTaskActivity add = start(AddTaskActivity.class,
				new Intent(app, AddTaskActivity.class).putExtra("_id", -1L)).get();
		Intent chooser = nextStarted(add);

		ChoseContextActivity c = start(ChoseContextActivity.class, chooser).get();
		// With answeredMode(false) there are only two rows even though Home exists: row 0 makes a
		// trigger context, and row 1 picks time.
		assertEquals(2, list(c).getAdapter().getCount());
		click(c, 0);
		Intent trigger = nextStarted(c);
		assertEquals(TriggerSelectionPopupActivity.class.getName(), trigger.getComponent().getClassName());
		long auto = trigger.getLongExtra("_id", -1);
		assertEquals("-1", column(db().getContext(auto), DBAdapter._KEY_CONTEXT_VISIBLE));
		assertTrue(db().associationExists(chooser.getLongExtra("_id", -1), auto));

		c = start(ChoseContextActivity.class, chooser).get();
		click(c, 1);
		assertEquals(3, shadowOf(c).getResultIntent().getIntExtra("type", 0));
		// Leaves the task screen without saving.
		add.onBackPressed();
	}

	// Add a context from the main menu (a hidden one gets no tab); empty name refused;
	// back rolls back.
	@Test
	public void addContextSavesRefusesEmptyAndDiscards() {
		answeredMode(true);
		ActivityController<MainActivity> main = main();
		clickMenu(main.get(), R.id.add_context);
		Intent intent = nextStarted(main.get());

		AddContextActivity a = start(AddContextActivity.class, intent).get();
		// This first save has no name yet, so it is refused.
		clickMenu(a, R.id.save);
		assertEquals(app.getString(R.string.please_give_a_name_to_the_context),
				ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		name(a, "Office");
		clickMenu(a, R.id.save);
		assertTrue(a.isFinishing());
		// The same intent starts a fresh AddContextActivity for each new context.
		a = start(AddContextActivity.class, intent).get();
		name(a, "Hidden");
		((CheckBox) a.findViewById(R.id.cb_visible)).setChecked(false);
		// Hidden is saved with cb_visible unchecked, which keeps it out of the tab list checked
		// below.
		clickMenu(a, R.id.save);

		main.pause().resume();
		idle();
		// The resumed main screen starts a new MainActivity, whose tabs are the two fixed ones
		// plus Office.
		MainActivity again = start(MainActivity.class, nextStarted(main.get())).get();
		assertEquals("Contexts|All tasks|Office", tabs(again));

		a = start(AddContextActivity.class, intent).get();
		name(a, "Gone");
		// The final list holds only the two saved contexts, in priority order; Gone is absent.
		a.onBackPressed();
		assertEquals("Office,Hidden", names(db().getContextsOrderedByPriority()));
	}

	// The context list tab, and editing a context from it.
	@Test
	public void contextListReordersSelectsEditsAddsAndDeletes() throws Exception {
		answeredMode(true);
		db().insertContext("A");
		long b = db().insertContext("B");
		db().insertContext("C");
		final List<Cursor> opened = new ArrayList<Cursor>();
		// The shared adapter is closed and replaced, through reflection on DBHelper's static
		// instance field, with a subclass that records every cursor
		// getVisibleContextsOrderedByPriority returns.
		db().close();
		field(DBHelper.class, "instance").set(null, new DBAdapter(app) {
			@Override public Cursor getVisibleContextsOrderedByPriority() {
				opened.add(super.getVisibleContextsOrderedByPriority());
				// Returns the very cursor it recorded, so the test can check afterwards that the
				// caller closed it.
				return opened.get(opened.size() - 1);
			}
		}.open());
		MainActivity main = main().get();
		ListFragment f = page(main, 0);
		// The context list must close the last cursor it asked for; a cursor still open fails
		// here.
		assertTrue(opened.get(opened.size() - 1).isClosed());
		((DragSortListView.DropListener) field(ContextListFragment.class, "onDrop").get(f)).drop(0, 2);
		// drop(0, 2), called through the fragment's private onDrop field, moved A from the top to
		// the third slot.
		assertEquals("B,C,A", names(db().getVisibleContextsOrderedByPriority()));

		ListView lv = f.getListView();
		// Row 0 is now B, and tapping it selects B's tab in the action bar.
		lv.performItemClick(null, 0, 0);
		idle();
		assertEquals("B", main.getSupportActionBar().getSelectedTab().getText());

		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		// Long-press menu, as used below: 0 edits the context, 1 starts AddTaskActivity with the
		// context as id_place, 2 deletes after a yes.
		choose(0);
		Intent edit = nextStarted(main);
		assertTrue(edit.getBooleanExtra("editing", false));
		AddContextActivity a = start(AddContextActivity.class, edit).get();
		name(a, "Bee");
		clickMenu(a, R.id.save);
		assertEquals("Bee", db().getContextName(b));

		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		choose(1);
		Intent addTask = nextStarted(main);
		assertEquals(AddTaskActivity.class.getName(), addTask.getComponent().getClassName());
		assertEquals(b, addTask.getLongExtra("id_place", -1));

		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		choose(2);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("C,A", names(db().getContextsOrderedByPriority()));
		// After the delete, the main screen starts MainActivity again.
		assertEquals(MainActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	/**
	 * Runs one pass of SetVisibilityActivity. button taps that row (the tests use 0 for contexts
	 * and 1 for tasks), delete selects the group's second radio choice, toggle ticks the given
	 * rows, and save ends the pass.
	 */
	SetVisibilityActivity visibility(Intent intent, int button, boolean delete, int... toggle) {
		SetVisibilityActivity v = start(SetVisibilityActivity.class, intent).get();
		click(v, button);
		if (delete)
			((RadioGroup) v.findViewById(R.id.rg_delete_visib)).getChildAt(1).performClick();
		tick(v, toggle);
		clickMenu(v, R.id.save);
		return v;
	}

	// Hide contexts and tasks, delete checked ones after "yes".
	@Test
	public void setVisibilityHidesAndDeletes() {
		answeredMode(true);
		long a = db().insertContext("A"), b = db().insertContext("B");
		long t1 = task("T1"), t2 = task("T2");
		ActivityController<MainActivity> main = main();
		clickMenu(main.get(), R.id.set_visibility);
		Intent intent = nextStarted(main.get());

		// The contexts pass ticks row 1: B becomes hidden (0), A stays visible (1), and the screen
		// finishes.
		assertTrue(visibility(intent, 0, false, 1).isFinishing());
		assertEquals("1 0", column(db().getContext(a), DBAdapter._KEY_CONTEXT_VISIBLE) + " "
				+ column(db().getContext(b), DBAdapter._KEY_CONTEXT_VISIBLE));
		assertEquals("Contexts|All tasks|A", tabs(main().get()));

		visibility(intent, 1, false, 0);
		// Task visibility is stored as the text true or false, unlike the 1 and 0 used for
		// contexts.
		assertEquals("false true", column(db().getTask(t1), DBAdapter._KEY_TASK_VISIBLE) + " "
				+ column(db().getTask(t2), DBAdapter._KEY_TASK_VISIBLE));

		// With the delete choice, save is followed by a yes answer, after which one of the two
		// tasks remains.
		visibility(intent, 1, true);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, db().getTasks().getCount());
		visibility(intent, 0, true);
		answer(DialogInterface.BUTTON_POSITIVE);
		// The same pass on contexts leaves only B.
		assertEquals("B", names(db().getContextsOrderedByPriority()));
	}

	// Tick and untick tasks of a context.
	@Test
	public void choseTaskLinksAndUnlinksTasks() throws Exception {
		answeredMode(true);
		long k = db().insertContext("K");
		long t1 = task("T1"), t2 = task("T2");
		db().insertAssociation(t1, k);
		ActivityController<ChoseTaskActivity> screen = start(ChoseTaskActivity.class,
				new Intent(app, ChoseTaskActivity.class).putExtra("_id", k));
		ChoseTaskActivity c = screen.get();
		// Rows 1 and 2 are T1 and T2, after row 0, which adds a task. T1 starts ticked through its
		// association, so this unticks T1 and ticks T2.
		tick(c, 1, 2);
		click(c, 0); // add a task, then come back: the ticks stay
		screen.pause().resume();
		// Redrawing the checked row calls no client; the user's two clicks do.
		final int[] clicks = { 0 };
		IconListAdapter a = (IconListAdapter) list(c).getAdapter();
		a.setItemClickedListener(new PomeloListActivity.OnItemClicked() {
			public void onItemClicked(int i) { clicks[0]++; }
			public void onItemLongClicked(int i) {}
			public void onAddClicked(int i) {}
			public void onAddLongClicked(int i) {}
		});
		// Ticking row 2 twice leaves it as it was; each tick counts as one user click.
		tick(c, 2, 2);
		assertEquals(2, clicks[0]);
		clickMenu(c, R.id.save);
		assertFalse(db().associationExists(t1, k));
		assertTrue(db().associationExists(t2, k));

		// Removing and inserting rows keeps each row's tick with it.
		a.remove(0);
		// Ticks move with their rows: after row 0 is removed, the checked row below it moves up to
		// 0, and inserting T0 at 0 pushes it back to 1.
		assertTrue(a.isChecked(0));
		a.insert("T0", 0);
		assertEquals("T0", ((TextView) a.getView(1, null, list(c)).findViewById(R.id.label)).getText().toString());
		assertTrue(a.isChecked(1));
		// A long press before any listener is set does nothing.
		field(IconListAdapter.class, "oic").set(null, null);
		// The static oic field was cleared through reflection, so the adapter has no listener and
		// the long press must not throw.
		list(c).getOnItemLongClickListener().onItemLongClick(list(c), null, 1, 0);
	}
}
