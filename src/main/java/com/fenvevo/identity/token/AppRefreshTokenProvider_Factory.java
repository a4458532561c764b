package com.fenvevo.identity.token;

import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;
import com.fenvevo.identity.auth.data.AuthRepository;
import com.fenvevo.identity.helper.TaskScheduler;

import mg.a_2;

public final class AppRefreshTokenProvider_Factory implements a_2<AppRefreshTokenProvider> {
  /**
   * Holds an a_2 of TokenProvider; unlike sibling fields, its name lacks the Provider suffix.
   */
  private final a_2<TokenProvider> tokenProvider;

  private final a_2<TaskScheduler> taskSchedulerProvider;

  private final a_2<AuthRepository> repositoryProvider;

  private final a_2<PythiaMonitoringLogger> loggerProvider;

  public AppRefreshTokenProvider_Factory(a_2<TokenProvider> tokenProvider,
      a_2<TaskScheduler> taskSchedulerProvider, a_2<AuthRepository> repositoryProvider,
      a_2<PythiaMonitoringLogger> loggerProvider) {
    this.tokenProvider = tokenProvider;
    this.taskSchedulerProvider = taskSchedulerProvider;
    this.repositoryProvider = repositoryProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public AppRefreshTokenProvider get() {
    // All four dependencies are fetched per get(), so each refresh provider gets the TokenProvider
    // and scheduler current at that call.
    return newInstance(tokenProvider.get(), taskSchedulerProvider.get(), repositoryProvider.get(), loggerProvider.get());
  }

  public static AppRefreshTokenProvider_Factory create(a_2<TokenProvider> tokenProvider,
      a_2<TaskScheduler> taskSchedulerProvider, a_2<AuthRepository> repositoryProvider,
      a_2<PythiaMonitoringLogger> loggerProvider) {
    return new AppRefreshTokenProvider_Factory(tokenProvider, taskSchedulerProvider, repositoryProvider, loggerProvider);
  }

  public static AppRefreshTokenProvider newInstance(TokenProvider tokenProvider,
      TaskScheduler taskScheduler, AuthRepository repository,
      PythiaMonitoringLogger logger) {
    return new AppRefreshTokenProvider(tokenProvider, taskScheduler, repository, logger);
  }
}
