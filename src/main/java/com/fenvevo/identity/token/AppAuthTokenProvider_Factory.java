/*
 * Builds AppAuthTokenProvider objects from seven dependencies: an AppAuth AuthorizationService,
 * the auth repository, a monitoring helper, an auth error helper, a crash tracker, a coroutines
 * dispatcher provider and the MFA registration manager. The constructor and create() only store
 * the seven Provider objects. Each get() call pulls one value from every Provider and passes them
 * to newInstance(). newInstance() is the only place the AppAuthTokenProvider constructor is
 * invoked, so the wiring depends entirely on argument position.
 */
package com.fenvevo.identity.token;

import com.fenvevo.base.CoroutinesDispatcherProvider;
import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.identity.auth.data.AuthRepository;
import com.fenvevo.identity.helper.AuthErrorHelper;
import com.fenvevo.identity.helper.MonitoringHelper;
import com.fenvevo.identity.mfa.RegistrationManager;

import javax.inject.Provider;

import net.openid.appauth.AuthorizationService;

/**
 * Seven dependencies are held, one Provider each, matching the AppAuthTokenProvider constructor order.
 */
public final class AppAuthTokenProvider_Factory implements Provider<AppAuthTokenProvider> {
  /**
   * AuthorizationService comes from the AppAuth library (net.openid.appauth). It sits behind a
   * Provider like the other six dependencies, so it is not requested until get() runs.
   */
  private final Provider<AuthorizationService> authorizationServiceProvider;

  private final Provider<AuthRepository> repositoryProvider;

  private final Provider<MonitoringHelper> monitoringHelperProvider;

  private final Provider<AuthErrorHelper> authErrorHelperProvider;

  private final Provider<CrashTracker> crashTrackerProvider;

  /**
   * This field holds an Provider of CoroutinesDispatcherProvider, not the dispatcher provider itself;
   * the name mirrors the type, not the usual Provider-suffix pattern.
   */
  private final Provider<CoroutinesDispatcherProvider> coroutinesDispatcherProvider;

  private final Provider<RegistrationManager> registrationManagerProvider;

  public AppAuthTokenProvider_Factory(Provider<AuthorizationService> authorizationServiceProvider,
      Provider<AuthRepository> repositoryProvider,
      Provider<MonitoringHelper> monitoringHelperProvider,
      Provider<AuthErrorHelper> authErrorHelperProvider,
      Provider<CrashTracker> crashTrackerProvider,
      Provider<CoroutinesDispatcherProvider> coroutinesDispatcherProvider,
      Provider<RegistrationManager> registrationManagerProvider) {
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
    // Arguments are evaluated left to right, so the AuthorizationService is requested first and
    // the registration manager last. An exception from any Provider aborts the build before the
    // later ones are asked.
    return newInstance(authorizationServiceProvider.get(), repositoryProvider.get(), monitoringHelperProvider.get(), authErrorHelperProvider.get(), crashTrackerProvider.get(), coroutinesDispatcherProvider.get(), registrationManagerProvider.get());
  }

  public static AppAuthTokenProvider_Factory create(
      Provider<AuthorizationService> authorizationServiceProvider,
      Provider<AuthRepository> repositoryProvider,
      Provider<MonitoringHelper> monitoringHelperProvider,
      Provider<AuthErrorHelper> authErrorHelperProvider,
      Provider<CrashTracker> crashTrackerProvider,
      Provider<CoroutinesDispatcherProvider> coroutinesDispatcherProvider,
      Provider<RegistrationManager> registrationManagerProvider) {
    return new AppAuthTokenProvider_Factory(authorizationServiceProvider, repositoryProvider, monitoringHelperProvider, authErrorHelperProvider, crashTrackerProvider, coroutinesDispatcherProvider, registrationManagerProvider);
  }

  public static AppAuthTokenProvider newInstance(AuthorizationService authorizationService,
      AuthRepository repository, MonitoringHelper monitoringHelper,
      AuthErrorHelper authErrorHelper, CrashTracker crashTracker,
      CoroutinesDispatcherProvider coroutinesDispatcherProvider,
      RegistrationManager registrationManager) {
    // Keep this argument list in step with get(), create() and the factory constructor, because
    // each position must match the AppAuthTokenProvider constructor.
    return new AppAuthTokenProvider(authorizationService, repository, monitoringHelper, authErrorHelper, crashTracker, coroutinesDispatcherProvider, registrationManager);
  }
}
