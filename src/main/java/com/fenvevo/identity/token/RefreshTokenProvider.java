/*
 * Declares one method that exposes token refresh results as a Kotlin Flow of strings.
 */
package com.fenvevo.identity.token;

import kotlinx.coroutines.flow.Flow;

public interface RefreshTokenProvider {
  Flow<String> observeTokenRefresh();
}
