/*
 * Bundles an authentication outcome, either auth data or an error, with its step and the calling
 * activity class.
 */
package app.auth4

import android.app.Activity
import app.auth3.AuthData
import com.zalsavel.android.core.data.result.Result

class AuthResultEvent(
        private val result: Result<AuthData, Throwable>,
        private val type: AuthStep,
        private val callingActivityClass: Class<out Activity>
)
