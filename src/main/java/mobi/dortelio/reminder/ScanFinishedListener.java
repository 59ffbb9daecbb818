/*
 * Callback that receives the Vector of Device objects found when a scan finishes.
 */
package mobi.dortelio.reminder;

import java.util.Vector;

public interface ScanFinishedListener {
	public void scanFinished(Vector<Device> devices);
}
