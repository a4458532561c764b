/*
 * Carries two boolean flags through an Android Parcel as exactly two bytes. writeToParcel writes
 * isEnabled first and secondary second, and the Parcel constructor that CREATOR calls reads them
 * back in that same order. Equality and hashing use both flags, so two instances holding the same
 * pair compare equal.
 */
package app.auth3

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

/**
 * Parcelable holder of two boolean flags.
 *
 * @property isEnabled The primary flag.
 * @property secondary The second flag.
 */
class DualFlagPair (val isEnabled : Boolean, val secondary : Boolean) : Token {
    /**
     * Any non-zero byte reads as true, so only 0 means false.
     */
    constructor(parcel: Parcel) : this(parcel.readByte() != 0.toByte(), parcel.readByte() != 0.toByte())

    override fun equals(other: Any?): Boolean {
        return other is DualFlagPair && other.isEnabled == isEnabled && other.secondary == secondary
    }
    override fun hashCode(): Int {
        return Objects.hash(isEnabled, secondary)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte((if (isEnabled) 1 else 0).toByte())
        parcel.writeByte((if (secondary) 1 else 0).toByte())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DualFlagPair> {
        override fun createFromParcel(parcel: Parcel): DualFlagPair {
            return DualFlagPair(parcel)
        }

        override fun newArray(size: Int): Array<DualFlagPair?> {
            return arrayOfNulls(size)
        }
    }

}
