package app.token

import app.auth3.OAuthTokens
import app.errors.MissingUserException
import app.http.Response
import app.storage.AuthStorage
import auth.TokenApi
import com.zalsavel.android.auth.dto.TokenResponse
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.asFailure
import com.zalsavel.android.core.data.result.asSuccess
import com.zalsavel.android.core.data.result.flatMap
import java.util.Date

/**
 * A request for tokens; [token] is the token that is exchanged (a refresh token).
 */
class TokenRequest(val token: String?) {
    class Builder {
        private var token: String? = null

        fun token(token: String?) = apply { this.token = token }

        fun build() = TokenRequest(token)
    }

    companion object {
        operator fun invoke() = Builder()
    }
}

/**
 * The token endpoint answered with an error status (a 4xx means the grant was refused).
 */
class TokenException(val statusCode: Int, message: String?) : Exception("Token request failed with $statusCode: $message")

fun TokenResponse.toOAuthTokens(): OAuthTokens = OAuthTokens(
    accessToken = token,
    refreshToken = refreshToken,
    expirationDate = Date(System.currentTimeMillis() + (expiresIn ?: 0L) * 1000),
    scopes = scope?.split(' ')?.filter(String::isNotEmpty) ?: emptyList()
)

/**
 * Holds the OAuth tokens of the logged-in user: hands them out, refreshes them at the token
 * endpoint, and asks for a log-out when the refresh is refused.
 */
class TokenManager(
    private val storage: AuthStorage,
    private val tokenApi: TokenApi,
    private val clientId: String,
) {
    private var logoutHandler: () -> Unit = {}

    fun setLogoutHandler(handler: () -> Unit) {
        logoutHandler = handler
    }

    val accessToken: String?
        get() = storage.getString(KEY_ACCESS)

    fun getTokens(): Result<OAuthTokens, Throwable> {
        val access = accessToken ?: return MissingUserException().asFailure()
        return OAuthTokens(
            accessToken = access,
            refreshToken = storage.getString(KEY_REFRESH),
            expirationDate = Date(storage.getString(KEY_EXPIRES)?.toLong() ?: 0L),
            scopes = storage.getString(KEY_SCOPES)?.split(' ')?.filter(String::isNotEmpty) ?: emptyList()
        ).asSuccess()
    }

    /** The cached access token while it is valid, else a refreshed one; throws when there is none. */
    @Synchronized
    fun getToken(vararg scopes: String): String {
        val tokens = (getTokens() as? Success)?.value ?: throw MissingUserException()
        return if (tokens.expirationDate.after(Date())) tokens.accessToken!! else refreshToken(*scopes)
    }

    /** Exchanges the refresh token for new tokens; a refused refresh logs the user out. */
    @Synchronized
    fun refreshToken(vararg scopes: String): String {
        val tokens = (getTokens() as? Success)?.value ?: throw MissingUserException()
        return when (val result = fetch(TokenRequest(tokens.refreshToken))) {
            is Success -> {
                val editor = storage.edit()
                val stored = store(editor, result.value, strict = false)
                val applied = editor.apply()
                if (applied is Failure) throw applied.error
                stored.accessToken!!
            }
            is Failure -> {
                val error = result.error
                if (error is TokenException && error.statusCode in 400..499) {
                    logoutHandler()
                }
                throw error
            }
        }
    }

    /** Asks the token endpoint for tokens in exchange for [request]'s token. */
    fun fetch(request: TokenRequest): Result<TokenResponse, Throwable> {
        val token = request.token ?: return MissingUserException("No token to exchange").asFailure()
        return tokenApi.refreshToken(token, clientId).flatMap { it.toTokenResult() }
    }

    /**
     * Writes [response]'s tokens into [session]. A response without a refresh token keeps the
     * stored one unless [strict], which fails instead.
     */
    fun store(session: AuthStorage.Editor, response: TokenResponse, strict: Boolean = true): OAuthTokens {
        val tokens = response.toOAuthTokens()
        if (strict) requireNotNull(tokens.refreshToken) { "The token response holds no refresh token" }
        session.putString(KEY_ACCESS, tokens.accessToken)
        tokens.refreshToken?.let { session.putString(KEY_REFRESH, it) }
        session.putString(KEY_EXPIRES, tokens.expirationDate.time.toString())
        session.putString(KEY_SCOPES, tokens.scopes.joinToString(" "))
        return tokens
    }

    /** Hands out the tokens that end with this session; [clear] then removes them. */
    fun revoke(request: TokenRequest): Result<OAuthTokens, Throwable> = getTokens()

    fun clear(editor: AuthStorage.Editor) {
        editor.remove(KEY_ACCESS).remove(KEY_REFRESH).remove(KEY_EXPIRES).remove(KEY_SCOPES)
    }

    companion object {
        private const val KEY_ACCESS = "auth.access_token"
        private const val KEY_REFRESH = "auth.refresh_token"
        private const val KEY_EXPIRES = "auth.expires_at"
        private const val KEY_SCOPES = "auth.scopes"
    }
}

/** A 2xx answer with a body gives its tokens; any other answer is a [TokenException]. */
fun Response<TokenResponse>.toTokenResult(): Result<TokenResponse, Throwable> {
    val body: TokenResponse? = body
    return if (isSuccessful && body != null) body.asSuccess() else TokenException(statusCode, message).asFailure()
}
