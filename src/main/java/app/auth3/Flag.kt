/*
 * A parcelable setting that carries only whether it is allowed.
 */
package app.auth3

import android.os.Parcelable

interface Flag : Parcelable {
    val isAllowed: Boolean
}
