/*
 * Refreshes the OAuth access token through AppAuth on a background IO scope and reports the
 * outcome through a callback. Each getToken call launches a coroutine that takes the mutex, reads
 * the latest AuthState from the repository, and suspends until AppAuth answers or the timeout
 * elapses. A failure is mapped to a TokenError and may trigger the global invalid-token handler. A
 * success persists the updated AuthState before the callback runs. The mutex is released before
 * monitoring and before key registration, which starts in its own coroutine and only when the
 * token string changed.
 */
package com.fenvevo.identity.token

import com.fenvevo.base.CoroutinesDispatcherProvider
import com.fenvevo.base.analytics.reporting.CrashTracker
import com.fenvevo.identity.auth.data.AuthRepository
import com.fenvevo.identity.auth.data.network.model.TokenError
import com.fenvevo.identity.di.IdentityModuleInjectionManager
import com.fenvevo.identity.helper.AuthErrorHelper
import com.fenvevo.identity.helper.MonitoringHelper
import com.fenvevo.identity.mfa.RegistrationManager
import java.util.concurrent.TimeoutException
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import logging.Logger
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationService

internal class AppAuthTokenProvider @Inject constructor(
    private val authorizationService: AuthorizationService,
    private val repository: AuthRepository,
    private val monitoringHelper: MonitoringHelper,
    private val authErrorHelper: AuthErrorHelper,
    private val crashTracker: CrashTracker,
    coroutinesDispatcherProvider: CoroutinesDispatcherProvider,
    private val registrationManager: RegistrationManager,
) : TokenProvider {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later getToken calls
     * and key registrations can still launch.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + coroutinesDispatcherProvider.io)

    // Serializes token refreshes so only one runs at a time.
    private val mutex = Mutex()

    override fun getToken(callback: TokenProvider.TokenCallback) {
        Logger.d("getToken() called with: callback = $callback, this=$this")
        coroutineScope.launch {
            Logger.d("Locking lock")
            // A second getToken call suspends here until the first releases, so it then reads the
            // AuthState the first one saved.
            mutex.lock()
            // Records whether the explicit unlocks below already ran, because Mutex.unlock on an
            // unlocked mutex throws IllegalStateException.
            var lockHeld = true
            try {

            val authState = repository.getLatestAuthState()
            // Kept for comparison after the refresh, since AppAuth hands back the same token when
            // the stored one still counts as fresh.
            val accessTokenBefore = authState.accessToken

            // The wait ends after REFRESH_TOKEN_CALL_TIMEOUT, which is 120_000 ms (two minutes); a
            // timeout is a failure like any other, so the lock below is released.
            val authTokenResult = withTimeoutOrNull(REFRESH_TOKEN_CALL_TIMEOUT) {
                // The AppAuth callback resumes with a Result, so both outcomes end the suspension
                // normally instead of throwing out of withTimeoutOrNull.
                suspendCancellableCoroutine<Result<String?>> { cont ->
                    // Exceptions thrown while starting the refresh are swallowed; the timeout ends the wait.
                    runCatching {
                        authState.performActionWithFreshTokens(
                            authorizationService,
                            object : AuthState.AuthStateAction {
                                override fun execute(
                                    accessToken: String?,
                                    idToken: String?,
                                    ex: AuthorizationException?
                                ) {
                                    Logger.d("Token refresh finished")
                                    if (ex != null) {
                                        Logger.i("Failure when refreshing token")
                                        crashTracker.logException(ex)
                                        cont.resume(Result.failure(ex))
                                    } else {
                                        Logger.d("Success when refreshing token")
                                        cont.resume(Result.success(accessToken))
                                    }
                                }
                            }
                        )
                    }
                }
            } ?: Result.failure(TimeoutException("Token refresh timed out"))

            if (authTokenResult.isFailure) {
                // Wrapping makes ex.cause the original throwable, for example the
                // AuthorizationException or the TimeoutException built above, and that cause is
                // what the helper maps.
                val ex = Exception(authTokenResult.exceptionOrNull())
                Logger.e("Negotiation for fresh tokens failed, ex = $ex")
                val tokenError = authErrorHelper.getTokenErrorFromException(ex.cause as Exception)
                // This callback runs while the lock is still held, so a getToken call made from it
                // queues behind this refresh.
                callback.onError(tokenError)

                // Only unrecoverable errors reach the global invalid-token handler, and other
                // errors go only to the caller's onError.
                if (tokenError is TokenError.UnrecoverableError) {
                    Logger.i("Unrecoverable token error, calling handler")
                    IdentityModuleInjectionManager.getInstance().invalidTokenHandler.onInvalidToken()
                }
                Logger.d("Unlocking lock")
                lockHeld = false
                mutex.unlock()
                monitoringHelper.logTokenRefreshResult(success = false, ex)
            } else {
                Logger.d("Negotiation for fresh tokens succeeded")
                val accessTokenAfter = authTokenResult.getOrNull()

                // AppAuth updates authState in place, so saving it stores the new tokens for the
                // next getLatestAuthState call.
                repository.persistAuthState(authState)
                callback.onSuccess(accessTokenAfter)
                Logger.d("Unlocking lock")
                lockHeld = false
                // Unlocking before monitoring and registration lets a queued refresh start without
                // waiting for them.
                mutex.unlock()

                // A cached token returned unchanged skips both the success metric and key
                // registration.
                if (accessTokenBefore != accessTokenAfter) {
                    Logger.d("Token has changed")
                    monitoringHelper.logTokenRefreshResult(success = true)
                    tryToRegisterMfaKey(accessTokenAfter)
                }
            }
            } finally {
                // lockHeld is still true here only when something above threw before an explicit
                // unlock, such as the repository read or a callback.
                if (lockHeld) mutex.unlock()
            }
        }
    }

    /**
     * Runs in its own coroutine, so registration never holds the mutex and cannot change the
     * refresh result.
     */
    private fun tryToRegisterMfaKey(accessToken: String?) {
        coroutineScope.launch {
            registrationManager.registerKey(accessToken)
        }
    }

    companion object {
        const val REFRESH_TOKEN_CALL_TIMEOUT: Long = 120_000
    }
}
