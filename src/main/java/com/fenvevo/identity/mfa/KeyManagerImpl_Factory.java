/*
 * Builds KeyManagerImpl objects from one held IdentityStorage Provider. get() asks that Provider
 * for a storage object on each call and passes it to newInstance(), which calls the constructor;
 * create() is a static alias for the factory constructor.
 */
package com.fenvevo.identity.mfa;

import com.fenvevo.identity.auth.data.storage.IdentityStorage;

import javax.inject.Provider;

public final class KeyManagerImpl_Factory implements Provider<KeyManagerImpl> {
  private final Provider<IdentityStorage> identityStorageProvider;

  public KeyManagerImpl_Factory(Provider<IdentityStorage> identityStorageProvider) {
    this.identityStorageProvider = identityStorageProvider;
  }

  @Override
  public KeyManagerImpl get() {
    return newInstance(identityStorageProvider.get());
  }

  public static KeyManagerImpl_Factory create(Provider<IdentityStorage> identityStorageProvider) {
    return new KeyManagerImpl_Factory(identityStorageProvider);
  }

  public static KeyManagerImpl newInstance(IdentityStorage identityStorage) {
    return new KeyManagerImpl(identityStorage);
  }
}
