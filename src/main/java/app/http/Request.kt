/*
 * Describes an HTTP request by its URL, method, headers and optional body, assembled through a
 * builder that newBuilder seeds from an existing request. The builder's helpers create form,
 * multipart or stream bodies. build fills in Content-Type from the body and a JSON Accept header
 * when neither was set.
 */
package app.http

class Request(
    val url: HttpUrl,
    val method: HttpMethod,
    val headers: CaseInsensitiveHeaders,
    val body: RequestBody?
) {

    fun newBuilder() = Builder(this)

    class Builder {

        private val headers = CaseInsensitiveHeaders()

        private var method: HttpMethod = HttpMethod.GET
        private var url: HttpUrl? = null
        private var body: RequestBody? = null

        constructor()
        constructor(request: Request) {
            // Each header's value list is copied, so edits in this builder leave the source
            // request's lists alone; the body object itself is shared.
            headers.putAll(request.headers.mapValues { it.value.toMutableList() })
            this.url = request.url
            this.method = request.method
            this.body = request.body
        }

        // Sets the name to a single-value list.
        fun header(name: String, value: String) = apply { headers[name] = mutableListOf(value) }
        fun headers(block: CaseInsensitiveHeaders.() -> Unit) =
            apply { headers.putAll(CaseInsensitiveHeaders().apply(block)) }

        fun url(url: HttpUrl) = apply { this.url = url }
        fun method(method: HttpMethod) = apply { this.method = method }

        fun body(body: RequestBody) = apply { this.body = body }
        fun formBody(block: FormBody.Builder.() -> Unit) = body(FormBody.Builder().apply(block).build())
        fun multipartBody(block: ByteArrayBody.ByteArrayBodyBuilder.() -> Unit) =
            body(ByteArrayBody.ByteArrayBodyBuilder().apply(block).build())

        fun extras(block: StreamBody.StreamBodyBuilder.MultipartFormBuilder.() -> Unit) =
            body(StreamBody.StreamBodyBuilder.MultipartFormBuilder().apply(block).build())

        fun build(): Request {
            // build throws IllegalArgumentException without a URL, while the method defaults to
            // GET.
            val url = url ?: throw IllegalArgumentException("url must not be null")
            // An explicitly set Content-Type is kept. Without one and without a body, no
            // Content-Type is added.
            if (!headers.containsKey("Content-Type")) {
                val body = body
                if (body != null) {
                    headers.addHeader {
                        name = "Content-Type"
                        value = body.contentType.fullType
                    }
                }
            }
            // Requests default to asking for JSON unless the caller set Accept.
            if (!headers.containsKey("Accept")) {
                headers.addHeader {
                    name = "Accept"
                    value = MediaType.json().fullType
                }
            }
            return Request(url, method, headers, body)
        }
    }
}
