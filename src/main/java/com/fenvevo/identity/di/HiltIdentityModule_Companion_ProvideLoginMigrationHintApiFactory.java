/*
 * Supplies the LoginMigrationHintApi, the type AppAuthRepository_Factory takes as its fourth
 * dependency. Each get call asks the Retrofit provider for an instance and passes it to the
 * HiltIdentityModule companion's provideLoginMigrationHintApi.
 */
package com.fenvevo.identity.di;

import com.fenvevo.identity.auth.data.migration.LoginMigrationHintApi;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class HiltIdentityModule_Companion_ProvideLoginMigrationHintApiFactory implements Provider<LoginMigrationHintApi> {
  private final Provider<Retrofit> retrofitProvider;

  public HiltIdentityModule_Companion_ProvideLoginMigrationHintApiFactory(
      Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public LoginMigrationHintApi get() {
    return provideLoginMigrationHintApi(retrofitProvider.get());
  }

  public static HiltIdentityModule_Companion_ProvideLoginMigrationHintApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new HiltIdentityModule_Companion_ProvideLoginMigrationHintApiFactory(retrofitProvider);
  }

  public static LoginMigrationHintApi provideLoginMigrationHintApi(Retrofit retrofit) {
    // Rejects a null API with a NullPointerException, so callers of this method never get null
    // back.
    return Preconditions.checkNotNullFromProvides(HiltIdentityModule.Companion.provideLoginMigrationHintApi(retrofit));
  }
}
