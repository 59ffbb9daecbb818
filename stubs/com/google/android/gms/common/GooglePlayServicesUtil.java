/*
 * Stand-in for Google Play services, which cannot be had in this build: it reports the services
 * as always present, so the status-code checks in ws.pomelo.libtasks.Interface always pass, and
 * builds a plain error dialog for the code should one ever be asked for.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

  private GooglePlayServicesUtil() {
  }

  /**
   * @return 0 (success): the stand-in is always present
   */
  public static int isGooglePlayServicesAvailable(Context context) {
    return 0;
  }

  /**
   * Any non-zero code counts as recoverable.
   */
  public static boolean isUserRecoverableError(int errorCode) {
    // Play services counts only certain codes as recoverable, such as a missing or outdated
    // install.
    return errorCode != 0;
  }

  /**
   * A plain dialog saying Google Play services are not available; requestCode is not used.
   */
  public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
    return new AlertDialog.Builder(activity)
        .setMessage("Google Play services are not available (code " + errorCode + ").")
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
