package app.authstate

import app.auth.AuthService
import app.auth.LoginState
import app.auth3.Account
import app.state.accountState
import app.state.loginState
import app.state2.StateFlow

/** This service's login phase as a state (see app.state.loginState). */
fun AuthService.getLoginState(): StateFlow<LoginState> = loginState(this)

/** This service's signed-in account as a state (see app.state.accountState). */
fun AuthService.getAccountState(): StateFlow<Account?> = accountState(this)
