/*
 * Builds and shows the AlertDialog from the constructor itself, so creating the object is the
 * whole call; the BooleanAnswer gets exactly one of yes() or no(), from whichever button is
 * tapped.
 */
package mobi.dortelio.reminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows a yes/no question at once: yes calls answer.yes() and no calls answer.no().
 */
public class BooleanQuestion {

	BooleanQuestion(Activity activity, BooleanAnswer answer) {
		// Delegates with the are_you_sure string as the question.
		this(activity, activity.getString(R.string.are_you_sure), answer);
	}

	BooleanQuestion(Activity activity, String question, final BooleanAnswer answer) {
		new AlertDialog.Builder(activity)
		.setMessage(question)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				answer.yes();
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				answer.no();
			}
		})
		.show();
	}
}
