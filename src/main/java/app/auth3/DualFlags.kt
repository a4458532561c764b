/*
 * Holds two boolean flags that travel through an Android Parcel as two single bytes. writeToParcel
 * writes isEnabled then secondary, and CREATOR rebuilds an instance through the Parcel
 * constructor, which reads them back in that order. An instance is equal only to another DualFlags
 * with the same two values.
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
class DualFlags (val isEnabled : Boolean, val secondary : Boolean) : ParcelBase {
    constructor(parcel: Parcel) : this(parcel.readByte() != 0.toByte(), parcel.readByte() != 0.toByte())

    override fun equals(other: Any?): Boolean {
        return (other is DualFlags && other.isEnabled == isEnabled && other.secondary == secondary)
    }
    override fun hashCode(): Int {
        return Objects.hash(isEnabled, secondary)
    }

    /**
     * A change to this write order needs the same change in the Parcel constructor, or the flags
     * come back swapped.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte((if (isEnabled) 1 else 0).toByte())
        parcel.writeByte((if (secondary) 1 else 0).toByte())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DualFlags> {
        override fun createFromParcel(parcel: Parcel): DualFlags {
            return DualFlags(parcel)
        }

        override fun newArray(size: Int): Array<DualFlags?> {
            return arrayOfNulls(size)
        }
    }

}
