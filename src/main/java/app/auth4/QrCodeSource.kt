package app.auth4

import com.zalsavel.android.auth.tasks.OAuthState

/**
 * A web login's callback: the authorization [code] and the decoded [state] it came back with.
 */
class QrCodeSource(val code: String, val state: OAuthState)
