/*
 * Enumerates device colors by an explicit integer code, and that code rather than the ordinal is
 * what gets parcelled.
 */
package card.reader

import android.os.Parcel
import android.os.Parcelable

enum class DeviceColor(val code: Int) : Parcelable {
    Unknown(0),
    White(1),
    Black(2),
    Ocean(3);

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.code)
    }

    companion object CREATOR : Parcelable.Creator<DeviceColor> {

        /**
         * An unknown code throws here instead of returning null, so createFromParcel never yields
         * null.
         */
        fun fromCode(color: Int): DeviceColor {
            return values().firstOrNull { it.code == color } ?: throw RuntimeException("Unknown ordinal $color")
        }

        override fun createFromParcel(parcel: Parcel): DeviceColor? = fromCode(parcel.readInt())
        override fun newArray(size: Int): Array<out DeviceColor?>? = arrayOfNulls(size)
    }
}
