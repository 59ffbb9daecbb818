/*
 * Stand-in for Google Play services, which cannot be had in this build: an auth failure caused by
 * Google Play services being unavailable, carrying its status code.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

  private final int connectionStatusCode;

  public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message,
      Intent intent) {
    super(message, intent);
    this.connectionStatusCode = connectionStatusCode;
  }

  /**
   * @return the Google Play services status code
   */
  public int getConnectionStatusCode() {
    return connectionStatusCode;
  }
}
