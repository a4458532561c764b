package com.fenvevo.identity.token;

import kotlinx.coroutines.flow.n_2;

public interface RefreshTokenProvider {
  /**
   * Each element is the token as a bare String; no expiry or error value comes with it.
   */
  n_2<String> observeTokenRefresh();
}
