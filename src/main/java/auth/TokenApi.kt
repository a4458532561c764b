package auth

import app.http.Response
import com.zalsavel.android.auth.dto.TokenResponse
import com.zalsavel.android.core.data.result.Result

/**
 * The OAuth token grants. Every HTTP answer, error statuses included, comes back as a Success.
 */
interface TokenApi {
    fun adminLogin(clientId: String, username: String, password: String, userUuid: String?, totp: String?): Result<Response<TokenResponse>, Throwable>

    fun authorizationCodeLogin(code: String, clientId: String, redirectUri: String, codeVerifier: String): Result<Response<TokenResponse>, Throwable>

    fun passwordLogin(clientId: String, username: String, password: String, totp: String?): Result<Response<TokenResponse>, Throwable>

    fun refreshToken(refreshToken: String, clientId: String): Result<Response<TokenResponse>, Throwable>
}
