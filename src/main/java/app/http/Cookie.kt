/*
 * An immutable cookie whose expiry is an absolute epoch time in milliseconds, with -1 meaning
 * none; it converts to java.net.HttpCookie with a relative max age in seconds and checks its own
 * expiry against the clock.
 */
package app.http

data class Cookie(
    val name: String,
    val value: String,
    val expiresAt: Long,
    val domain: String?,
    val path: String?,
    val secure: Boolean,
) {
    fun toHttpCookie(): java.net.HttpCookie {
        return java.net.HttpCookie(name, value).apply {

            maxAge = when {

                expiresAt == -1L -> {
                    -1L
                }

                expiresAt == 0L -> {
                    0L
                }

                else -> {
                    // Integer division drops partial seconds: an expiry 30,500 ms from now gives
                    // maxAge 30.
                    val now = System.currentTimeMillis()
                    (expiresAt - now) / 1000
                }
            }

            domain = this@Cookie.domain
            path = this@Cookie.path
            secure = this@Cookie.secure
        }
    }

    fun isExpired(): Boolean {
        // An expiresAt of 0 counts as expired, since 0 minus the current time is negative.
        return (expiresAt != -1L) && (expiresAt - System.currentTimeMillis() < 0)
    }

    companion object
}
