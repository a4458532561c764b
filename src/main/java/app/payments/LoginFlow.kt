/*
 * Defines the contract that payment screens use for sign-in: startLogin begins it from an
 * Activity, and LoginState reports its progress, with only LoggedIn carrying an Account of
 * identity, region, address, currency and token.
 */
package app.payments

import android.app.Activity
import app.auth3.Address
import app.auth3.CurrencyCode
import app.auth3.Region

interface LoginFlow {
    interface ImageUrls {
        val largeUrl: String
        val smallUrl: String
        val mediumUrl: String
    }

    interface Account {
        val userId: String
        val displayName: String
        val status: Region
        val paymentInfo: Address
        val currency: CurrencyCode
        val token: String
    }

    sealed class LoginState {
        class LoggedIn(val account: Account) : LoginState()
        object LoggedOut : LoginState()
        object LoggingIn : LoginState()
        object Initializing : LoginState()
    }

    fun startLogin(activity: Activity)
}
