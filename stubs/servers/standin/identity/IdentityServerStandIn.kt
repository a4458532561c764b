// Stand-in for the identity (sign-in) server on this machine, over HTTPS on loopback: the OAuth
// token endpoint's refresh grant, which issues a new access token for a known refresh token, and
// the MFA signing-key registration (POST /api/v1/signing/keys), which takes an EC P-256 public key
// from a holder of a current access token. loggedInAuthState() gives the AppAuth state that a
// login at this server leaves.
package standin.identity

import android.net.Uri
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.GrantTypeValues
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import standin.tls.LoopbackTls

class IdentityServerStandIn : Closeable {

    val clientId = "payments-sdk"

    private val server = MockWebServer()
    private val serial = AtomicInteger()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()
    private val accessTokens = ConcurrentHashMap.newKeySet<String>()

    /** Each registration this server accepted: the Authorization it came with and its body. */
    val registeredKeys = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    /** How long an issued access token lives. */
    var accessTokenLifetimeSeconds = 3600L

    /** When set, the token endpoint refuses every request with this OAuth error. */
    var tokenError: String? = null

    /** How long the token endpoint takes to answer. */
    var tokenDelayMillis = 0L

    fun start(): IdentityServerStandIn {
        LoopbackTls.trustByDefault()
        server.useHttps(LoopbackTls.serverCertificates.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.method == "POST" && request.path == "/token" -> token(request)
                request.method == "POST" && request.path == "/api/v1/signing/keys" -> registerKey(request)
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("localhost"), 0)
        return this
    }

    /** The server's base URL: the identity APIs' base and the OAuth issuer. */
    val url: String get() = server.url("/").toString()

    /** The state after a login here; its access token has expired, so the first use refreshes it. */
    fun loggedInAuthState(): AuthState {
        val configuration = AuthorizationServiceConfiguration(
            Uri.parse(server.url("/authorize").toString()),
            Uri.parse(server.url("/token").toString()),
        )
        val authorizationRequest = AuthorizationRequest.Builder(
            configuration, clientId, ResponseTypeValues.CODE, Uri.parse("app.example:/oauth2redirect"),
        ).build()
        val authorizationResponse = AuthorizationResponse.Builder(authorizationRequest)
            .setAuthorizationCode("code-${serial.incrementAndGet()}")
            .build()
        val refreshToken = "refresh-${serial.incrementAndGet()}".also { refreshTokens += it }
        val tokenResponse = TokenResponse.Builder(
            TokenRequest.Builder(configuration, clientId)
                .setGrantType(GrantTypeValues.AUTHORIZATION_CODE)
                .setAuthorizationCode(authorizationResponse.authorizationCode)
                .setRedirectUri(authorizationRequest.redirectUri)
                .build(),
        )
            .setTokenType("Bearer")
            .setAccessToken("access-${serial.incrementAndGet()}")
            .setAccessTokenExpirationTime(System.currentTimeMillis() - 1_000)
            .setRefreshToken(refreshToken)
            .build()
        return AuthState(authorizationResponse, tokenResponse, null)
    }

    private fun token(request: RecordedRequest): MockResponse {
        val form = "http://form/?${request.body.readUtf8()}".toHttpUrl()
        val refreshToken = form.queryParameter("refresh_token")
        val error = tokenError ?: when {
            form.queryParameter("client_id") != clientId -> "invalid_client"
            form.queryParameter("grant_type") != GrantTypeValues.REFRESH_TOKEN -> "unsupported_grant_type"
            refreshToken == null || refreshToken !in refreshTokens -> "invalid_grant"
            else -> null
        }
        val response = if (error != null) {
            json(400, JSONObject().put("error", error))
        } else {
            val accessToken = "access-${serial.incrementAndGet()}".also { accessTokens += it }
            json(
                200,
                JSONObject()
                    .put("access_token", accessToken)
                    .put("token_type", "Bearer")
                    .put("expires_in", accessTokenLifetimeSeconds),
            )
        }
        return response.setHeadersDelay(tokenDelayMillis, TimeUnit.MILLISECONDS)
    }

    private fun registerKey(request: RecordedRequest): MockResponse {
        val authorization = request.getHeader("Authorization")
        if (authorization == null || authorization !in accessTokens) {
            return json(401, JSONObject().put("message", "unknown access token"))
        }
        val body = JSONObject(request.body.readUtf8())
        val spec = body.getJSONObject("spec")
        if (spec.optString("kty") != "EC" || spec.optString("crv") != "P-256" || !spec.has("x") || !spec.has("y")) {
            return json(400, JSONObject().put("message", "an EC P-256 public key is needed"))
        }
        registeredKeys += authorization to body
        return json(
            201,
            JSONObject()
                .put("id", "key-${serial.incrementAndGet()}")
                .put("metadata", body.getJSONObject("metadata"))
                .put("spec", spec)
                .put("state", "ACTIVE"),
        )
    }

    private fun json(code: Int, body: JSONObject) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(body.toString())

    override fun close() {
        server.shutdown()
    }
}
