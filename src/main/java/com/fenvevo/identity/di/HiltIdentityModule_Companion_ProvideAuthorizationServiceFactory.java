/*
 * Supplies AppAuth AuthorizationService objects from a Context by delegating to the companion
 * provideAuthorizationService method of HiltIdentityModule, once per get call.
 */
package com.fenvevo.identity.di;

import android.content.Context;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.openid.appauth.AuthorizationService;

public final class HiltIdentityModule_Companion_ProvideAuthorizationServiceFactory implements Provider<AuthorizationService> {
  private final Provider<Context> contextProvider;

  public HiltIdentityModule_Companion_ProvideAuthorizationServiceFactory(
      Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AuthorizationService get() {
    return provideAuthorizationService(contextProvider.get());
  }

  public static HiltIdentityModule_Companion_ProvideAuthorizationServiceFactory create(
      Provider<Context> contextProvider) {
    return new HiltIdentityModule_Companion_ProvideAuthorizationServiceFactory(contextProvider);
  }

  public static AuthorizationService provideAuthorizationService(Context context) {
    // The companion's result is checked for null, so a null return fails here with a
    // NullPointerException instead of reaching AppAuthManager or any other consumer.
    return Preconditions.checkNotNullFromProvides(HiltIdentityModule.Companion.provideAuthorizationService(context));
  }
}
