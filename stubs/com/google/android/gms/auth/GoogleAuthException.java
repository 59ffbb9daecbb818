/*
 * Stand-in for Google Play services, which cannot be had in this build: the exception
 * GoogleAuthUtil throws when no token can be had for an account.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

  public GoogleAuthException(String message) {
    super(message);
  }
}
