package com.fenvevo.merchant.reader.identitylib.stub;

import com.fenvevo.identity.token.TokenProvider;

/**
 * Without the identity library there is no token: every request gets null.
 */
public class StubTokenProvider implements TokenProvider {
  @Override
  public void getToken(TokenCallback callback) {
    callback.onSuccess(null);
  }
}
