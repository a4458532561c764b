/*
 * Three singleton objects naming ways a login flow can fail.
 */
package com.fenvevo.identity.auth.data.network.model

sealed class LoginFlowError {
    object NetworkError : LoginFlowError()
    object InvalidToken : LoginFlowError()
    object GenericError : LoginFlowError()
}
