package com.fenvevo.merchant.reader.identitylib.models;

import com.fenvevo.identity.auth.AuthManager;
import com.fenvevo.merchant.reader.identitylib.authlogin.IdentityAuthLoginFeatureFlag;
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager;

import java.util.Objects;

import javax.inject.Inject;

/**
 * The logged-in merchant as the reader module knows it.
 */
public class IdentityModel {
  @Inject
  IdentityAuthLoginFeatureFlag mIdentityAuthLoginFeatureFlag;

  @Inject
  AuthManager mAuthManager;

  @Inject
  IdentityPreferencesManager mIdentityPreferencesManager;

  @Inject
  public IdentityModel() {
  }

  /**
   * Throws NullPointerException when no merchant has logged in.
   */
  public String getMerchantCode() {
    return Objects.requireNonNull(mIdentityPreferencesManager.getLastLoggedInMerchantCode());
  }

  /**
   * Throws NullPointerException when the merchant's business country is not known.
   */
  public String getBusinessCountryCode() {
    return Objects.requireNonNull(mIdentityPreferencesManager.getLastLoggedInBusinessCountryCode());
  }
}
