/*
 * Carries three boolean flags as a FeatureGate and moves them through a Parcel as three bytes, in
 * the order isEnabled, isAllowed, isVisible. The Parcel constructor reads them back into the
 * primary, secondary and tertiary constructor parameters. Equality is judged through the
 * FeatureGate properties, so any FeatureGate with the same three values counts as equal.
 */
package app.auth3

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

/**
 * Parcelable holder of three boolean flags.
 */
class TripleFlagPair (override val isEnabled : Boolean, private val secondary : Boolean, private val tertiary: Boolean) : FeatureGate {
    constructor(parcel: Parcel) : this(parcel.readByte() != 0.toByte(), parcel.readByte() != 0.toByte(), parcel.readByte() != 0.toByte())

    override fun equals(other: Any?): Boolean {
        return (other is FeatureGate && other.isEnabled == isEnabled && other.isAllowed == isAllowed && other.isVisible == isVisible)
    }
    override fun hashCode(): Int {
        return Objects.hash(isEnabled, isAllowed, isVisible)
    }

    /**
     * secondary and tertiary are private and reachable only through isAllowed and isVisible.
     */
    override val isAllowed: Boolean
        get() = secondary

    override val isVisible: Boolean
        get() = tertiary

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte((if (isEnabled) 1 else 0).toByte())
        parcel.writeByte((if (isAllowed) 1 else 0).toByte())
        parcel.writeByte((if (isVisible) 1 else 0).toByte())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TripleFlagPair> {
        override fun createFromParcel(parcel: Parcel): TripleFlagPair {
            return TripleFlagPair(parcel)
        }

        override fun newArray(size: Int): Array<TripleFlagPair?> {
            return arrayOfNulls(size)
        }
    }
}
