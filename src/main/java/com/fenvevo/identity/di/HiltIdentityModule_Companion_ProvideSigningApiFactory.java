/*
 * Supplies a KeySigningApi built from a Retrofit instance: each get call obtains a Retrofit from
 * its provider and passes it to the HiltIdentityModule companion's provideSigningApi.
 */
package com.fenvevo.identity.di;

import com.fenvevo.identity.mfa.data.signing.KeySigningApi;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class HiltIdentityModule_Companion_ProvideSigningApiFactory implements Provider<KeySigningApi> {
  private final Provider<Retrofit> retrofitProvider;

  public HiltIdentityModule_Companion_ProvideSigningApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public KeySigningApi get() {
    return provideSigningApi(retrofitProvider.get());
  }

  public static HiltIdentityModule_Companion_ProvideSigningApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new HiltIdentityModule_Companion_ProvideSigningApiFactory(retrofitProvider);
  }

  public static KeySigningApi provideSigningApi(Retrofit retrofit) {
    // A null from the companion method raises a NullPointerException here instead of reaching
    // callers.
    return Preconditions.checkNotNullFromProvides(HiltIdentityModule.Companion.provideSigningApi(retrofit));
  }
}
