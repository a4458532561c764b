/*
 * Fetches the mobile config with the current access token, turns each entry's url list into a
 * UrlCursor under an upper-cased key, and caches the resulting map per user id read from the
 * token. fetch is synchronized, so concurrent calls read and fill the cache one at a time.
 * updateUrl goes through fetch, so it may trigger a network call.
 */
package app.config

import app.auth.ResponseErrors
import app.errors.MissingUserException
import app.auth3.UrlCursor
import app.http.HttpUrl
import auth.MobileService
import com.zalsavel.android.auth.dto.decodeAsJwtOrNull
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.asFailure
import com.zalsavel.android.core.data.result.asSuccess

internal class MobileConfigRepository(
    private val mobileService: MobileService,
    private val accessTokenResolver: () -> String?,
) : ConfigSource {

    // Config maps cached per user id
    val cache = mutableMapOf<String, Map<String, UrlCursor>>()

    @Synchronized
    override fun fetch(forceRefresh: Boolean): Result<Map<String, UrlCursor>, Throwable> {
        val accessToken = accessTokenResolver()
        // A missing token, an undecodable JWT or an absent user id all yield MissingUserException
        // before any network call.
        val userIdOrNull = accessToken?.decodeAsJwtOrNull()?.user?.userId
        userIdOrNull
            ?: return MissingUserException().asFailure()

        // The cached map is reused unless forceRefresh is set, and a miss or a refresh calls the
        // service.
        return cache[userIdOrNull]
            ?.takeUnless { forceRefresh }
            ?.asSuccess()
            ?: when (val result = mobileService.getMobileConfig(accessToken)) {
                is Success -> {
                    val response = result.value
                    // A null body becomes an error built from the response, and the cache is
                    // written only when the mapping succeeds.
                    response.body
                        ?.mapKeys { (key) -> key.uppercase() }
                        ?.mapValues { (_, value) -> UrlCursor.FACTORY.create(value.map(HttpUrl.FACTORY::parse)) }
                        ?.also { cache[userIdOrNull] = it }
                        ?.asSuccess()
                        ?: ResponseErrors.errorOf(response).asFailure()
                }
                is Failure -> result
            }
    }

    override fun updateUrl(url: HttpUrl) {
        val result = fetch()
        // A failed fetch is ignored, so no cursor is marked.
        if (result is Success) {
            result.value.values.forEach { link -> link.markVisited(url) }
        }
    }
}
