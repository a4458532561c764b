package app.auth

import android.app.Activity
import android.net.Uri
import authtask.AbstractAuthTask
import authtask.OAuthParams
import com.zalsavel.android.core.data.result.Result

/**
 * Runs the auth tasks (log in, verify, log out) and tells the login state.
 */
interface AuthManager {
    /** The listener gets the current state at once, then every change. */
    fun addStateListener(listener: (LoginState) -> Unit)

    fun logoutAsync(onComplete: (Result<Unit, Throwable>) -> Unit = {})

    fun cancelTask(taskId: String)

    /** Hands the web login's callback ([oAuthParams]) to its task, re-created when gone. */
    fun startOAuthTask(oAuthParams: OAuthParams): AbstractAuthTask<*>

    fun startTask(authTaskSpec: AuthSpec): AbstractAuthTask<*>

    fun isLoggedIn(): Boolean
}

/**
 * Opens the web login page.
 */
interface WebLauncher {
    /** True when a custom tab was opened, false when the plain browser was. */
    fun launchBrowser(activity: Activity, uri: Uri, color: Int): Result<Boolean, Throwable>

    /** Opens the page through the OAuth activity, which receives the login's callback. */
    fun openOAuthActivity(activity: Activity, uri: Uri, taskId: String, requestCode: Int)
}
