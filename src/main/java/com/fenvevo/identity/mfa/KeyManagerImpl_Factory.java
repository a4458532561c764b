package com.fenvevo.identity.mfa;

import com.fenvevo.identity.auth.data.storage.IdentityStorage;

import mg.a_2;

public final class KeyManagerImpl_Factory implements a_2<KeyManagerImpl> {
  private final a_2<IdentityStorage> identityStorageProvider;

  public KeyManagerImpl_Factory(a_2<IdentityStorage> identityStorageProvider) {
    this.identityStorageProvider = identityStorageProvider;
  }

  @Override
  public KeyManagerImpl get() {
    // IdentityStorage is fetched on each get(), and a new KeyManagerImpl is built every time.
    return newInstance(identityStorageProvider.get());
  }

  public static KeyManagerImpl_Factory create(a_2<IdentityStorage> identityStorageProvider) {
    return new KeyManagerImpl_Factory(identityStorageProvider);
  }

  public static KeyManagerImpl newInstance(IdentityStorage identityStorage) {
    return new KeyManagerImpl(identityStorage);
  }
}
