/*
 * Creates or edits one reminder task row through dba. onCreate either loads the row named by the
 * "_id" extra into the widgets or inserts an empty row at once. In the second case, without a
 * place id, it sends the user straight to the context chooser. The widgets are seeded from shared
 * preferences or the stored row, changed through picker dialogs, spinners and an app chooser, and
 * written back in edit_done, which then records the last tab, asks for the main screen to restart
 * and finishes. onResume rebuilds the list of linked contexts and the task icon every time the
 * screen returns. A "launcher" task keeps ">>>launch:::" plus a package name in its memo instead
 * of free text.
 */
package mobi.dortelio.reminder;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Screen for creating or editing one task. A new task row is inserted as soon as the screen opens,
 * and a database transaction begun in onCreate stays open until edit_done or a cancelled context
 * chooser (request 0) ends it.
 */
public class AddTaskActivity extends PomeloListActivity {

	/**
	 * Defaults read from preferences in onCreate; they only seed the checkboxes and the
	 * notification radio of a new task, never a loaded one.
	 */
	private boolean use_notif;
	private boolean use_vibra;
	private boolean use_pedantic;
	private boolean use_alarm;

	/**
	 * Context id from the "id_place" extra, -1 when absent; replaced when the chooser reports an
	 * added private context, and used by edit_done when rename_context is set.
	 */
	private long id_place;

	private ImageView iw_type;

	private ImageView iw_change_icon;

	private TextView teName;

	private TextView teMemo;

	private EditText etDate;

	private EditText etTime;

	private EditText afDate;

	private EditText afTime;

	private LinearLayout ll_date;

	private CheckBox cb_visible;

	private CheckBox cb_pedantic;

	private CheckBox cb_alarm;

	private CheckBox cb_vibrate;

	private RadioButton rb_notification;

	private RadioButton rb_popup;

	private Spinner sp_warn;

	/**
	 * Starts as the "_id" extra, where -1 means a new task; onCreate then replaces -1 with the
	 * inserted row's id, so every later use names a real row.
	 */
	private long _id_task;

	private IconListAdapter contextAdapter;

	/**
	 * Parallel arrays rebuilt by refreshList and indexed by list position; the long-click dialog
	 * reads them at the clicked position, so they must be rebuilt together with the adapter.
	 */
	private long[] _ids_context, _ids_assoc;

	private SharedPreferences sp;

	/**
	 * Package names in the same order as the launcher spinner's rows; null until launcher mode has
	 * been chosen at least once.
	 */
	private String[] installed_apps;

	private Spinner sp_launcher;

	private TextView tw_launcher;

	private Spinner postpone;

	/**
	 * When true, a save renames context id_place to the task name, and a discard deletes that
	 * context and its link to this task.
	 */
	private boolean rename_context = false;

