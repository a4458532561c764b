package app.endpoint

/** The backend that an API client talks to: [Kind.SECONDARY] is the public API service ("API"). */
object Endpoint {
    enum class Kind(val service: String) {
        PRIMARY("CARD_PAYMENT"),
        SECONDARY("API"),
    }
}
