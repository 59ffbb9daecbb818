/*
 * Stand-in for Google Play services, which cannot be had in this build: an auth failure the user
 * can resolve by starting the carried intent.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

  private final Intent intent;

  public UserRecoverableAuthException(String message, Intent intent) {
    super(message);
    this.intent = intent;
  }

  /**
   * @return the intent that lets the user resolve the failure
   */
  public Intent getIntent() {
    return intent;
  }
}
