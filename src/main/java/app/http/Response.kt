/*
 * Holds a status, typed body, headers and the originating request; success means a 2xx code.
 */
package app.http

class Response<out T>(
    val statusCode: Int,
    val body: T,
    val message: String?,
    val headers: CaseInsensitiveHeaders,
    val request: Request,
    val priorResponse: Response<*>? = null,
) {
    val isSuccessful: Boolean
        get() = statusCode in 200..299
}
