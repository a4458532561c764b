package com.zalsavel.android.auth

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import app.auth.AuthService
import app.auth.AuthServiceImpl
import app.auth.AuthWebLauncher
import app.auth4.parseCallbackUri
import authtask.OAuthParams

/**
 * Opens the web login page and receives its callback (the redirect URL, which the host app routes
 * here with an intent filter), then hands the callback to its login task. Coming back without a
 * callback cancels the login.
 */
class OAuthActivity : Activity() {

    private var browserOpened = false
    private var callbackHandled = false

    private val taskId: String
        get() = intent.getStringExtra(EXTRA_TASK_ID) ?: ""

    private val authManager
        get() = (AuthService.HOLDER.getInstance() as AuthServiceImpl).getServices().loginManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        browserOpened = savedInstanceState?.getBoolean(KEY_BROWSER_OPENED) ?: false
        intent.data?.let(::handleCallback)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.putExtras(this.intent)
        setIntent(intent)
        intent.data?.let(::handleCallback)
    }

    override fun onResume() {
        super.onResume()
        if (callbackHandled) return
        if (!browserOpened) {
            browserOpened = true
            val services = (AuthService.HOLDER.getInstance() as AuthServiceImpl).getServices()
            AuthWebLauncher(services.configuration.logger, applicationContext)
                .launchBrowser(this, intent.getParcelableExtra(EXTRA_URI)!!, Color.WHITE)
        } else {
            // Back from the browser without a callback: the user left the login
            authManager.cancelTask(taskId)
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_BROWSER_OPENED, browserOpened)
    }

    private fun handleCallback(uri: Uri) {
        callbackHandled = true
        val source = uri.parseCallbackUri()
        if (source != null) {
            // A task that is still registered is handed back as is: it takes the callback here
            val params = OAuthParams(source, uri.getQueryParameter("state")!!)
            authManager.startOAuthTask(params).configure(params.options())
        } else {
            authManager.cancelTask(taskId)
        }
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        private const val EXTRA_URI = "oauth.uri"
        private const val EXTRA_TASK_ID = "oauth.task_id"
        private const val EXTRA_REQUEST_CODE = "oauth.request_code"
        private const val KEY_BROWSER_OPENED = "oauth.browser_opened"

        fun newIntent(activity: Activity, uri: Uri, requestCode: Int, taskId: String): Intent =
            Intent(activity, OAuthActivity::class.java)
                .putExtra(EXTRA_URI, uri)
                .putExtra(EXTRA_REQUEST_CODE, requestCode)
                .putExtra(EXTRA_TASK_ID, taskId)
    }
}
