/*
 * A parcelable record of a finished refund as read back from the backend: its id, its timestamp, a
 * required reference, and an optional code and message. The parcel constructor must read the
 * fields in the same order that writeToParcel writes them.
 */
package app.refund2

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

class RefundEntry(
    val id: Long,
    val timestamp: Long,
    val reference: String,
    val code: String?,
    val message: String?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString() ?: throw IllegalArgumentException("Broken parcel"),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(timestamp)
        parcel.writeString(reference)
        parcel.writeString(code)
        parcel.writeString(message)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RefundEntry> {
        /**
         * A null parcel gives a null entry rather than an exception.
         */
        override fun createFromParcel(parcel: Parcel?): RefundEntry? {
            if (parcel == null) {
                return null
            }
            return RefundEntry(parcel)
        }

        override fun newArray(size: Int): Array<RefundEntry?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Makes a random entry with id and timestamp each in 0..999, a random UUID reference, and no
     * code or message.
     */
    internal constructor() : this(
        (Math.random() * 1000).toLong(),
        (Math.random() * 1000).toLong(),
        UUID.randomUUID().toString(),
        null,
        null
    )
}
