/*
 * Three auth tasks, each ending through handleResult and doing its network and storage work on the
 * executor. OAuthTask and VerifyTask open the web login with WebAuthFlow.launch, then wait for
 * configure to bring the callback options. With those options, OAuthTask trades the code for
 * tokens and starts a session. VerifyTask instead loads the user config for the new token and
 * stores the tokens only when that config's user id matches the stored one. CredentialsTask needs
 * no callback: start runs the password grant and starts a session directly.
 */
package authtask

import android.os.Bundle
import app.auth.CredentialsSpec
import app.auth.OAuthSpec
import app.auth.VerifySpec
import app.auth3.AuthData
import app.auth4.BaseAuthTask
import app.config.UserConfigRepository
import app.config.UserConfigRequest
import app.logs.LogFileManager
import app.storage.AuthStorage
import app.storage.AuthStorageUtils
import app.token.TokenManager
import app.token.toOAuthTokens
import app.token.toTokenResult
import auth.TokenApi
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.asFailure
import com.zalsavel.android.core.data.result.flatMap
import taskexec.TaskExecutor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Log in through the web login page.
 */
class OAuthTask(
    taskId: String,
    tokenManager: TokenManager,
    userConfigRepository: UserConfigRepository,
    authStorage: AuthStorage,
    logFileManager: LogFileManager,
    executor: TaskExecutor,
    private val webAuthFlow: WebAuthFlow,
) : BaseAuthTask<OAuthSpec>(taskId, tokenManager, userConfigRepository, authStorage, logFileManager, executor) {

    /**
     * Turns true on the first configure call, so a repeated callback does not trade the same
     * authorization code a second time.
     */
    private val callbackTaken = AtomicBoolean()

    override fun start(spec: OAuthSpec) {
        val launched = webAuthFlow.launch(taskId, OAuthTask::class.java, spec.getActivity(), spec.getRequestCode(), spec.permissions)
        // A failed launch ends the task at once. On success the task waits for configure.
        if (launched is Failure) handleResult(launched.error.asFailure())
    }

    /** Takes the first callback; the same callback handed on again is ignored. */
    override fun configure(options: Bundle) {
        // compareAndSet does the check and the flip as one step, so two threads delivering the
        // callback at the same moment still run the exchange only once.
        if (!callbackTaken.compareAndSet(false, true)) return
        // The exchange and the session start run on the executor. A Failure result and the error
        // callback's value, wrapped as a Failure, both reach handleResult, which keeps only the
        // first result.
        executor.executeAsync({ webAuthFlow.exchange(options).flatMap { startSession(it) } }, { result -> handleResult(result) }, { handleResult(it.asFailure()) })
    }
}

/**
 * The logged-in user logs in again on the web login page; their session takes the new tokens.
 * Another user's log-in fails the verification and leaves the session alone.
 */
class VerifyTask(
    taskId: String,
    tokenManager: TokenManager,
    userConfigRepository: UserConfigRepository,
    authStorage: AuthStorage,
    logFileManager: LogFileManager,
    executor: TaskExecutor,
    private val webAuthFlow: WebAuthFlow,
) : BaseAuthTask<VerifySpec>(taskId, tokenManager, userConfigRepository, authStorage, logFileManager, executor) {

    private val callbackTaken = AtomicBoolean()

    override fun start(spec: VerifySpec) {
        val launched = webAuthFlow.launch(taskId, VerifyTask::class.java, spec.getActivity(), spec.getRequestCode(), spec.permissions)
        if (launched is Failure) handleResult(launched.error.asFailure())
    }

    /** Takes the first callback; the same callback handed on again is ignored. */
    override fun configure(options: Bundle) {
        // Same guard as OAuthTask: only the first callback is used.
        if (!callbackTaken.compareAndSet(false, true)) return
        executor.executeAsync({
            webAuthFlow.exchange(options).flatMap { tokenResponse ->
                userConfigRepository.load(UserConfigRequest(tokenResponse.token)).flatMap { userConfigData ->
                    if (userConfigData.userConfig.userInfo.userId != AuthStorageUtils.getAuthData(authStorage)) {
                        IllegalStateException("Another user was verified").asFailure()
                    } else {
                        // The tokens go into a single edit of the session, and apply()'s result
                        // decides whether the task succeeds.
                        val session = authStorage.edit()
                        val tokens = tokenManager.store(session, tokenResponse, strict = false)
                        // Listeners get the stored tokens paired with the config just loaded.
                        session.apply().flatMap { Success(AuthData(tokens, userConfigData.userConfig)) }
                    }
                }
            }
        }, { result -> handleResult(result) }, { handleResult(it.asFailure()) })
    }
}

/**
 * Log in with a user name and password (password grant).
 */
class CredentialsTask(
    taskId: String,
    tokenManager: TokenManager,
    userConfigRepository: UserConfigRepository,
    authStorage: AuthStorage,
    logFileManager: LogFileManager,
    executor: TaskExecutor,
    private val tokenApi: TokenApi,
    private val clientId: String,
) : BaseAuthTask<CredentialsSpec>(taskId, tokenManager, userConfigRepository, authStorage, logFileManager, executor) {

    /**
     * Unlike the web tasks, start does the whole login, and configure keeps its empty default.
     */
    override fun start(spec: CredentialsSpec) {
        executor.executeAsync({
            // TokenApi returns error statuses as a Success, so toTokenResult sits between the call
            // and startSession to turn the Response into the token result.
            tokenApi.passwordLogin(clientId, spec.username, spec.password, spec.totp)
                .flatMap { it.toTokenResult() }
                .flatMap { startSession(it) }
        }, { result -> handleResult(result) }, { handleResult(it.asFailure()) })
    }
}
