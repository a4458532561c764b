/*
 * A login-state flow that starts as INITIALIZING and then holds each state the auth service's
 * event listener reports.
 */
package app.state

import app.auth.AuthService
import app.auth.LoginState

import app.state2.MutableStateFlow

class InitializingStateHolder(
    authService: AuthService
) : MutableStateFlow<LoginState> by MutableStateFlow.create(LoginState.INITIALIZING) {
    init {
        authService.addEventListener { state -> update { state } }
    }
}
