package app.http

import java.net.URL

/**
 * An absolute http(s) URL: the parsed form of a service address or request target.
 */
class HttpUrl private constructor(private val url: URL) {

    val externalForm: String
        get() = url.toExternalForm()

    val protocol: String
        get() = url.protocol

    val host: String
        get() = url.host

    /** The explicit port, else the protocol's default one. */
    val port: Int
        get() = if (url.port != -1) url.port else url.defaultPort

    fun newBuilder() = Builder(url)

    fun toUrlString(): String = externalForm

    override fun equals(other: Any?) = other is HttpUrl && other.externalForm == externalForm

    override fun hashCode() = externalForm.hashCode()

    override fun toString() = externalForm

    class Builder(private val base: URL) {
        private val segments = mutableListOf<String>()

        fun addPathSegment(segment: String) = apply { segments += segment }

        fun appendPath(vararg segments: String) = apply { this.segments += segments }

        fun build(): HttpUrl {
            val path = base.path.trimEnd('/') + segments.joinToString("") { "/" + it.urlEncode().replace("+", "%20") }
            val query = base.query?.let { "?$it" } ?: ""
            return HttpUrl(URL(base.protocol, base.host, base.port, path + query))
        }
    }

    companion object FACTORY {
        /** Throws IllegalArgumentException for a string that is not an absolute URL. */
        @JvmStatic
        fun parse(url: String): HttpUrl = try {
            HttpUrl(URL(url))
        } catch (e: java.net.MalformedURLException) {
            throw IllegalArgumentException("Invalid URL: $url", e)
        }
    }
}
