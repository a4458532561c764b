package app.auth

import app.auth3.UrlCursor
import app.config.ConfigSource
import app.http.HttpUrl
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.asFailure
import com.zalsavel.android.core.data.result.asSuccess

/**
 * The service addresses of the configured environment, looked up by service name in any case
 * ("api" and "API" are the same service).
 *
 * Setting: when the system property [SERVER_PROPERTY] holds a base URL (such as
 * "http://127.0.0.1:8080"), every service is reached through it, its own host becoming the first
 * path segment ("https://oauth.posvendor.example/x" -> "http://127.0.0.1:8080/oauth.posvendor.example/x").
 * "[SERVER_PROPERTY].NAME" does the same for service NAME only, and wins over the first.
 */
class ServiceUrls(private val settings: ClientSettings) : ConfigSource {

    private val services: Map<String, UrlCursor> by lazy {
        settings.getServices().mapKeys { it.key.uppercase() }.mapValues { (name, cursor) ->
            val server = System.getProperty("$SERVER_PROPERTY.$name") ?: System.getProperty(SERVER_PROPERTY)
            if (server.isNullOrEmpty()) cursor else UrlCursor.FACTORY.create((0 until cursor.size()).map {
                val url = cursor.current().also(cursor::markVisited)
                HttpUrl.parse(server.trimEnd('/') + "/" + url.host + java.net.URL(url.externalForm).path)
            })
        }
    }

    fun getService(name: String): Result<UrlCursor, Throwable> =
        services[name.uppercase()]?.asSuccess() ?: IllegalArgumentException("Unknown service $name").asFailure()

    override fun fetch(forceRefresh: Boolean): Result<Map<String, UrlCursor>, Throwable> = services.asSuccess()

    override fun updateUrl(url: HttpUrl) {
        services.values.forEach { it.markVisited(url) }
    }

    companion object {
        const val SERVER_PROPERTY = "payments.sdk.server"
    }
}
