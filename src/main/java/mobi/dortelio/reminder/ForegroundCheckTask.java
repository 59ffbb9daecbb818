/*
 * Tells whether this app's process is in the foreground, either on a background thread through
 * execute or directly through the static method. It looks for a running process named like the
 * package with IMPORTANCE_FOREGROUND; a null process list counts as not in the foreground.
 */
package mobi.dortelio.reminder;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {
	
	@Override
	protected Boolean doInBackground(Context... params) {
		// Only the first context passed to execute is used.
		final Context context = params[0].getApplicationContext();
		return isAppOnForeground(context);
	}

	public static boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) return false; 
		else{
			final String packageName = context.getPackageName();
			for (final RunningAppProcessInfo appProcess : appProcesses) 
				if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) 
					return true;
		} return false; 
	}

}
