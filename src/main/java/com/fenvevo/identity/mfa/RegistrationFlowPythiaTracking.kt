/*
 * Contract for reporting the outcome of one device key registration attempt.
 */
package com.fenvevo.identity.mfa

internal interface RegistrationFlowPythiaTracking {

    fun logRegisterDevice(
        afterLogin: Boolean,
        success: Boolean,
        errorCode: Int? = null,
        errorDescription: String? = null,
    )
}
