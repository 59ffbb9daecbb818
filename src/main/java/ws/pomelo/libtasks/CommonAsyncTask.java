/*
 * Runs a subclass's no-argument doInBackground off the UI thread and turns its failures into a
 * false result. A UserRecoverableAuthIOException starts the authorization intent with
 * REQUEST_AUTHORIZATION, whose answer Interface.onActivityResult handles. Other IOExceptions are
 * logged and shown via Utils.logAndShow and passed to the activity's
 * TasksDataListener.errorOccurred.
 */
package ws.pomelo.libtasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.IOException;

/**
 * An async task with some common behavior abstracted out.
 */
abstract class CommonAsyncTask extends AsyncTask<Void, Void, Boolean> {
  final Activity activity;
  final com.google.api.services.tasks.Tasks client;

  CommonAsyncTask(Activity activity, com.google.api.services.tasks.Tasks client) {
    this.activity = activity;
    this.client = client;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected final Boolean doInBackground(Void... ignored) {
    // GooglePlayServicesAvailabilityIOException is a subclass of UserRecoverableAuthIOException,
    // and both are IOExceptions, so the catch order must stay from most to least specific.
    try {
      doInBackground();
      return true;
    } catch (GooglePlayServicesAvailabilityIOException availabilityException) {
      // Play services became unavailable: reported like the other IOExceptions below.
      Utils.logAndShow(activity, "", availabilityException);
      ((TasksDataListener) activity).errorOccurred(availabilityException);
    } catch (UserRecoverableAuthIOException userRecoverableException) {
      activity.startActivityForResult(
          userRecoverableException.getIntent(), Interface.REQUEST_AUTHORIZATION);
    } catch (IOException e) {
      Utils.logAndShow(activity, "", e);
      TasksDataListener callback = (TasksDataListener) activity;
      callback.errorOccurred(e);
    }
    // Reached only after a caught exception, since success returns true above.
    return false;
  }

  @Override
  protected final void onPostExecute(Boolean success) {
    super.onPostExecute(success);
  }
  
  protected abstract void doInBackground() throws IOException;
}
