package app.state

import app.auth.AuthService
import app.auth.LoginState
import app.auth3.Account
import app.state2.StateFlow
import app.network2.UrlProvider
import service.url.ServiceUrlProvider

object ConfigFactory {
    /** The backend services of the signed-in environment, by service name. */
    fun environment(authService: AuthService): SdkEnvironment = SdkEnvironment(authService)

    /** The signed-in account, as [accountState] gives it. */
    fun forSession(authService: AuthService): StateFlow<Account?> = accountState(authService)

    /** The login phase, as [loginState] gives it. */
    fun forReader(authService: AuthService): StateFlow<LoginState> = loginState(authService)
}

/** The signed-in environment: its services by name, and the auth service whose account it follows. */
class SdkEnvironment(val authService: AuthService) : UrlProvider by ServiceUrlProvider(authService)
