/*
 * Holds a merchant's account and terminal settings as one immutable value that can cross Android
 * component boundaries as a Parcelable. writeToParcel flattens each property into the parcel in a
 * fixed sequence, and SettingsCreator.createFromParcel rebuilds the object by reading that same
 * sequence back. The two must stay in lockstep: adding, removing or reordering a property in one
 * but not the other shifts every later read. Booleans travel as single bytes, lookups as a name or
 * id, decimals as text and nested settings as Parcelables.
 */
package app.auth3

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal
import java.util.Objects

/**
 * Every property is a read-only val, so an instance never changes after construction; nullable
 * properties are written and restored as null.
 */
class MerchantSettings(
    val userId: String?,
    val organizationName: String?,
    val organizationNumber: String?,
    val live: Boolean,
    val timeZoneId: Region,
    val cashDenominators: List<Long>,
    val currency: CurrencyCode,
    val pinRequired: Boolean,
    val testing: Boolean,
    val demo: Boolean,
    val phoneNumber: String?,
    val language: String?,
    val offlineMode: Boolean,
    val amountLimit: BigDecimal?,
    val allowedVATPercentages: List<BigDecimal>,
    val availableTaxCodes: List<Credentials>,
    val reference: String?,
    val appVersion: String?,
    val lastUpdated: Long,
    val maxTerminals: Int,
    val terminalLocaleString: String,
    val countryId: Address,
    val betaFeatures: Set<String>,
    val features: Set<String>,
    val paymentConfig: ProfileTokens?,
    val merchant: SettingsBundle2?,
    val userUUID: String,
    val organizationUUID: String,
    val alwaysOnline: Boolean,
    val autoPay: Boolean,
    val paymentUnlocked: Boolean,
    val enabledPaymentTypes: List<PaymentType>,
    val contactless: Boolean,
    val email: String?,
    val attributes: Map<String, String>?,
    val paymentSource: PaymentSource?,
    val deviceMode: DeviceMode?
) : Parcelable {

    /**
     * Compares property by property rather than by reference, so a copy rebuilt from a parcel
     * equals its source when every compared property survives the round trip.
     */
    override fun equals(other: Any?): Boolean {
        return other is MerchantSettings && other.userId == userId && other.organizationName == organizationName && other.organizationNumber == organizationNumber && other.live == live && other.timeZoneId == timeZoneId && other.cashDenominators == cashDenominators && other.currency == currency && other.pinRequired == pinRequired && other.testing == testing && other.demo == demo && other.phoneNumber == phoneNumber && other.language == language && other.offlineMode == offlineMode && other.amountLimit == amountLimit && other.allowedVATPercentages == allowedVATPercentages && other.availableTaxCodes == availableTaxCodes && other.reference == reference && other.appVersion == appVersion && other.lastUpdated == lastUpdated && other.maxTerminals == maxTerminals && other.terminalLocaleString == terminalLocaleString && other.countryId == countryId && other.betaFeatures == betaFeatures && other.features == features && other.paymentConfig == paymentConfig && other.merchant == merchant && other.userUUID == userUUID && other.organizationUUID == organizationUUID && other.alwaysOnline == alwaysOnline && other.autoPay == autoPay && other.paymentUnlocked == paymentUnlocked && other.enabledPaymentTypes == enabledPaymentTypes && other.contactless == contactless && other.email == email && other.paymentSource == paymentSource && other.deviceMode == deviceMode
    }

    /**
     * Hashes the same properties that equals compares, so equal instances land in the same bucket,
     * as HashMap and HashSet require.
     */
    override fun hashCode(): Int {
        return Objects.hash(userId, organizationName, organizationNumber, live, timeZoneId, cashDenominators, currency, pinRequired, testing, demo, phoneNumber, language, offlineMode, amountLimit, allowedVATPercentages, availableTaxCodes, reference, appVersion, lastUpdated, maxTerminals, terminalLocaleString, countryId, betaFeatures, features, paymentConfig, merchant, userUUID, organizationUUID, alwaysOnline, autoPay, paymentUnlocked, enabledPaymentTypes, contactless, email, paymentSource, deviceMode)
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * A parcel stores no field names, so each write is linked to its read in createFromParcel only
     * by position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(userId)
        writeString(organizationName)
        writeString(organizationNumber)
        // True becomes byte 1 and false becomes 0; the reader treats any nonzero byte as true.
        writeByte((if (live) 1 else 0).toByte())
        // Only the region's id string is stored; reading looks it up in Region.values() and throws
        // NoSuchElementException if no entry has that id.
        writeString(timeZoneId.id)
        writeLongArray(cashDenominators.toLongArray())
        writeString(currency.name)
        writeByte((if (pinRequired) 1 else 0).toByte())
        writeByte((if (testing) 1 else 0).toByte())
        writeByte((if (demo) 1 else 0).toByte())
        writeString(phoneNumber)
        writeString(language)
        writeByte((if (offlineMode) 1 else 0).toByte())
        // Stored as text so that null stays null and the scale is kept: 12.50 is written as
        // "12.50" and reads back with scale 2, which matters because BigDecimal equality compares
        // scale.
        writeString(amountLimit?.toString())
        writeList(allowedVATPercentages)
        writeTypedList(availableTaxCodes)
        writeString(reference)
        writeString(appVersion)
        writeLong(lastUpdated)
        writeInt(maxTerminals)
        writeString(terminalLocaleString)
        writeString(countryId.name)
        writeStringList(betaFeatures.toList())
        writeStringList(features.toList())
        writeParcelable(paymentConfig, flags)
        writeParcelable(merchant, flags)
        writeString(userUUID)
        writeString(organizationUUID)
        writeByte((if (alwaysOnline) 1 else 0).toByte())
        writeByte((if (autoPay) 1 else 0).toByte())
        writeByte((if (paymentUnlocked) 1 else 0).toByte())
        // Written through toString and read back with PaymentType.valueOf, so each type's toString
        // must produce a name that valueOf accepts or reading fails.
        writeStringList(enabledPaymentTypes.map { it.toString() })
        writeByte((if (contactless) 1 else 0).toByte())
        writeString(email)
        // The reader restores this with readHashMap and a safe cast, so a map written as null
        // comes back as null.
        writeMap(attributes)
        writeString(paymentSource?.name)
        writeString(deviceMode?.name)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a public static field, which is where the Android framework
         * looks for a Parcelable's creator.
         */
        @JvmField
        val CREATOR = SettingsCreator()
    }

    class SettingsCreator : Parcelable.Creator<MerchantSettings> {
        /**
         * Reads values in exactly the order writeToParcel wrote them. The long array, both feature
         * lists, terminalLocaleString, userUUID and organizationUUID are unwrapped with !! or an
         * explicit throw, so a parcel missing any of them fails here rather than building a
         * partial object; a missing tax code list reads as empty.
         */
        override fun createFromParcel(parcel: Parcel) = with(parcel) {
            MerchantSettings(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readByte() != 0.toByte(),
                parcel.readString().let { id -> Region.values().first { it.id == id } },
                parcel.createLongArray()!!.toList(),
                parcel.readString().let { name -> CurrencyCode.values().first { it.name == name } },
                parcel.readByte() != 0.toByte(),
                parcel.readByte() != 0.toByte(),
                parcel.readByte() != 0.toByte(),
                parcel.readString(),
                parcel.readString(),
                parcel.readByte() != 0.toByte(),
                parcel.readString()?.let(::BigDecimal),
                mutableListOf<BigDecimal>().apply { readList(this, BigDecimal::class.java.classLoader) },
                createTypedArrayList(Credentials.CREATOR) ?: emptyList(),
                parcel.readString(),
                parcel.readString(),
                parcel.readLong(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString().let { name -> Address.values().first { it.name == name } },
                parcel.createStringArrayList()!!.toSet(),
                parcel.createStringArrayList()!!.toSet(),
                parcel.readParcelable(SettingsLoader::class.java.classLoader) as ProfileTokens?,
                parcel.readParcelable(SettingsBundle::class.java.classLoader) as SettingsBundle2?,
                parcel.readString() ?: throw IllegalArgumentException("Required value was null."),
                parcel.readString()!!,
                parcel.readByte() != 0.toByte(),
                parcel.readByte() != 0.toByte(),
                parcel.readByte() != 0.toByte(),
                // A missing list reads as empty.
                parcel.createStringArrayList()?.map { PaymentType.valueOf(it) } ?: emptyList(),
                parcel.readByte() != 0.toByte(),
                parcel.readString(),
                parcel.readHashMap(ClassLoader.getSystemClassLoader()) as? Map<String, String>,
                parcel.readString()?.let(PaymentSource::valueOf),
                parcel.readString()?.let(DeviceMode::valueOf)
            )
        }

        /**
         * Returns an all-null array of the requested size for the framework to fill.
         */
        override fun newArray(size: Int): Array<MerchantSettings?> {
            return arrayOfNulls(size)
        }
    }
}
