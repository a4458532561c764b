/*
 * Base for auth tasks that end by starting a session. startSession first loads the user
 * configuration with the response's token; only once that succeeds does it clear the previous
 * session, then write the user id, tokens and configuration through one storage editor. After that
 * editor applies, it records the access token and returns the tokens with the user configuration
 * as AuthData. A failure from the load or the apply passes through flatMap unchanged, and a failed
 * load leaves the earlier session in place.
 */
package app.auth4

import app.auth.AuthSpec
import app.auth3.AuthData
import app.config.UserConfigRepository
import app.config.UserConfigRequest
import app.logs.LogFileManager
import app.storage.AuthStorage
import app.storage.AuthStorageUtils
import app.storage.setUserId
import app.token.TokenManager
import app.token.toOAuthTokens
import authtask.AbstractAuthTask
import com.zalsavel.android.auth.dto.TokenResponse
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.flatMap
import taskexec.TaskExecutor

/**
 * An auth task that ends in a session: tokens stored, user configuration loaded and saved.
 */
abstract class BaseAuthTask<S : AuthSpec>(
    taskId: String,
    protected val tokenManager: TokenManager,
    protected val userConfigRepository: UserConfigRepository,
    protected val authStorage: AuthStorage,
    protected val logFileManager: LogFileManager,
    protected val executor: TaskExecutor,
) : AbstractAuthTask<S>(taskId) {

    /** Removes the tokens, user configuration and ids of the session before. */
    protected fun clearSessionData() {
        // One editor for all three stores, so the old tokens, configuration and ids go in a single
        // apply.
        val editor = authStorage.edit()
        tokenManager.clear(editor)
        userConfigRepository.clear(editor)
        AuthStorageUtils.clear(editor)
        editor.apply()
    }

    /** Loads the user of [tokenResponse] and makes theirs the session. */
    protected fun startSession(tokenResponse: TokenResponse): Result<AuthData, Throwable> =
        userConfigRepository.load(UserConfigRequest(tokenResponse.token)).flatMap { userConfigData ->
            clearSessionData()
            // clearSessionData has already applied its own editor, so the old data is gone before
            // these writes start.
            val session = authStorage.edit()
            session.setUserId(userConfigData.userConfig.userInfo.userId)
            // The tokens returned here are the ones recorded and put into AuthData.
            val tokens = tokenManager.store(session, tokenResponse, strict = false)
            userConfigRepository.save(session, userConfigData)
            // apply gives a Result, so a failed write stops before anything is recorded or
            // returned.
            session.apply().flatMap {
                logFileManager.record(tokens.accessToken, false)
                Success(AuthData(tokens, userConfigData.userConfig))
            }
        }
}
