/*
 * Exchanges a supplied token for a token response, loads the user's configuration with that token,
 * then clears old session data and writes the user id, tokens and configuration in one storage
 * edit before yielding AuthData. The whole chain runs asynchronously on the executor, and each
 * step is joined with flatMap, so a failed step ends the chain. Both the completed result and any
 * thrown exception go to handleResult.
 */
package app.auth4

import app.auth.TokenAuthSpec
import app.auth3.AuthData
import app.config.UserConfigRepository
import app.config.UserConfigRequest
import app.logs.LogFileManager
import app.storage.AuthStorage
import app.storage.setUserId
import app.token.TokenManager
import app.token.TokenRequest
import app.token.toOAuthTokens
import com.zalsavel.android.core.data.result.flatMap
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.asFailure
import taskexec.TaskExecutor

internal class AuthTask(
        taskId: String,
        tokenManager: TokenManager,
        userConfigRepository: UserConfigRepository,
        authStorage: AuthStorage,
        logFileManager: LogFileManager,
        executor: TaskExecutor
): BaseAuthTask<TokenAuthSpec>(taskId, tokenManager, userConfigRepository, authStorage, logFileManager, executor) {

    override fun start(authSpec: TokenAuthSpec) {
        executor.executeAsync({
            tokenManager.fetch(TokenRequest.invoke()
                .token(authSpec.token)
                .build())
                .flatMap { tokenResponse ->
                    userConfigRepository.load(UserConfigRequest(tokenResponse.token))
                        .flatMap { userConfigData ->
                            clearSessionData()
                            // Session data is cleared first, so the new user id, tokens and
                            // configuration written in this edit are not removed by the clear.
                            authStorage.edit().apply {
                                setUserId(userConfigData.userConfig.userInfo.userId)
                                tokenManager.store(this, tokenResponse, strict = false)
                                userConfigRepository.save(this, userConfigData)
                            }.apply().flatMap {
                                val successResult = Success(AuthData(tokenResponse.toOAuthTokens(), userConfigData.userConfig))
                                return@flatMap successResult
                            }
                        }
                }
        }, {
            handleResult(it)
        }, {
            // An exception thrown anywhere in the chain is wrapped as a failure and reported the
            // same way as a normal result.
            handleResult(it.asFailure())
        })
    }

}
