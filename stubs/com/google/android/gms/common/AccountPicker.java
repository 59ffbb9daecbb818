/*
 * Stand-in for Google Play services, which cannot be had in this build: it opens the platform
 * account chooser of android.accounts.AccountManager instead of the Play services one.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {

  private AccountPicker() {
  }

  /**
   * Hands the arguments on unchanged to AccountManager.newChooseAccountIntent.
   */
  public static Intent newChooseAccountIntent(Account selectedAccount,
      ArrayList<Account> allowableAccounts, String[] allowableAccountTypes,
      boolean alwaysPromptForAccount, String descriptionOverrideText,
      String addAccountAuthTokenType, String[] addAccountRequiredFeatures,
      Bundle addAccountOptions) {
    return AccountManager.newChooseAccountIntent(selectedAccount, allowableAccounts,
        allowableAccountTypes, alwaysPromptForAccount, descriptionOverrideText,
        addAccountAuthTokenType, addAccountRequiredFeatures, addAccountOptions);
  }
}
