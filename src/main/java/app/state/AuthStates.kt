package app.state

import app.auth.AuthService
import app.auth.LoginState
import app.auth3.Account
import app.state2.StateFlow

/** The signed-in account as a state: null until the first user change. */
fun accountState(authService: AuthService): StateFlow<Account?> = SharedStateHolder(authService)

/** The login phase as a state: INITIALIZING until the first auth event. */
fun loginState(authService: AuthService): StateFlow<LoginState> = InitializingStateHolder(authService)
