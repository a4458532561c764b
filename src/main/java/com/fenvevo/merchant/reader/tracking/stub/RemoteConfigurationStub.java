package com.fenvevo.merchant.reader.tracking.stub;

import analytics.RemoteConfiguration;

/**
 * The SDK has no remote configuration: every flag is off and no feature is configured.
 */
public class RemoteConfigurationStub implements RemoteConfiguration {
  @Override
  public boolean boolForIdentifier(String identifier) {
    return false;
  }

  @Override
  public String remoteFeatureConfigurationForIdentifier(String identifier) {
    return null;
  }
}
