package app.state

import app.auth.AuthService
import app.network2.UrlProvider
import service.url.ServiceUrlProvider

object ConfigFactory {
    /** The backend services of the signed-in environment, by service name. */
    fun environment(authService: AuthService): UrlProvider = ServiceUrlProvider(authService)
}
