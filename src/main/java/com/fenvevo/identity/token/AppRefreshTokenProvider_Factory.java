/*
 * Builds AppRefreshTokenProvider objects from four Provider-held dependencies: a TokenProvider, a
 * TaskScheduler, the auth repository and a PythiaMonitoringLogger. get() fetches one value from
 * each, in that order, and delegates to newInstance(), which calls the constructor. create()
 * simply forwards to this factory's constructor.
 */
package com.fenvevo.identity.token;

import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;
import com.fenvevo.identity.auth.data.AuthRepository;
import com.fenvevo.identity.helper.TaskScheduler;

import javax.inject.Provider;

public final class AppRefreshTokenProvider_Factory implements Provider<AppRefreshTokenProvider> {
  /**
   * Holds an Provider of TokenProvider; unlike sibling fields, its name lacks the Provider suffix.
   */
  private final Provider<TokenProvider> tokenProvider;

  private final Provider<TaskScheduler> taskSchedulerProvider;

  private final Provider<AuthRepository> repositoryProvider;

  private final Provider<PythiaMonitoringLogger> loggerProvider;

  public AppRefreshTokenProvider_Factory(Provider<TokenProvider> tokenProvider,
      Provider<TaskScheduler> taskSchedulerProvider, Provider<AuthRepository> repositoryProvider,
      Provider<PythiaMonitoringLogger> loggerProvider) {
    this.tokenProvider = tokenProvider;
    this.taskSchedulerProvider = taskSchedulerProvider;
    this.repositoryProvider = repositoryProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public AppRefreshTokenProvider get() {
    // The field named tokenProvider is itself a Provider, so the first argument is
    // tokenProvider.get() and not the field.
    return newInstance(tokenProvider.get(), taskSchedulerProvider.get(), repositoryProvider.get(), loggerProvider.get());
  }

  public static AppRefreshTokenProvider_Factory create(Provider<TokenProvider> tokenProvider,
      Provider<TaskScheduler> taskSchedulerProvider, Provider<AuthRepository> repositoryProvider,
      Provider<PythiaMonitoringLogger> loggerProvider) {
    return new AppRefreshTokenProvider_Factory(tokenProvider, taskSchedulerProvider, repositoryProvider, loggerProvider);
  }

  public static AppRefreshTokenProvider newInstance(TokenProvider tokenProvider,
      TaskScheduler taskScheduler, AuthRepository repository,
      PythiaMonitoringLogger logger) {
    // The argument order must match AppRefreshTokenProvider's constructor: token provider,
    // scheduler, repository, then logger.
    return new AppRefreshTokenProvider(tokenProvider, taskScheduler, repository, logger);
  }
}
