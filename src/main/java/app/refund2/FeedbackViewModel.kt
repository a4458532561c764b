package app.refund2

import android.os.Parcel
import android.os.Parcelable
import java.util.Currency
import java.util.Date

/**
 * An earlier card payment that a refund is made against: the backend's card payment uuid, the
 * amount paid (minor units) in its currency, when it was paid, and the card it was paid with.
 */
class FeedbackViewModel(
    val uuid: String,
    private val paidAmount: Long,
    private val paidCurrency: Currency,
    val timestamp: Long,
    private val brand: String,
    private val last4: String?
) : Parcelable {

    fun amount(): Long = paidAmount

    fun currency(): Currency = paidCurrency

    fun date(): Date = Date(timestamp)

    fun cardBrand(): String = brand

    fun cardLast4(): String? = last4

    /** A payment made with a card, known by its card digits. */
    fun isCardPayment(): Boolean = last4 != null

    constructor(parcel: Parcel) : this(
        parcel.readString() ?: throw IllegalArgumentException("Broken parcel"),
        parcel.readLong(),
        Currency.getInstance(parcel.readString() ?: throw IllegalArgumentException("Broken parcel")),
        parcel.readLong(),
        parcel.readString() ?: throw IllegalArgumentException("Broken parcel"),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uuid)
        parcel.writeLong(paidAmount)
        parcel.writeString(paidCurrency.currencyCode)
        parcel.writeLong(timestamp)
        parcel.writeString(brand)
        parcel.writeString(last4)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<FeedbackViewModel> {
        override fun createFromParcel(parcel: Parcel) = FeedbackViewModel(parcel)

        override fun newArray(size: Int): Array<FeedbackViewModel?> = arrayOfNulls(size)
    }
}
