/*
 * Holds the reader preferences, remote configuration and identity model it was built with;
 * ReaderModuleCoreState builds a new one through the generated factory on each lookup.
 */
package com.fenvevo.merchant.reader;

import analytics.RemoteConfiguration;

import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;

import javax.inject.Inject;

/**
 * Tipping on the card reader, for the merchant the identity model describes.
 */
public class TipOnCardReaderHelper {

  /**
   * Set once in the constructor and never reassigned.
   */
  private final ReaderPreferencesManager mReaderPreferencesManager;
  private final RemoteConfiguration mRemoteConfig;
  private final IdentityModel mIdentityModel;

  @Inject
  public TipOnCardReaderHelper(ReaderPreferencesManager readerPreferencesManager,
      RemoteConfiguration remoteConfig, IdentityModel identityModel) {
    mReaderPreferencesManager = readerPreferencesManager;
    mRemoteConfig = remoteConfig;
    mIdentityModel = identityModel;
  }
}
