/*
 * Provides ConfigurationClient objects that depend on a MonitoringHelper and an AuthErrorHelper.
 * Each get call fetches both helpers from their providers and passes them, monitoring first, to
 * newInstance, which constructs a new ConfigurationClient.
 */
package com.fenvevo.identity.auth.data.network;

import com.fenvevo.identity.helper.AuthErrorHelper;
import com.fenvevo.identity.helper.MonitoringHelper;

import javax.inject.Provider;

public final class ConfigurationClient_Factory implements Provider<ConfigurationClient> {
  private final Provider<MonitoringHelper> monitoringHelperProvider;

  private final Provider<AuthErrorHelper> authErrorHelperProvider;

  public ConfigurationClient_Factory(Provider<MonitoringHelper> monitoringHelperProvider,
      Provider<AuthErrorHelper> authErrorHelperProvider) {
    this.monitoringHelperProvider = monitoringHelperProvider;
    this.authErrorHelperProvider = authErrorHelperProvider;
  }

  @Override
  public ConfigurationClient get() {
    // A new client is created on every call, and the helpers it receives are only shared if their
    // providers return the same objects.
    return newInstance(monitoringHelperProvider.get(), authErrorHelperProvider.get());
  }

  public static ConfigurationClient_Factory create(
      Provider<MonitoringHelper> monitoringHelperProvider,
      Provider<AuthErrorHelper> authErrorHelperProvider) {
    return new ConfigurationClient_Factory(monitoringHelperProvider, authErrorHelperProvider);
  }

  public static ConfigurationClient newInstance(MonitoringHelper monitoringHelper,
      AuthErrorHelper authErrorHelper) {
    return new ConfigurationClient(monitoringHelper, authErrorHelper);
  }
}
