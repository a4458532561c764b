/*
 * Binds seven base analytics types, including the remote configuration, trackers, monitoring
 * logger and labels helper, to objects returned by the Hilt entry point. Each entry point method
 * is called once, in the constructor, so every later lookup in a scope that installs this module
 * gets that same object.
 */
package com.fenvevo.merchant.reader.di.temporary;

import analytics.AnalyticsTracker;
import analytics.RemoteConfiguration;

import com.fenvevo.base.analytics.monitoring.PythiaLabelsAndTagsHelper;
import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;
import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.base.analytics.tracking.MixpanelAnalyticsFlag;
import com.fenvevo.base.analytics.tracking.MixpanelAnalyticsProvider;

import toothpick.config.Module;

/**
 * Binds the base analytics dependencies to the app's own objects, taken through the entry point;
 * the SDK module binds the same types to stubs.
 */
public final class ToothpickTempReaderBaseAnalyticsModule extends Module {

  /**
   * The module calls only these seven accessors, one for each binding in its constructor.
   */
  public interface BaseAnalyticsHiltEntryPoint {
    RemoteConfiguration remoteConfiguration();

    AnalyticsTracker analyticsTracker();

    CrashTracker crashTracker();

    PythiaMonitoringLogger pythiaMonitoringLogger();

    MixpanelAnalyticsFlag mixpanelAnalyticsFlag();

    MixpanelAnalyticsProvider mixpanelAnalyticsProvider();

    PythiaLabelsAndTagsHelper pythiaLabelsAndTagsHelper();
  }

  /**
   * The entry point must already be usable when the module is built, because all seven values are
   * fetched here rather than at lookup.
   */
  public ToothpickTempReaderBaseAnalyticsModule(BaseAnalyticsHiltEntryPoint entryPoint) {
    bind(RemoteConfiguration.class).toInstance(entryPoint.remoteConfiguration());
    bind(AnalyticsTracker.class).toInstance(entryPoint.analyticsTracker());
    bind(CrashTracker.class).toInstance(entryPoint.crashTracker());
    bind(PythiaMonitoringLogger.class).toInstance(entryPoint.pythiaMonitoringLogger());
    bind(MixpanelAnalyticsFlag.class).toInstance(entryPoint.mixpanelAnalyticsFlag());
    bind(MixpanelAnalyticsProvider.class).toInstance(entryPoint.mixpanelAnalyticsProvider());
    bind(PythiaLabelsAndTagsHelper.class).toInstance(entryPoint.pythiaLabelsAndTagsHelper());
  }
}
