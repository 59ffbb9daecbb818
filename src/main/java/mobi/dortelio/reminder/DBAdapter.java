/*
 * Stores reminder rules, places, triggers, rule–place links and devices in one SQLite database,
 * and wraps each read or write in a small method that builds ContentValues or SQL around the
 * shared db handle. A nested SQLiteOpenHelper creates the schema the first time. open() or
 * openReadOnly() must run before any other method, because every method uses the db field they
 * set. Rows are read by fixed column positions kept in the _KEY_* constants, so those must follow
 * the column order of each create statement. A static one-permit semaphore is taken by
 * beginTransaction and given back by endTransaction, so transactions on every DBAdapter instance
 * in the process run one at a time. SQL triggers log changes into a modifications table and update
 * gtasks status, and the temp flags on triggers and associations let edits be staged and then
 * confirmed or rolled back together.
 */
package mobi.dortelio.reminder;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;

/**
 * Each instance has its own db handle, context and pending-confirmation lists, but the semaphore
 * is static and so shared by all instances.
 */
public class DBAdapter {
    private static final String TAG = "DBAdapter";
    private static final String DATABASE_NAME = "reminder.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, not onCreate, the next time an
     * existing database file is opened.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Stays null until open() or openReadOnly() runs; any query made before then dereferences
     * null.
     */
    private SQLiteDatabase db;

    public void beginTransaction() {
        // If interrupted, lock still waits for the permit. The log line builds two stack traces, but
        // Logd has an empty body.
        lock(11);
        db.setLockingEnabled(false);
        // The permit taken by lock(11) is held until endTransaction releases it, so every
        // beginTransaction must be paired with exactly one endTransaction, including on error
        // paths.
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        // Per SQLiteDatabase, endTransaction commits only if this was called after
        // beginTransaction; otherwise the work is rolled back.
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        // The transaction is ended before the permit is released, so no other holder of the
        // semaphore can start work while this transaction is still open.
        db.endTransaction();
        release("End trans");
    }

    public boolean inTransaction() {
        // Reports only the state of this connection's transaction, not whether the shared
        // semaphore is held.
        return db.inTransaction();
    }

    private boolean transaction_paused = false;

    //	rules
    public static final String KEY_TASK_ID = "_id";
    public static final String KEY_TASK_NAME = "name";
    public static final String KEY_TASK_MEMO = "memo";
    /**
     * These keys are not final, but DATABASE_CREATE_TASK reads them once during static
     * initialisation, so reassigning one later changes the queries but not the column names a new
     * database gets.
     */
    public static String KEY_TASK_DATE = "date";
    public static final String KEY_TASK_ACTIVE_FROM = "active_from";
    public static String KEY_TASK_ALARM = "alarm";
    public static String KEY_TASK_POPUP = "popup";
    public static String KEY_TASK_VIBRATE = "vibrate";
    public static String KEY_TASK_NOTIFICATION = "notification";
    public static String KEY_TASK_WARN = "warn";

    public static String KEY_TASK_ICON = "icon";
    public static String KEY_TASK_ID_GCALENDAR = "id_gcalendar";
    /**
     * Last-fired time and visibility have no dedicated columns: they are kept in the generic text
     * columns extra4 and extra5 of the rules table.
     */
    public static String KEY_TASK_LAST_FIRED = "extra4";
    public static String KEY_TASK_PRIORITY = "priority";
    public static final String KEY_TASK_NOTIFIED = "notified";
    public static String KEY_TASK_EXTRA2 = "extra2";
    public static String KEY_TASK_EXTRA3 = "extra3";
    public static String KEY_TASK_VISIBLE = "extra5";

    /**
     * Positions of the columns in a "select *" row of rules, in the order of the create statement:
     * _id 0, name 1, memo 2, notified 3, active_from 4, and so on up to extra6 at 18.
     */
    public static int _KEY_TASK_ID = 0;
    public static int _KEY_TASK_NAME = 1;
    public static int _KEY_TASK_MEMO = 2;
    public static int _KEY_TASK_NOTIFIED = 3;
    public static int _KEY_TASK_ACTIVE_FROM = 4;
    public static int _KEY_TASK_VIBRATE = 5;
    public static int _KEY_TASK_NOTIFICATION = 6;
    public static int _KEY_TASK_ALARM = 7;
    public static int _KEY_TASK_POPUP = 8;
    public static int _KEY_TASK_DATE = 9;
    public static int _KEY_TASK_WARN = 10;
    public static int _KEY_TASK_ICON = 11;
    public static int _KEY_TASK_ID_GCALENDAR = 12;
    public static int _KEY_TASK_PRIORITY = 13;
    public static int _KEY_TASK_EXTRA2 = 14;
    public static int _KEY_TASK_EXTRA3 = 15;
    public static int _KEY_TASK_LAST_FIRED = 16;
    public static int _KEY_TASK_VISIBLE = 17;
    /**
     * Index 18 is extra6, the last of the 19 rules columns; joined queries that list rules.* first
     * place the other table's columns from index 19 on.
     */
    public static int _KEY_TASK_EXTRA6 = 18;
    public static int _KEY_TASK_LAST = _KEY_TASK_EXTRA6;

    public static final String DATABASE_TASK = "rules";
    /**
     * Adding a column anywhere but at the end shifts every later _KEY_TASK_* index, and every
     * getInt/getString call that uses them would read the wrong field.
     */
    private static final String DATABASE_CREATE_TASK =
            "create table rules (_id integer primary key autoincrement, "
                    + "name text, memo text, notified integer, active_from text, "
                    + KEY_TASK_VIBRATE + " integer, "
                    + KEY_TASK_NOTIFICATION + " integer, "
                    + KEY_TASK_ALARM + " integer, "
                    + KEY_TASK_POPUP + " integer, "
                    + KEY_TASK_DATE + " text,    "
                    + KEY_TASK_WARN + " integer,  "
                    + KEY_TASK_ICON + " text,  "
                    + KEY_TASK_ID_GCALENDAR + " integer,  "
                    + KEY_TASK_PRIORITY + " integer, "
                    + KEY_TASK_EXTRA2 + " integer, "
                    + KEY_TASK_EXTRA3 + " integer, "
                    + "extra4 text, extra5 text, extra6 text );";


    //	Location context
    public static final String KEY_CONTEXT_ID = "_id";
    public static final String KEY_CONTEXT_NAME = "name";
    public static final String KEY_CONTEXT_PRIORITY = "priority";
    public static final String KEY_CONTEXT_VISIBLE = "visible";
    public static final String KEY_CONTEXT_ICON = "icon";
    public static final String KEY_CONTEXT_CALENDAR = "calendar";
    //	Places
    public static final String KEY_CONTEXT_LON = "lon";
    public static final String KEY_CONTEXT_LAT = "lat";

    /**
     * Positions in a places row: _id 0, name 1, priority 2, visible 3, icon 4, calendar 5, lon 6,
     * lat 7, followed by the three extra columns.
     */
    public static int _KEY_CONTEXT_ID = 0;
    public static int _KEY_CONTEXT_NAME = 1;
    public static int _KEY_CONTEXT_PRIORITY = 2;
    public static int _KEY_CONTEXT_VISIBLE = 3;
    public static int _KEY_CONTEXT_ICON = 4;
    public static int _KEY_CONTEXT_CALENDAR = 5;
    public static int _KEY_CONTEXT_LON = 6;
    public static int _KEY_CONTEXT_LAT = 7;

    public static final String DATABASE_CONTEXT = "places";
    /**
     * lon and lat are stored as integers and passed unchanged to GeoPoint, whose constructor takes
     * latitude and longitude in integer microdegrees.
     */
    private static final String DATABASE_CREATE_CONTEXT =
            "create table places (_id integer primary key autoincrement, "
                    + "name text, priority integer, visible integer, icon text,calendar integer,"
                    + "lon integer, lat integer, "
                    + "extra4 text, extra5 text, extra6 text );";

    //	triggers
    public static final String KEY_TRIGGER_ID = "_id";
    public static final String KEY_TRIGGER_ID_CONTEXT = "id_places";
    public static final String KEY_TRIGGER_ACTIVE = "active";

    public static final String KEY_TRIGGER_NAME = "name";
    public static final String KEY_TRIGGER_TYPE = "type";
    public static final String KEY_TRIGGER_ADDRESS = "address";
    public static final String KEY_TRIGGER_FRIENDLY = "friendly";
    public static final String KEY_TRIGGER_TEMP = "temp";
    public static final String KEY_TRIGGER_RADIUS = "radius";

