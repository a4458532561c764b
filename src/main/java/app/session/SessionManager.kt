package app.session

/** The SDK's session, made once by initialize and handed to the reader store. */
class SessionManager private constructor() {
    companion object {
        fun create() = SessionManager()
    }
}
