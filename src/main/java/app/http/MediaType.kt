/*
 * Pairs a MIME type with an optional charset and offers shared instances for common body types.
 */
package app.http

import java.nio.charset.Charset
import kotlin.text.Charsets

class MediaType(private val mimeType: String, private val charset: Charset?) {
    /**
     * For example, JSON gives application/json; charset="UTF-8", while octet-stream has no charset
     * and is just the MIME type.
     */
    val fullType: String = mimeType + if (charset != null) "; charset=\"${charset.displayName()}\"" else ""

    companion object {
        val TEXT_PLAIN = MediaType("text/plain", Charsets.UTF_8)

        val JSON = MediaType("application/json", Charsets.UTF_8)
        fun json() = JSON

        val OCTET_STREAM = MediaType("application/octet-stream", null)
        fun octetStream() = OCTET_STREAM

        val FORM_URLENCODED = MediaType("application/x-www-form-urlencoded", Charsets.UTF_8)
        fun formUrlEncoded() = FORM_URLENCODED
    }
}
