package app.state

import app.auth.AuthService
import app.network2.UrlProvider
import service.url.ServiceUrlProvider

object ConfigFactory {
    /** The backend services of the signed-in environment, by service name. */
    fun environment(authService: AuthService): SdkEnvironment = SdkEnvironment(authService)
}

/** The signed-in environment: its services by name, and the auth service whose account it follows. */
class SdkEnvironment(val authService: AuthService) : UrlProvider by ServiceUrlProvider(authService)
