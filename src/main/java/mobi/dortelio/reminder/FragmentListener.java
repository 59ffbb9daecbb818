/*
 * Callbacks a host activity implements to hear that a context was selected or deleted.
 */
package mobi.dortelio.reminder;

public interface FragmentListener {

	void contextSelected(long _id);
	
	void contextDeleted();
}
