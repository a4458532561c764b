/*
 * Builds form-encoded POST requests to the "token" path under the current base URI and sends them
 * for four grant types: admin, authorization code, password and refresh token. Each public method
 * passes its fields to postForm. If the base URI lookup fails, postForm returns that Failure
 * unchanged; otherwise the request is executed through httpClient with TokenResponse as the
 * expected body type. A response whose status code falls in 500..600 has its request URL reported
 * to serviceUriRepository.updateUrl and is still returned as Success. Any Throwable thrown while
 * executing is caught and returned as a Failure, so callers see errors only through the Result.
 */
package auth

import app.auth.ClientDataProvider
import app.auth.GrantType
import app.config.BaseUriRepository
import app.config.ConfigSource
import app.http.HttpClient
import app.http.HttpMethod
import app.http.Request
import app.http.Response
import app.http.request
import com.zalsavel.android.auth.dto.TokenResponse
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.asFailure
import com.zalsavel.android.core.data.result.asSuccess

internal class OAuthTokenClient(
    private val httpClient: HttpClient,
    private val serviceUriRepository: ConfigSource,
    private val baseUriRepository: BaseUriRepository,
    private val clientDataProvider: ClientDataProvider,
) : TokenApi {

    /**
     * Pairs are written in the order given, so fields ("a" to 1, "b" to null) produce a body
     * holding only a=1. A Failure from baseUri() is passed straight back, so no request is built
     * without a base URI.
     */
    private fun postForm(vararg fields: Pair<String, Any?>): Result<Request, Throwable> =
        when (val result = baseUriRepository.baseUri()) {
            is Success -> {
                val baseUri = result.value
                Success(
                    request {
                        // The URL is the base URI's current() value with one "token" path segment
                        // added, so a base path ending in /api becomes /api/token.
                        url(baseUri.current().newBuilder().addPathSegment("token").build())
                        method(HttpMethod.POST)
                        headers {
                            addHeader {
                                name = "UDID"
                                // Every token request carries the device identifier from
                                // clientDataProvider in a UDID header.
                                value = clientDataProvider.clientData.uniqueDeviceId
                            }
                        }
                        formBody {
                            // Fields without a value are left out of the body
                            for ((fieldName, fieldValue) in fields) {
                                if (fieldValue != null) {
                                    add {
                                        name = fieldName
                                        value = fieldValue
                                    }
                                }
                            }
                        }
                    }
                )
            }
            is Failure -> result
        }

    /**
     * userUuid and totp are optional; postForm omits either field from the form when its value is
     * null.
     */
    override fun adminLogin(
        clientId: String,
        username: String,
        password: String,
        userUuid: String?,
        totp: String?,
    ): Result<Response<TokenResponse>, Throwable> =
        when (
            val result = postForm(
                "grant_type" to GrantType.ADMIN.value,
                "client_id" to clientId,
                "username" to username,
                "password" to password,
                "userUuid" to userUuid,
                "totp" to totp,
            )
        ) {
            is Success -> try {
                val callBack = httpClient.executeWithType(result.value, TokenResponse::class)
                // Status codes from 500 through 600 are not turned into failures here: the
                // response's request URL is handed to serviceUriRepository, and the response is
                // still returned as Success.
                if (callBack.statusCode in 500..600) {
                    serviceUriRepository.updateUrl(callBack.request.url)
                }
                callBack.asSuccess()
            } catch (e: Throwable) {
                e.asFailure()
            }
            is Failure -> result
        }

    /**
     * All five fields are non-null, so each is always sent.
     */
    override fun authorizationCodeLogin(
        code: String,
        clientId: String,
        redirectUri: String,
        codeVerifier: String,
    ): Result<Response<TokenResponse>, Throwable> =
        when (
            val result = postForm(
                "grant_type" to GrantType.AUTHORIZATION_CODE.value,
                "client_id" to clientId,
                "code" to code,
                "redirect_uri" to redirectUri,
                "code_verifier" to codeVerifier,
            )
        ) {
            is Success -> try {
                val callBack = httpClient.executeWithType(result.value, TokenResponse::class)
                if (callBack.statusCode in 500..600) {
                    serviceUriRepository.updateUrl(callBack.request.url)
                }
                callBack.asSuccess()
            } catch (e: Throwable) {
                e.asFailure()
            }
            is Failure -> result
        }

    /**
     * totp is the only nullable field; when it is null, it is left out of the form.
     */
    override fun passwordLogin(
        clientId: String,
        username: String,
        password: String,
        totp: String?,
    ): Result<Response<TokenResponse>, Throwable> =
        when (
            val result = postForm(
                "grant_type" to GrantType.PASSWORD.value,
                "client_id" to clientId,
                "username" to username,
                "password" to password,
                "totp" to totp,
            )
        ) {
            is Success -> try {
                val callBack = httpClient.executeWithType(result.value, TokenResponse::class)
                if (callBack.statusCode in 500..600) {
                    serviceUriRepository.updateUrl(callBack.request.url)
                }
                callBack.asSuccess()
            } catch (e: Throwable) {
                e.asFailure()
            }
            is Failure -> result
        }

    /**
     * Builds a three-field form, then applies the same 500..600 URL reporting and exception
     * wrapping as the other grant methods.
     */
    override fun refreshToken(
        refreshToken: String,
        clientId: String
    ): Result<Response<TokenResponse>, Throwable> =
        when (
            val result = postForm(
                "grant_type" to GrantType.TOKEN.value,
                "client_id" to clientId,
                "refresh_token" to refreshToken,
            )
        ) {
            is Success -> try {
                val callBack = httpClient.executeWithType(result.value, TokenResponse::class)
                if (callBack.statusCode in 500..600) {
                    serviceUriRepository.updateUrl(callBack.request.url)
                }
                callBack.asSuccess()
            } catch (e: Throwable) {
                e.asFailure()
            }
            is Failure -> result
        }
}
