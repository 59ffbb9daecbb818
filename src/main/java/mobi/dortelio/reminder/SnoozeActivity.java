/*
 * Clears all notifications, sets the notified value of every task id passed under "_ids_rules" to
 * 4, and finishes.
 */
package mobi.dortelio.reminder;

import android.app.NotificationManager;
import android.os.Bundle;

public class SnoozeActivity extends PomeloActivity {

	private long _ids_task[];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NotificationManager mNotificationManager = 
	    		(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    mNotificationManager.cancelAll();

		_ids_task = getIntent().getExtras().getLongArray("_ids_rules");

		for (int i = 0; i < _ids_task.length; i++) {
			dba.setTaskNotified(_ids_task[i], 4);
		}

		finish();

	}

}
