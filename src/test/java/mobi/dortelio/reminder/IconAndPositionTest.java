/*
 * Exercises icon picking for tasks and contexts, adding and editing a position trigger through the
 * map screen, and ReminderService firing tasks whose position trigger contains the last known
 * location. Location input goes through Robolectric's shadow LocationManager: providers are
 * enabled, and fixes are either simulated or set as last known. Positions are stored as text in
 * millionths of a degree, so 41.65, -0.88 is kept as "41650000,-880000". Trigger rows are checked
 * by raw cursor column index.
 */
package mobi.dortelio.reminder;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Icon chooser, position trigger add and edit, and its firing in the service. */
public class IconAndPositionTest extends ReminderTestBase {

	/**
	 * Gives the test control over provider state and the fixes the app's LocationManager reports.
	 */
	ShadowLocationManager locations() {
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * Stamps the fix with the current time so it is not dated at the epoch.
	 */
	static Location at(String provider, double lat, double lon) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** Taps the editor's icon, picks the third icon (forest) and shows the editor again. */
	void pickForest(ActivityController<? extends Activity> editor, String type) {
		editor.get().findViewById(R.id.iw_change_icon).performClick();
		// The icon tap must start ChoseIconActivity with a type extra naming the caller's kind,
		// "task" or "context".
		Intent i = nextStarted(editor.get());
		assertEquals(type, i.getStringExtra("type"));
		ChoseIconActivity chooser = start(ChoseIconActivity.class, i).get();
		// List position 2 is the forest icon, as the drawable check below confirms.
		chooser.getListView().performItemClick(null, 2, 0);
		assertTrue(chooser.isFinishing());
		// Pausing and resuming makes the editor show the chosen icon. The check reads the resource
		// id the drawable was created from.
		editor.pause().resume();
		ImageView icon = (ImageView) editor.get().findViewById(R.id.iw_change_icon);
		assertEquals(R.drawable.forest, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Reads one column of the first row and closes the cursor. The query must return at least one
	 * row.
	 */
	static String text(Cursor c, int column) {
		c.moveToFirst();
		String s = c.getString(column);
		c.close();
		return s;
	}

	@Test
	public void iconIsChosenForTaskAndContext() {
		answeredMode(true);
		long task = db().insertTask("Milk", "");
		ActivityController<AddTaskActivity> taskEditor = start(AddTaskActivity.class,
				new Intent(app, AddTaskActivity.class).putExtra("_id", task));
		pickForest(taskEditor, "task");
		// The task row already holds the forest icon before save, stored as the drawable id in
		// text form.
		assertEquals("" + R.drawable.forest, text(db().getTask(task), DBAdapter._KEY_TASK_ICON));
		clickMenu(taskEditor.get(), R.id.save);

		MainActivity main = start(MainActivity.class, launcher()).get();
		clickMenu(main, R.id.add_context);
		ActivityController<AddContextActivity> contextEditor =
				start(AddContextActivity.class, nextStarted(main));
		((TextView) contextEditor.get().findViewById(R.id.add_name)).setText("Garden");
		// The same chooser is used for a new context. Its icon column is read back after save by
		// looking the context up by name.
		pickForest(contextEditor, "context");
		clickMenu(contextEditor.get(), R.id.save);
		assertEquals("" + R.drawable.forest,
				text(db().getContext(db().getContextId("Garden")), DBAdapter._KEY_CONTEXT_ICON));
	}

	@Test
	public void positionTriggerIsAddedFromTheCurrentFix() {
		answeredMode(true);
		locations().setProviderEnabled(GPS_PROVIDER, true);
		locations().setProviderEnabled(NETWORK_PROVIDER, true);
		MainActivity main = start(MainActivity.class, launcher()).get();
		clickMenu(main, R.id.add_context);
		ActivityController<AddContextActivity> editor = start(AddContextActivity.class, nextStarted(main));
		ListView triggers = editor.get().getListView();
		triggers.performItemClick(null, 0, 0);
		TriggerSelectionPopupActivity kinds =
				start(TriggerSelectionPopupActivity.class, nextStarted(editor.get())).get();
		// Position 8 of the trigger-kind popup is the position kind. It starts the map for a
		// result with request code 23.
		kinds.getListView().performItemClick(null, 8, 0);
		ShadowActivity.IntentForResult toMap = shadowOf(kinds).getNextStartedActivityForResult();
		assertEquals(23, toMap.requestCode);

		MapsActivity map = start(MapsActivity.class, toMap.intent).get();
		List<Location> fixes = new ArrayList<Location>(); // a second wait, counting what it reports
		// A second GpsHelper on the map activity feeds every fix it reports into the list. One
		// simulated network fix must arrive exactly once, at latitude 41.65.
		new GpsHelper(map, fixes::add);
		locations().simulateLocation(at(NETWORK_PROVIDER, 41.65, -0.88));
		idle();
		assertEquals(1, fixes.size());
		assertEquals(41.65, fixes.get(0).getLatitude(), 0);
		((EditText) map.findViewById(R.id.et_radius)).setText("250");
		clickMenu(map, R.id.save);
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		// The map's result is handed to the trigger-kind popup by hand, and receiving RESULT_OK
		// makes the popup finish as well.
		shadowOf(kinds).receiveResult(toMap.intent, Activity.RESULT_OK, null);
		assertTrue(kinds.isFinishing());

		editor.pause().resume();
		triggers = editor.get().getListView();
		// Row 0 is the add row clicked above, so row 1 is the new trigger. label3 shows its radius
		// and its distance from the fix: 0 m, since the fix is the saved point.
		TextView shown = (TextView) triggers.getAdapter().getView(1, null, triggers).findViewById(R.id.label3);
		assertEquals("Radius: 250m - dist: 0m", shown.getText().toString());
		// The map intent's _id is the context that owns the trigger.
		long context = toMap.intent.getLongExtra("_id", -1);
		Cursor c = db().getTriggersByPlaceId(context);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Column 5 holds the position in millionths of a degree (41.65 becomes 41650000) and
		// column 8 holds the radius in metres.
		assertEquals("41650000,-880000", c.getString(5));
		assertEquals(250, c.getInt(8));
		c.close();
		clickMenu(editor.get(), android.R.id.home);
	}

	@Test
	public void positionTriggerIsEdited() {
		answeredMode(true);
		long context = db().insertContext("Office");
		// The trigger starts with radius 100. Only the radius is edited, so the position text must
		// come back unchanged.
		db().insertPositionTrigger(context, "Close to position", "41650000,-880000", 100);
		AddContextActivity editor = start(AddContextActivity.class,
				new Intent(app, AddContextActivity.class).putExtra("_id", context).putExtra("editing", true)).get();
		ListView triggers = editor.getListView();
		// A long click on row 1 opens a choice dialog, and choice 0 starts the map for that
		// trigger.
		triggers.getOnItemLongClickListener().onItemLongClick(triggers, null, 1, 0);
		choose(0);
		MapsActivity map = start(MapsActivity.class, nextStarted(editor)).get();
		((EditText) map.findViewById(R.id.et_radius)).setText("300");
		clickMenu(map, R.id.save);
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		clickMenu(editor, R.id.save);

		Cursor c = db().getTriggersByPlaceId(context);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("41650000,-880000", c.getString(5));
		assertEquals(300, c.getInt(8));
		c.close();
	}

	/** A task notified by its own context's 100 m position trigger. */
	void positionTask(String name, String position) {
		long task = db().insertTask(name, "");
		// The flags match ReminderServiceTest's trigger-fired tasks: warn 0 with no alarm, popup
		// or pedantic. Notified 0 leaves the task pending, and each task gets a same-named context
		// with its own 100 m trigger.
		db().updateTaskNotifMethods(task, 0, 0, 1, 0, 0, 0, 0);
		db().setTaskNotified(task, 0);
		long context = db().insertContext(name);
		db().insertAssociation(task, context);
		db().insertPositionTrigger(context, "Close to position", position, 100);
	}

	@Test
	public void serviceFiresTasksWhoseTriggerHoldsTheLastKnownLocation() throws Exception {
		answeredMode(true);
		positionTask("Bakery", "41650000,-880000");
		positionTask("Library", "40416775,-3703790");
		positionTask("Beach", "41652000,-880000");
		// The GPS fix at 41.6505 is about 55 m from Bakery (41.65) but about 167 m from Beach
		// (41.652), so only Bakery's 100 m circle holds it. The network fix equals Library's
		// point.
		locations().setLastKnownLocation(GPS_PROVIDER, at(GPS_PROVIDER, 41.6505, -0.88));
		locations().setLastKnownLocation(NETWORK_PROVIDER, at(NETWORK_PROVIDER, 40.416775, -3.70379));

		Robolectric.buildService(ReminderService.class).create();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Firing is asynchronous, so waitFor polls until a notification is posted. Its title lists
		// the fired tasks as "Bakery, Library", and Beach is left out.
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Bakery, Library", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}
}
