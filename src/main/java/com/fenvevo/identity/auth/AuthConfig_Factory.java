/*
 * Provides AuthConfig objects built from an Android Context: get asks the context provider for a
 * Context on each call and passes it to newInstance, which constructs a new AuthConfig.
 */
package com.fenvevo.identity.auth;

import android.content.Context;

import javax.inject.Provider;

public final class AuthConfig_Factory implements Provider<AuthConfig> {
  private final Provider<Context> contextProvider;

  public AuthConfig_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AuthConfig get() {
    return newInstance(contextProvider.get());
  }

  public static AuthConfig_Factory create(Provider<Context> contextProvider) {
    return new AuthConfig_Factory(contextProvider);
  }

  public static AuthConfig newInstance(Context context) {
    return new AuthConfig(context);
  }
}
