package app.auth3

import android.os.Parcelable
import java.util.Locale

interface UserInfo : Parcelable {
    val currency: CurrencyCode
    val locale: Locale
    val firstName: String
    val lastName: String
    val email: String
    val readers: Set<String>
    val allowedReaders: Set<String>
    val userId: String
    val phoneNumber: String
    val address: Address
    val language: String
    val region: Region
    val merchant: MerchantSettings

    /**
     * A '_'-separated tag such as "en_US", which toLocale() splits into language and country.
     */
    val localeTag: String

    val attributes: Map<String, String>

    /** The profile picture URL ("[size]" stands for l, m or s); the user configuration carries none. */
    val profilePicture: String? get() = null
}
