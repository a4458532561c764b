package com.fenvevo.merchant.reader.identitylib.stub;

import com.fenvevo.identity.token.RefreshTokenProvider;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

/**
 * No token is ever refreshed: the stream ends at once.
 */
public class StubRefreshTokenProvider implements RefreshTokenProvider {
  @Override
  public Flow<String> observeTokenRefresh() {
    return FlowKt.emptyFlow();
  }
}
