package com.fenvevo.identity.auth.data;

import com.fenvevo.base.network.ApiResponse;
import com.fenvevo.identity.auth.data.migration.PreAuthResponse;
import com.fenvevo.migration.MigrationTrialRepository;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;

import kotlin.coroutines.Continuation;

/**
 * A contract for an authorization data layer
 */
public interface AuthRepository extends MigrationTrialRepository {
    /**
     * Fetches the latest AuthorizationServiceConfiguration
     */
    Object fetchConfiguration(String issuer, Continuation<? super AuthorizationServiceConfiguration> continuation);

    /**
     * Gets the latest auth state
     */
    AuthState getLatestAuthState();

    /**
     * Clears the currently saved AuthState instance
     */
    void clearAuthState();

    /**
     * Persists the auth state instance
     */
    void persistAuthState(AuthState authState);

    /**
     * Gets the login migration hint response
     */
    Object getLoginMigrationHint(String clientId, String loginHint, String realm, Continuation<? super ApiResponse<PreAuthResponse>> continuation);
}
