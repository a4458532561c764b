/*
 * Keeps the AppAuth state as a JSON string in IdentityStorage and passes the other calls on to the
 * discovery client and the login-migration hint API. getLatestAuthState and persistAuthState
 * convert between AuthState and that JSON, and clearAuthState empties the stored value. The hint
 * call runs on the IO dispatcher, and every outcome of it, thrown or returned, comes back as an
 * ApiResponse.
 */
package com.fenvevo.identity.auth.data

import com.fenvevo.base.CoroutinesDispatcherProvider
import com.fenvevo.base.network.ApiResponse
import com.fenvevo.base.network.getResponseFromBody
import com.fenvevo.base.network.handleUnexpectedError
import com.fenvevo.identity.auth.data.migration.LoginMigrationHintApi
import com.fenvevo.identity.auth.data.migration.PreAuthRequest
import com.fenvevo.identity.auth.data.migration.PreAuthResponse
import com.fenvevo.identity.auth.data.network.ConfigurationClient
import com.fenvevo.identity.auth.data.storage.IdentityStorage
import kotlinx.coroutines.withContext
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationServiceConfiguration

/**
 * [AuthRepository] over AppAuth: the auth state is kept as AppAuth's JSON in [IdentityStorage].
 */
internal class AppAuthRepository(
    private val configurationClient: ConfigurationClient,
    private val prefManager: IdentityStorage,
    private val coroutinesDispatcherProvider: CoroutinesDispatcherProvider,
    private val loginMigrationHintApi: LoginMigrationHintApi,
) : AuthRepository {

    /**
     * Suspends until discovery ends; a failure comes out as an exception, not as an ApiResponse.
     */
    override suspend fun fetchConfiguration(issuer: String): AuthorizationServiceConfiguration =
        configurationClient.fetchConfiguration(issuer)

    /**
     * Nothing stored gives a new, unauthorized state.
     */
    override fun getLatestAuthState(): AuthState =
        prefManager.authState?.let { AuthState.jsonDeserialize(it) } ?: AuthState()

    override fun clearAuthState() {
        // With IdentityPrefManager, a null value removes the key, so the next getLatestAuthState
        // gives a fresh AuthState.
        prefManager.authState = null
    }

    override fun persistAuthState(authState: AuthState) {
        prefManager.authState = authState.jsonSerializeString()
    }

    override suspend fun getLoginMigrationHint(
        clientId: String,
        loginHint: String,
        realm: String,
    ): ApiResponse<PreAuthResponse> = withContext(coroutinesDispatcherProvider.io) {
        try {
            // A failed status or an empty body becomes an Error such as "PreAuthResponse: HTTP 404
            // Not Found".
            loginMigrationHintApi.requestAuthenticationHint(clientId, PreAuthRequest(loginHint, realm))
                .getResponseFromBody(PreAuthResponse::class.simpleName)
        } catch (e: Exception) {
            // Any Exception thrown by the request or its parsing becomes an Error carrying its
            // message, or its class name when the message is null.
            e.handleUnexpectedError()
        }
    }
}
