/*
 * Implements java.net.CookieStore on top of a PartStore keyed by host, buffering changes in memory
 * until purgeExpired writes them. add queues each cookie for its host either as a pending addition
 * or, if it has already expired, as a pending removal of its name. get reads only what the storage
 * holds, so queued cookies are not visible until purgeExpired has run. The other CookieStore
 * methods throw AssertionError.
 */
package app.http

import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI

class PersistentCookieStore(private val storage: PartStore) : CookieStore {

    /**
     * For each host, first holds cookie names to remove and second holds cookies to add.
     */
    private val cookies: MutableMap<String, Pair<MutableList<String>, MutableList<Cookie>>> = mutableMapOf()

    /**
     * A positive maxAge becomes an absolute expiry in epoch milliseconds; for example, maxAge 60
     * gives the current time plus 60000. Zero or negative values are kept as they are.
     */
    private fun HttpCookie.toStoredCookie() = Cookie(
        name,
        value,
        if (maxAge <= 0) maxAge else (System.currentTimeMillis() + (maxAge * 1000)),
        domain,
        path,
        secure
    )

    // Merges the pending removals and additions of each host into its stored cookies.
    fun purgeExpired() {
        // The order matters: unexpired stored cookies go in first, then queued removals, then
        // queued additions. A name added after its removal therefore survives, and a later
        // addition replaces an earlier one of the same name.
        cookies.forEach { entry ->
            buildMap {
                putAll(storage.getParts(entry.key).filter { !it.isExpired() }
                    .map { Pair(it.name, it) }
                )
                entry.value.first.forEach { name ->
                    remove(name)
                }
                putAll(
                    entry.value.second.filter { !it.isExpired() }
                        .map { Pair(it.name, it) }
                )
            }.values.toList().also { storage.setParts(entry.key, it) }
            // Only the queues are cleared; the host entry stays, so its stored cookies are
            // filtered and rewritten on every later purge.
            entry.value.first.clear()
            entry.value.second.clear()
        }
    }

    /**
     * An already-expired cookie is recorded as a removal of its name for this host and drops any
     * pending addition of that name.
     */
    override fun add(uri: URI, cookie: HttpCookie): Unit = with(cookies.getOrPut(uri.host) { mutableListOf<String>() to mutableListOf() }) {
        if (cookie.hasExpired()) {
            second.removeAll { it.name == cookie.name }
            first += cookie.name
        } else {
            second += cookie.toStoredCookie()
        }
    }

    override fun get(uri: URI): List<HttpCookie> {
        return storage.getParts(uri.host).filter { !it.isExpired() }
            .map { it.toHttpCookie() }
    }

    override fun getCookies(): List<HttpCookie> = throw AssertionError("Current implementation should never call this method")
    override fun getURIs(): List<URI> = throw AssertionError("Current implementation should never call this method")
    override fun remove(uri: URI?, cookie: HttpCookie): Boolean = throw AssertionError("Current implementation should never call this method")
    override fun removeAll(): Boolean = throw AssertionError("Current implementation should never call this method")
}
