/*
 * Builds AppAuthManager objects from eight dependency providers. The constructor or create stores
 * the providers. Each get call then pulls one value from every provider and hands them to
 * newInstance, which calls the AppAuthManager constructor. Because newInstance is static, code
 * that already holds the eight dependencies can build an AppAuthManager without any providers.
 */
package com.fenvevo.identity.auth;

import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.base.common.environment.EnvironmentHandler;
import com.fenvevo.identity.auth.data.AuthRepository;
import com.fenvevo.identity.helper.AuthErrorHelper;
import com.fenvevo.identity.helper.MonitoringHelper;
import com.fenvevo.identity.mfa.KeyManager;

import javax.inject.Provider;

import net.openid.appauth.AuthorizationService;

public final class AppAuthManager_Factory implements Provider<AppAuthManager> {
  /**
   * Each of the eight provider fields is read only inside get, once per call, in the order the
   * AppAuthManager constructor takes its arguments.
   */
  private final Provider<AuthorizationService> authorizationServiceProvider;

  private final Provider<AuthRepository> repositoryProvider;

  private final Provider<MonitoringHelper> monitoringHelperProvider;

  private final Provider<AuthErrorHelper> authErrorHelperProvider;

  private final Provider<AuthConfig> authConfigProvider;

  private final Provider<CrashTracker> crashTrackerProvider;

  private final Provider<EnvironmentHandler> environmentHandlerProvider;

  private final Provider<KeyManager> keyManagerProvider;

  /**
   * Only stores the providers and calls none of them, so no dependency is created until get runs.
   */
  public AppAuthManager_Factory(Provider<AuthorizationService> authorizationServiceProvider,
      Provider<AuthRepository> repositoryProvider,
      Provider<MonitoringHelper> monitoringHelperProvider,
      Provider<AuthErrorHelper> authErrorHelperProvider,
      Provider<AuthConfig> authConfigProvider, Provider<CrashTracker> crashTrackerProvider,
      Provider<EnvironmentHandler> environmentHandlerProvider,
      Provider<KeyManager> keyManagerProvider) {
    this.authorizationServiceProvider = authorizationServiceProvider;
    this.repositoryProvider = repositoryProvider;
    this.monitoringHelperProvider = monitoringHelperProvider;
    this.authErrorHelperProvider = authErrorHelperProvider;
    this.authConfigProvider = authConfigProvider;
    this.crashTrackerProvider = crashTrackerProvider;
    this.environmentHandlerProvider = environmentHandlerProvider;
    this.keyManagerProvider = keyManagerProvider;
  }

  @Override
  public AppAuthManager get() {
    // Every call constructs a new AppAuthManager from one get result per provider, and whether
    // those dependencies are shared between calls depends on the providers passed in. If any
    // provider throws, no AppAuthManager is built.
    return newInstance(authorizationServiceProvider.get(), repositoryProvider.get(), monitoringHelperProvider.get(), authErrorHelperProvider.get(), authConfigProvider.get(), crashTrackerProvider.get(), environmentHandlerProvider.get(), keyManagerProvider.get());
  }

  /**
   * Static equivalent of the constructor, taking the providers in the same order.
   */
  public static AppAuthManager_Factory create(
      Provider<AuthorizationService> authorizationServiceProvider,
      Provider<AuthRepository> repositoryProvider,
      Provider<MonitoringHelper> monitoringHelperProvider,
      Provider<AuthErrorHelper> authErrorHelperProvider,
      Provider<AuthConfig> authConfigProvider, Provider<CrashTracker> crashTrackerProvider,
      Provider<EnvironmentHandler> environmentHandlerProvider,
      Provider<KeyManager> keyManagerProvider) {
    return new AppAuthManager_Factory(authorizationServiceProvider, repositoryProvider, monitoringHelperProvider, authErrorHelperProvider, authConfigProvider, crashTrackerProvider, environmentHandlerProvider, keyManagerProvider);
  }

  /**
   * Passes the arguments straight to the AppAuthManager constructor in the same order, so if that
   * constructor's parameters change, this signature and the call in get must change with it.
   */
  public static AppAuthManager newInstance(AuthorizationService authorizationService,
      AuthRepository repository, MonitoringHelper monitoringHelper,
      AuthErrorHelper authErrorHelper, AuthConfig authConfig, CrashTracker crashTracker,
      EnvironmentHandler environmentHandler, KeyManager keyManager) {
    return new AppAuthManager(authorizationService, repository, monitoringHelper, authErrorHelper, authConfig, crashTracker, environmentHandler, keyManager);
  }
}
