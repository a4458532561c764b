/*
 * Opens OAuth URLs in a browser, using a Chrome Custom Tab when Chrome's custom tabs service
 * resolves and a plain ACTION_VIEW intent otherwise. It can also start OAuthActivity for a URI.
 * Construction calls warmUp, which binds to Chrome's custom tabs service through a
 * CustomTabsConnection that is kept only by a weak reference. When that connection comes up, the
 * client is warmed up and the init callback unbinds the stored connection. In a successful launch
 * result, true means a Custom Tab was used and false means the plain intent was used.
 */
package app.auth

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import app.logging.LogMessage
import app.logging.Loggable
import app.logging.Logger
import com.zalsavel.android.auth.OAuthActivity
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.asFailure
import com.zalsavel.android.core.data.result.asSuccess
import java.lang.ref.WeakReference

/**
 * Class for handling the launch of external browser for OAuth login. Should not be used directly.
 */
internal class AuthWebLauncher(
        override val logger: Logger,
        private val context: Context,
        private val isCustomTabsSupported: () -> Boolean = {
            // Custom tabs are supported when Chrome exposes its custom tabs service
            val serviceIntent = Intent("android.support.customtabs.action.CustomTabsService")
            serviceIntent.setPackage("com.android.chrome")
            try {
                // If the query returns a non-empty list of services for the action, custom tabs
                // count as supported. Any exception from the query counts as not supported.
                context.packageManager.queryIntentServices(serviceIntent, 0).isNotEmpty()
            } catch (e: Exception) {
                false
            }
        }): WebLauncher, Loggable {

    override val tag: String = "AuthWebLauncherImpl"

    // Set by warmUp and cleared on disconnect. Because the reference is weak, get() can return
    // null once nothing else holds the connection.
    var customTabsSession: WeakReference<CustomTabsServiceConnection>? = null

    init {
        warmUp { customTabsSession?.get()?.let { unbindService(it) } }
    }

    // Falls back to the plain intent only when launchCustomTab throws, and then reports false. If
    // the fallback also throws, that exception is returned as a failure.
    override fun launchBrowser(activity: Activity, uri: Uri, color: Int): Result<Boolean, Throwable> {
        return try {
            log(LogMessage("Launching browser with URI $uri"))
            launchCustomTab(activity, uri, color)
        } catch (e: Exception) {
            try {
                launchViaIntent(activity, uri)
                false.asSuccess()
            } catch (e: Exception) {
                e.asFailure()
            }
        }
    }

    override fun openOAuthActivity(activity: Activity, uri: Uri, taskId: String, requestCode: Int) {
        activity.startActivity(OAuthActivity.newIntent(activity,
                uri,
                requestCode,
                taskId))
    }

    private fun launchViaIntent(activity: Activity, uri: Uri) {
        Intent(Intent.ACTION_VIEW).also {
            it.data = uri
            activity.startActivity(it)
        }
    }

    // When supported, the tab is started for a result with request code 1 and the method returns
    // true. When not supported, the plain intent is opened and the method returns false.
    // Exceptions from startActivity propagate to launchBrowser.
    fun launchCustomTab(activity: Activity, uri: Uri, color: Int): Result<Boolean, Throwable> {
        return if (isCustomTabsSupported()) {
            CustomTabsIntent.Builder()
                    .setToolbarColor(color)
                    .build()
                    .apply { intent.data = uri }
                    .intent
                    .let { intent ->
                        activity.startActivityForResult(intent, 1)
                    }.let { true.asSuccess() }
        } else {
            launchViaIntent(activity, uri)
            false.asSuccess()
        }
    }

    // Returns without binding when custom tabs are unsupported, leaving customTabsSession
    // unchanged.
    fun warmUp(onWarmedUp: (CustomTabsClient) -> Unit) {
        if (!isCustomTabsSupported()) {
            return
        }
        customTabsSession = WeakReference(CustomTabsConnection(onWarmedUp, this))
        customTabsSession?.get()?.let {
            CustomTabsClient.bindCustomTabsService(context, "com.android.chrome", it)
        }
    }

    // Exceptions from unbinding, such as for a connection that is no longer registered, are
    // swallowed.
    private fun unbindService(connection: ServiceConnection) {
        try {
            context.unbindService(connection)
        } catch (e: Exception) {
        }
    }

    private class CustomTabsConnection(private val onWarmedUp: (CustomTabsClient) -> Unit, private val launcher: AuthWebLauncher) : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
            // Warms the browser before handing the connected client to the callback.
            client.warmup(0L)
            onWarmedUp(client)
        }

        /**
         * Clears and drops the launcher's reference, so a later warmUp stores a new connection.
         */
        override fun onServiceDisconnected(name: ComponentName) {
            launcher.customTabsSession?.clear()
            launcher.customTabsSession = null
        }
    }

    companion object

}
