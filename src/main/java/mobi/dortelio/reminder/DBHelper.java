/*
 * Hands out one shared DBAdapter opened for writing and a separate one opened read-only, each
 * built and opened on its first request. The methods are synchronized, so each instance is built
 * once, and later calls ignore their context.
 */
package mobi.dortelio.reminder;

import android.content.Context;

public class DBHelper {
	private static DBAdapter instance = null;
	private static DBAdapter instance_ro = null;
	public synchronized static DBAdapter get(Context context){
		if (instance==null){
			instance = new DBAdapter(context);
			instance.open();
		}
		return instance;
	}
	public synchronized static DBAdapter getReadOnly(Context context){
		if (instance_ro==null){
			instance_ro = new DBAdapter(context);
			instance_ro.openReadOnly();
		}
		return instance_ro;
	}
}
