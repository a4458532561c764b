package app.session

import app.config.SessionConfig

/** The SDK's session, made once by initialize and handed to the reader store as its session settings. */
class SessionManager private constructor() : SessionConfig {
    companion object {
        fun create() = SessionManager()
    }
}
