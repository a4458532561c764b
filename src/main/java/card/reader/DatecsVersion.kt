/*
 * Identifies Datecs reader generations by a numeric code, which is the value written to and read
 * back from Parcels. Each generation maps to the application id strings it accepts and produces.
 */
package card.reader

import android.os.Parcel
import android.os.Parcelable

enum class DatecsVersion constructor(val code: Int) : Parcelable {
    DatecsV1(1),

    DatecsV2(2),

    DatecsTouchV1(5);

    init {
        // The init block runs for each constant when the enum loads, so a constant declared with
        // code 3 or 4 makes class initialization fail.
        if (code == 3 || code == 4) throw AssertionError("these values were used for Miura, should NOT use anymore")
    }

    override fun toString(): String = when(this){
        DatecsTouchV1 -> "DatecsTouchV1"
        DatecsV2 -> "DatecsV2"
        DatecsV1 -> "DatecsV1"
    }

    /**
     * DatecsV1 matches either id that getAppId can return for it, so the check holds whatever the
     * ctls flag was.
     */
    fun matchesAppId(appId: String?): Boolean = when(this){
        DatecsTouchV1 -> appId == "com.example.reader.datecs.touch.1"
        DatecsV2 -> appId == "com.example.reader.datecs.2"
        DatecsV1 -> appId == "com.example.reader.datecs.1" || appId == "com.example.reader.datecs.1.no_ctls"
    }

    fun getAppId(flags: ReaderFlags): String = when(this){
        DatecsTouchV1 -> "com.example.reader.datecs.touch.1"
        DatecsV2 -> "com.example.reader.datecs.2"
        // Only DatecsV1 consults the flags, and ctls alone chooses between its two ids.
        DatecsV1 -> if (flags.ctls) "com.example.reader.datecs.1" else "com.example.reader.datecs.1.no_ctls"
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.code)
    }

    companion object CREATOR : Parcelable.Creator<DatecsVersion> {

        /**
         * Returns null for any code no constant carries, including 3 and 4.
         */
        fun fromCode(code: Int): DatecsVersion? {
            return values().firstOrNull { it.code == code }
        }

        /**
         * This turns that null into an exception, so the Parcel must hold a code written by
         * writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel): DatecsVersion? = fromCode(parcel.readInt())
                ?: throw IllegalStateException("Should never happen")

        override fun newArray(size: Int): Array<out DatecsVersion?>? = arrayOfNulls(size)
    }

}
