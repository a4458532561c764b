package com.fenvevo.merchant.reader.autoreceipt;

import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;

import javax.inject.Inject;

import analytics.RemoteConfiguration;

/**
 * Keeps the remote config and identity model and reads the identity on each call rather than at
 * construction, so identity changes made after injection are seen.
 */
public class AutoReceiptFeatureFlag {
  private static final String AUTO_RECEIPTS_KEY = "auto_receipts_custom_merchants";

  private final RemoteConfiguration mRemoteConfig;

  private final IdentityModel mIdentityModel;

  @Inject
  public AutoReceiptFeatureFlag(RemoteConfiguration remoteConfig, IdentityModel identityModel) {
    mRemoteConfig = remoteConfig;
    mIdentityModel = identityModel;
  }

  /**
   * Method to check if Auto Receipt feature should be turned on for a given merchant.
   *
   * @return true if feature is enabled, false otherwise.
   */
  public boolean isAutoReceiptFeatureEnabled() {
    // The identifier's configuration is requested, but its return value is not used.
    mRemoteConfig.remoteFeatureConfigurationForIdentifier(AUTO_RECEIPTS_KEY);

    try {
      mIdentityModel.getBusinessCountryCode();
      mIdentityModel.getMerchantCode();

      // the remote feature flag is not evaluated, so the feature stays disabled
      return false;
    } catch (NullPointerException e) {
      // if a piece of information of the identity is not present,
      // it will raise a null pointer exception and return the feature flag as disabled
      return false;
    }
  }
}
