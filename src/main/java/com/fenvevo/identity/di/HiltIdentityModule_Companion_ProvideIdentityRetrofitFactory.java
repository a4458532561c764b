/*
 * Supplies a Retrofit instance for identity calls from an OkHttpClient and an EnvironmentHandler.
 * get pulls both from their providers and passes them to the HiltIdentityModule companion, which
 * builds the Retrofit. The login migration hint and signing API factories in this package take a
 * Retrofit provider, and this factory fits that type.
 */
package com.fenvevo.identity.di;

import com.fenvevo.base.common.environment.EnvironmentHandler;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class HiltIdentityModule_Companion_ProvideIdentityRetrofitFactory implements Provider<Retrofit> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<EnvironmentHandler> environmentHandlerProvider;

  public HiltIdentityModule_Companion_ProvideIdentityRetrofitFactory(
      Provider<OkHttpClient> clientProvider,
      Provider<EnvironmentHandler> environmentHandlerProvider) {
    this.clientProvider = clientProvider;
    this.environmentHandlerProvider = environmentHandlerProvider;
  }

  @Override
  public Retrofit get() {
    return provideIdentityRetrofit(clientProvider.get(), environmentHandlerProvider.get());
  }

  public static HiltIdentityModule_Companion_ProvideIdentityRetrofitFactory create(
      Provider<OkHttpClient> clientProvider,
      Provider<EnvironmentHandler> environmentHandlerProvider) {
    return new HiltIdentityModule_Companion_ProvideIdentityRetrofitFactory(clientProvider, environmentHandlerProvider);
  }

  public static Retrofit provideIdentityRetrofit(OkHttpClient client,
      EnvironmentHandler environmentHandler) {
    // A null result from the companion method becomes a NullPointerException here rather than
    // being handed to code that builds API interfaces from the Retrofit.
    return Preconditions.checkNotNullFromProvides(HiltIdentityModule.Companion.provideIdentityRetrofit(client, environmentHandler));
  }
}
