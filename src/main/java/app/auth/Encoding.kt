package app.auth

import app.http.Response
import java.io.IOException
import java.util.Base64

/**
 * URL-safe Base64 without padding, as PKCE (RFC 7636) asks for.
 */
object ConfigSource {
    fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

/**
 * Carries text (the OAuth state) through a URL: URL-safe Base64 of its UTF-8 bytes.
 */
object ResponseErrors {
    fun encode(text: String): String = ConfigSource.encode(text.toByteArray(Charsets.UTF_8))

    fun decode(encoded: String): String = String(Base64.getUrlDecoder().decode(encoded), Charsets.UTF_8)

    /** The error that an answer without the expected body stands for. */
    fun errorOf(response: Response<*>): Throwable =
        IOException("Request to ${response.request.url} failed with ${response.statusCode} ${response.message.orEmpty()}".trimEnd())
}
