package app.auth

import android.app.Activity

/**
 * What an auth task is asked to do: log in ([LoginSpec]) or verify the current user ([VerifySpec]).
 */
sealed class AuthSpec

/**
 * A log-in: through the web login page ([OAuthSpec]), with a user's credentials
 * ([CredentialsSpec]) or with a token ([TokenAuthSpec]).
 */
sealed class LoginSpec : AuthSpec() {

    companion object {
        fun builder() = WebSpecBuilder { activity, requestCode, permissions -> OAuthSpec(activity, requestCode, permissions) }
    }
}

/**
 * Log in through the web login page, opened over [activity]; [permissions] are the OAuth scopes
 * asked for.
 */
class OAuthSpec(
    private val activity: Activity,
    private val requestCode: Int,
    val permissions: List<String>
) : LoginSpec(), ActivityProvider {
    override fun getActivity() = activity
    override fun getRequestCode() = requestCode
}

/**
 * Log in with a user name and password.
 */
class CredentialsSpec(val username: String, val password: String, val totp: String? = null) : LoginSpec()

/**
 * The current user enters their credentials again on the web login page.
 */
class VerifySpec(
    private val activity: Activity,
    private val requestCode: Int,
    val permissions: List<String>
) : AuthSpec(), ActivityProvider {
    override fun getActivity() = activity
    override fun getRequestCode() = requestCode

    companion object {
        fun builder() = WebSpecBuilder { activity, requestCode, permissions -> VerifySpec(activity, requestCode, permissions) }
    }
}

/**
 * Builds a spec for the web login page. The activity is required.
 */
class WebSpecBuilder<S : AuthSpec> internal constructor(private val create: (Activity, Int, List<String>) -> S) {
    private var activity: Activity? = null
    private var requestCode = 0
    private var permissions = emptyList<String>()

    fun activity(activity: Activity) = apply { this.activity = activity }

    fun requestCode(requestCode: Int) = apply { this.requestCode = requestCode }

    fun permissions(vararg permissions: String) = apply { this.permissions = permissions.toList() }

    fun build(): S = create(requireNotNull(activity) { "activity must not be null" }, requestCode, permissions)
}
