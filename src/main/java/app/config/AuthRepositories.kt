/*
 * Keeps the data the login flow needs: the user configuration, fetched from the backend with a
 * bearer token and stored as raw JSON, the OAuth server's address cursor, and the PKCE code
 * verifier. UserConfigRepository fetches and parses with load(UserConfigRequest), writes the raw
 * body through a caller's editor with save, and parses the stored text again on
 * load(AccountQuery). Clearing takes the caller's editor, so config and verifier can be removed in
 * one edit.
 */
package app.config

import app.auth.ServiceUrls
import app.auth3.Account
import app.auth3.UrlCursor
import app.auth3.UserConfigImpl
import app.auth3.UserConfigWithRawData
import app.errors.MissingUserException
import app.http.HttpClient
import app.http.request
import app.storage.AuthStorage
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.asFailure
import com.zalsavel.android.core.data.result.asSuccess
import com.zalsavel.android.core.data.result.flatMap
import json.JsonDeserializer
import java.io.IOException

/** The stored account of the logged-in user. */
object AccountQuery

/** The user configuration as the backend gives it to the holder of [token]. */
class UserConfigRequest(val token: String)

/**
 * The user configuration: read from the backend (service "API", path "me"), kept as its raw JSON
 * in the auth storage.
 */
class UserConfigRepository(
    private val storage: AuthStorage,
    private val httpClient: HttpClient,
    private val serviceUrls: ServiceUrls,
    private val deserializer: JsonDeserializer = JsonDeserializer.default(),
) {
    /**
     * Fails with MissingUserException when nothing is stored; otherwise the stored JSON is parsed
     * again on each call, and a parse error comes back as a failure.
     */
    fun load(query: AccountQuery): Result<Account, Throwable> {
        val raw = storage.getString(KEY_CONFIG) ?: return MissingUserException().asFailure()
        return parse(raw)
    }

    /**
     * A failed service lookup passes through flatMap unchanged; any exception from building or
     * executing the request becomes a failure instead of being thrown.
     */
    fun load(request: UserConfigRequest): Result<UserConfigWithRawData, Throwable> =
        serviceUrls.getService("API").flatMap { api ->
            try {
                val response = httpClient.execute(request {
                    url(api.current().newBuilder().addPathSegment("me").build())
                    header("Authorization", "Bearer ${request.token}")
                })
                val body: String? = response.body
                if (!response.isSuccessful || body == null) {
                    // On a status from 500 to 599 the request's URL goes to serviceUrls.updateUrl
                    // before failing; other failing statuses, or a missing body, fail without it.
                    if (response.statusCode in 500..599) serviceUrls.updateUrl(response.request.url)
                    IOException("User configuration request failed with ${response.statusCode}").asFailure()
                } else {
                    // Keeps the body text beside the parsed account so save stores exactly what
                    // the server sent.
                    parse(body).flatMap { UserConfigWithRawData(it, body).asSuccess() }
                }
            } catch (e: Exception) {
                e.asFailure()
            }
        }

    /**
     * Only writes into the caller's editor; nothing is stored until the caller commits or applies
     * it.
     */
    fun save(session: AuthStorage.Editor, data: UserConfigWithRawData) {
        session.putString(KEY_CONFIG, data.raw)
    }

    fun clear(editor: AuthStorage.Editor) {
        editor.remove(KEY_CONFIG)
    }

    private fun parse(raw: String): Result<Account, Throwable> = try {
        deserializer.deserialize(raw, UserConfigImpl::class).asSuccess()
    } catch (e: Exception) {
        e.asFailure()
    }

    companion object {
        private const val KEY_CONFIG = "auth.user_config"
    }
}

/**
 * The OAuth server's address (service "OAUTH2_SERVICE"): its authorize page and token endpoint.
 */
class BaseUriRepository(private val serviceUrls: ServiceUrls) {
    fun baseUri(): Result<UrlCursor, Throwable> = serviceUrls.getService("OAUTH2_SERVICE")
}

/**
 * The PKCE code verifier of the web login under way.
 */
class CodeVerifierRepository(internal val storage: AuthStorage) {
    fun save(codeVerifier: String) {
        // Applies at once in its own edit, unlike clear, which only adds a removal to the caller's
        // editor.
        storage.edit().putString(KEY_VERIFIER, codeVerifier).apply()
    }

    fun load(): String? = storage.getString(KEY_VERIFIER)

    fun clear(editor: AuthStorage.Editor) {
        editor.remove(KEY_VERIFIER)
    }

    companion object {
        private const val KEY_VERIFIER = "auth.code_verifier"
    }
}
