package mobi.dortelio.reminder;

import android.app.NotificationManager;
import android.os.Bundle;

/**
 * Applies the snooze state and closes without showing anything.
 */
public class SnoozeActivity extends PomeloActivity {

	private long v[];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NotificationManager mNotificationManager = 
	    		(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    mNotificationManager.cancelAll();

		// These are the ids of the tasks in the dismissed notification.
		v = getIntent().getExtras().getLongArray("_ids_rules");

		for (int i = 0; i < v.length; i++) {
			// Each task is marked with state 4.
			dba.setTaskNotified(v[i], 4);
		}

		finish();

	}

}