    /**
     * Positions in a triggers row, matching the create order: _id 0, id_places 1, active 2, type
     * 3, name 4, address 5, friendly 6, temp 7, radius 8.
     */
    public static final int _KEY_TRIGGER_ID = 0;
    public static final int _KEY_TRIGGER_ID_REF = 1;
    public static final int _KEY_TRIGGER_ACTIVE = 2;
    public static final int _KEY_TRIGGER_TYPE = 3;
    public static final int _KEY_TRIGGER_NAME = 4;
    public static final int _KEY_TRIGGER_ADDRESS = 5;
    public static final int _KEY_TRIGGER_FRIENDLY = 6;
    public static final int _KEY_TRIGGER_TEMP = 7;
    public static final int _KEY_TRIGGER_RADIUS = 8;
    public static final String DATABASE_TRIGGERS = "triggers";
    private static final String DATABASE_CREATE_TRIGGER =
            "create table triggers (_id integer primary key autoincrement, "
                    + "id_places integer, active integer,type integer, name text,"
                    + " address text, friendly text, temp integer, radius integer,"
                    + "extra2 integer, extra3 integer, "
                    + "extra4 text, extra5 text, extra6 text );";

    //	association
    public static final String KEY_ASSOC_ID = "_id";
    public static final String KEY_ASSOC_ID_TASK = "id_rules";
    public static final String KEY_ASSOC_ID_CONTEXT = "id_places";
    public static final String KEY_ASSOC_TEMP = "temp";

    /**
     * Positions in an association row: _id 0, id_rules 1, id_places 2, temp 3.
     */
    public static final int _KEY_ASSOC_ID = 0;
    public static final int _KEY_ASSOC_ID_RULES = 1;
    public static final int _KEY_ASSOC_ID_PLACES = 2;
    public static final int _KEY_ASSOC_TEMP = 3;

    public static final String DATABASE_ASSOCIATION = "association";
    /**
     * Each row links one rule to one place; temp = 1 marks a link added but not yet confirmed.
     */
    private static final String DATABASE_CREATE_ASSOCIATION = "create table association "
            + "(_id integer primary key autoincrement, id_rules integer, "
            + "id_places integer,temp integer, extra2 integer, "
            + "extra3 integer, "
            + "extra4 text, extra5 text, extra6 text );";

    //	devices
    public static final String KEY_DEVICES_ID = "_id";
    public static final String KEY_DEVICES_UID = "uid";
    public static final String KEY_DEVICES_NAME = "name";
    public static final String KEY_DEVICES_TYPE = "type";

    /**
     * Positions in a devices row: _id 0, name 1, uid 2, type 3; these differ from the declaration
     * order of the KEY_DEVICES_* names above.
     */
    public static final int _KEY_DEVICES_ID = 0;
    public static final int _KEY_DEVICES_NAME = 1;
    public static final int _KEY_DEVICES_UID = 2;
    public static final int _KEY_DEVICES_TYPE = 3;

    public static final String DATABASE_DEVICES = "devices";
    private static final String DATABASE_CREATE_DEVICES =
            "create table devices (_id integer primary key autoincrement, "
                    + "name text, uid text, type integer, "
                    + "extra2 integer, extra3 integer, "
                    + "extra4 text, extra5 text, extra6 text );";


    private final Context context;

    private DatabaseHelper dbHelper;
    /**
     * One permit means at most one thread holds the lock at a time; because the field is static,
     * the limit spans every DBAdapter in the process.
     */
    static Semaphore sem = new Semaphore(1);


    /**
     * Blocks until the permit is free; if the wait is interrupted it waits again ignoring
     * interrupts, so the method only returns while holding the permit.
     */
    public void lock(int id) {
        try {
            Logd("DBA", "LOCK " + Thread.currentThread().getStackTrace()[3].getFileName()
                    + " " + Thread.currentThread().getStackTrace()[3].getLineNumber());
            sem.acquire();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            sem.acquireUninterruptibly();
        }
    }

    OutputStreamWriter writer;

