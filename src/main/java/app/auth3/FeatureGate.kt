/*
 * A parcelable setting with three yes-or-no flags: allowed, enabled, visible.
 */
package app.auth3

import android.os.Parcelable

interface FeatureGate : Parcelable {
    val isAllowed: Boolean

    val isEnabled: Boolean

    val isVisible: Boolean
}