	/**
	 * Mode 0 is a plain task and 1 a launcher, matching the item index of the type dialog; other
	 * values change nothing. Both modes clear the memo, so switching type drops any memo text.
	 * Launcher mode reloads the app list on each call.
	 */
	void setViews(int menu_type) {
		View textView2 = findViewById(R.id.textView2);
		View ll_icon = findViewById(R.id.ll_icon);

		switch (menu_type) {
		case 0:
			iw_type.setImageResource(R.drawable.ic_list);
			sp_launcher.setVisibility(View.GONE);
			tw_launcher.setVisibility(View.GONE);
			ll_memo_noti.setVisibility(View.VISIBLE);
			ll_img.setVisibility(View.VISIBLE);
			textView2.setVisibility(View.VISIBLE);
			teMemo.setVisibility(View.VISIBLE);
			teMemo.setText("");
			ll_icon.setVisibility(View.VISIBLE);
			break;
		case 1:
			installed_apps = getInstalledApps(false);
			iw_type.setImageResource(R.drawable.ic_action_reactivate);
			teMemo.setVisibility(View.GONE);
			ll_memo_noti.setVisibility(View.GONE);
			sp_launcher.setVisibility(View.VISIBLE);
			tw_launcher.setVisibility(View.VISIBLE);
			ll_img.setVisibility(View.GONE);
			textView2.setVisibility(View.GONE);
			teMemo.setText("");
			ll_icon.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Draws the drawable into an ARGB bitmap of its intrinsic size and writes it as PNG into the
	 * app's files directory. Dots in app_name become underscores, so "com.example.app" gives
	 * ".../com_example_app.png". A null drawable returns ""; a write error is only printed, and
	 * the path is returned regardless.
	 */
	public String saveIcon(Drawable d, String app_name) {
		String path = "";
		if (d != null) {
			Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(),
					d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			// Now we create a new Canvas and pass it the created Bitmap.
			Canvas canvas = new Canvas(bitmap);
			// Sets the bounds of our drawable to those of the Canvas
			// (from which our image will be created).
			d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			d.draw(canvas);
			// The ".png" suffix is what refreshList looks for when it decides to decode the icon
			// from a file.
			path = getFilesDir().getPath() + "/" + app_name.replace(".", "_")
					+ ".png";
			try (FileOutputStream fOut = new FileOutputStream(path)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return path;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_add_task);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ll_date = ((LinearLayout) findViewById(R.id.ll_date));
		sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		advanced = sp.getBoolean("advanced", false);
		// TimeManager gets the context before any of the formatting and "now" calls below.
		TimeManager.setContext(getApplicationContext());
		findViewById(R.id.imageView1).setVisibility(View.GONE);
		iw_change_icon = ((ImageView) findViewById(R.id.iw_change_icon));
		iw_change_icon.setClickable(true);
		iw_change_icon.setOnClickListener(changeIconListener);

		iw_type = ((ImageView) findViewById(R.id.iw_type));
		iw_type.setClickable(true);
		iw_type.setOnClickListener(changeTypeListener);

		teName = ((TextView) findViewById(R.id.add_name));
		teMemo = ((TextView) findViewById(R.id.add_memo));
		afDate = ((EditText) findViewById(R.id.af_date));
		afTime = ((EditText) findViewById(R.id.af_time));
		// With no key listener, the four date and time fields cannot be typed into; they change
		// only through the picker dialogs opened by their click listeners.
		afTime.setKeyListener(null);
		afDate.setKeyListener(null);
		afDate.setOnClickListener(afDateOnClick);
		afTime.setOnClickListener(afTimeOnClick);
		afDate.setText(TimeManager.getNowDateForShowing());
		afTime.setText(TimeManager.getNowTimeForShowing());

		etDate = ((EditText) findViewById(R.id.date));
		etTime = ((EditText) findViewById(R.id.time));
		etTime.setKeyListener(null);
		etDate.setKeyListener(null);
		etDate.setOnClickListener(etDateOnClick);
		etTime.setOnClickListener(etTimeOnClick);
		etDate.setText(TimeManager.getNowDateForShowing());
		etTime.setText(TimeManager.getNowTimeForShowing());
		cb_visible = ((CheckBox) findViewById(R.id.cb_task_visible));
		cb_alarm = ((CheckBox) findViewById(R.id.cb_alarm));
		cb_vibrate = ((CheckBox) findViewById(R.id.cb_vibrate));
		cb_pedantic = ((CheckBox) findViewById(R.id.cb_pedantic));
		rb_notification = ((RadioButton) findViewById(R.id.rb_notification));
		rb_popup = ((RadioButton) findViewById(R.id.rb_popup));
		sp_warn = (Spinner) findViewById(R.id.sp_warn);
		sp_warn.setOnItemSelectedListener(sp_warn_selected);
		ll_memo_noti = ((LinearLayout) findViewById(R.id.ll_memo_noti));
		// Measured with unspecified specs while still visible, so its natural height can be stored
		// further down before the panel is hidden; DropDownAnim animates to that height.
		ll_memo_noti.measure(0, 0);
		postpone = (Spinner) findViewById(R.id.postpone);
	
	
		ll_img = ((LinearLayout) findViewById(R.id.ll_img));
		ll_img.setOnClickListener(expandClickListener);
		
		btn_expand = ((ImageView) findViewById(R.id.btn_expand));
		btn_expand.setOnClickListener(expandClickListener);

	

		// Without the "advanced" preference, the warn type stays at its default or stored
		// position.
		if (!advanced) {
			sp_warn.setEnabled(false);
		}

		sp_launcher = (Spinner) findViewById(R.id.sp_launcher);
		tw_launcher = (TextView) findViewById(R.id.tw_launcher);
		Intent intent = getIntent();
		_id_task = intent.getLongExtra("_id", -1);
		id_place = intent.getLongExtra("id_place", -1);

		String action = intent.getAction();
		String type = intent.getType();

		// Shared plain text longer than 20 characters becomes a name of its first 20 characters
		// plus "..." and also fills the memo; a 25-character text gives a 23-character name.
		// Shorter text fills only the name. Image shares are not acted on.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
				if (sharedText != null) {
					if (sharedText.length() > 20) {
						teName.setText(sharedText.substring(0, 20) + "...");
						teMemo.setText(sharedText);
					} else {
						teName.setText(sharedText);
					}
				}
			} else if (type.startsWith("image/")) {
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			if (type.startsWith("image/")) {
			}
		}

		ll_memo_noti_height = ll_memo_noti.getMeasuredHeight();
		ll_memo_noti.setVisibility(View.GONE);

		use_alarm = sp.getBoolean("use_alarm", true);
		use_vibra = sp.getBoolean("use_vibra", true);
		use_pedantic = sp.getBoolean("use_pedantic", false);
		use_notif = true;
		// Only a stored "0" turns the notification radio on. Any other number, such as the default
		// "1", turns it off, and an unparsable value keeps the true set just above.
		String notif_method = sp.getString("notif_method", "1");
		try {
			use_notif = Integer.parseInt(notif_method) == 0 ? true : false;
		} catch (Exception e) {
		}

		// This transaction is not ended here. It ends only in edit_done (on save or discard) or in
		// onActivityResult on a cancelled request 0, so every exit path must reach one of those.
		dba.beginTransaction();

		if (_id_task != -1) {
			Cursor c = dba.getTask(_id_task);
			// Assumes the row for _id_task exists; the columns are read by DBAdapter index
			// constants.
			c.moveToFirst();
			String memo = c.getString(DBAdapter._KEY_TASK_MEMO);
			teName.setText(c.getString(DBAdapter._KEY_TASK_NAME));
			teMemo.setText(memo);
			cb_alarm.setChecked(c.getInt(DBAdapter._KEY_TASK_ALARM) > 0);
			cb_vibrate.setChecked(c.getInt(DBAdapter._KEY_TASK_VIBRATE) > 0);
			cb_pedantic.setChecked(c.getInt(DBAdapter._KEY_TASK_EXTRA2) > 0);
			// Visibility is stored as the string "true" or "false", as written by edit_done, and
			// compared ignoring case; a task never saved here has none and counts as visible.
			cb_visible.setChecked(c.getString(DBAdapter._KEY_TASK_VISIBLE) == null
					|| c.getString(DBAdapter._KEY_TASK_VISIBLE).equalsIgnoreCase("true"));
			// The postpone choice is stored as the spinner position itself, and the warn type
			// below is stored the same way.
			postpone.setSelection(c.getInt(DBAdapter._KEY_TASK_EXTRA3));
			rb_popup.setChecked(c.getInt(DBAdapter._KEY_TASK_POPUP) > 0);
			rb_notification.setChecked(c.getInt(DBAdapter._KEY_TASK_NOTIFICATION) > 0);
			String date = c.getString(DBAdapter._KEY_TASK_DATE);
			if (date != null && date.length() != 0) {
				etDate.setText(TimeManager.formatDateForShowing(date));
				etTime.setText(TimeManager.formatTimeForShowing(date));
			}

			String af_date = c.getString(DBAdapter._KEY_TASK_ACTIVE_FROM);
			if (af_date != null && af_date.length() != 0) {
				afDate.setText(TimeManager.formatDateForShowing(af_date));
				afTime.setText(TimeManager.formatTimeForShowing(af_date));
			}

			int warn_type = c.getInt(DBAdapter._KEY_TASK_WARN);
			sp_warn.setSelection(warn_type);
			// Called directly because setSelection alone may not show or hide the date row before
			// layout.
			hideUnnecessaryViews(warn_type);

			// For a launcher task, the marker is stripped and the rest, trimmed, is matched
			// against installed package names. setViews clears the memo field, but the local memo
			// copy still holds the package name.
			if (memo.contains(">>>launch:::")) {
				setViews(1);
				memo = memo.replace(">>>launch:::", "");
				for (int i = 0; i < installed_apps.length; i++) {
					// The installed package with the stored name is selected. If none matches, the
					// spinner keeps its default position.
					if (installed_apps[i].equals(memo.trim())) {
						sp_launcher.setSelection(i);
						break;
					}
				}

			}
			c.close();
		} else {
			// The empty row is inserted before anything is saved, so the icon chooser, the context
			// chooser and associations can all use its id. It is marked notified here and reset to
			// 0 only by a successful save.
			_id_task = dba.insertEmptyTask();
			dba.setTaskNotified(_id_task, 1);

			cb_alarm.setChecked(use_alarm);
			cb_vibrate.setChecked(use_vibra);
			cb_pedantic.setChecked(use_pedantic);
			rb_notification.setChecked(use_notif);

			cb_visible.setChecked(true);
			// A new task's postpone spinner starts at position 10.
			postpone.setSelection(10);
			// A known place is linked at once. Otherwise the chooser with options opens
			// immediately, and cancelling it closes this screen.
			if (id_place >= 0)
				dba.insertAssociation(_id_task, id_place);
			else
				doChoseContext(true);

		}
	}

	/**
	 * Keeps only packages that have a launch intent and builds label, package and icon arrays in
	 * the same order. These fill sp_launcher, and the returned package names share its positions,
	 * so index i in the result is spinner row i.
	 */
	private String[] getInstalledApps(boolean getSysPackages) {
		Vector<PackageInfo> valid = new Vector<PackageInfo>();
		List<PackageInfo> packs = getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if (p != null && p.packageName != null) {
				if (getPackageManager().getLaunchIntentForPackage(p.packageName) != null) {
					valid.add(p);
				}
			}
		}

		String[] text = new String[valid.size()];
		final String[] sub = new String[valid.size()];
		String[] pack = new String[valid.size()];
		final Drawable[] icon = new Drawable[valid.size()];
		for (int i = 0; i < valid.size(); i++) {
			PackageInfo p = valid.elementAt(i);
			text[i] = p.applicationInfo.loadLabel(getPackageManager())
					.toString();
			sub[i] = p.applicationInfo.packageName;
			pack[i] = p.applicationInfo.packageName;
			icon[i] = p.applicationInfo.loadIcon(getPackageManager());
		}

		IconListAdapter adapter = new IconListAdapter(this, text, sub, icon);
		sp_launcher.setAdapter(adapter);

		sp_launcher
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Picking an app replaces the name with its label and the memo with the
						// marker plus package. It also saves the app icon as a PNG and stores that
						// path as the task icon immediately, before any save.
						teMemo.setText(">>>launch:::" + sub[position]);
						teName.setText(text[position]);
						String fname = saveIcon(icon[position], sub[position]);
						dba.updateTaskIcon(_id_task, fname);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		return pack;
	}

	/**
	 * Passes the task id and the trimmed current name. show_options picks the request code, and
	 * onActivityResult acts on a result or a cancel only for the with-options code.
	 */
	void doChoseContext(boolean show_options) {
		Intent intent = new Intent(getApplicationContext(),
				ChoseContextActivity.class);
		intent.putExtra("_id", _id_task);
		intent.putExtra("task_name", teName.getText().toString().trim());
		intent.putExtra("show_options", show_options);
		if (show_options)
		startActivityForResult(intent, Constants.CONTEXTS_WITH_OPTIONS);
		else
		startActivityForResult(intent, Constants.CONTEXTS_WITHOUT_OPTIONS);

	}

	private View.OnClickListener changeTypeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final AlertDialog alert;
			AlertDialog.Builder builder = new AlertDialog.Builder(
					AddTaskActivity.this);

			builder.setTitle(R.string.select);

			CharSequence[] choiceList = {
					AddTaskActivity.this.getString(R.string.task),
					AddTaskActivity.this.getString(R.string.launcher) };
			// The item index, 0 for task or 1 for launcher, is passed straight to setViews.
			builder.setItems(choiceList, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					setViews(item);
				}
			});

			alert = builder.create();
			alert.show();

		}

	};

	protected DatePickerDialog.OnDateSetListener etDateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// getInstance carries the current time of day, and set replaces only the date; the
			// month arrives zero-based from DatePicker, as Calendar expects. Only the date part is
			// formatted.
			Calendar c = Calendar.getInstance();
			c.set(year, month, day);
			String s = TimeManager.formatDateForShowing(c.getTime());
			etDate.setText(s);
		}
	};

	protected DatePickerDialog.OnDateSetListener afDateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Same as etDateListener but fills the active-from date.
			Calendar c = Calendar.getInstance();
			c.set(year, month, day);
			String s = TimeManager.formatDateForShowing(c.getTime());
			afDate.setText(s);
		}
	};
	
	private View.OnClickListener etDateOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The dialog always opens at today's date, not at the date already in the field.
			DatePickerDialog dialog = new DatePickerDialog(
					AddTaskActivity.this, etDateListener,
					TimeManager.getTodayYear(), TimeManager.getTodayMonth(),
					TimeManager.getTodayDay());
			dialog.show();
		}
	};
	
	private View.OnClickListener afDateOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			DatePickerDialog dialog = new DatePickerDialog(
					AddTaskActivity.this, afDateListener,
					TimeManager.getTodayYear(), TimeManager.getTodayMonth(),
					TimeManager.getTodayDay());
			dialog.show();
		}
	};

	protected TimePickerDialog.OnTimeSetListener afTimeListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hoursOfDay, int minutes) {
			// Starts from now, so the date and seconds stay current; only hour and minute are
			// replaced, and only the time part is formatted.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, hoursOfDay);
			c.set(Calendar.MINUTE, minutes);
			String s = TimeManager.formatTimeForShowing(c.getTime());
			afTime.setText(s);
		}
	};

	protected TimePickerDialog.OnTimeSetListener etTimeListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hoursOfDay, int minutes) {
			// Same as afTimeListener but fills the task's own time field.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, hoursOfDay);
			c.set(Calendar.MINUTE, minutes);
			String s = TimeManager.formatTimeForShowing(c.getTime());
			etTime.setText(s);
		}
	};

	private View.OnClickListener etTimeOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Opens at the current time, in 12- or 24-hour style per the system setting.
			TimePickerDialog timeDialog = new TimePickerDialog(
					AddTaskActivity.this, etTimeListener,
					TimeManager.getHour(), TimeManager.getMinutes(),
					android.text.format.DateFormat
							.is24HourFormat(AddTaskActivity.this));
			timeDialog.show();
		}
	};

	private View.OnClickListener afTimeOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			TimePickerDialog timeDialog = new TimePickerDialog(
					AddTaskActivity.this, afTimeListener,
					TimeManager.getHour(), TimeManager.getMinutes(),
					android.text.format.DateFormat
							.is24HourFormat(AddTaskActivity.this));

			timeDialog.show();
		}
	};

	// Listeners
	private View.OnClickListener addContextListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Uses the chooser without options, so cancelling it leaves this screen open.
			doChoseContext(false);
		}
	};

	private View.OnClickListener changeIconListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(),
					ChoseIconActivity.class);
			// Started without a result; the chosen icon appears because onResume calls
			// refreshList, which reloads the icon from the row.
			intent.putExtra("_id", _id_task);
			intent.putExtra("type", "task");
			startActivity(intent);
		}
	};

	private Spinner.OnItemSelectedListener sp_warn_selected = new Spinner.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// Every warn-type change updates the date row's visibility.
			hideUnnecessaryViews(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Positions 0 and 4 hide the date row and 1 to 3 show it; any other position leaves it
	 * unchanged. The menu is then marked for rebuilding.
	 */
	void hideUnnecessaryViews(int pos) {
		if (pos == 4) {
			ll_date.setVisibility(View.GONE);
		}

		else if (pos == 0) {
			ll_date.setVisibility(View.GONE);
		}

		else if (pos == 1) {
			ll_date.setVisibility(View.VISIBLE);
		}

		else if (pos == 2) {
			ll_date.setVisibility(View.VISIBLE);
		}

		else if (pos == 3) {
			ll_date.setVisibility(View.VISIBLE);
		}
		invalidateOptionsMenu();
	}

	void refreshList() {

		// Columns are read by index: 0 association id, 1 context name, 3 context id, 4 icon, 5 a
		// value that marks an advanced context when it is 0 or more.
		Cursor c = dba.getAssocIdAndContextName(_id_task);
		c.moveToFirst();
		String[] names = new String[c.getCount()];
		String[] subtext = new String[c.getCount()];
		String[] icons = new String[c.getCount()];
		_ids_assoc = new long[c.getCount()];
		_ids_context = new long[c.getCount()];
		boolean has_advanced_contexts = false;
		for (int i = 0; i < c.getCount(); i++) {
			_ids_assoc[i] = c.getInt(0);
			_ids_context[i] = c.getInt(3);
			names[i] = c.getString(1);
			icons[i] = c.getString(4);
			subtext[i] = dba.getTriggersStringByContextId(_ids_context[i]);
			// One such row is enough to set the flag.
			has_advanced_contexts |= c.getInt(5) >= 0;
			c.moveToNext();
		}
		c.close();
		// This reduces to advanced || has_advanced_contexts. Then a trailing add row is appended,
		// worded for an empty or a non-empty list; otherwise there is no add row, and an empty
		// list hides the heading.
		if ((advanced || advanced == false && has_advanced_contexts)) {
			contextAdapter = new IconListAdapter(this, names, subtext, icons);
			contextAdapter.setLabelSize(99, 0);
			if (names.length == 0 ) {
				contextAdapter.addExtraButton(
						getString(R.string.no_contexts_yet),
						getString(R.string.click_here_to_add_one),
						R.drawable.ic_plus);
			} else
				contextAdapter.addExtraButton(
						getString(R.string.add_context),
						getString(R.string.click_here_to_add_another_context),
						R.drawable.ic_plus);

		} else {
			contextAdapter = new IconListAdapter(this, names, subtext, icons);
			contextAdapter.setLabelSize(99, 0);
			if (names.length == 0) {
				TextView tw = (TextView) findViewById(R.id.twContexts);
				tw.setVisibility(View.GONE);
			}

		}

		contextAdapter.manageClick(getListView());
		// Long clicks and the add row reach itemClicked, which calls showDialogButtonClick or
		// doChoseContext.
		contextAdapter.setItemClickedListener(itemClicked);

		getListView().setAdapter(contextAdapter);

		// The row is read again just to find the task icon.
		c = dba.getTask(_id_task);
		c.moveToFirst();
		String id_image = c.getString(DBAdapter._KEY_TASK_ICON);
		try {
			// The stored icon is one of three forms: a path containing ".jpg" or ".png" (saveIcon's)
			// that is decoded from a file, a numeric resource id, or a drawable resource name. Null
			// or any failure falls back to the default icon.
			if (id_image != null && (id_image.contains(".jpg") || id_image.contains(".png"))) {
				Bitmap bmImg = BitmapFactory.decodeFile(id_image);
				iw_change_icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iw_change_icon.setImageBitmap(bmImg);
			} else if (id_image != null) {
				int id = -1;
				try {
					id = Integer.parseInt(id_image);
					iw_change_icon.setImageResource(id);
				} catch (Exception e) {

					id = getResources().getIdentifier(id_image, "drawable", getPackageName());
					iw_change_icon.setImageResource(id);
				}

			} else {
				iw_change_icon.setImageResource(R.drawable.pomelo);
			}
		} catch (Exception e) {
			iw_change_icon.setImageResource(R.drawable.pomelo);
		}
		c.close();

		// The list is given an explicit height from the estimate so it shows every row at once
		// instead of scrolling inside the page.
		int listHeight = getTotalHeightofListView(3000);
		int width = getListView().getLayoutParams().width;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
				listHeight);
		getListView().setLayoutParams(lp);

	}

	/**
	 * Acts only in advanced mode. Delete removes the association at that list position and
	 * rebuilds the list. Edit opens the context editor as nested for the matching context id.
	 */
	private void showDialogButtonClick(final int position) {
		if (advanced) {
			final AlertDialog alert;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.select);

			CharSequence[] choiceList = { getString(R.string.delete),
					getString(R.string.edit) };
			builder.setItems(choiceList, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						dba.deleteAssociation(_ids_assoc[position]);
						refreshList();
						break;
					case 1:
						Intent i = new Intent(AddTaskActivity.this,
								AddContextActivity.class);

						i.putExtra("_id", _ids_context[position]);
						i.putExtra("editing", true);
						i.putExtra("nested", true);

						startActivity(i);
						refreshList();
						break;

					}

				}
			});

			alert = builder.create();
			alert.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		// The inflated menu supplies the voice, add-context, save and photo items handled in
		// onOptionsItemSelected.
		inflater.inflate(R.menu.menu_save_micro, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button discards, just like back.
			edit_done(false);
			break;
		case R.id.voice:
			startVoiceRecognitionActivity();
			break;
		
		case R.id.add_context:
			// A name is required first because the chooser receives the trimmed task name.
			String name = teName.getText().toString().trim();
			if (name.length() == 0) {
				Toast.makeText(this,
						R.string.give_a_name_to_the_task_first_please,
						Toast.LENGTH_SHORT).show();
			} else {
				doChoseContext(false);
			}
			break;
		case R.id.save:
			edit_done(true);
			break;
		case R.id.photo:
			Intent cameraIntent = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera shares request code 1 with the context chooser started without options.
			// onActivityResult does not act on request 1.
			startActivityForResult(cameraIntent, Constants.CAMERA);

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A save with a blank name only shows a toast and returns, keeping the screen and the open
	 * transaction. Otherwise it writes the notification flags, the visibility as "true"/"false",
	 * both date-time pairs joined by formatDateTimeToStore, and notified 0, then commits. A
	 * discard ends the transaction without marking it successful.
	 */
	void edit_done(boolean save) {
		String name = teName.getText().toString().trim();
		String memo = teMemo.getText().toString();
		if (save) {
			if (name.length() == 0) {
				Toast.makeText(this, R.string.give_a_name_to_the_task,Toast.LENGTH_SHORT).show();
				return;
			} else {
				if (rename_context) {
					dba.updateContext(id_place, name, -1);
				}
				
				int alarm = cb_alarm.isChecked() ? 1 : 0;
				int vibrate = cb_vibrate.isChecked() ? 1 : 0;
				int pedantic = cb_pedantic.isChecked() ? 1 : 0;
				int popup = rb_popup.isChecked() ? 1 : 0;
				int notification = rb_notification.isChecked() ? 1 : 0;
				int warn = sp_warn.getSelectedItemPosition();
				int ppone = postpone.getSelectedItemPosition();

				dba.updateTaskNotifMethods(_id_task, vibrate, pedantic,
						notification, alarm, popup, warn, ppone);
				dba.updateTaskVisibility(_id_task, cb_visible.isChecked() ? "true"
						: "false");
				// Each date field and its time field are combined into one stored value, the form
				// onCreate splits again with formatDateForShowing and formatTimeForShowing.
				String date = TimeManager.formatDateTimeToStore(etDate.getText()
						.toString(), etTime.getText().toString());
				String af_date = TimeManager.formatDateTimeToStore(afDate.getText()
						.toString(), afTime.getText().toString());

				dba.updateTask(_id_task, name, memo, date, af_date);
				dba.setTaskNotified(_id_task, 0);
				dba.setTransactionSuccessful();

				dba.endTransaction();
				}
		} else {
			if(rename_context) {
				dba.deleteContext(id_place);
				dba.deleteAssociation(_id_task, id_place);
			}
			Toast.makeText(getApplicationContext(),
					R.string.entry_discarded, Toast.LENGTH_SHORT).show();
			dba.endTransaction();

		}
		// In both branches, the first context linked to the task becomes the last tab shown before
		// the main screen is restarted.
		Cursor c = dba.getContextsByTaskId(_id_task);
		if (c.getCount() > 0) {
			c.moveToFirst();
			String context_name = c.getString(DBAdapter._KEY_CONTEXT_NAME);
			Utils.setLastTab(getApplicationContext(), context_name);
		}
		c.close();
		Utils.requestRestartMainActivity(this, 0);
		finish();

	}

	@Override
	public void onBackPressed() {
		// Back always discards; only the save item keeps changes.
		edit_done(false);
	}

	/**
	 * Only a long click on a context and a click on the add row do anything.
	 */
	private PomeloListActivity.OnItemClicked itemClicked = new PomeloListActivity.OnItemClicked() {

		@Override
		public void onItemLongClicked(int position) {
			showDialogButtonClick(position);
		}

		@Override
		public void onItemClicked(int position) {
		}

		@Override
		public void onAddClicked(int pos) {
			teName.getText().toString().trim();
			doChoseContext(false);
		}

		@Override
		public void onAddLongClicked(int pos) {
		}
	};

	/**
	 * Runs on every resume, including the first one right after onCreate, so the list and icon
	 * reflect changes made in the chooser, context editor or icon screens.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshList();
	}

	/**
	 * Measures row 0 unconstrained and scales it by the row count, capped at max, plus 8%; three
	 * rows of 100 px give 324. Any exception while measuring leaves 0.
	 */
	private int getTotalHeightofListView(final int max) {
		int totalHeight = 0;
		ListAdapter mAdapter = getListView().getAdapter();
		int n = mAdapter.getCount();
		if (n > max)
			n = max;
		// Estimates the total height from the first row's measured height.
		try {
			View mView = mAdapter.getView(0, null, getListView());
			mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight = (int) (mView.getMeasuredHeight() * n * 1.08);
		} catch (Exception e) {
		}

		return totalHeight;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == Constants.CONTEXTS_WITH_OPTIONS) {
				// An added private context replaces id_place. A date task selects warn position 3,
				// which through the listener shows the date row.
				int type = data.getIntExtra("type", 0);
				if (type == Constants.ADDED_PRIVATE_CONTEXT) {
					id_place = data.getLongExtra("id_context", -1);
				} else if (type == Constants.ADD_DATE_TASK) {
					sp_warn.setSelection(3);
				}
			} 

			else if (requestCode == Constants.VOICE_RECOGNITION) {
				ArrayList<String> matches = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// Takes only the best match, upper-cases its first character and puts it in
				// whichever of name or memo has focus; with neither focused, it is dropped. "buy
				// milk" becomes "Buy milk".
				if (matches.size() > 0) {
					String s = matches.get(0);
					s = s.substring(0, 1).toUpperCase(Locale.ENGLISH)
							+ s.substring(1);
					if (teName.hasFocus())
						teName.setText(s);
					else if (teMemo.hasFocus())
						teMemo.setText(s);

				} else
					Toast.makeText(this, R.string.text_not_recognized,
							Toast.LENGTH_SHORT).show();
			}
		} else if (resultCode == RESULT_CANCELED) {
				// Only a cancelled context chooser started with options, request 0, ends the
				// transaction and closes the screen; a cancelled voice input, camera or chooser
				// without options (request 11 or 1) leaves the task being edited.
				if (requestCode == Constants.CONTEXTS_WITH_OPTIONS ) {
				dba.endTransaction();
				finish();
			}
		}
	}

	/**
	 * Fire an intent to start the speech recognition activity.
	 */
	private void startVoiceRecognitionActivity() {
		// Checks that some activity handles speech recognition before starting one, and shows a
		// toast otherwise.
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0) {
			Toast.makeText(this, R.string.speech_recognition_engine_not_installed,
					Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			// The recognition language is fixed to Spanish whatever the device locale is.
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es_ES");
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.talk));

			startActivityForResult(intent, Constants.VOICE_RECOGNITION);
		}
	}

	/**
	 * True while the memo and notification panel is expanded; flipped on each click after the
	 * animation starts.
	 */
	protected boolean show_adv = false;
	private ImageView btn_expand;
	private LinearLayout ll_img;
	private LinearLayout ll_memo_noti;
	/**
	 * Natural panel height measured in onCreate; the target for DropDownAnim in both directions.
	 */
	private int ll_memo_noti_height;

	/**
	 * Overwritten in onCreate from the "advanced" preference, which defaults to false.
	 */
	private boolean advanced = true;
	 private View.OnClickListener expandClickListener = new
	 View.OnClickListener() {
	 // Shared by ll_img and btn_expand. Each click runs a one-second animation toward the opposite
	 // state from show_adv.
	 public void onClick(View v) {
		 if (show_adv) {
				DropDownAnim a = new DropDownAnim(ll_memo_noti,
						ll_memo_noti_height, false);
				a.setDuration(1000);
				ll_memo_noti.setAnimation(a);
				ll_memo_noti.startAnimation(a);
			} else {
				DropDownAnim a = new DropDownAnim(ll_memo_noti,
						ll_memo_noti_height, true);
				a.setDuration(1000);
				ll_memo_noti.setAnimation(a);
				ll_memo_noti.startAnimation(a);
			}
			show_adv = !show_adv;
	 }
	 };

	/**
	 * Sets the view's layout height on every frame: growing from 0 to targetHeight, or shrinking
	 * from targetHeight to 0. With a target of 300 at time 0.5, both give 150. At the end it swaps
	 * the expand icon, and a collapse also hides the panel. It changes ll_memo_noti and btn_expand
	 * directly, not just the view it was given.
	 */
	public class DropDownAnim extends Animation {
		int targetHeight;
		View view;
		boolean down;

		public DropDownAnim(View view, int targetHeight, boolean down) {
			this.view = view;
			this.targetHeight = targetHeight;
			this.down = down;

		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			int new_height = 0;
			if (down) {
				new_height = (int) (targetHeight * interpolatedTime);
				view.getLayoutParams().height = new_height;
				view.requestLayout();
				// The panel is made visible on every frame of a drop so the growing height can be
				// seen; it is hidden only when a collapse finishes.
				ll_memo_noti.setVisibility(View.VISIBLE);
				if (interpolatedTime == 1)
					btn_expand.setImageResource(R.drawable.unexpand);
			} else {
				new_height = (int) (targetHeight * (1 - interpolatedTime));
				view.getLayoutParams().height = new_height;
				view.requestLayout();
				if (interpolatedTime == 1) {
					ll_memo_noti.setVisibility(View.GONE);
					btn_expand.setImageResource(R.drawable.expand);
				}

			}

		}

		@Override
		public void initialize(int width, int height, int parentWidth,
				int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		/**
		 * Returns true because the animation changes the view's size through its layout params.
		 */
		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}
}
