/*
 * Fills the injectable fields of an existing ReaderCoreManager, implementing Dagger's
 * MembersInjector. The constructor, or create, captures eleven javax.inject providers.
 * injectMembers then resolves each one and writes the result into the matching field through a
 * static inject method, one field per method. The static methods assign directly into fields of
 * ReaderCoreManager, so those fields must stay non-private and visible from this package. Code
 * that builds a ReaderCoreManager itself can also call the static methods alone. Nothing is
 * checked or copied: whatever a provider returns, including null, is stored as is.
 */
package com.fenvevo.merchant.reader.cardreader;

import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;
import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.base.common.permission.PermissionUtils;
import com.fenvevo.merchant.reader.helpers.BluetoothHelper;
import com.fenvevo.merchant.reader.helpers.CardReaderHelper;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;
import com.fenvevo.merchant.reader.models.AffiliateModel;
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel;

import analytics.AnalyticsTracker;
import analytics.RemoteConfiguration;

import dagger.MembersInjector;

public final class ReaderCoreManager_MembersInjector implements MembersInjector<ReaderCoreManager> {
  /**
   * One provider per field written by injectMembers; providers are kept rather than values, so
   * every injectMembers call asks them for results again.
   */
  private final javax.inject.Provider<ReaderConfigurationModel> mReaderConfigurationModelProvider;

  private final javax.inject.Provider<ReaderPreferencesManager> mReaderPreferencesManagerProvider;

  private final javax.inject.Provider<BluetoothHelper> mBluetoothHelperProvider;

  private final javax.inject.Provider<AnalyticsTracker> mAnalyticsTrackerProvider;

  private final javax.inject.Provider<PythiaMonitoringLogger> mPythiaMonitoringLoggerProvider;

  private final javax.inject.Provider<CardReaderHelper> mCardReaderHelperProvider;

  private final javax.inject.Provider<AffiliateModel> mAffiliateModelProvider;

  private final javax.inject.Provider<CrashTracker> mCrashTrackerProvider;

  private final javax.inject.Provider<PermissionUtils> mPermissionUtilsProvider;

  private final javax.inject.Provider<RemoteConfiguration> mRemoteConfigProvider;

  /**
   * Holds the javax.inject provider of ConfigProvider and feeds injectMConfigProvider.
   */
  private final javax.inject.Provider<ConfigProvider> mConfigProvider;

  public ReaderCoreManager_MembersInjector(
      javax.inject.Provider<ReaderConfigurationModel> mReaderConfigurationModelProvider,
      javax.inject.Provider<ReaderPreferencesManager> mReaderPreferencesManagerProvider,
      javax.inject.Provider<BluetoothHelper> mBluetoothHelperProvider,
      javax.inject.Provider<AnalyticsTracker> mAnalyticsTrackerProvider,
      javax.inject.Provider<PythiaMonitoringLogger> mPythiaMonitoringLoggerProvider,
      javax.inject.Provider<CardReaderHelper> mCardReaderHelperProvider,
      javax.inject.Provider<AffiliateModel> mAffiliateModelProvider,
      javax.inject.Provider<CrashTracker> mCrashTrackerProvider,
      javax.inject.Provider<PermissionUtils> mPermissionUtilsProvider,
      javax.inject.Provider<RemoteConfiguration> mRemoteConfigProvider, javax.inject.Provider<ConfigProvider> mConfigProvider) {
    // Each argument is kept as given; a null provider is not rejected here and would fail only
    // when injectMembers calls get on it.
    this.mReaderConfigurationModelProvider = mReaderConfigurationModelProvider;
    this.mReaderPreferencesManagerProvider = mReaderPreferencesManagerProvider;
    this.mBluetoothHelperProvider = mBluetoothHelperProvider;
    this.mAnalyticsTrackerProvider = mAnalyticsTrackerProvider;
    this.mPythiaMonitoringLoggerProvider = mPythiaMonitoringLoggerProvider;
    this.mCardReaderHelperProvider = mCardReaderHelperProvider;
    this.mAffiliateModelProvider = mAffiliateModelProvider;
    this.mCrashTrackerProvider = mCrashTrackerProvider;
    this.mPermissionUtilsProvider = mPermissionUtilsProvider;
    this.mRemoteConfigProvider = mRemoteConfigProvider;
    this.mConfigProvider = mConfigProvider;
  }

  /**
   * Overwrites any value already in the eleven fields, so calling it twice on one instance
   * replaces the earlier dependencies.
   */
  @Override
  public void injectMembers(ReaderCoreManager instance) {
    // Fields are set in a fixed order, configuration model first and config provider last. If a
    // provider throws, the fields after it stay unset while those before it keep their new values.
    injectMReaderConfigurationModel(instance, mReaderConfigurationModelProvider.get());
    injectMReaderPreferencesManager(instance, mReaderPreferencesManagerProvider.get());
    injectMBluetoothHelper(instance, mBluetoothHelperProvider.get());
    injectMAnalyticsTracker(instance, mAnalyticsTrackerProvider.get());
    injectMPythiaMonitoringLogger(instance, mPythiaMonitoringLoggerProvider.get());
    injectMCardReaderHelper(instance, mCardReaderHelperProvider.get());
    injectMAffiliateModel(instance, mAffiliateModelProvider.get());
    injectMCrashTracker(instance, mCrashTrackerProvider.get());
    injectMPermissionUtils(instance, mPermissionUtilsProvider.get());
    injectMRemoteConfig(instance, mRemoteConfigProvider.get());
    injectMConfigProvider(instance, mConfigProvider.get());
  }

