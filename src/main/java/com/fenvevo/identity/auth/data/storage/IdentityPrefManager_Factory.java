/*
 * Provides IdentityPrefManager objects: each get call takes a Context from the context provider
 * and passes it to newInstance, which constructs a new IdentityPrefManager with it. create is a
 * static shortcut for the constructor.
 */
package com.fenvevo.identity.auth.data.storage;

import android.content.Context;

import javax.inject.Provider;

public final class IdentityPrefManager_Factory implements Provider<IdentityPrefManager> {
  private final Provider<Context> contextProvider;

  public IdentityPrefManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public IdentityPrefManager get() {
    return newInstance(contextProvider.get());
  }

  public static IdentityPrefManager_Factory create(Provider<Context> contextProvider) {
    return new IdentityPrefManager_Factory(contextProvider);
  }

  public static IdentityPrefManager newInstance(Context context) {
    return new IdentityPrefManager(context);
  }
}