    /**
     * Writes a short text file named from the current time, with spaces and dots replaced by
     * underscores (a time string "x y.z" gives "x_y_z.txt"), under Pomelo/Reminder on external
     * storage.
     */
    void createFile() {
        String name = TimeManager.getNow().replace(" ", "_").replace(".", "_");
        File file = new File(Environment.getExternalStorageDirectory() + "/Pomelo/Reminder/" + name + ".txt");
        FileOutputStream outputStream;

        try {
            // If the Pomelo/Reminder folder is missing or storage is unavailable, this throws
            // FileNotFoundException, which is printed and swallowed, so the constructor still
            // completes.
            outputStream = new FileOutputStream(file);
            writer = new OutputStreamWriter(outputStream);
            writer.append("Mytest");
            // Closing the writer flushes the text and also closes the FileOutputStream under it.
            writer.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void Logd(String tag, String msg) {
    }

    /**
     * Blocks just like lock(); it returns false only when interrupted while waiting, and in that
     * case no permit is held and the caller must not call release.
     */
    public boolean tryLock(String who) {
        boolean ret = true;
        try {
            sem.acquire();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            ret = false;
        }

        return ret;
    }


    /**
     * The who argument is ignored; each call returns one permit and should follow exactly one
     * successful lock, tryLock or beginTransaction.
     */
    public void release(String who) {
        sem.release();
    }

    /**
     * SQLiteOpenHelper calls onCreate only when the database file does not exist yet, and
     * onUpgrade when the stored version is lower than DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper runs onCreate inside its own transaction, so if any of these
            // statements fails, none of the tables are kept.
            db.execSQL(DATABASE_CREATE_TASK);
            db.execSQL(DATABASE_CREATE_CONTEXT);
            db.execSQL(DATABASE_CREATE_TRIGGER);
            db.execSQL(DATABASE_CREATE_ASSOCIATION);
            db.execSQL(DATABASE_CREATE_DEVICES);
            // Installing the change-logging table and triggers here gives a fresh database the
            // same setup that DBAdapter.setupModifications adds to an existing one.
            setupModifications(db);
        }

        public void setupModifications(SQLiteDatabase db) {
            // table_name is the primary key with ON CONFLICT REPLACE, so each insert replaces the
            // earlier row for the same name; the table keeps one row per name, and change defaults
            // to the time of that insert.
            db.execSQL("CREATE TABLE if not exists modifications (table_name TEXT NOT NULL "
                    + "PRIMARY KEY ON CONFLICT REPLACE, action TEXT NOT NULL, change TIMESTAMP"
                    + " DEFAULT CURRENT_TIMESTAMP);");
            // Each of these SQL triggers fires for every affected row and writes a (table_name,
            // action) row into modifications; all use IF NOT EXISTS, so running this method again
            // on an existing database does not fail on them.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS table1_ondelete AFTER DELETE ON rules "
                    + "BEGIN INSERT INTO modifications (table_name, action) "
                    + "VALUES ('rules','DELETE'); END;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS table1_onupdate AFTER UPDATE ON rules "
                    + "BEGIN INSERT INTO modifications (table_name, action) "
                    + "VALUES ('rules','UPDATE'); END;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS table1_insertAFTER INSERT ON rules "
                    + "BEGIN INSERT INTO modifications (table_name, action) "
                    + "VALUES ('rules','INSERT'); END;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS table2_ondelete AFTER DELETE ON places "
                    + "BEGIN INSERT INTO modifications (table_name, action) "
                    + "VALUES ('rules','DELETE'); END;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS table2_onupdate AFTER UPDATE ON places "
                    + "BEGIN INSERT INTO modifications (table_name, action) "
                    + "VALUES ('rules','UPDATE'); END;");
            db.execSQL("CREATE TRIGGER IF NOT EXISTS table2_insertAFTER INSERT ON places "
                    + "BEGIN INSERT INTO modifications (table_name, action) "
                    + "VALUES ('rules','INSERT'); END;");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS titles");
            onCreate(db);
        }
    }

    /**
     * confirm and confirm_id are parallel lists: entry i of confirm names an action and entry i of
     * confirm_id holds the row id it applies to; both are filled together and cleared together.
     */
    Vector<String> confirm = new Vector<String>();
    Vector<Long> confirm_id = new Vector<Long>();

    /**
     * Only builds the helper; nothing is opened here, so open() or openReadOnly() is still
     * required before any query.
     */
    public DBAdapter(Context ctx) {

        this.context = ctx;
        dbHelper = new DatabaseHelper(context);
        createFile();
    }

    /**
     * Needs a writable database from open(): it reinstalls the logging triggers on the open handle
     * and then rewrites stored trigger types through updateIds.
     */
    void setupModifications() {
        dbHelper.setupModifications(db);
        updateIds();
    }

    // Replaces trigger types stored under old resource ids with the current integer values
    void updateIds() {
        // One ContentValues is reused, and each put replaces its only entry, so every update
        // writes just the value put right before it. Rows whose type matches none of the listed
        // numbers are left unchanged.
        ContentValues cv = new ContentValues();
        cv.put(KEY_TRIGGER_TYPE, context.getResources().getInteger(R.integer.trig_add_wifi));
        db.update(DATABASE_TRIGGERS, cv, KEY_TRIGGER_TYPE + " == 2131099828", null);

        cv.put(KEY_TRIGGER_TYPE, context.getResources().getInteger(R.integer.trig_conn_wifi));
        db.update(DATABASE_TRIGGERS, cv, KEY_TRIGGER_TYPE + " == 2131099829", null);

        cv.put(KEY_TRIGGER_TYPE, context.getResources().getInteger(R.integer.trig_disc_wifi));
        db.update(DATABASE_TRIGGERS, cv, KEY_TRIGGER_TYPE + " == 2131099830", null);

        cv.put(KEY_TRIGGER_TYPE, context.getResources().getInteger(R.integer.trig_add_bt));
        db.update(DATABASE_TRIGGERS, cv, KEY_TRIGGER_TYPE + " == 2131099831", null);

        cv.put(KEY_TRIGGER_TYPE, context.getResources().getInteger(R.integer.trig_conn_bt));
        db.update(DATABASE_TRIGGERS, cv, KEY_TRIGGER_TYPE + " == 2131099832", null);

        cv.put(KEY_TRIGGER_TYPE, context.getResources().getInteger(R.integer.trig_disc_bt));
        db.update(DATABASE_TRIGGERS, cv, KEY_TRIGGER_TYPE + " == 2131099833", null);

        cv.put(KEY_TRIGGER_TYPE, context.getResources().getInteger(R.integer.trig_add_cell));
        db.update(DATABASE_TRIGGERS, cv, KEY_TRIGGER_TYPE + " == 2131099834", null);

        cv.put(KEY_TRIGGER_TYPE, context.getResources().getInteger(R.integer.trig_add_nfc));
        db.update(DATABASE_TRIGGERS, cv, KEY_TRIGGER_TYPE + " == 2131099835", null);

        cv.put(KEY_TRIGGER_TYPE, context.getResources().getInteger(R.integer.trig_add_pos));
        db.update(DATABASE_TRIGGERS, cv, KEY_TRIGGER_TYPE + " == 2131099836", null);

        cv.put(KEY_TRIGGER_TYPE, context.getResources().getInteger(R.integer.trig_add_people));
        db.update(DATABASE_TRIGGERS, cv, KEY_TRIGGER_TYPE + " == 2131099837", null);

        cv.put(KEY_TRIGGER_TYPE, context.getResources().getInteger(R.integer.trig_power_disc));
        db.update(DATABASE_TRIGGERS, cv, KEY_TRIGGER_TYPE + " == 2131099838", null);

        cv.put(KEY_TRIGGER_TYPE, context.getResources().getInteger(R.integer.trig_power_conn));
        db.update(DATABASE_TRIGGERS, cv, KEY_TRIGGER_TYPE + " == 2131099839", null);

        cv.put(KEY_TRIGGER_TYPE, context.getResources().getInteger(R.integer.trig_headset_conn));
        db.update(DATABASE_TRIGGERS, cv, KEY_TRIGGER_TYPE + " == 2131099840", null);

        cv.put(KEY_TRIGGER_TYPE, context.getResources().getInteger(R.integer.trig_headset_disconn));
        db.update(DATABASE_TRIGGERS, cv, KEY_TRIGGER_TYPE + " == 2131099841", null);

    }

    //---opens the database---
    public DBAdapter open() throws SQLException {
        // getWritableDatabase creates the file and runs onCreate on first use; returning this
        // allows new DBAdapter(ctx).open() in one expression.
        db = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Returns the change column (index 2) of the first row of modifications, or the current time
     * from TimeManager when the table has no rows; with several rows, whichever the unordered
     * select returns first is used.
     */
    String getModTime() {
        String data = TimeManager.getNow();
        Cursor c = db.rawQuery("select * from modifications", null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            data = c.getString(2);
        }
        c.close();
        return data;
    }

    public DBAdapter openReadOnly() throws SQLException {
        // Per SQLiteOpenHelper, this usually returns the same writable database as open(); it
        // falls back to a read-only handle only when a writable one cannot be opened.
        db = dbHelper.getReadableDatabase();
        return this;
    }

    /**
     * The file this database is kept in.
     */
    File getDatabaseFile() {
        // The path is resolved by the context and the file need not exist until the database is
        // first opened.
        return context.getDatabasePath(DATABASE_NAME);
    }

    //---closes the database---
    public void close() {
        // Closes the database the helper opened; the db field still points at it, so any call
        // after this fails until open() runs again.
        dbHelper.close();
    }

    /**
     * events is not part of onCreate and this statement has no IF NOT EXISTS, so it must be run
     * once before the event methods and throws if the table already exists.
     */
    public void createEventsTable() {
        String DATABASE_CREATE_EVENTS =
                "create table events (_id integer primary key autoincrement, "
                        + "event text, subtext text, date text, icon text, extra text );";
        db.execSQL(DATABASE_CREATE_EVENTS);
    }

    public void deleteEventsTable() {
        // Deletes every row but keeps the table, so createEventsTable must not be called again
        // afterwards.
        db.delete("events", null, null);
    }

    /**
     * Caps the log at ten rows by deleting the row with the lowest _id first: with ids 5 to 14
     * present, id 5 is deleted and the new row gets id 15. Only one row is removed per call.
     */
    public long insertEvent(String event, String subtext, String date, String icon) {
        Cursor c = db.query("events", null, null, null, null, null, "_id ASC");
        if (c.getCount() >= 10) {
            c.moveToFirst();
            int id = c.getInt(0);
            db.delete("events", "_id = " + id, null);
        }
        c.close();
        ContentValues values = new ContentValues();
        values.put("event", event);
        values.put("subtext", subtext);
        values.put("date", date);
        values.put("icon", icon);
        return db.insert("events", null, values);
    }

    public Cursor getEvents() {
        // Ordered by descending _id, so the newest event comes first.
        return db.query("events", null, null, null, null, null, "_id DESC");
    }

    /**
     * Expects the rule to exist: on an empty cursor moveToFirst fails and getInt throws. notified
     * > 0 gives the disabled text, a past active_from gives the active text, and otherwise "active
     * at" plus the formatted active_from.
     */
    public String getActiveOrNotActiveStringByTaskId(long task_id) {
        Cursor c = getTask(task_id);
        c.moveToFirst();
        String ret;
        int notified = c.getInt(_KEY_TASK_NOTIFIED);
        if (notified > 0) {
            ret = context.getString(R.string.disabled);
        } else {
            if (TimeManager.isPast(c.getString(_KEY_TASK_ACTIVE_FROM)))
                ret = context.getString(R.string.active);
            else {
                String date = c.getString(_KEY_TASK_ACTIVE_FROM);

                ret = context.getString(R.string.active_at_) + TimeManager.formatDateTimeForShowing(date);
            }
        }

        c.close();
        return ret;
    }

    /**
     * Joins the names of all places linked to the rule with ", " and then removes the trailing
     * separator: "Home, Work, " becomes "Home, Work". With no links the no_contexts string is
     * returned.
     */
    public String getContextsStringByTaskId(long _ids_rules) {
        Cursor c = getContextsByTaskId(_ids_rules);
        c.moveToFirst();
        String contexts = "";
        if (c.getCount() != 0) {
            for (int j = 0; j < c.getCount(); j++) {
                contexts = contexts + c.getString(DBAdapter._KEY_CONTEXT_NAME) + ", ";
                c.moveToNext();
            }
        }
        if (contexts.length() > 2)
            contexts = contexts.substring(0, contexts.length() - 2);
        if (contexts.length() == 0)
            contexts = context.getString(R.string.no_contexts);
        c.close();
        return contexts;
    }

    /**
     * The new row's priority is set to its own id, so newer rules sort after older ones in
     * priority ASC order. If the insert fails, ret is -1 and the priority update matches no row.
     */
    public long insertEmptyTask() {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TASK_NAME, "");
        initialValues.put(KEY_TASK_MEMO, "");
        long ret = db.insert(DATABASE_TASK, null, initialValues);
        updateTaskPriority(ret, (int) ret);
        return ret;
    }

    /**
     * A device counts as a duplicate only when name, uid and type all match; then -1 is returned
     * and nothing is inserted, otherwise the new row id.
     */
    public long insertDevice(String name, String uid, int type) {
        Cursor c = db.query(DATABASE_DEVICES, null, KEY_DEVICES_NAME + " = ?" +
                " and " + KEY_DEVICES_UID + " = ?" + " and " + KEY_DEVICES_TYPE + " = " + type,
                new String[]{String.valueOf(name), String.valueOf(uid)}, null, null, null);
        if (c.getCount() == 0) {
            c.close();
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_DEVICES_NAME, name);
            initialValues.put(KEY_DEVICES_UID, uid);
            initialValues.put(KEY_DEVICES_TYPE, type);
            return db.insert(DATABASE_DEVICES, null, initialValues);
        } else {
            c.close();
            return -1;
        }
    }

    /**
     * Because _id is the primary key, the returned count is 0 when the rule does not exist and 1
     * otherwise.
     */
    public int updateTask(long _id, String name, String memo, String date, String active_from) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_TASK_NAME, name);
        newValues.put(KEY_TASK_MEMO, memo);
        newValues.put(KEY_TASK_ACTIVE_FROM, active_from);
        newValues.put(KEY_TASK_DATE, date);
        return db.update(DATABASE_TASK, newValues, KEY_TASK_ID + " = " + _id, null);
    }

    public int updateTask(long _id, String name, String memo) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_TASK_NAME, name);
        newValues.put(KEY_TASK_MEMO, memo);
        return db.update(DATABASE_TASK, newValues, KEY_TASK_ID + " = " + _id, null);
    }

    public long getContextId(String name) {
        Cursor c = db.query(DATABASE_CONTEXT, null, KEY_CONTEXT_NAME + " = ?",
                new String[]{String.valueOf(name)}, null, null, null);
        long ret;
        if (c.getCount() == 0) {
            c.close();
            ret = -1;
        } else {
            c.moveToFirst();
            ret = c.getInt(_KEY_CONTEXT_ID);
            c.close();
        }
        return ret;
    }

    /**
     * Returns the _id of the first rule with this calendar id, read with getInt, or -1 when none
     * matches; getTaskIdByGCId does the same lookup with a long id and getLong.
     */
    public long getTaskIdbyGCalendarId(int _gc_id) {
        Cursor c = db.query(DATABASE_TASK, null, KEY_TASK_ID_GCALENDAR + " == " + _gc_id, null, null, null, null);
        long ret = -1;
        if (c.getCount() == 0) {
            c.close();
        } else {
            c.moveToFirst();
            ret = c.getInt(_KEY_TASK_ID);
            c.close();
        }
        return ret;
    }

    /**
     * pedantic is stored in extra2 and ppone in extra3, since the rules table has no dedicated
     * columns for them.
     */
    public int updateTaskNotifMethods(long _id_rules, int vibrate, int pedantic, int notification, int alarm, int popup, int warn, int ppone) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_TASK_VIBRATE, vibrate);
        newValues.put(KEY_TASK_NOTIFICATION, notification);
        newValues.put(KEY_TASK_EXTRA2, pedantic);
        newValues.put(KEY_TASK_ALARM, alarm);
        newValues.put(KEY_TASK_POPUP, popup);
        newValues.put(KEY_TASK_WARN, warn);
        newValues.put(KEY_TASK_EXTRA3, ppone);
        return db.update(DATABASE_TASK, newValues, KEY_TASK_ID + " = " + _id_rules, null);
    }

    /**
     * The text is stored in extra5; the hidden-task filter from switchHiddenTaskVisibility keeps
     * only rules where this is null or like 'true'.
     */
    public int updateTaskVisibility(long _id_rules, String visibility) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_TASK_VISIBLE, visibility);
        return db.update(DATABASE_TASK, newValues, KEY_TASK_ID + " = " + _id_rules, null);
    }

    public int setTaskActivationDate(long _ids_rules, String date) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_TASK_ACTIVE_FROM, date);
        return db.update(DATABASE_TASK, newValues, KEY_TASK_ID + " = " + _ids_rules, null);
    }

    public int setTaskDate(long _ids_rules, String date) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_TASK_DATE, date);
        return db.update(DATABASE_TASK, newValues, KEY_TASK_ID + " = " + _ids_rules, null);
    }

    public int updateTaskIcon(long _id, String icon) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_TASK_ICON, icon);
        return db.update(DATABASE_TASK, newValues, KEY_TASK_ID + " = " + _id, null);
    }

    public int updateContextIcon(long _id, String icon) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_CONTEXT_ICON, icon);
        return db.update(DATABASE_CONTEXT, newValues, KEY_CONTEXT_ID + " = " + _id, null);
    }

    /**
     * Each change of notified also stamps extra4, the last-fired column, with the current time,
     * which getTaskLastFired later reads.
     */
    public int setTaskNotified(long _ids_rules, int value) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_TASK_NOTIFIED, value);
        newValues.put(KEY_TASK_LAST_FIRED, TimeManager.getNow());
        return db.update(DATABASE_TASK, newValues, KEY_TASK_ID + " = " + _ids_rules, null);
    }

    /**
     * id_gcalendar is set to the empty string, and getGCTasks and deleteGCalendarTasks skip rows
     * equal to '', so these rules are never treated as calendar rules.
     */
    public long insertTask(String name, String memo) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_TASK_NAME, name);
        newValues.put(KEY_TASK_MEMO, memo);
        newValues.put(KEY_TASK_ACTIVE_FROM, TimeManager.addMinutesToNow(0));
        newValues.put(KEY_TASK_ID_GCALENDAR, "");
        long ret = db.insert(DATABASE_TASK, null, newValues);
        updateTaskPriority(ret, (int) ret);
        return ret;
    }

    /**
     * Imports a calendar event as a rule with fixed defaults: warn 3, notification and alarm 1,
     * and a fixed icon string. An event whose date is already past is stored as notified, so it
     * does not fire.
     */
    public long insertGCTask(String name, String memo, long _id, String date) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_TASK_NAME, name);
        newValues.put(KEY_TASK_MEMO, memo);
        newValues.put(KEY_TASK_ID_GCALENDAR, _id);
        newValues.put(KEY_TASK_DATE, date);
        newValues.put(KEY_TASK_ACTIVE_FROM, TimeManager.getNow());
        newValues.put(KEY_TASK_WARN, 3);
        newValues.put(KEY_TASK_NOTIFICATION, 1);
        newValues.put(KEY_TASK_ALARM, 1);
        newValues.put(KEY_TASK_ICON, "2130837855");
        if (TimeManager.isPast(date)) {
            newValues.put(KEY_TASK_NOTIFIED, Constants.NOTIFIED);
        } else {
            newValues.put(KEY_TASK_NOTIFIED, 0);
        }
        long ret = db.insert(DATABASE_TASK, null, newValues);
        updateTaskPriority(ret, (int) ret);
        return ret;
    }

    /**
     * The row is matched on id_gcalendar, not _id, so every rule imported from this calendar id is
     * updated, and the count of changed rows is returned.
     */
    public long updateGCTask(String name, String memo, long _id, String date) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_TASK_NAME, name);
        newValues.put(KEY_TASK_MEMO, memo);
        newValues.put(KEY_TASK_DATE, date);
        newValues.put(KEY_TASK_ACTIVE_FROM, TimeManager.getNow());
        newValues.put(KEY_TASK_WARN, 3);
        return db.update(DATABASE_TASK, newValues, KEY_TASK_ID_GCALENDAR + " = " + _id, null);
    }

    public long getTaskIdByGCId(long _idgc) {
        Cursor c = db.query(DATABASE_TASK, null, KEY_TASK_ID_GCALENDAR + " = " + _idgc, null, null, null, null);
        long ret = -1;
        if (c.getCount() > 0) {
            c.moveToFirst();
            ret = c.getLong(_KEY_TASK_ID);
        }
        c.close();
        return ret;
    }

    public Cursor getGCTasks() {
        // != '' excludes both empty-string and NULL calendar ids, because comparing NULL yields
        // NULL; >= 0 also drops negative ids.
        return db.query(DATABASE_TASK, null, KEY_TASK_ID_GCALENDAR + " != '' and " + KEY_TASK_ID_GCALENDAR + " >= 0", null, null, null, null);
    }

    public void deleteGCalendarTasks() {
        // Rules with NULL in id_gcalendar are kept too, since NULL != '' is not true in SQL.
        db.delete(DBAdapter.DATABASE_TASK,
                DBAdapter.KEY_TASK_ID_GCALENDAR + " != ''",
                null);
    }

    /**
     * modifications is emptied after rules and places, so the log rows their delete triggers write
     * are removed too. Any exception is swallowed: if gtasks does not exist, its delete throws
     * after all the earlier tables were already cleared.
     */
    public void clear() {
        try {
            db.delete(DATABASE_TASK, null, null);
            db.delete(DBAdapter.DATABASE_ASSOCIATION, null, null);
            db.delete(DBAdapter.DATABASE_CONTEXT, null, null);
            db.delete(DBAdapter.DATABASE_TRIGGERS, null, null);
            db.delete(DBAdapter.DATABASE_DEVICES, null, null);
            db.delete("modifications", null, null);
            db.delete("gtasks", null, null);
        } catch (Exception e) {
        }
    }

    /**
     * id_gcalendar is left NULL here, which the calendar queries also skip.
     */
    public long insertTask(String name, String memo, String date) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_TASK_NAME, name);
        newValues.put(KEY_TASK_MEMO, memo);
        newValues.put(KEY_TASK_DATE, date);
        newValues.put(KEY_TASK_ACTIVE_FROM, TimeManager.getNow());
        long ret = db.insert(DATABASE_TASK, null, newValues);
        updateTaskPriority(ret, (int) ret);
        return ret;
    }

    public Cursor getTasks() {
        return db.query(DATABASE_TASK, null, null, null, null, null, null);
    }

    /**
     * The stored condition starts with " and (", so " 1>0 " is put in front to make a valid WHERE
     * clause, for example "1>0 and (rules.extra5 is null or rules.extra5 like 'true')".
     */
    public Cursor getTasksOrderedByPriority() {
        if (!getVisibilityCondition().isEmpty())
            return db.query(DATABASE_TASK, null, " 1>0 " + getVisibilityCondition(),
                    null, null, null, KEY_TASK_PRIORITY + " ASC");
        else
            return db.query(DATABASE_TASK, null, null, null, null, null, KEY_TASK_PRIORITY + " ASC");
    }

    public Cursor getAllDevices() {
        return db.query(DATABASE_DEVICES, null, null, null, null, null, null);
    }

    public Cursor getDevices(int type) {
        return db.query(DATABASE_DEVICES, null, KEY_DEVICES_TYPE + " =" + type, null, null, null, null);
    }

    /**
     * Returns the full rules row, read with the _KEY_TASK_* positions.
     */
    public Cursor getTask(long _ids_rules) {
        return db.query(DATABASE_TASK, null, KEY_TASK_ID + " = " + _ids_rules, null, null, null, null);
    }

    /**
     * Always returns an object with id set; when the rule is missing, name, memo and date stay
     * null. date is filled from active_from, not from the date column.
     */
    public ReminderTask getTaskObj(long _ids_rules) {
        Cursor c = db.query(DATABASE_TASK, null, KEY_TASK_ID + " = " + _ids_rules, null, null, null, null);
        ReminderTask task = new ReminderTask();
        task.id = _ids_rules;

        if (c.getCount() > 0) {
            c.moveToFirst();
            task.name = c.getString(_KEY_TASK_NAME);
            task.memo = c.getString(_KEY_TASK_MEMO);
            task.date = c.getString(_KEY_TASK_ACTIVE_FROM);
        }
        c.close();
        return task;
    }

    /**
     * Returns null when no rule has this id.
     */
    public String getTaskName(long _id) {
        Cursor c = db.query(DATABASE_TASK, null, KEY_TASK_ID + " = " + _id, null, null, null, null);
        String ret = null;
        if (c.getCount() > 0) {
            c.moveToFirst();
            ret = c.getString(_KEY_TASK_NAME);
        }
        c.close();
        return ret;
    }

    public boolean getTaskExists(long _id) {
        boolean ret = false;
        Cursor c = db.query(DATABASE_TASK, null, KEY_TASK_ID + " = " + _id, null, null, null, null);
        if (c.getCount() > 0) {
            ret = true;
        }
        c.close();

        return ret;
    }

    /**
     * Expects the rule to exist; on an empty cursor getInt throws.
     */
    public int getGCalendarId(long idx) {
        Cursor c = getTask(idx);
        c.moveToFirst();
        int ret = c.getInt(DBAdapter._KEY_TASK_ID_GCALENDAR);
        c.close();
        return ret;
    }

    public int deleteTask(long idx) {
        return db.delete(DATABASE_TASK, KEY_TASK_ID + "=" + idx, null);
    }

    /**
     * Deletes by calendar id, so every rule imported from that calendar event is removed.
     */
    public int deleteGCTask(long idx) {
        return db.delete(DATABASE_TASK, KEY_TASK_ID_GCALENDAR + "=" + idx, null);
    }

    public int deleteTrigger(long idx) {
        return db.delete(DATABASE_TRIGGERS, KEY_TRIGGER_ID + " =" + idx, null);
    }

    /**
     * Removes every link of the rule to any place, whether confirmed or still staged.
     */
    int deleteAssociationByTaskId(long idx) {
        return db.delete(DATABASE_ASSOCIATION, DBAdapter.KEY_ASSOC_ID_TASK + " = " + idx, null);
    }

    /**
     * A trigger counts as a duplicate when place, name, type and address all match; then -1 is
     * returned. New rows get temp = 1 and stay staged until confirmTrigger or rollbackTrigger.
     */
    public long insertTrigger(long _id_context, String name, String address, int type) {
        Cursor c = db.query(DATABASE_TRIGGERS, null,
                DBAdapter.KEY_TRIGGER_ID_CONTEXT + " = " + _id_context
                        + " and " + DBAdapter.KEY_TRIGGER_NAME + " = ?"
                        + " and " + DBAdapter.KEY_TRIGGER_TYPE + " = " + type
                        + " and " + DBAdapter.KEY_TRIGGER_ADDRESS + " = ?",
                new String[]{String.valueOf(name), String.valueOf(address)}, null, null, null);
        long ret;
        if (c.getCount() == 0) {
            c.close();
            ContentValues newValues = new ContentValues();
            newValues.put(KEY_TRIGGER_ID_CONTEXT, _id_context);
            newValues.put(KEY_TRIGGER_NAME, name);
            newValues.put(KEY_TRIGGER_ADDRESS, address);
            newValues.put(KEY_TRIGGER_TYPE, type);
            newValues.put(KEY_TRIGGER_TEMP, 1);
            ret = db.insert(DATABASE_TRIGGERS, null, newValues);
        } else {
            c.close();
            ret = -1;
        }
        return ret;
    }

    /**
     * Unlike insertTrigger, no duplicate check is made; the type comes from the trig_add_pos
     * resource and radius is stored as given.
     */
    public long insertPositionTrigger(long _id_context, String name, String address, int radius) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_TRIGGER_ID_CONTEXT, _id_context);
        newValues.put(KEY_TRIGGER_NAME, name);
        newValues.put(KEY_TRIGGER_ADDRESS, address);
        newValues.put(KEY_TRIGGER_TYPE, context.getResources().getInteger(R.integer.trig_add_pos));
        newValues.put(KEY_TRIGGER_TEMP, 1);
        newValues.put(KEY_TRIGGER_RADIUS, radius);
        return db.insert(DATABASE_TRIGGERS, null, newValues);
    }

    /**
     * Sets temp back to 1, so the edited trigger is staged again and a later rollbackTrigger
     * deletes it.
     */
    public long updatePosition(long _id_triggers, String name, String address, int radius) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_TRIGGER_NAME, name);
        newValues.put(KEY_TRIGGER_ADDRESS, address);
        newValues.put(KEY_TRIGGER_TYPE, context.getResources().getInteger(R.integer.trig_add_pos));
        newValues.put(KEY_TRIGGER_TEMP, 1);
        newValues.put(KEY_TRIGGER_RADIUS, radius);
        return db.update(DATABASE_TRIGGERS, newValues, KEY_TRIGGER_ID + " = " + _id_triggers, null);
    }

    public Cursor getTriggersByPlaceId(long _id) {
        return db.query(DATABASE_TRIGGERS, null, KEY_TRIGGER_ID_CONTEXT + " = " + _id, null, null, null, null);
    }

    /**
     * Builds "name: address" pairs joined by ", " and trims the last separator, giving "A: x, B:
     * y" for two triggers, or the no_triggers_ string when the place has none.
     */
    String getTriggersStringByContextId(long _id_context) {
        String text = "";
        Cursor c = getTriggersByPlaceId(_id_context);
        c.moveToFirst();
        for (int j = 0; j < c.getCount(); j++) {
            text = text + c.getString(_KEY_TRIGGER_NAME) + ": " + c.getString(_KEY_TRIGGER_ADDRESS) + ", ";
            c.moveToNext();
        }

        if (text.length() >= 2)
            text = text.substring(0, text.length() - 2);
        if (text.length() == 0)
            text = context.getString(R.string.no_triggers_);
        c.close();
        return text;
    }

    /**
     * Shows only the first trigger address of the rule: an address longer than 20 characters keeps
     * its first 17 plus "...", 20 in total; a shorter one gets "..." appended only when the rule
     * has more triggers.
     */
    String getTriggersAddressStringByTaskId(long id) {
        Cursor c = db.rawQuery(
                "select triggers.* from triggers, association, places, rules where " +
                        "triggers.id_places == places._id and places._id == association.id_places and " +
                        "rules._id == association.id_rules and rules._id == " + id, null);
        String text;
        if (c.getCount() == 0) {
            c.close();
            text = context.getString(R.string.no_triggers_);
        } else {
            c.moveToFirst();
            text = c.getString(_KEY_TRIGGER_ADDRESS);
            if (text.length() > 20) {
                text = text.substring(0, 17) + "...";
            } else if (c.getCount() > 1) {
                text += "...";
            }
            c.close();
        }
        return text;
    }


    public Cursor getTrigger(long _id) {
        return db.query(DATABASE_TRIGGERS, null, KEY_TRIGGER_ID + " = " + _id, null, null, null, null);
    }

    /**
     * Priority is first set to 1 and then overwritten with the new row id by
     * updateContextPriority.
     */
    public long insertEmptyContext() {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CONTEXT_NAME, "");
        initialValues.put(KEY_CONTEXT_PRIORITY, 1);
        long ret = db.insert(DATABASE_CONTEXT, null, initialValues);
        updateContextPriority(ret, (int) ret);
        return ret;
    }

    public int updateContext(long _id, String name) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_CONTEXT_NAME, name);
        return db.update(DATABASE_CONTEXT, newValues, KEY_CONTEXT_ID + " = " + _id, null);
    }

    public int updateContext(long _id, String name, int visible) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_CONTEXT_NAME, name);
        newValues.put(KEY_CONTEXT_VISIBLE, visible);
        return db.update(DATABASE_CONTEXT, newValues, KEY_CONTEXT_ID + " = " + _id, null);
    }

    /**
     * lon and lat start at 0, which getContextPosition treats as having no position.
     */
    public long insertContext(String name) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_CONTEXT_NAME, name);
        newValues.put(KEY_CONTEXT_VISIBLE, 1);
        newValues.put(KEY_CONTEXT_CALENDAR, 0);
        newValues.put(KEY_CONTEXT_LON, 0);
        newValues.put(KEY_CONTEXT_LAT, 0);
        long ret = db.insert(DATABASE_CONTEXT, null, newValues);
        updateContextPriority(ret, (int) ret);
        return ret;
    }

    public long insertContext(String name, String icon, int visible) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_CONTEXT_NAME, name);
        newValues.put(KEY_CONTEXT_VISIBLE, visible);
        newValues.put(KEY_CONTEXT_ICON, icon);
        newValues.put(KEY_CONTEXT_CALENDAR, 0);
        newValues.put(KEY_CONTEXT_LON, 0);
        newValues.put(KEY_CONTEXT_LAT, 0);
        long ret = db.insert(DATABASE_CONTEXT, null, newValues);
        updateContextPriority(ret, (int) ret);
        return ret;
    }


    public long updateContextPosition(long _id, int lat, int lon) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_CONTEXT_LON, lon);
        newValues.put(KEY_CONTEXT_LAT, lat);
        return db.update(DATABASE_CONTEXT, newValues, KEY_CONTEXT_ID + " = " + _id, null);
    }

    /**
     * Expects the place to exist. (0, 0) marks a place without a position and gives null;
     * otherwise lat and lon become a GeoPoint.
     */
    public GeoPoint getContextPosition(long _id) {
        Cursor c = getContext(_id);
        c.moveToFirst();
        int lon = c.getInt(_KEY_CONTEXT_LON);
        int lat = c.getInt(_KEY_CONTEXT_LAT);
        c.close();
        if (lat == 0 && lon == 0)
            return null;
        return new GeoPoint(lat, lon);
    }

    /**
     * calendar = 1 marks the place as created from a calendar; lon and lat are left unset here.
     */
    public long insertGCContext(String name) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_CONTEXT_NAME, name);
        newValues.put(KEY_CONTEXT_CALENDAR, 1);
        newValues.put(KEY_CONTEXT_VISIBLE, 1);
        newValues.put(KEY_CONTEXT_ICON, "2130837856");
        long ret = db.insert(DATABASE_CONTEXT, null, newValues);
        updateContextPriority(ret, (int) ret);
        return ret;
    }

    public Cursor getContexts() {
        // visible >= 0 leaves out places with visible -1, the kind deletePrivateContext removes;
        // those are only reached through their rule.
        return db.query(DATABASE_CONTEXT, null, KEY_CONTEXT_VISIBLE + " >= 0", null, null, null, null);
    }

    public Cursor getContextsOrderedByPriority() {
        return db.query(DATABASE_CONTEXT, null, null, null, null, null, KEY_CONTEXT_PRIORITY + " ASC");
    }

    public Cursor getContextsOrderedByVisibility() {
        // Ascending order puts visible -1 places first, then 0, then positive values.
        return db.query(DATABASE_CONTEXT, null, null, null, null, null, KEY_CONTEXT_VISIBLE + " ASC");
    }

    public Cursor getVisibleContextsOrderedByPriority() {
        // visible > 0 selects the same rows as getBarsOrderedByPriority.
        return db.query(DATABASE_CONTEXT, null, KEY_CONTEXT_VISIBLE + " > 0", null, null, null, KEY_CONTEXT_PRIORITY + " ASC");
    }

    public Cursor getBarsOrderedByPriority() {
        return db.query(DATABASE_CONTEXT, null, KEY_CONTEXT_VISIBLE + " > 0", null, null, null, KEY_CONTEXT_PRIORITY + " ASC");
    }

    public Cursor getCategoryOrderedByPriority() {
        // visible == 0 is the only filter that separates these places from the ones returned by
        // getBarsOrderedByPriority.
        return db.query(DATABASE_CONTEXT, null, KEY_CONTEXT_VISIBLE + " == 0", null, null, null, KEY_CONTEXT_PRIORITY + " ASC");
    }

    public Cursor getContext(long _id) {
        return db.query(DATABASE_CONTEXT, null, KEY_CONTEXT_ID + " = " + _id, null, null, null, null);
    }

    /**
     * Returns "" when the place is missing.
     */
    public String getContextName(long _id) {
        String name = "";
        Cursor c = getContext(_id);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            name = c.getString(_KEY_CONTEXT_NAME);
        }
        if (c != null)
            c.close();
        return name;
    }

    public int deleteContext(long idx) {
        return db.delete(DATABASE_CONTEXT, KEY_CONTEXT_ID + "=" + idx, null);
    }

    /**
     * A pair that is already linked returns -1; a new link is stored with temp = 1 so
     * confirmAssociation or rollbackAssociation can settle it later.
     */
    public long insertAssociation(long id_task, long id_context) {
        Cursor c = db.rawQuery("select * from association where id_places = "
                + id_context + " and id_rules = " + id_task, null);
        long ret;
        if (c.getCount() == 0) {
            ContentValues newValues = new ContentValues();
            newValues.put(KEY_ASSOC_ID_CONTEXT, id_context);
            newValues.put(KEY_ASSOC_ID_TASK, id_task);
            newValues.put(KEY_ASSOC_TEMP, 1);
            ret = db.insert(DATABASE_ASSOCIATION, null, newValues);
        } else {
            ret = -1;
        }
        c.close();
        return ret;
    }

    /**
     * Confirms every staged link in the table, not just those added by this adapter.
     */
    public int confirmAssociation() {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_ASSOC_TEMP, 0);
        return db.update(DATABASE_ASSOCIATION, newValues, KEY_ASSOC_TEMP + " = 1", null);
    }

    public long updateContextPriority(long _id, int val) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_CONTEXT_PRIORITY, val);
        return db.update(DATABASE_CONTEXT, newValues, KEY_CONTEXT_ID + " = " + _id, null);
    }

    /**
     * The priority column is what getTasksOrderedByPriority and the rule-by-place queries sort on.
     */
    public long updateTaskPriority(long _id, int val) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_TASK_PRIORITY, val);
        return db.update(DATABASE_TASK, newValues, KEY_TASK_ID + " = " + _id, null);
    }

    public int rollbackAssociation() {
        // Deletes every staged link, whichever adapter added it.
        return db.delete(DATABASE_ASSOCIATION, KEY_ASSOC_TEMP + " = 1", null);
    }

    public int confirmTrigger() {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_TRIGGER_TEMP, 0);
        // Confirms every staged trigger in the table, including ones staged again by
        // updatePosition.
        return db.update(DATABASE_TRIGGERS, newValues, KEY_TRIGGER_TEMP + " = 1", null);
    }

    public int rollbackTrigger() {
        // Deletes every staged trigger, including existing triggers edited through updatePosition.
        return db.delete(DATABASE_TRIGGERS, KEY_TRIGGER_TEMP + " = 1", null);
    }

    public int deleteAssociation(long _id) {
        return db.delete(DATABASE_ASSOCIATION, KEY_ASSOC_ID + "=" + _id, null);
    }

    public int deleteAssociation(long _id_task, long _id_context) {
        return db.delete(DATABASE_ASSOCIATION,
                KEY_ASSOC_ID_TASK + "=" + _id_task
                        + " and " + KEY_ASSOC_ID_CONTEXT + " = " + _id_context, null);
    }

    /**
     * Result columns: 0 association._id, 1 places.name, 2 rules.icon, 3 places._id, 4 places.icon,
     * 5 places.visible, with one row per place linked to the rule.
     */
    public Cursor getAssocIdAndContextName(long _id_rules) {
        return db.rawQuery("select association._id, places.name, rules.icon," +
                " places._id, places.icon, places.visible from rules, places, association where " +
                "rules._id == association.id_rules and " +
                "places._id == association.id_places and " +
                "rules._id == ?", new String[]{_id_rules + ""});
    }

    public boolean associationExists(long _id_task, long _id_context) {
        Cursor c = db.rawQuery("select * from association " +
                        "where association.id_places == ? and association.id_rules  == ?",
                new String[]{_id_context + "", _id_task + ""});
        boolean ret = c.getCount() > 0;
        c.close();
        return ret;
    }

    /**
     * The visibility condition is inserted between the place filter and ORDER BY; "? " already
     * ends with a space, so an empty condition still gives "places._id == ? order by priority".
     */
    public Cursor getTasksByContextIdOrderedByPriority(long id) {
        return db.rawQuery("select rules.* from rules, places, association where " +
                        "rules._id == association.id_rules and " +
                        "places._id == association.id_places and " +
                        "places._id == ? " + getVisibilityCondition() + "order by priority",
                new String[]{id + ""});
    }

    /**
     * Switches the stored condition between "" (hidden rules shown) and a filter that keeps only
     * rules whose extra5 is null or like 'true'; LIKE in SQLite ignores ASCII case, so 'TRUE' also
     * passes.
     */
    public void switchHiddenTaskVisibility() {
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(context);
        if (getVisibilityCondition().isEmpty())
            sp.edit().
                    putString("visibility_condition", " and (rules.extra5 is null or rules.extra5 like 'true') ").commit();

        else
            sp.edit().
                    putString("visibility_condition", "").commit();
        ContentValues values = new ContentValues();
        values.put("change", TimeManager.getNow());
        // Puts the current time into every row of modifications so getModTime reports the switch;
        // when the table is empty nothing changes.
        db.update("modifications", values, null, null);
    }

    /**
     * The string comes from default shared preferences and is pasted into SQL as it is, so it must
     * be empty or start with " and ".
     */
    String getVisibilityCondition() {
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(context);

        return sp
                .getString("visibility_condition", "");
    }

    public boolean areHiddenTasksVisible() {
        return getVisibilityCondition().isEmpty();
    }

    /**
     * First collects the visible rules linked to place id, then returns every place–rule pair of
     * those rules. For rule ids 7 and 9 the clause becomes "( rules._id = '7' or  rules._id =
     * '9')"; with no rules it becomes "(0)", which matches nothing.
     */
    public Cursor getBarsByCategoryId(long id) {
        Cursor c = getTasksByContextIdOrderedByPriority(id);
        c.moveToFirst();
        String sql = "select places.*, rules.* from rules, places, association where " +
                "rules._id == association.id_rules and " +
                "places._id == association.id_places and (";
        for (int i = 0; i < c.getCount(); i++) {
            if (i != 0)
                sql += " or ";
            // The id is compared as a quoted literal; the integer affinity of rules._id converts
            // it back to a number for the comparison.
            sql += " rules._id = '" + c.getLong(_KEY_TASK_ID) + "'";
            c.moveToNext();
        }
        sql += c.getCount() == 0 ? "0)" : ")";
        c.close();
        return db.rawQuery(sql, null);
    }

    public int getNumberOfTasksByContextId(long id) {
        // No visibility condition is applied, so the count can be larger than the number of rows
        // getTasksByContextIdOrderedByPriority returns while hidden rules are filtered out.
        Cursor c = db.rawQuery("select rules.* from rules, places, association where " +
                        "rules._id == association.id_rules and " +
                        "places._id == association.id_places and " +
                        "places._id == ? order by priority",
                new String[]{id + ""});
        int n = c.getCount();
        c.close();
        return n;
    }

    public Cursor getContextsAndTriggers() {
        // An inner join: places without triggers do not appear, and a place with n triggers
        // appears n times.
        return db.rawQuery("select places.*, triggers.* from places, triggers where places._id == triggers.id_places", null);
    }

    public Cursor getTasksAndContexts() {
        return db.rawQuery("select rules.*, places.* from rules, places, " +
                "association where rules._id == association.id_rules and " +
                "places._id == association.id_places", null);
    }

    public Cursor getContextsByTaskId(long id) {
        return db.rawQuery("select places.* from rules, places, association where " +
                "rules._id == association.id_rules and " +
                "places._id == association.id_places and " +
                "rules._id == ?", new String[]{id + ""});
    }

    /**
     * Matches on uid alone, whatever the stored name and type.
     */
    public boolean deviceExists(String uid) {
        boolean ret = true;
        Cursor c = db.rawQuery("select * from " + DATABASE_DEVICES + " where uid = ?", new String[]{uid});
        if (c.getCount() > 0)
            c.close();
        else {
            c.close();
            ret = false;
        }
        return ret;
    }

    public Cursor getActiveTasksFromDeviceAddress(String address) {
        // A rule reachable through several matching triggers or places is returned once per path,
        // because there is no distinct.
        return db.rawQuery("select rules.* from rules, places, association, triggers where " +
                        "triggers.address = ? and " +
                        "triggers.id_places = places._id and " +
                        "places._id = association.id_places and " +
                        "rules._id = association.id_rules and " +
                        "rules.notified = 0",
                new String[]{address});
    }

    public Cursor getTaskFromTriggerType(int type) {
        // Unlike the address lookup, this one does not filter on notified, so already-notified
        // rules are returned too.
        return db.rawQuery("select rules.* from rules, places, association, triggers where " +
                        "triggers.type = ? and " +
                        "triggers.id_places = places._id and " +
                        "places._id = association.id_places and " +
                        "rules._id = association.id_rules",
                new String[]{type + ""});
    }

    public Cursor getTaskAndTriggersFromDeviceAddress(String address) {
        // rules.* fills columns 0 to 18, so trigger field X is at 19 + X; for example, the trigger
        // address is at 24.
        return db.rawQuery("select rules.*, triggers.* from rules, places, association, triggers where " +
                        "triggers.address = ? and " +
                        "triggers.id_places = places._id and " +
                        "places._id = association.id_places and " +
                        "rules._id = association.id_rules",
                new String[]{address});
    }

    public Cursor getActiveTasksAndTriggersForLocations() {
        // Same column layout as the address query: trigger radius is at 19 + 8 = 27. Only rules
        // with notified = 0 and triggers of the trig_add_pos type are returned.
        return db.rawQuery(
                "select rules.*, triggers.* from rules, places, association, triggers where " +
                        "triggers.type = ? and " +
                        "triggers.id_places = places._id and " +
                        "places._id = association.id_places and " +
                        "rules._id = association.id_rules and " +
                        "rules.notified = 0",
                new String[]{context.getResources().getInteger(R.integer.trig_add_pos) + ""});

    }

    public long setContextVisible(long _id, int visible) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_CONTEXT_VISIBLE, visible);
        return db.update(DATABASE_CONTEXT, newValues, KEY_CONTEXT_ID + " = " + _id, null);
    }

    /**
     * distinct keeps a rule linked to several visible places to one row; the visibility condition
     * ends with a space so "order by" stays separate.
     */
    public Cursor getTasksWithAtLeastOneVisibleContext() {
        return db.rawQuery("select distinct rules.* from rules, " +
                "places, association where places._id = association.id_places and rules._id = association.id_rules " +
                "and places.visible > 0 " + getVisibilityCondition() + "order by priority ASC", null);
    }

    public int[] getAllTriggersType() {
        // Returns one slot per distinct (trigger type, active_from) pair of unnotified rules; a
        // slot stays 0 when active_from is not yet past, so pairs (5, past) and (5, future) give
        // [5, 0].
        Cursor c = db.rawQuery("select distinct triggers.type, rules.active_from from rules, " +
                "places, association, triggers where places._id = association.id_places and " +
                "rules._id = association.id_rules and triggers.id_places = places._id " +
                "and rules.notified = 0", null);
        c.moveToFirst();
        int ret[] = new int[c.getCount()];
        for (int i = 0; i < c.getCount(); i++) {
            String s = c.getString(1);
            if (TimeManager.isPast(s))
                ret[i] = c.getInt(0);
            c.moveToNext();
        }
        c.close();
        return ret;
    }

    /**
     * Appends to both parallel lists together so their indexes stay aligned; only the action name
     * "setTaskNotified" is acted on later.
     */
    public void confirmEvenIfRolledBack(String action, long id) {
        confirm.add(action);
        confirm_id.add(id);
    }

    /**
     * Applies each recorded setTaskNotified with Constants.NOTIFIED, compared ignoring case, and
     * then clears both lists, so each entry is applied at most once and other actions are dropped.
     */
    void confirmChanges() {
        for (int i = 0; i < confirm.size(); i++) {
            if (confirm.elementAt(i).equalsIgnoreCase("setTaskNotified")) {
                setTaskNotified(confirm_id.elementAt(i), Constants.NOTIFIED);
            }
        }
        confirm.clear();
        confirm_id.clear();
    }

    public int cancelSnoozedAndPedantic() {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_TASK_NOTIFIED, Constants.NOTIFIED);
        // Every notified value above 1, including 2, 4 and 5 used by the queries below, is set to
        // Constants.NOTIFIED.
        return db.update(DATABASE_TASK, newValues, KEY_TASK_NOTIFIED + " > 1", null);
    }

    public Cursor getTasksPedantic() {
        return db.query(DATABASE_TASK, null, KEY_TASK_NOTIFIED + " == 2", null, null, null, null);
    }

    public Cursor getTasksSnoozedAndPedantic() {
        return db.query(DATABASE_TASK, null, KEY_TASK_NOTIFIED + " == 5 or " + KEY_TASK_NOTIFIED + " == 4", null, null, null, null);
    }

    /**
     * Removes every place with visible == -1 linked to this rule together with its association
     * row; places with other visible values and their links are left untouched.
     */
    public void deletePrivateContext(int id) {
        Cursor c = db.rawQuery("select places.* from rules, places, association where " +
                "rules._id == association.id_rules and " +
                "places._id == association.id_places and " +
                "rules._id == ? and " +
                "places.visible == -1", new String[]{id + ""});
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++) {
            int id_context = c.getInt(_KEY_CONTEXT_ID);
            db.delete(DATABASE_CONTEXT, KEY_CONTEXT_ID + " = " + id_context, null);
            deleteAssociation(id, id_context);
            c.moveToNext();
        }
        c.close();
    }


    /**
     * Returns "" when the rule is missing, or null when it exists but extra4 was never set.
     */
    public String getTaskLastFired(long _id) {
        Cursor c = db.query(DATABASE_TASK, null, KEY_TASK_ID + " = " + _id, null, null, null, null);
        String res = "";
        if (c.getCount() > 0) {
            c.moveToFirst();
            res = c.getString(_KEY_TASK_LAST_FIRED);
        }
        c.close();
        return res;
    }

    public static final String DATABASE_DELETED_GC = "deleted_gc";
    public static final String KEY_DELETED_GC_ID = "id";

    //GTASK

    void createGTaskTable() {

        // Columns by position: 0 _id, 1 type, 2 id, 3 uid, 4 status, 5 listUid; type 1 rows
        // (insertGTask) hold a rule id in id, and type 0 rows (insertGContext) hold a place id.
        String sql = "create table if not exists gtasks " +
                "(_id integer primary key autoincrement," +
                " type integer, id integer, uid text," +
                "status integer, listUid text);";
        db.execSQL(sql);
        // These SQL triggers set status to 2 on update and 3 on delete for every gtasks row whose
        // id equals the rule's _id, without checking the row type.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS rules_update_for_gtA" +
                "FTER UPDATE ON rules BEGIN UPDATE gtasks " +
                "set status = 2 where id = old._id; END;");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS rules_delete_for_gt" +
                "before DELETE ON rules BEGIN UPDATE gtasks " +
                "set status = 3 where id = old._id; END;");

    }

    /**
     * Returns the distinct id values of type 1 rows, that is, rule ids written by insertGTask, or
     * an empty list when there are none.
     */
    List<Long> getAllTasksContextsIds() {
        Cursor c = db.rawQuery("select distinct id from gtasks where type = 1", null);
        List<Long> list = new ArrayList<Long>();
        if (c.getCount() > 0) {
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                list.add(c.getLong(0));
                c.moveToNext();
            }
        } else {
            c.close();
            return list;
        }
        c.close();
        return list;
    }

    /**
     * Returns the rules linked to places that have a type 0 gtasks row; column 0 is that row's
     * uid, so rules column k is at k + 1.
     */
    Cursor getAllTasksOfGTasksContexts() {

        return db.rawQuery("select gtasks.uid, rules.* from rules," +
                " places, gtasks, association where gtasks.type == 0 and " +
                "gtasks.id  == places._id and rules._id  == association.id_rules " +
                "and places._id == association.id_places", null);
    }

    /**
     * getLong(2) reads the id column of the matching type 0 row, a place id; -1 when no row has
     * this uid.
     */
    long getContextIdByUid(String uid) {
        Cursor c = db.rawQuery("select * from gtasks where uid = ? and type = 0",
                new String[]{String.valueOf(uid)});
        long result = -1;
        if (c.getCount() > 0) {
            c.moveToFirst();
            result = c.getLong(2);
            c.close();
        } else
            c.close();
        return result;
    }

    /**
     * Same lookup as getContextIdByUid, but on type 1 rows, so the result is a rule id or -1.
     */
    long getTaskIdByUid(String uid) {
        Cursor c = db.rawQuery("select * from gtasks where uid = ? and type = 1",
                new String[]{String.valueOf(uid)});
        long result = -1;
        if (c.getCount() > 0) {
            c.moveToFirst();
            result = c.getLong(2);
            c.close();
        } else
            c.close();
        return result;
    }

    String getUidByTaskId(long id) {
        // The id is quoted like the other literal comparisons here; the integer affinity of
        // gtasks.id still makes it match numerically. Returns null when the rule has no type 1
        // row.
        Cursor c = db.rawQuery("select gtasks.uid from gtasks where id = '" + id + "' and type = 1", null);
        String res = null;
        if (c.getCount() > 0) {
            c.moveToFirst();
            res = c.getString(0);
            c.close();
        } else
            c.close();
        return res;
    }

    /**
     * New rule rows start with status 1; the SQL triggers then move them to 2 or 3 when the rule
     * changes.
     */
    public long insertGTask(long task_id, String uid, String listUid) {
        ContentValues values = new ContentValues();
        values.put("id", task_id);
        values.put("type", 1);
        values.put("uid", uid);
        values.put("status", 1);
        values.put("listUid", listUid);
        return db.insert("gtasks", null, values);
    }

    /**
     * Place rows start with status 0 and have no listUid.
     */
    public long insertGContext(long context_id, String uid) {
        ContentValues values = new ContentValues();
        values.put("id", context_id);
        values.put("type", 0);
        values.put("uid", uid);
        values.put("status", 0);
        return db.insert("gtasks", null, values);
    }

    public List<Long> getDeletedOnTheCloudTasksId() {
        // Selects only type 1 rows with status 0; other statuses and place rows are ignored.
        Cursor c = db.rawQuery("select id from gtasks where " +
                        "status = 0" +
                        " and type = 1",
                null);
        List<Long> list = new ArrayList<Long>();
        if (c.getCount() > 0) {
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                list.add(c.getLong(0));
                c.moveToNext();
            }
        }
        c.close();
        return list;
    }

    public Cursor getGTasksByStatus(int status) {
        // status is an int and is concatenated straight into the SQL.
        return db.rawQuery("select * from gtasks where status = " + status + " and type = 1", null);
    }

    public void deleteGTaskByTaskId(long id) {
        db.delete("gtasks", "type = 1 and id = " + id, null);
    }

    public void updateGTaskStatusByTaskId(long id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        db.update("gtasks", values, "type = 1 and id = " + id, null);
    }

    /**
     * Sets the status of every gtasks row, both rule and place rows, and returns how many changed.
     */
    public int resetGTasks(int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        return db.update("gtasks", values, null, null);
    }

    /**
     * A non-static inner class, so each instance belongs to a DBAdapter; getTaskObj fills it, with
     * date taken from active_from.
     */
    public class ReminderTask {
        public long id;
        public String name;
        public String memo;
        public String date;
    }

}
