/*
 * Produces MfaRepositoryImpl objects, each wrapping a KeySigningApi. The factory holds only the
 * KeySigningApi Provider, and get() fetches from it on every call and routes through
 * newInstance(). As a result, the Provider-based and direct construction paths end in the same
 * constructor call.
 */
package com.fenvevo.identity.mfa.data;

import com.fenvevo.identity.mfa.data.signing.KeySigningApi;

import javax.inject.Provider;

public final class MfaRepositoryImpl_Factory implements Provider<MfaRepositoryImpl> {
  private final Provider<KeySigningApi> keySigningApiProvider;

  public MfaRepositoryImpl_Factory(Provider<KeySigningApi> keySigningApiProvider) {
    this.keySigningApiProvider = keySigningApiProvider;
  }

  @Override
  public MfaRepositoryImpl get() {
    return newInstance(keySigningApiProvider.get());
  }

  public static MfaRepositoryImpl_Factory create(Provider<KeySigningApi> keySigningApiProvider) {
    return new MfaRepositoryImpl_Factory(keySigningApiProvider);
  }

  /**
   * Lets callers supply a KeySigningApi directly without going through an Provider.
   */
  public static MfaRepositoryImpl newInstance(KeySigningApi keySigningApi) {
    return new MfaRepositoryImpl(keySigningApi);
  }
}
