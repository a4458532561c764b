/*
 * Holds the signed-in user's details and carries them across an Android Parcel. The parcel
 * constructor reads the fields in exactly the order writeToParcel writes them: enums and Address
 * go by name, the locale as a Serializable, the sets as string lists, the merchant settings as a
 * nested Parcelable, and the attribute map as two lists. CREATOR is what the platform calls to
 * rebuild an instance from a parcel.
 */
package app.auth3

import android.os.Parcel
import android.os.Parcelable
import java.util.Locale

/**
 * The signed-in user's details, as read from the user configuration.
 */
data class UserInfoData(
    override val currency: CurrencyCode,
    override val locale: Locale,
    override val firstName: String,
    override val lastName: String,
    override val email: String,
    override val readers: Set<String>,
    override val allowedReaders: Set<String>,
    override val userId: String,
    override val phoneNumber: String,
    override val address: Address,
    override val language: String,
    override val region: Region,
    override val merchant: MerchantSettings,
    override val localeTag: String,
    override val attributes: Map<String, String>
) : UserInfo {

    /**
     * Must stay in step with writeToParcel field by field; a null string anywhere fails at its !!.
     */
    constructor(parcel: Parcel) : this(
        CurrencyCode.valueOf(parcel.readString()!!),
        parcel.readSerializable() as Locale,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.createStringArrayList()!!.toSet(),
        parcel.createStringArrayList()!!.toSet(),
        parcel.readString()!!,
        parcel.readString()!!,
        Address.valueOf(parcel.readString()!!),
        parcel.readString()!!,
        Region.valueOf(parcel.readString()!!),
        parcel.readParcelable<MerchantSettings>(MerchantSettings::class.java.classLoader)!!,
        parcel.readString()!!,
        parcel.createStringArrayList()!!.zip(parcel.createStringArrayList()!!).toMap()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(currency.name)
        writeSerializable(locale)
        writeString(firstName)
        writeString(lastName)
        writeString(email)
        writeStringList(readers.toList())
        writeStringList(allowedReaders.toList())
        writeString(userId)
        writeString(phoneNumber)
        writeString(address.name)
        writeString(language)
        writeString(region.name)
        writeParcelable(merchant, flags)
        writeString(localeTag)
        // Keys and values go out as two lists from the same map, and the constructor zips them
        // back by position, so {a=1, b=2} writes [a, b] then [1, 2] and reads back as a=1, b=2.
        writeStringList(attributes.keys.toList())
        writeStringList(attributes.values.toList())
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<UserInfoData> {
        override fun createFromParcel(parcel: Parcel) = UserInfoData(parcel)

        override fun newArray(size: Int): Array<UserInfoData?> = arrayOfNulls(size)
    }
}
