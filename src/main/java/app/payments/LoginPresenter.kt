/*
 * Adapts an AuthService to the LoginFlow and Authenticator contracts. Two listeners registered at
 * construction turn the service's login status and account into one LoginState, which starts as
 * Initializing. Every public entry except isLoggedIn posts its work to the dispatcher. Entries
 * that open a dialog pass the theme background color as the request code and log start and success
 * to analytics. withPermissions chains sign-in and verification when the user is signed out.
 */
package app.payments

import android.app.Activity
import app.analytics.Analytics
import app.auth.AuthService
import app.auth.LoginSpec
import app.auth.LoginState as LoginStatus
import app.auth.VerifySpec
import app.auth3.AuthData
import app.auth3.UserInfo
import app.authentication.Authenticator
import app.authstate.getAccountState
import app.authstate.getLoginState
import app.network2.FlowType
import app.payments.LoginFlow.LoginState
import app.permissions.Permissions
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.onFailure
import com.zalsavel.android.core.data.result.onSuccess

class LoginPresenter(
    private val loginClient: AuthService,
    private val dispatcher: Scheduler,
    private val analytics: Analytics
) : LoginFlow, Authenticator {
    private val stateHolder = MutableStateFlow.create<LoginState>(LoginState.Initializing)
    private val stateView: StateFlow<LoginState> = stateHolder

    private val accountListener = object : StateListener<app.auth3.Account?> {
        override fun onChanged(value: app.auth3.Account?) {
            if (value != null) {
                // A null account is ignored here, so signing out reaches the state only through
                // the status listener. A non-null account gives LoggedIn, unless the current
                // LoggedIn account already equals the mapped one; then the same state object is
                // kept.
                stateHolder.update {
                    val newAccount = toAccount(value.userInfo)
                    when (val existingState = it) {
                        is LoginState.LoggedIn -> if (existingState.account != newAccount)
                            LoginState.LoggedIn(newAccount)
                        else it
                        else -> LoginState.LoggedIn(newAccount)
                    }
                }
            }
        }
    }

    private val loginStatusListener = object : StateListener<LoginStatus> {
        override fun onChanged(value: LoginStatus) {
            stateHolder.update {
                // Only these statuses are mapped and any other keeps the current state, so in this
                // class LoggedIn comes solely from the account listener.
                when (value) {
                    LoginStatus.INITIALIZING -> LoginState.Initializing
                    LoginStatus.LOGGED_OUT,
                    LoginStatus.LOGGING_OUT -> LoginState.LoggedOut
                    LoginStatus.LOGGING_IN -> LoginState.LoggingIn
                    else -> it
                }
            }
        }
    }

    init {
        // Both listeners are called through the dispatcher, the same scheduler the public methods
        // post to.
        loginClient.getLoginState().addListener(loginStatusListener, dispatcher)
        loginClient.getAccountState().addListener(accountListener, dispatcher)
    }

    /**
     * The color argument becomes the request code, and the permissions are always those of the
     * Payment flow, whatever flow triggered the dialog.
     */
    private fun createLoginDialog(activity: Activity, color: Int): LoginSpec {
        return LoginSpec.builder()
            .activity(activity)
            .requestCode(color)
            .permissions(*Permissions.permissionsFor(FlowType.Payment))
            .build()
    }

    private fun requestPermissions(
            activity: Activity, flowType: FlowType, requestCode: Int,
            callback: ((Result<AuthData, Throwable>) -> Unit)?
    ) {
        analytics.verifyStarted()

        val spec = VerifySpec.builder()
                .activity(activity)
                .requestCode(requestCode)
                .permissions(*Permissions.permissionsFor(flowType))
                .build()
        // The caller's callback runs before the success event is logged, and a failure logs no
        // event.
        loginClient.verifyAsync(spec) {
            callback?.invoke(it)
            it.onSuccess { analytics.verifySucceeded() }
        }
    }

    private fun showLoginDialog(
            activity: Activity,
            requestCode: Int,
            callback: ((Result<AuthData, Throwable>) -> Unit)?)
    {
        analytics.loginStarted()
        val loginSpec = createLoginDialog(activity, requestCode)
        loginClient.loginAsync(loginSpec) { result ->
            callback?.invoke(result)
            result.onSuccess {
                analytics.loginSucceeded()
            }
        }
    }

    private fun readThemeColor(activity: Activity): Int {
        val attributes = activity.theme?.obtainStyledAttributes(
                intArrayOf(
                        android.R.attr.colorBackground
                )
        )
        // The typed array is recycled in finally, so it is released even if getColor throws. The
        // result falls back to -1 when the activity has no theme or the attribute holds no color.
        val color = try {
            attributes?.getColor(0, -1)
        } finally {
            attributes?.recycle()
        }
        return color ?: -1
    }

    private fun toAccount(userInfo: UserInfo): LoginFlow.Account {
        // First name becomes displayName and region becomes status; a missing profile picture
        // yields null rather than a SizedImageUrls.
        return PaymentRecord(
                displayName = userInfo.firstName,
                userId = userInfo.userId,
                profilePicture = userInfo.profilePicture?.let {
                    SizedImageUrls(it)
                },
                lastName = userInfo.lastName,
                status = userInfo.region,
                paymentInfo = userInfo.address,
                currency = userInfo.currency
        )
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onLoginResult(result: Result<AuthData, Throwable>) {}

    override fun startLogin(activity: Activity) {
        dispatcher.post {
            showLoginDialog(activity, readThemeColor(activity), this::onLoginResult)
        }
    }

    override fun withPermissions(
            activity: Activity,
            flowType: FlowType,
            callback: ((Result<AuthData, Throwable>) -> Unit)?
    ) {
        dispatcher.post {
            val requestCode = readThemeColor(activity)
            // One request code serves both dialogs. When signed out, the callback gets either the
            // login failure or, after a successful login, the verification result; a successful
            // login on its own is not reported.
            if (loginClient.isLoggedIn()) {
                requestPermissions(activity, flowType, requestCode, callback)
            } else {
                showLoginDialog(activity, requestCode) { result ->
                    result.onSuccess { requestPermissions(activity, flowType, requestCode, callback) }
                    result.onFailure { callback?.invoke(result) }
                }
            }
        }
    }

    override fun startLoginAndCheck(
            activity: Activity,
            callback: ((Result<AuthData, Throwable>) -> Unit)?
    ) {
        dispatcher.post {
            showLoginDialog(activity, readThemeColor(activity), callback)
        }
    }

    override fun hasPermissions(flowType: FlowType, callback: (Boolean) -> Unit) {
        dispatcher.post {
            if (loginClient.isLoggedIn()) {
                val requiredPermissions = Permissions.permissionsFor(flowType)
                // The permissions count as granted when the service returns a non-null token.
                // Signed-out users get false without any token request.
                loginClient.getTokenAsync(requiredPermissions, true) {
                    callback(it != null)
                }
            } else {
                callback(false)
            }
        }
    }

    override fun isLoggedIn(): Boolean {
        // Unlike the other entries, this answers at once on the calling thread.
        return loginClient.isLoggedIn()
    }
}
