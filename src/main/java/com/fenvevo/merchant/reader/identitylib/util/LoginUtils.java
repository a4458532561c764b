package com.fenvevo.merchant.reader.identitylib.util;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager;

public final class LoginUtils {
  private LoginUtils() {
  }

  /**
   * A merchant who logged in before is logged in again on start up, without the login screen.
   */
  public static boolean canLogInImmediately() {
    return ReaderModuleCoreState.Instance().get(IdentityPreferencesManager.class)
        .getLastLoggedInMerchantCode() != null;
  }
}
