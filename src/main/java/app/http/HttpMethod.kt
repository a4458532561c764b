package app.http

/**
 * Request methods; POST and PUT (ordinals 1 and 2) carry a body.
 */
enum class HttpMethod(val verb: String) {
    GET("GET"),
    POST("POST"),
    PUT("PUT"),
}
