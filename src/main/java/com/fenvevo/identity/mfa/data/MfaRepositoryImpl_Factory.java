package com.fenvevo.identity.mfa.data;

import com.fenvevo.identity.mfa.data.signing.KeySigningApi;

import mg.a_2;

/**
 * KeySigningApi is the sole dependency; each get() yields a fresh repository around it.
 */
public final class MfaRepositoryImpl_Factory implements a_2<MfaRepositoryImpl> {
  private final a_2<KeySigningApi> keySigningApiProvider;

  public MfaRepositoryImpl_Factory(a_2<KeySigningApi> keySigningApiProvider) {
    this.keySigningApiProvider = keySigningApiProvider;
  }

  @Override
  public MfaRepositoryImpl get() {
    return newInstance(keySigningApiProvider.get());
  }

  public static MfaRepositoryImpl_Factory create(a_2<KeySigningApi> keySigningApiProvider) {
    return new MfaRepositoryImpl_Factory(keySigningApiProvider);
  }

  /**
   * Lets callers supply a KeySigningApi directly without going through an a_2.
   */
  public static MfaRepositoryImpl newInstance(KeySigningApi keySigningApi) {
    return new MfaRepositoryImpl(keySigningApi);
  }
}
