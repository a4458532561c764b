/*
 * A parcelable payment option with FeatureGate's three flags: allowed, enabled, visible.
 */
package app.auth3

import android.os.Parcelable

interface PaymentOption : Parcelable {
    val isAllowed: Boolean

    val isEnabled: Boolean

    val isVisible: Boolean
}
