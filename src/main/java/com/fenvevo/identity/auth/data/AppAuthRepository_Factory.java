/*
 * Builds AppAuthRepository objects from four providers: a configuration client, an
 * IdentityStorage, a coroutine dispatcher source and the login migration hint API. The providers
 * are stored at construction and read only in get. Get passes one value from each provider to
 * newInstance and so to the AppAuthRepository constructor.
 */
package com.fenvevo.identity.auth.data;

import com.fenvevo.base.CoroutinesDispatcherProvider;
import com.fenvevo.identity.auth.data.migration.LoginMigrationHintApi;
import com.fenvevo.identity.auth.data.network.ConfigurationClient;
import com.fenvevo.identity.auth.data.storage.IdentityStorage;

import javax.inject.Provider;

public final class AppAuthRepository_Factory implements Provider<AppAuthRepository> {
  private final Provider<ConfigurationClient> configurationClientProvider;

  /**
   * Supplies the IdentityStorage that is passed second to the AppAuthRepository constructor.
   */
  private final Provider<IdentityStorage> prefManagerProvider;

  private final Provider<CoroutinesDispatcherProvider> coroutinesDispatcherProvider;

  private final Provider<LoginMigrationHintApi> loginMigrationHintApiProvider;

  public AppAuthRepository_Factory(Provider<ConfigurationClient> configurationClientProvider,
      Provider<IdentityStorage> prefManagerProvider,
      Provider<CoroutinesDispatcherProvider> coroutinesDispatcherProvider,
      Provider<LoginMigrationHintApi> loginMigrationHintApiProvider) {
    this.configurationClientProvider = configurationClientProvider;
    this.prefManagerProvider = prefManagerProvider;
    this.coroutinesDispatcherProvider = coroutinesDispatcherProvider;
    this.loginMigrationHintApiProvider = loginMigrationHintApiProvider;
  }

  @Override
  public AppAuthRepository get() {
    // Each call builds a new AppAuthRepository, calling the four providers in constructor order.
    // Whether the client, storage or API are shared across repositories depends on those
    // providers.
    return newInstance(configurationClientProvider.get(), prefManagerProvider.get(), coroutinesDispatcherProvider.get(), loginMigrationHintApiProvider.get());
  }

  public static AppAuthRepository_Factory create(
      Provider<ConfigurationClient> configurationClientProvider,
      Provider<IdentityStorage> prefManagerProvider,
      Provider<CoroutinesDispatcherProvider> coroutinesDispatcherProvider,
      Provider<LoginMigrationHintApi> loginMigrationHintApiProvider) {
    return new AppAuthRepository_Factory(configurationClientProvider, prefManagerProvider, coroutinesDispatcherProvider, loginMigrationHintApiProvider);
  }

  /**
   * Lets code that already holds the four dependencies build a repository directly. The argument
   * order must stay aligned with the AppAuthRepository constructor.
   */
  public static AppAuthRepository newInstance(ConfigurationClient configurationClient,
      IdentityStorage prefManager, CoroutinesDispatcherProvider coroutinesDispatcherProvider,
      LoginMigrationHintApi loginMigrationHintApi) {
    return new AppAuthRepository(configurationClient, prefManager, coroutinesDispatcherProvider, loginMigrationHintApi);
  }
}
