/*
 * Pairs an enabled flag with an allowed flag, implements Flag through isAllowed, and packs both
 * into a Parcel as two bytes.
 */
package app.auth3

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

class ToggleState(
    val isEnabled: Boolean,
    override val isAllowed: Boolean
) : Flag, Parcelable {

    /**
     * Equality and hashing both use the two flags, so there are exactly four distinct values.
     */
    override fun equals(other: Any?): Boolean {
        return other is ToggleState && other.isEnabled == isEnabled && other.isAllowed == isAllowed
    }

    override fun hashCode(): Int {
        return Objects.hash(isEnabled, isAllowed)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * isEnabled is written first and isAllowed second; the creator reads them in that order and
     * treats any nonzero byte as true.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeByte((if (isEnabled) 1 else 0).toByte())
        writeByte((if (isAllowed) 1 else 0).toByte())
    }

    companion object {
        @JvmField
        val CREATOR = ToggleStateCreator()
    }

    class ToggleStateCreator : Parcelable.Creator<ToggleState> {
        override fun createFromParcel(parcel: Parcel) = ToggleState(
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte()
        )

        override fun newArray(size: Int): Array<ToggleState?> {
            return arrayOfNulls(size)
        }
    }
}
