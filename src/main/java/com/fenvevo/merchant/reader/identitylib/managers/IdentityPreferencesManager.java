/*
 * Reads the last login's details from the injected SharedPreferences under three fixed keys and
 * never writes them. A missing boolean reads as false and a missing string as null. IdentityModel
 * turns a null merchant or country code into a NullPointerException, and
 * LoginUtils.canLogInImmediately reads a null merchant code as no earlier login.
 */
package com.fenvevo.merchant.reader.identitylib.managers;

import android.content.SharedPreferences;

import javax.inject.Inject;

/**
 * What the reader module remembers about the last login.
 */
public class IdentityPreferencesManager {
  private static final String KEY_WAS_LAST_LOGIN_OLD_LOGIN = "was_last_login_old_login";
  private static final String KEY_LAST_LOGGED_IN_MERCHANT_CODE = "last_logged_in_merchant_code";
  private static final String KEY_LAST_LOGGED_IN_BUSINESS_COUNTRY_CODE = "last_logged_in_business_country_code";

  private final SharedPreferences mSharedPreferences;

  @Inject
  public IdentityPreferencesManager(SharedPreferences sharedPreferences) {
    mSharedPreferences = sharedPreferences;
  }

  public boolean getWasLastLoginOldLogin() {
    return mSharedPreferences.getBoolean(KEY_WAS_LAST_LOGIN_OLD_LOGIN, false);
  }

  public String getLastLoggedInMerchantCode() {
    return mSharedPreferences.getString(KEY_LAST_LOGGED_IN_MERCHANT_CODE, null);
  }

  public String getLastLoggedInBusinessCountryCode() {
    return mSharedPreferences.getString(KEY_LAST_LOGGED_IN_BUSINESS_COUNTRY_CODE, null);
  }
}
