package app.config

import app.auth3.UrlCursor
import app.http.HttpUrl
import com.zalsavel.android.core.data.result.Result

/**
 * The service addresses, by upper-case service name.
 */
interface ConfigSource {
    fun fetch(forceRefresh: Boolean = false): Result<Map<String, UrlCursor>, Throwable>

    /** A server at [url] failed: the cursors that point at it move on to their next address. */
    fun updateUrl(url: HttpUrl)
}
