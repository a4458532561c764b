/*
 * Toothpick module that supplies the analytics, crash reporting and monitoring types with stubs or
 * plain instances. Four interfaces map to stub classes that are created on first request as
 * singletons. The other three types are bound to objects built right away, when the module is
 * constructed.
 */
package com.fenvevo.merchant.reader.di.temporary;

import toothpick.config.Module;

import com.fenvevo.base.analytics.monitoring.PythiaLabelsAndTagsHelper;
import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;
import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.base.analytics.tracking.MixpanelAnalyticsFlag;
import com.fenvevo.base.analytics.tracking.MixpanelAnalyticsProvider;
import com.fenvevo.merchant.reader.tracking.stub.AnalyticsTrackerStub;
import com.fenvevo.merchant.reader.tracking.stub.CrashTrackerStub;
import com.fenvevo.merchant.reader.tracking.stub.MixpanelAnalyticsFlagStub;
import com.fenvevo.merchant.reader.tracking.stub.PythiaMonitoringLoggerStub;
import com.fenvevo.merchant.reader.tracking.stub.RemoteConfigurationStub;

import analytics.AnalyticsTracker;
import analytics.RemoteConfiguration;

/**
 * Binds the base analytics dependencies to stub implementations for the SDK.
 */
public final class ToothpickSDKBaseAnalyticsModule extends Module {

  public ToothpickSDKBaseAnalyticsModule() {
    bind(RemoteConfiguration.class).to(RemoteConfigurationStub.class).singleton();
    bind(AnalyticsTracker.class).to(AnalyticsTrackerStub.class).singleton();
    bind(CrashTracker.class).to(CrashTrackerStub.class).singleton();
    bind(PythiaMonitoringLogger.class).to(PythiaMonitoringLoggerStub.class).singleton();
    // toInstance hands out the same already-created object to every request, so these three need
    // no singleton marker; the objects exist even if nothing ever asks for them.
    bind(MixpanelAnalyticsFlag.class).toInstance(new MixpanelAnalyticsFlagStub());
    // Unlike the stub bindings above, this binding and the next bind the concrete class to its own
    // instance rather than to a stub class.
    bind(MixpanelAnalyticsProvider.class).toInstance(new MixpanelAnalyticsProvider());
    bind(PythiaLabelsAndTagsHelper.class).toInstance(new PythiaLabelsAndTagsHelper());
  }
}
