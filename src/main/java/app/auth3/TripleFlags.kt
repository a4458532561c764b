/*
 * Holds three boolean flags behind the PaymentOption properties and writes them to a Parcel as
 * three single bytes: isEnabled, isAllowed, isVisible. The Parcel constructor reads them in that
 * same order into its three parameters. equals accepts any PaymentOption, not only TripleFlags,
 * and compares the three property values.
 */
package app.auth3

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

/**
 * Parcelable holder of three boolean flags.
 */
class TripleFlags (override val isEnabled : Boolean, private val secondary: Boolean, private val tertiary: Boolean) : PaymentOption {
    /**
     * Each byte other than 0 reads as true.
     */
    constructor(parcel: Parcel) : this(parcel.readByte() != 0.toByte(), parcel.readByte() != 0.toByte(), parcel.readByte() != 0.toByte())

    override fun equals(other: Any?): Boolean {
        return (other is PaymentOption && other.isEnabled == isEnabled && other.isAllowed == isAllowed && other.isVisible == isVisible)
    }
    override fun hashCode(): Int {
        return Objects.hash(isEnabled, isAllowed, isVisible)
    }

    /**
     * Backed by the private secondary and tertiary fields, so writeToParcel writes those
     * parameters through these getters.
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

    companion object CREATOR : Parcelable.Creator<TripleFlags> {
        override fun createFromParcel(parcel: Parcel): TripleFlags {
            return TripleFlags(parcel)
        }

        override fun newArray(size: Int): Array<TripleFlags?> {
            return arrayOfNulls(size)
        }
    }
}
