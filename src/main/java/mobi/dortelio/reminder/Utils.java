/*
 * Static helpers used across the app. They cover a sleep and a stream copy, and two values kept in
 * the default SharedPreferences: the last shown tab and a one-shot restart flag. They also
 * relaunch the app's launch activity and remove one element from String, int and long arrays.
 * requestRestartMainActivity sets the flag, and restartMainActivityIfRequested clears it before
 * relaunching, so one request causes at most one restart.
 */
package mobi.dortelio.reminder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
	/** It's handy... it avoids try & catch */
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/** Copies the whole stream and closes both ends. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// Reads until read returns -1 at end of stream, writing each chunk of n bytes before the
		// next read.
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		out.close();
		in.close();
	}

	public static void setLastTab(Context ctx, String context_name) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		sp.edit().putString("last_tab", context_name).commit();
	}

	public static String getLastTab(Context ctx) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		// With nothing stored yet, the string of the contexts tab is returned.
		return sp.getString("last_tab", ctx.getString(R.string.contexts));
	}

	/** Used to communicate a new task from sub-activity to the caller (Main) */
	public static void requestRestartMainActivity(Context ctx, int id) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		sp.edit().putBoolean("restart", true).commit();
	}

	public static void restartMainActivityIfRequested(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean restart = sp.getBoolean("restart", false);

		// Cleared before restarting so a later call does not restart again.
		sp.edit().putBoolean("restart", false).commit();
		if (restart) forceRestartMainActivity(ctx);
	}

	public static void forceRestartMainActivity(Context ctx) {
		// ctx must be an Activity, since it is cast below. CLEAR_TOP brings an existing instance
		// of the launch activity to the front and closes those above it.
		// overridePendingTransition(0, 0) suppresses the switch animation.
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(intent);
		((Activity) ctx).overridePendingTransition(0, 0);

	}


	public static String[] removeElem(String[] array, int index) {
		// The copy is one shorter and skips index, e.g. {a, b, c} with index 1 gives {a, c}. An
		// index outside the array leaves no slot skipped and throws, and an empty array throws on
		// allocation.
		String[] copy = new String[array.length - 1];
		for (int i = 0, j = 0; i < array.length; i++) {
			if (i != index) copy[j++] = array[i];
		}
		return copy;
	}

	public static int[] removeElem(int[] array, int index) {
		// Same removal as the String version, for int arrays.
		int[] copy = new int[array.length - 1];
		for (int i = 0, j = 0; i < array.length; i++) {
			if (i != index) copy[j++] = array[i];
		}
		return copy;
	}
	
	public static long[] removeElem(long[] array, int index) {
		// Same removal again, for long arrays.
		long[] copy = new long[array.length - 1];
		for (int i = 0, j = 0; i < array.length; i++) {
			if (i != index) copy[j++] = array[i];
		}
		return copy;
	}
}
