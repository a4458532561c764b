/*
 * Builds a URL-encoded form body by joining fields as key=value pairs with ampersands, encoded as
 * UTF-8 bytes whose count becomes the content length.
 */
package app.http

import java.io.InputStream

class FormBody private constructor(
    override val stream: InputStream,
    override val contentType: MediaType,
    private val length: Long
) : RequestBody {

    override val contentLength: Long
        get() = length

    class Builder {
        private val entries = linkedMapOf<String, Any>()

        fun add(block: FormField.Builder.() -> Unit) = apply {
            val added = FormField.Builder().apply(block).build()
            // Keyed by the encoded name, so a repeated name replaces the earlier value but keeps
            // its first position.
            entries.put(added.name, added.value)
        }

        fun build() = entries.entries.joinToString("&") { "${it.key}=${it.value}" }.toByteArray(Charsets.UTF_8)
            .let { FormBody(it.inputStream(), MediaType.formUrlEncoded(), it.size.toLong()) }
    }
}
