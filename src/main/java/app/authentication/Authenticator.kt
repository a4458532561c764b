package app.authentication

import android.app.Activity
import app.auth3.AuthData
import app.network2.FlowType
import com.zalsavel.android.core.data.result.Result

/** Sign-in and permission checks for a host screen (LoginPresenter). */
interface Authenticator {
    fun withPermissions(activity: Activity, flowType: FlowType, callback: ((Result<AuthData, Throwable>) -> Unit)?)

    fun startLoginAndCheck(activity: Activity, callback: ((Result<AuthData, Throwable>) -> Unit)?)

    fun hasPermissions(flowType: FlowType, callback: (Boolean) -> Unit)

    fun isLoggedIn(): Boolean
}
