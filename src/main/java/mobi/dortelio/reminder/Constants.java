/*
 * Holds int codes shared across the app. The same numbers recur across groups (NOTIFIED, CAMERA
 * and SELECTING_PEOPLE are all 1; BACK_PRESSED, PEDANTIC_WAITING and CANCELLED are all 4), so a
 * code has meaning only inside the group it is compared against.
 */
package mobi.dortelio.reminder;

public class Constants {

	static final int BACK_PRESSED = 4;
	
	public static final int NOTIFIED = 1;
	public static final int PEDANTIC = 2;
	public static final int SNOOZED = 3;
	public static final int PEDANTIC_WAITING = 4;
	public static final int SNOOZED_WAITING = 5;
	
	static final int CONTEXTS_WITH_OPTIONS = 0;
	static final int CONTEXTS_WITHOUT_OPTIONS = 1;

	static final int CAMERA = 1;
	
	static final int SELECTING_PEOPLE = 1;

	static final int VOICE_RECOGNITION = 11;
	
	static final int _NEW_CONTEXT = 0;
	static final int _NO_CONTEXT = 1;
	static final int _AUTO = 2;
	static final int _DATE = 3;
	
	static final int ADDED_PRIVATE_CONTEXT = 2;
	static final int ADDING_DEVICE = 0;
	static final int ADDING_POSITION = 23;
	static final int ADDING_PRIVATE_CONTEXT = 3;
	static final int CANCELLED = 4;
	static final int ADD_DATE_TASK = 3;
		
}
