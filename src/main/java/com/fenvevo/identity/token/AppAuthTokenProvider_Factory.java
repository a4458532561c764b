package com.fenvevo.identity.token;

import com.fenvevo.base.CoroutinesDispatcherProvider;
import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.identity.auth.data.AuthRepository;
import com.fenvevo.identity.helper.AuthErrorHelper;
import com.fenvevo.identity.helper.MonitoringHelper;
import com.fenvevo.identity.mfa.RegistrationManager;

import mg.a_2;

import net.openid.appauth.AuthorizationService;

/**
 * Seven dependencies are held, one a_2 each, matching the AppAuthTokenProvider constructor order.
 */
public final class AppAuthTokenProvider_Factory implements a_2<AppAuthTokenProvider> {
  private final a_2<AuthorizationService> authorizationServiceProvider;

  private final a_2<AuthRepository> repositoryProvider;

  private final a_2<MonitoringHelper> monitoringHelperProvider;

  private final a_2<AuthErrorHelper> authErrorHelperProvider;

  private final a_2<CrashTracker> crashTrackerProvider;

  /**
   * This field holds an a_2 of CoroutinesDispatcherProvider, not the dispatcher provider itself;
   * the name mirrors the type, not the usual Provider-suffix pattern.
   */
  private final a_2<CoroutinesDispatcherProvider> coroutinesDispatcherProvider;

  private final a_2<RegistrationManager> registrationManagerProvider;

  public AppAuthTokenProvider_Factory(a_2<AuthorizationService> authorizationServiceProvider,
      a_2<AuthRepository> repositoryProvider,
      a_2<MonitoringHelper> monitoringHelperProvider,
      a_2<AuthErrorHelper> authErrorHelperProvider,
      a_2<CrashTracker> crashTrackerProvider,
      a_2<CoroutinesDispatcherProvider> coroutinesDispatcherProvider,
      a_2<RegistrationManager> registrationManagerProvider) {
    this.authorizationServiceProvider = authorizationServiceProvider;
    this.repositoryProvider = repositoryProvider;
    this.monitoringHelperProvider = monitoringHelperProvider;
    this.authErrorHelperProvider = authErrorHelperProvider;
    this.crashTrackerProvider = crashTrackerProvider;
    this.coroutinesDispatcherProvider = coroutinesDispatcherProvider;
    this.registrationManagerProvider = registrationManagerProvider;
  }

  @Override
  public AppAuthTokenProvider get() {
    // Every dependency is resolved on each get(), even ones the token provider may use only on
    // some paths. The parameter types are distinct, so reordering them breaks compilation.
    return newInstance(authorizationServiceProvider.get(), repositoryProvider.get(), monitoringHelperProvider.get(), authErrorHelperProvider.get(), crashTrackerProvider.get(), coroutinesDispatcherProvider.get(), registrationManagerProvider.get());
  }

  public static AppAuthTokenProvider_Factory create(
      a_2<AuthorizationService> authorizationServiceProvider,
      a_2<AuthRepository> repositoryProvider,
      a_2<MonitoringHelper> monitoringHelperProvider,
      a_2<AuthErrorHelper> authErrorHelperProvider,
      a_2<CrashTracker> crashTrackerProvider,
      a_2<CoroutinesDispatcherProvider> coroutinesDispatcherProvider,
      a_2<RegistrationManager> registrationManagerProvider) {
    return new AppAuthTokenProvider_Factory(authorizationServiceProvider, repositoryProvider, monitoringHelperProvider, authErrorHelperProvider, crashTrackerProvider, coroutinesDispatcherProvider, registrationManagerProvider);
  }

  public static AppAuthTokenProvider newInstance(AuthorizationService authorizationService,
      AuthRepository repository, MonitoringHelper monitoringHelper,
      AuthErrorHelper authErrorHelper, CrashTracker crashTracker,
      CoroutinesDispatcherProvider coroutinesDispatcherProvider,
      RegistrationManager registrationManager) {
    // Static path for tests or manual wiring that pass ready instances.
    return new AppAuthTokenProvider(authorizationService, repository, monitoringHelper, authErrorHelper, crashTracker, coroutinesDispatcherProvider, registrationManager);
  }
}
