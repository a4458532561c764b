package app.authentication

import android.app.Activity
import app.auth3.AuthData
import app.network2.FlowType
import com.zalsavel.android.core.data.result.Result

/**
 * Sign-in and permission checks for a host screen (LoginPresenter). It is the screens'
 * authentication.Authenticator under the presenter's names: authenticate with an activity asks for
 * the flow's permissions, authenticate without one checks them, show starts the login.
 */
interface Authenticator : authentication.Authenticator {
    fun startLogin(activity: Activity)

    fun withPermissions(activity: Activity, flowType: FlowType, callback: ((Result<AuthData, Throwable>) -> Unit)?)

    fun startLoginAndCheck(activity: Activity, callback: ((Result<AuthData, Throwable>) -> Unit)?)

    fun hasPermissions(flowType: FlowType, callback: (Boolean) -> Unit)

    fun isLoggedIn(): Boolean

    override fun authenticate(activity: Activity, flowType: FlowType, callback: (Result<*, *>) -> Unit) =
        withPermissions(activity, flowType) { callback(it) }

    override fun authenticate(flowType: FlowType, callback: (Boolean) -> Unit) = hasPermissions(flowType, callback)

    override fun show(activity: Activity) = startLogin(activity)
}
