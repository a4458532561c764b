package authentication

import android.app.Activity
import app.network2.FlowType
import com.zalsavel.android.core.data.result.Result

/**
 * Signs the merchant in for a flow (the requirements screen and the QR-code refund resolve it from
 * the DI component).
 */
interface Authenticator {
    /** Signs in if needed and asks for the flow's permissions; the callback gets a Success or a Failure. */
    fun authenticate(activity: Activity, flowType: FlowType, callback: (Result<*, *>) -> Unit)

    /** Tells whether the current sign-in already grants the flow's permissions. */
    fun authenticate(flowType: FlowType, callback: (Boolean) -> Unit)

    /** Shows the sign-in screen. */
    fun show(activity: Activity)
}
