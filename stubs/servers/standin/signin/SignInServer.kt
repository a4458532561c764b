/*
 * Answers OAuth-style calls and a user-configuration call from in-memory maps, and while failWith
 * is set every request gets only that status. The authorize page stores a Grant under a random
 * code. The token endpoint turns that code (after the PKCE check), a password or a refresh token
 * into new tokens through issue. issue records each access token with its user id, which is how me
 * finds the user behind a bearer token.
 */
package standin.signin

// Stand-in for the sign-in / OAuth server (authorize page, token endpoint) and the user
// configuration endpoint of the API service, for tests and the example host. Served by OkHttp's
// MockWebServer on this machine; the SDK reaches it through the setting
// app.auth.ServiceUrls.SERVER_PROPERTY, which puts each service's host in the path:
//   /oauth.posvendor.example/authorize, /oauth.posvendor.example/token,
//   /secure.posvendor.example/api/me

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class SignInServer(
    /** Lifetime of the access tokens it issues, in seconds. */
    var expiresIn: Long = 3600,
) {
    class User(val email: String, val password: String, val userId: String, val firstName: String)

    private class Grant(val userId: String, val clientId: String, val redirectUri: String, val challenge: String)

    val users = listOf(
        User("merchant@example.com", "secret", "6b1c3a52-0000-4000-8000-000000000001", "Ada"),
        User("other@example.com", "secret2", "6b1c3a52-0000-4000-8000-000000000002", "Grace"),
    )

    /** The reader models (app ids) the users' accounts support (transactionConfig.supportedReaders). */
    @Volatile
    var supportedReaders: List<String> = listOf("DATECS_V2")

    /** The user that the authorize page signs in (the browser's session). */
    @Volatile
    var signedInUser: User = users[0]

    /** Status code answered by every call while set (e.g. 500). */
    @Volatile
    var failWith: Int? = null

    /** Grant types the token endpoint was asked for, in order. */
    val grants = CopyOnWriteArrayList<String>()

    private val paths = CopyOnWriteArrayList<String>()

    /** How many requests reached [path]. */
    fun requests(path: String) = paths.count { it == path }

    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val server = MockWebServer()

    val url: String
        get() = server.url("/").toString().trimEnd('/')

    fun start(): SignInServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = failWith?.let { MockResponse().setResponseCode(it) } ?: route(request)
        }
        server.start()
        return this
    }

    fun shutdown() = server.shutdown()

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        paths += path
        return when {
            path == "/oauth.posvendor.example/authorize" -> authorize(request)
            path == "/oauth.posvendor.example/token" && request.method == "POST" -> token(form(request.body.readUtf8()))
            path == "/secure.posvendor.example/api/me" -> me(request)
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** The login page: signs in [signedInUser] and sends the browser back with a code. */
    private fun authorize(request: RecordedRequest): MockResponse {
        // Unlike a real authorization server, nobody logs in here: the code always goes to
        // signedInUser, and client_id is not checked against any registered client.
        val url = request.requestUrl!!
        val redirectUri = url.queryParameter("redirect_uri") ?: return error(400, "invalid_request")
        val clientId = url.queryParameter("client_id") ?: return error(400, "invalid_request")
        val challenge = url.queryParameter("code_challenge") ?: return error(400, "invalid_request")
        if (url.queryParameter("response_type") != "code" || url.queryParameter("code_challenge_method") != "S256") return error(400, "invalid_request")
        val code = UUID.randomUUID().toString()
        codes[code] = Grant(signedInUser.userId, clientId, redirectUri, challenge)
        val state = url.queryParameter("state")
        val location = redirectUri + "?code=" + code + (state?.let { "&state=$it" } ?: "")
        return MockResponse().setResponseCode(302).setHeader("Location", location)
    }

    private fun token(form: Map<String, String>): MockResponse {
        val grantType = form["grant_type"] ?: return error(400, "invalid_request")
        grants += grantType
        val clientId = form["client_id"] ?: return error(400, "invalid_client")
        return when (grantType) {
            "authorization_code" -> {
                val grant = form["code"]?.let { codes.remove(it) } ?: return error(400, "invalid_grant")
                val verifier = form["code_verifier"] ?: return error(400, "invalid_grant")
                val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                if (challenge != grant.challenge || form["redirect_uri"] != grant.redirectUri || clientId != grant.clientId) return error(400, "invalid_grant")
                issue(grant.userId, clientId)
            }
            "password" -> {
                // A bad login gives 401 here, whereas RFC 6749 answers invalid_grant with 400.
                val user = users.firstOrNull { it.email == form["username"] && it.password == form["password"] } ?: return error(401, "invalid_grant")
                issue(user.userId, clientId)
            }
            "refresh_token" -> {
                // Refresh tokens are single-use and work with any client_id, whereas RFC 6749
                // binds them to the client they were issued to.
                val userId = form["refresh_token"]?.let { refreshTokens.remove(it) } ?: return error(400, "invalid_grant")
                issue(userId, clientId)
            }
            else -> error(400, "unsupported_grant_type")
        }
    }

    private fun issue(userId: String, clientId: String): MockResponse {
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject()
            .put("iss", "standin").put("aud", clientId).put("client_id", clientId)
            .put("iat", now).put("exp", now + expiresIn).put("scope", JSONArray(listOf("payments")))
            .put("user", JSONObject().put("uuid", userId).put("orgUuid", "org-$userId").put("userType", "merchant").put("userRole", "owner"))
            .put("jti", UUID.randomUUID().toString())
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // This is an unsigned JWT (alg none), so unlike a real server's tokens nothing can verify
        // it.
        val access = encoder.encodeToString("""{"alg":"none"}""".toByteArray()) + "." + encoder.encodeToString(claims.toString().toByteArray()) + "."
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = userId
        refreshTokens[refresh] = userId
        return json(200, JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", expiresIn).put("token_type", "Bearer").put("scope", "payments"))
    }

    /** The payment methods the merchant takes in EUR (EMV: card payments): minimum (updatedAt) and maximum (createdAt) amount. */
    var emvApplications: JSONObject = JSONObject().put("EMV", JSONObject().put("updatedAt", 100).put("createdAt", 500_000))

    /** The user configuration of the bearer token's user. */
    private fun me(request: RecordedRequest): MockResponse {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ") ?: return error(401, "invalid_token")
        val user = accessTokens[token]?.let { id -> users.first { it.userId == id } } ?: return error(401, "invalid_token")
        val merchant = JSONObject()
            .put("userId", user.userId).put("organizationName", "${user.firstName}'s Shop").put("live", true)
            .put("timeZoneId", "EU").put("cashDenominators", JSONArray()).put("currency", "EUR")
            .put("pinRequired", true).put("testing", false).put("demo", false).put("offlineMode", false)
            .put("allowedVATPercentages", JSONArray()).put("availableTaxCodes", JSONArray())
            .put("lastUpdated", 0).put("maxTerminals", 1).put("terminalLocaleString", "en_GB").put("countryId", "GB")
            .put("betaFeatures", JSONArray()).put("features", JSONArray()).put("userUUID", user.userId)
            .put("organizationUUID", "org-${user.userId}").put("alwaysOnline", false).put("autoPay", false)
            .put("paymentUnlocked", true).put("enabledPaymentTypes", JSONArray(listOf("CARD"))).put("contactless", true)
            .put("email", user.email).put("attributes", JSONObject())
        val userInfo = JSONObject()
            .put("currency", "EUR").put("locale", "en_GB").put("firstName", user.firstName).put("lastName", "Merchant")
            .put("email", user.email).put("readers", JSONArray(listOf("DATECS_V2"))).put("allowedReaders", JSONArray(listOf("DATECS_V1", "DATECS_V2")))
            .put("userId", user.userId).put("phoneNumber", "+440000000000").put("address", "GB").put("language", "en")
            .put("region", "EU").put("merchant", merchant).put("localeTag", "en_GB").put("attributes", JSONObject())
        val config = JSONObject()
            .put("userInfo", userInfo).put("userInfoHash", "u-${user.userId.takeLast(4)}").put("transactionConfigHash", "t-1")
            .put("transactionConfig", JSONObject().put("configByCurrency", JSONObject().put("EUR", emvApplications)).put("timeStamp", 0).put("supportedReaders", JSONArray(supportedReaders)))
        return json(200, config)
    }

    private fun form(body: String): Map<String, String> = body.split('&').filter { '=' in it }.associate {
        val (name, value) = it.split('=', limit = 2)
        URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    private fun error(code: Int, error: String) = json(code, JSONObject().put("error", error))

    private fun json(code: Int, body: JSONObject) = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
}
