/*
 * A flow of the current account, null until the auth service's user-change listener reports one.
 */
package app.state

import app.auth.AuthService

import app.auth3.Account

import app.state2.MutableStateFlow

class SharedStateHolder(
    authService: AuthService
) : MutableStateFlow<Account?> by MutableStateFlow.create(null) {

    init {
        authService.addUserChangeListener { account -> update { account } }
    }
}
