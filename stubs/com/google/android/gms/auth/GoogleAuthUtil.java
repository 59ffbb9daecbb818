/*
 * Stand-in for Google Play services, which cannot be had in this build: a sign-in stand-in, not an
 * OAuth implementation. getToken hands out an opaque token for an account of type "com.google"
 * that exists in the device's AccountManager, and invalidateToken forgets it. These are the two
 * calls google-api-client-android's GoogleAccountCredential makes.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAuthUtil {

  private static final String ACCOUNT_TYPE = "com.google";

  /** Tokens handed out, by account name and scope. */
  private static final Map<String, String> tokens = new HashMap<String, String>();

  private static int issued;

  private GoogleAuthUtil() {
  }

  /**
   * Returns the token for the account and scope, making a new one if none is held.
   *
   * @throws GoogleAuthException if the device has no "com.google" account of that name
   */
  public static synchronized String getToken(Context context, String accountName, String scope)
      throws IOException, GoogleAuthException {
    boolean found = false;
    for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
      found |= account.name.equals(accountName);
    }
    if (!found) {
      throw new GoogleAuthException("No " + ACCOUNT_TYPE + " account named " + accountName);
    }
    String key = accountName + " " + scope;
    String token = tokens.get(key);
    if (token == null) {
      // The token is made locally without any network call, so getToken never throws IOException
      // or UserRecoverableAuthException, both of which the Play services getToken can throw.
      token = "standin." + Integer.toHexString(key.hashCode()) + "." + (++issued);
      tokens.put(key, token);
    }
    return token;
  }

  /**
   * Forgets the token, so the next getToken for its account and scope makes a new one.
   */
  public static synchronized void invalidateToken(Context context, String token) {
    tokens.values().remove(token);
  }
}
