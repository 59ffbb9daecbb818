/*
 * Both directions go through copy with source and target swapped: one side is the database file of
 * the adapter from DBHelper.get, the other a fixed path under external storage. copy creates the
 * target's parent folders first and turns any exception into false.
 */
package mobi.dortelio.reminder;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Copies the open database, reminder.db, to the app's folder on external storage and back. The
 * shared adapter must already be open, as MainActivity leaves it. Each call returns true on
 * success and false otherwise, for example when there is no copy to import yet.
 */
public class ImportExportDB {

	private static File backup() {
		return new File(Environment.getExternalStorageDirectory(), "Pomelo/Reminder/reminder.db");
	}

	static boolean exportDB() {
		return copy(DBHelper.get(null).getDatabaseFile(), backup());
	}

	static boolean importDB() {
		return copy(backup(), DBHelper.get(null).getDatabaseFile());
	}

	private static boolean copy(File from, File to) {
		if (!from.exists())
			return false;
		try {
			to.getParentFile().mkdirs();
			Utils.copy(new FileInputStream(from), new FileOutputStream(to));
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
