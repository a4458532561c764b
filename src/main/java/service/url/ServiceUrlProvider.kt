/*
 * Turns a ServiceRequest into a resolver that builds URLs by appending path segments to a base
 * UrlCursor, looked up by service name through AuthService.getService. The base is fetched lazily,
 * once per resolver, on the first resolve. A lookup that is not Success throws IOException at that
 * point. invalidate marks the cursor's current entry visited, but only once the base has been
 * fetched.
 */
package service.url

import app.auth.AuthService
import app.auth3.UrlCursor
import app.network2.ServiceRequest
import app.network2.UrlProvider
import app.network2.UrlResolver
import com.zalsavel.android.core.data.result.Success
import java.io.IOException

class ServiceUrlProvider(private val cache: AuthService) : UrlProvider {
    override fun get(service: ServiceRequest): UrlResolver = ServiceUrlResolver(service, cache)

    inner class ServiceUrlResolver(private val service: ServiceRequest, private val cache: AuthService) : UrlResolver {
        // NONE uses no locking, so a resolver should be used by one thread at a time. A failed
        // lookup is not stored, so the next access tries again.
        private val baseUrl: Lazy<UrlCursor> = lazy(LazyThreadSafetyMode.NONE) {
            when(val result = cache.getService(service.name)) {
                is Success -> result.value
                else -> throw IOException("No url for service ${service.name}")
            }
        }

        // Blank segments are dropped, so "/a//b/" appends just a and b to the current base.
        override fun resolve(path: String) =
            baseUrl.value.current()
                .newBuilder()
                .appendPath(*path.split('/').filter(String::isNotBlank).toTypedArray())
                .build()
                .toUrlString()

        override fun invalidate() {
            if (baseUrl.isInitialized()) {
                baseUrl.value.markVisited(baseUrl.value.current())
            }
        }
    }
}
