package payments.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A QR-code payment as the service reports it: its id, the wallet that paid (type), its status,
 * the amount paid and what of it has been refunded, in minor units of currency, the card
 * behind the wallet and the tip when the service names them.
 */
class PaymentResult(
    val id: String,
    val type: String,
    val status: String,
    val paymentAmount: Long,
    val refundedAmount: Long,
    val currency: String,
    val cardDetails: CardDetails? = null,
    val tip: Tip? = null,
) : Parcelable {
    /** The tip included in the amount paid, in minor units. */
    class Tip(val amount: Long)

    /** The card the buyer's wallet paid with: its last four digits. */
    class CardDetails(val lastFour: String)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(type)
        dest.writeString(status)
        dest.writeLong(paymentAmount)
        dest.writeLong(refundedAmount)
        dest.writeString(currency)
        dest.writeString(cardDetails?.lastFour)
        dest.writeValue(tip?.amount)
    }

    override fun toString() = "PaymentResult($id, $type, $status, $paymentAmount $currency, refunded $refundedAmount)"

    companion object CREATOR : Parcelable.Creator<PaymentResult> {
        override fun createFromParcel(source: Parcel) = PaymentResult(
            source.readString()!!, source.readString()!!, source.readString()!!,
            source.readLong(), source.readLong(), source.readString()!!,
            source.readString()?.let { CardDetails(it) },
            (source.readValue(Long::class.java.classLoader) as Long?)?.let { Tip(it) },
        )

        override fun newArray(size: Int) = arrayOfNulls<PaymentResult>(size)
    }
}
