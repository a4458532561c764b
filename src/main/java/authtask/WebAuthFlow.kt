/*
 * Drives the authorization-code login. launch encodes the task id, the task class and the calling
 * activity into a state string, saves that state, and opens the authorize page built for it with
 * the requested scopes added. When the callback comes, a task passes its Bundle to exchange.
 * exchange checks the state against the saved one, loads the PKCE code verifier and trades the
 * code for tokens, then clears the saved state.
 */
package authtask

import android.app.Activity
import android.os.Bundle
import app.auth.ClientDataProvider
import app.auth.OAuthUriManager
import app.auth.PairingCrypto
import app.auth.WebLauncher
import app.auth4.encodeStateWith
import app.config.CodeVerifierRepository
import app.token.toTokenResult
import auth.TokenApi
import com.zalsavel.android.auth.dto.TokenResponse
import com.zalsavel.android.auth.tasks.OAuthState
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.asFailure
import com.zalsavel.android.core.data.result.flatMap
import com.zalsavel.android.core.data.result.onSuccess

/**
 * The web login: opens the authorize page (code grant with PKCE) and trades the code of its
 * callback for tokens.
 */
class WebAuthFlow(
    private val uriManager: OAuthUriManager,
    private val codeVerifierRepository: CodeVerifierRepository,
    private val webLauncher: () -> WebLauncher,
    private val tokenApi: TokenApi,
    private val clientDataProvider: ClientDataProvider,
) {
    fun launch(taskId: String, taskType: Class<*>, activity: Activity, requestCode: Int, scopes: List<String>): Result<Unit, Throwable> {
        // The state carries what OAuthParams.taskSpec reads back to route the callback to the
        // right task and activity.
        val state = OAuthState(taskId, taskType.name, activity.javaClass.name).encodeStateWith()
        uriManager.saveState(state)
        return uriManager.buildAuthUri(state, PairingCrypto.create()).onSuccess { uri ->
            val page = if (scopes.isEmpty()) uri else uri.buildUpon().appendQueryParameter("scope", scopes.joinToString(" ")).build()
            webLauncher().openOAuthActivity(activity, page, taskId, requestCode)
        }.flatMap { com.zalsavel.android.core.data.result.Success(Unit) }
    }

    /** The callback must carry the state this login was sent with. */
    fun exchange(options: Bundle): Result<TokenResponse, Throwable> {
        val code = options.getString(OPTION_CODE)
        val state = options.getString(OPTION_STATE)
        // A missing code, a missing state, or a state that uriManager.loadState does not find
        // fails before any token request is made.
        if (code == null || state == null || uriManager.loadState(state) == null) {
            return IllegalStateException("The login callback does not belong to this login").asFailure()
        }
        val verifier = codeVerifierRepository.load() ?: return IllegalStateException("No code verifier for this login").asFailure()
        return tokenApi.authorizationCodeLogin(code, clientDataProvider.clientId, clientDataProvider.redirectUrl, verifier)
            .flatMap { it.toTokenResult() }
            .also { uriManager.clear() }
    }

    /**
     * Bundle keys shared by OAuthParams.options, which writes them, and exchange, which reads
     * them.
     */
    companion object {
        const val OPTION_CODE = "code"
        const val OPTION_STATE = "state"
    }
}
