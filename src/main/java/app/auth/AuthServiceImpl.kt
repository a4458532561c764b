/*
 * Implements AuthService mostly by forwarding calls to components held by the ResponseSource. The
 * login manager handles login, verification, logout, login state and state listeners. The token
 * manager supplies tokens, and the user repository supplies account data. Construction has side
 * effects in a fixed order: it registers this instance in the ServiceLocator registry, routes the
 * token manager's logout requests to logoutAsync, and starts the session refresher. The async
 * methods run their synchronous work on the task runner and turn a thrown error into a failure
 * result or a null token.
 */
package app.auth

import app.auth3.Account
import app.auth3.AuthData
import app.auth3.OAuthTokens
import app.auth3.UrlCursor
import app.errors.MissingUserException
import app.user.UserRequest
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.asFailure

/**
 * Main class for hooking into the Auth Framework.
 * If you want to get access to other parts of the library, use [ResponseSource] to gain access to
 * internal components.
 */
internal class AuthServiceImpl(private val services: ResponseSource): AuthService {

    init {
        registerLogoutHook()

        // Log out whenever the token manager requests it
        services.tokenManager.setLogoutHandler { logoutAsync() }

        // The session refresher starts with the service, whatever the logging setting.
        startRefresh()
    }

    // Replaces any previously registered AuthService provider with this instance
    private fun registerLogoutHook() {
        // Once this key is removed, the check below finds no entry, so a fresh list is created and
        // it holds only this instance.
        ServiceLocator.registry.remove(AuthService::class.java)
        val provider = ServiceInfo(0, this)
        if (!ServiceLocator.registry.containsKey(AuthService::class.java)) {
            ServiceLocator.registry[AuthService::class.java] = ArrayList()
        }
        ServiceLocator.registry[AuthService::class.java]?.add(provider)
    }

    fun getServices() = services

    /**
     * A logged-out state yields a MissingUserException failure without touching the user
     * repository.
     */
    override fun getCurrentUser(): Result<Account, Throwable> {
        return when {
            isLoggedIn() -> {
                val user = services.userRepository.getUser()
                user
            }
            else -> {
                MissingUserException().asFailure()
            }
        }
    }

    override fun getClientInfo(): ClientInfo {
        return services.clientRepository.clientData
    }

    override fun loginAsync(loginSpec: LoginSpec, onResult: (Result<AuthData, Throwable>) -> Unit) {
        services.loginManager.startTask(loginSpec).addResultListener(onResult)
    }

    /**
     * When refresh is true, refreshToken is called; otherwise getToken is called with the same
     * scopes.
     */
    override fun getToken(vararg scopes: String, refresh: Boolean): String {
        return when {
            refresh -> {
                services.tokenManager.refreshToken(*scopes)
            }
            else -> {
                services.tokenManager.getToken(*scopes)
            }
        }
    }

    /**
     * Runs getToken on the task runner and passes the token through on success. Any error reaches
     * onComplete only as null, so the cause of a failure is lost to the caller.
     */
    override fun getTokenAsync(scopes: Array<String>, refresh: Boolean, onComplete: (String?) -> Unit) {
        services.taskRunner.executeAsync({
            getToken(*scopes, refresh = refresh)
        }, { onComplete(it) }, { onComplete(null) })
    }

    /**
     * An error thrown by fetchUser on the task runner is wrapped as a failure, so onResult
     * receives a Result in both cases.
     */
    override fun syncUserConfig(refresh: Boolean, onResult: (Result<Account, Throwable>) -> Unit) {
        services.taskRunner.executeAsync({
            getServices().userRepository.fetchUser(UserRequest(refresh))
        }, onResult, { onResult(it.asFailure()) })
    }

    override fun isLoggedIn(): Boolean {
        return services.loginManager.isLoggedIn()
    }

    override fun addEventListener(listener: (LoginState) -> Unit) {
        services.loginManager.addStateListener(listener)
    }

    override fun logoutAsync(onComplete: (Result<Unit, Throwable>) -> Unit) {
        services.loginManager.logoutAsync(onComplete)
    }

    override fun getTokens(): Result<OAuthTokens, Throwable> {
        return services.tokenManager.getTokens()
    }

    fun startRefresh() {
        services.sessionRefresher.start()
    }

    override fun getService(service: String): Result<UrlCursor, Throwable> {
        return services.serviceUrls.getService(service)
    }

    override fun addUserChangeListener(listener: (Account) -> Unit) {
        services.userRepository.addListener(listener)
    }

    /**
     * Uses the same startTask path as loginAsync, with a VerifySpec in place of a LoginSpec.
     */
    override fun verifyAsync(verifySpec: VerifySpec, onResult: (Result<AuthData, Throwable>) -> Unit) {
        services.loginManager.startTask(verifySpec).addResultListener(onResult)
    }

}
