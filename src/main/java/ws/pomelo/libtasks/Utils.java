/*
 * Gives the async tasks a single call that both logs a failure under their own tag and shows its
 * message to the user.
 */
package ws.pomelo.libtasks;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

/**
 * Error reporting shared by the async tasks.
 */
final class Utils {

  private Utils() {
  }

  /**
   * Logs the error and shows its message in a Toast. May be called from a background thread: the
   * Toast is posted to the activity's UI thread.
   */
  static void logAndShow(final Activity activity, String tag, Throwable t) {
    Log.e(tag, "Error", t);
    // Falls back to toString when there is no message, so a Throwable without a message still
    // shows its class name.
    final String message = t.getMessage() != null ? t.getMessage() : t.toString();
    activity.runOnUiThread(new Runnable() {
      public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
      }
    });
  }
}
