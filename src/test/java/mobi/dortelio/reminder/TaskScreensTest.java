/*
 * Adds, edits, activates, reorders and deletes tasks through the main screen, AddTaskActivity and
 * ShowTaskActivity, and checks each step both on screen and in the rows DBAdapter returns. Screens
 * are chained by hand: an intent one activity fires is read with nextStarted and started with
 * start. A result is handed back with receiveResult, as Android would deliver it. row folds a task
 * into a name|memo|notified|visible string so one assertion covers several columns, and names does
 * the same for a list's items.
 */
package mobi.dortelio.reminder;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TaskScreensTest extends ReminderTestBase {

	MainActivity main() {
		return start(MainActivity.class,
				launcher()).get();
	}

	static ListView list(MainActivity main, int page) {
		// The ListView of the pager page at that position.
		return page(main, page).getListView();
	}

	static String names(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(i == 0 ? "" : "|").append(list.getAdapter().getItem(i));
		return s.toString();
	}

	/** The task's row: name, memo, notified, visibility. */
	String row(long id) {
		Cursor c = db().getTask(id);
		// The result is null when no task has the id, which is how a deletion is checked.
		// Visibility is read as a string, so it shows as the text the column holds.
		String s = !c.moveToFirst() ? null : c.getString(DBAdapter._KEY_TASK_NAME) + "|"
				+ c.getString(DBAdapter._KEY_TASK_MEMO) + "|" + c.getInt(DBAdapter._KEY_TASK_NOTIFIED)
				+ "|" + c.getString(DBAdapter._KEY_TASK_VISIBLE);
		c.close();
		return s;
	}

	static void type(Activity screen, String name, String memo) {
		((TextView) screen.findViewById(R.id.add_name)).setText(name);
		((TextView) screen.findViewById(R.id.add_memo)).setText(memo);
	}

	static void longPress(ListView list, int position) {
		// Calls the list's long-click listener directly with no view and id 0, so only the
		// position carries information.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		idle();
	}

	/** Easy mode, All tasks, "+": the task screen, after answering "time-activated reminder". */
	AddTaskActivity newTaskInEasyMode() {
		answeredMode(false);
		MainActivity main = main();
		clickMenu(main, R.id.add_task);
		// Started from the easy-mode task list, AddTaskActivity fires the context chooser at once,
		// and that intent is taken next.
		AddTaskActivity add = start(AddTaskActivity.class, nextStarted(main)).get();
		Intent chooser = nextStarted(add);
		ChoseContextActivity chose = start(ChoseContextActivity.class, chooser).get();
		// Clicking row 1 finishes the chooser with a result, which is passed to AddTaskActivity
		// before returning it.
		chose.getListView().performItemClick(null, 1, 0);
		assertTrue(chose.isFinishing());
		shadowOf(add).receiveResult(chooser, shadowOf(chose).getResultCode(), shadowOf(chose).getResultIntent());
		idle();
		return add;
	}

	@Test
	public void addTaskInEasyModeIsStoredAndListed() {
		AddTaskActivity add = newTaskInEasyMode();
		// At 18:xx the time picker opens at 18, the hour of the day.
		TimeZone zone = TimeZone.getDefault();
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The zone offset puts local time at 18:xx right now. With the UTC hour at 5, (18 - 5 +
		// 36) % 24 - 12 = -11 hours, and 5 - 11 gives 18 on the day before. With 20, 34 % 24 - 12
		// = -2, and 20 - 2 = 18. Adding 36 keeps the % operand positive, and subtracting 12 keeps
		// the offset between -12 and +11 hours.
		TimeZone.setDefault(new SimpleTimeZone(((18 - utc + 36) % 24 - 12) * 3600000, "18h"));
		try {
			add.findViewById(R.id.time).performClick();
		} finally {
			// Restored in finally, so the changed zone cannot leak into later tests even if the
			// click throws.
			TimeZone.setDefault(zone);
		}
		assertEquals(18, ((ShadowTimePickerDialog) Shadow.extract(dialog())).getHourOfDay());
		// Backing out of the camera keeps the task being added.
		clickMenu(add, R.id.photo);
		// The camera intent is answered with RESULT_CANCELED and no data.
		shadowOf(add).receiveResult(nextStarted(add), Activity.RESULT_CANCELED, null);
		assertFalse(add.isFinishing());
		type(add, "Buy bread", "wholemeal");
		clickMenu(add, R.id.save);
		assertTrue(add.isFinishing());
		Cursor c = db().getTasks();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// A new task is stored as not notified (0) and visible (true).
		assertEquals("Buy bread|wholemeal|0|true", row(c.getLong(DBAdapter._KEY_TASK_ID)));
		assertEquals(3, c.getInt(DBAdapter._KEY_TASK_WARN)); // the time-activated choice
		c.close();
		// A new MainActivity rereads the database, and page 0 lists the saved task.
		assertEquals("Buy bread", names(list(main(), 0)));
	}

	@Test
	public void emptyNameIsRefusedAndBackDiscards() {
		AddTaskActivity add = newTaskInEasyMode();
		// Saving with an empty name shows a toast and keeps the screen open.
		clickMenu(add, R.id.save);
		assertEquals(app.getString(R.string.give_a_name_to_the_task), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		type(add, "Not kept", "");
		// Back finishes the screen without saving the typed name, so no task is stored.
		add.onBackPressed();
		assertTrue(add.isFinishing());
		assertEquals(0, db().getTasks().getCount());
	}

	@Test
	public void taskAddedInAContextTabShowsThere() {
		answeredMode(true);
		long home = db().insertContext("Home");
		MainActivity main = main();
		// Tab 2 belongs to the Home context. The add intent carries its id as id_place, and with a
		// context given, AddTaskActivity opens no chooser.
		main.getSupportActionBar().getTabAt(2).select();
		clickMenu(main, R.id.add_task);
		Intent intent = nextStarted(main);
		assertEquals(home, intent.getLongExtra("id_place", -1));
		AddTaskActivity add = start(AddTaskActivity.class, intent).get();
		assertNull(nextStarted(add)); // no context chooser
		type(add, "Water plants", "");
		clickMenu(add, R.id.save);
		MainActivity again = main();
		// The task appears on page 1, the full list, and on page 2, Home's page.
		assertEquals("Water plants", names(list(again, 1)));
		assertEquals("Water plants", names(list(again, 2)));
	}

	@Test
	public void longPressEditsActivatesAndDeletesATask() throws Exception {
		MainActivity first = main();
		// The first launch, with no preferences set, asks for the mode; after the answer the
		// screen starts a new MainActivity, which is taken from nextStarted.
		answer(DialogInterface.BUTTON_POSITIVE); // easy mode: one demo task
		MainActivity main = start(MainActivity.class, nextStarted(first)).get();
		ListView list = list(main, 0);
		Cursor c = db().getTasks();
		c.moveToFirst();
		long id = c.getLong(DBAdapter._KEY_TASK_ID);
		c.close();

		// A launcher task shows the app icon that saveIcon stored as a png file.
		String png = app.getFilesDir() + "/app.png";
		try (FileOutputStream out = new FileOutputStream(png)) {
			// An 8 by 8 bitmap, so the row's icon can later be recognised by its width.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Makes the task launch this package and points its icon at the png just written.
		db().updateTask(id, "App", ">>>launch:::" + app.getPackageName());
		db().updateTaskIcon(id, png);
		longPress(list, 0);
		// Item 0 of the long-press menu opens the edit screen, passing the task id as _id.
		choose(0);
		Intent edit = nextStarted(main);
		assertEquals(id, edit.getLongExtra("_id", -1));
		// The demo task has no stored visibility: it opens as visible.
		AddTaskActivity add = start(AddTaskActivity.class, edit).get();
		assertTrue(((CheckBox) add.findViewById(R.id.cb_task_visible)).isChecked());
		assertNotNull(((ImageView) add.findViewById(R.id.iw_change_icon)).getDrawable());
		add.onBackPressed();

		// The task is marked notified first, so item 2 can be seen setting notified back to 0.
		db().setTaskNotified(id, 1);
		longPress(list, 0);
		choose(2);
		assertTrue(row(id).contains("|0|"));
		// Its row shows that png too.
		final ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.drag_handle);
		// The row icon arrives from the app's own thread, so waitFor polls until the drawable
		// holds the 8-pixel-wide bitmap.
		waitFor(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 8);

		longPress(list, 0);
		// Item 1 asks for confirmation. After the positive answer the task is gone from both the
		// database and the list adapter.
		choose(1);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(row(id));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void dragWritesTheNewOrderAsPriorities() {
		answeredMode(false);
		db().insertTask("A", "");
		db().insertTask("B", "");
		db().insertTask("C", "");
		MainActivity main = main();
		((DragSortListView) list(main, 0)).moveItem(0, 2);
		Cursor c = db().getTasksOrderedByPriority();
		StringBuilder s = new StringBuilder();
		while (c.moveToNext())
			s.append(c.getString(DBAdapter._KEY_TASK_NAME));
		c.close();
		assertEquals("BCA", s.toString());
		// The list on screen shows the new order as well, without restarting.
		assertEquals("B|C|A", names(list(main, 0)));
	}

	@Test
	public void rowClickShowsTasksInTabsToEditAndActivate() {
		answeredMode(false);
		long a = db().insertTask("A", "");
		long b = db().insertTask("B", "");
		MainActivity main = main();
		// Clicking row 1 opens ShowTaskActivity with one tab per task and B's tab selected.
		list(main, 0).performItemClick(null, 1, 0);
		ActivityController<ShowTaskActivity> shown = start(ShowTaskActivity.class, nextStarted(main));
		ShowTaskActivity show = shown.get();
		ActionBar bar = show.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("A", bar.getTabAt(0).getText());
		assertEquals("B", bar.getTabAt(1).getText());
		assertEquals(1, bar.getSelectedNavigationIndex());
		// A second task screen (e.g. from a notification) leaves this one's tasks alone.
		start(ShowTaskActivity.class, new Intent(app, ShowTaskActivity.class).putExtra("_ids_rules", new long[] { a }));
		// The second screen's _ids_rules lists only A, yet the first screen's pager still holds
		// both tasks.
		assertEquals(2, show.mViewPager.getAdapter().getCount());

		db().setTaskNotified(b, 1);
		// B is marked notified first, so the activate item can be seen resetting it to 0 and
		// showing its toast.
		clickMenu(show, R.id.activate);
		assertTrue(row(b).contains("|0|"));
		assertEquals(app.getString(R.string.task_activated), ShadowToast.getTextOfLatestToast());

		clickMenu(show, R.id.edit);
		Intent edit = nextStarted(show);
		// The edit item opens AddTaskActivity for B, passing B's id as _id.
		assertEquals(AddTaskActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(b, edit.getLongExtra("_id", -1));

		// B had no memo, context or end date; back from the edit that gives them, the page shows them.
		View page = show.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
		int[] blocks = { R.id.lsr_memo, R.id.twlMemo, R.id.twContexts, R.id.twlContexts, R.id.ll_et };
		assertEquals(View.GONE, page.findViewById(R.id.lsr_memo).getVisibility());
		AddTaskActivity add = start(AddTaskActivity.class, edit).get();
		type(add, "B", "bring a bag");
		((Spinner) add.findViewById(R.id.sp_warn)).setSelection(3);
		clickMenu(add, R.id.save);
		db().insertAssociation(b, db().insertContext("Shop"));
		// Pause, stop, restart and resume is the path back from the edit screen. The page view
		// kept from before must show all the blocks without being looked up again.
		shown.pause().stop().restart().resume();
		idle();
		for (int block : blocks)
			assertEquals(View.VISIBLE, page.findViewById(block).getVisibility());
		assertEquals("bring a bag", ((TextView) page.findViewById(R.id.lsr_memo)).getText().toString());
	}
}