  /**
   * Returns the interface type, so callers depend only on MembersInjector; no provider is resolved
   * here.
   */
  public static MembersInjector<ReaderCoreManager> create(
      javax.inject.Provider<ReaderConfigurationModel> mReaderConfigurationModelProvider,
      javax.inject.Provider<ReaderPreferencesManager> mReaderPreferencesManagerProvider,
      javax.inject.Provider<BluetoothHelper> mBluetoothHelperProvider,
      javax.inject.Provider<AnalyticsTracker> mAnalyticsTrackerProvider,
      javax.inject.Provider<PythiaMonitoringLogger> mPythiaMonitoringLoggerProvider,
      javax.inject.Provider<CardReaderHelper> mCardReaderHelperProvider,
      javax.inject.Provider<AffiliateModel> mAffiliateModelProvider,
      javax.inject.Provider<CrashTracker> mCrashTrackerProvider,
      javax.inject.Provider<PermissionUtils> mPermissionUtilsProvider,
      javax.inject.Provider<RemoteConfiguration> mRemoteConfigProvider, javax.inject.Provider<ConfigProvider> mConfigProvider) {
    return new ReaderCoreManager_MembersInjector(mReaderConfigurationModelProvider, mReaderPreferencesManagerProvider, mBluetoothHelperProvider, mAnalyticsTrackerProvider, mPythiaMonitoringLoggerProvider, mCardReaderHelperProvider, mAffiliateModelProvider, mCrashTrackerProvider, mPermissionUtilsProvider, mRemoteConfigProvider, mConfigProvider);
  }

  /**
   * The static setters appear in alphabetical order by field, unlike the call order in
   * injectMembers. Each is a single assignment with no check, so calling one leaves the other
   * fields untouched.
   */
  public static void injectMAffiliateModel(ReaderCoreManager instance,
      AffiliateModel mAffiliateModel) {
    // A null model passed here is stored and replaces any earlier value.
    instance.mAffiliateModel = mAffiliateModel;
  }

  public static void injectMAnalyticsTracker(ReaderCoreManager instance,
      AnalyticsTracker mAnalyticsTracker) {
    instance.mAnalyticsTracker = mAnalyticsTracker;
  }

  public static void injectMBluetoothHelper(ReaderCoreManager instance,
      BluetoothHelper mBluetoothHelper) {
    instance.mBluetoothHelper = mBluetoothHelper;
  }

  public static void injectMCardReaderHelper(ReaderCoreManager instance,
      CardReaderHelper mCardReaderHelper) {
    instance.mCardReaderHelper = mCardReaderHelper;
  }

  /**
   * Writes the field mConfigProvider, which receives a ConfigProvider object itself, not a
   * javax.inject provider.
   */
  public static void injectMConfigProvider(ReaderCoreManager instance, ConfigProvider mConfigProvider) {
    instance.mConfigProvider = mConfigProvider;
  }

  public static void injectMCrashTracker(ReaderCoreManager instance, CrashTracker mCrashTracker) {
    instance.mCrashTracker = mCrashTracker;
  }

  public static void injectMPermissionUtils(ReaderCoreManager instance,
      PermissionUtils mPermissionUtils) {
    instance.mPermissionUtils = mPermissionUtils;
  }

  public static void injectMPythiaMonitoringLogger(ReaderCoreManager instance,
      PythiaMonitoringLogger mPythiaMonitoringLogger) {
    instance.mPythiaMonitoringLogger = mPythiaMonitoringLogger;
  }

  /**
   * Reached first by injectMembers, so the configuration model is the earliest field set on the
   * instance.
   */
  public static void injectMReaderConfigurationModel(ReaderCoreManager instance,
      ReaderConfigurationModel mReaderConfigurationModel) {
    instance.mReaderConfigurationModel = mReaderConfigurationModel;
  }

  public static void injectMReaderPreferencesManager(ReaderCoreManager instance,
      ReaderPreferencesManager mReaderPreferencesManager) {
    instance.mReaderPreferencesManager = mReaderPreferencesManager;
  }

  /**
   * Stores the RemoteConfiguration under mRemoteConfig; the provider field that feeds it is
   * mRemoteConfigProvider.
   */
  public static void injectMRemoteConfig(ReaderCoreManager instance, RemoteConfiguration mRemoteConfig) {
    instance.mRemoteConfig = mRemoteConfig;
  }
}
