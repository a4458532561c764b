/*
 * Declares eleven package-private fields: reader configuration, preferences, Bluetooth and card
 * reader helpers, trackers, permissions, remote configuration and config provider. It has no
 * constructor of its own. The fields are filled after construction by the members injector, which
 * ReaderModuleCoreState runs on each lookup; until then every field is null.
 */
package com.fenvevo.merchant.reader.cardreader;

import analytics.AnalyticsTracker;
import analytics.RemoteConfiguration;

import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;
import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.base.common.permission.PermissionUtils;
import com.fenvevo.merchant.reader.helpers.BluetoothHelper;
import com.fenvevo.merchant.reader.helpers.CardReaderHelper;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;
import com.fenvevo.merchant.reader.models.AffiliateModel;
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel;

import javax.inject.Inject;

/**
 * The card reader core of the merchant reader module; its dependencies are injected into its
 * fields.
 */
public class ReaderCoreManager {

  /**
   * The field order matches the provider order passed to the members injector in
   * ReaderModuleCoreState.
   */
  @Inject
  ReaderConfigurationModel mReaderConfigurationModel;

  @Inject
  ReaderPreferencesManager mReaderPreferencesManager;

  @Inject
  BluetoothHelper mBluetoothHelper;

  @Inject
  AnalyticsTracker mAnalyticsTracker;

  @Inject
  PythiaMonitoringLogger mPythiaMonitoringLogger;

  @Inject
  CardReaderHelper mCardReaderHelper;

  @Inject
  AffiliateModel mAffiliateModel;

  @Inject
  CrashTracker mCrashTracker;

  @Inject
  PermissionUtils mPermissionUtils;

  @Inject
  RemoteConfiguration mRemoteConfig;

  @Inject
  ConfigProvider mConfigProvider;
}
