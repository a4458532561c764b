/*
 * Describes one refund to be performed: its own UUID, an amount carried in timestamp, the payment
 * being refunded, and that payment's transaction reference. It can be sent between Android
 * components as a Parcelable. A Builder assembles it and draws a fresh id each time.
 */
package app.refund2

import android.os.Parcel
import android.os.Parcelable
import app.payment.PaymentReference
import java.util.UUID

class RefundRequest(
    val id: UUID,
    val timestamp: Long,
    val payment: FeedbackViewModel,
    val transactionRef: PaymentReference
) : Parcelable {
    /**
     * Reads in write order: id as a string, then timestamp, payment and reference. A missing id,
     * payment or reference throws IllegalArgumentException. A malformed id string also throws,
     * from UUID.fromString.
     */
    constructor(parcel: Parcel) : this(
        UUID.fromString(parcel.readString() ?: throw IllegalArgumentException("Broken parcel")),
        parcel.readLong(),
        parcel.readParcelable(FeedbackViewModel::class.java.classLoader) ?: throw IllegalArgumentException(
            "Broken parcel"
        ),
        parcel.readParcelable(PaymentReference::class.java.classLoader) ?: throw IllegalArgumentException(
            "Broken parcel"
        )
    )

    /**
     * The UUID is written as its string form so that the parcel constructor can parse it back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id.toString())
        parcel.writeLong(timestamp)
        parcel.writeParcelable(payment, flags)
        parcel.writeParcelable(transactionRef, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RefundRequest> {
        /**
         * A null parcel gives a null request rather than an exception.
         */
        override fun createFromParcel(parcel: Parcel?): RefundRequest? {
            if (parcel == null) {
                return null
            }
            return RefundRequest(parcel)
        }

        override fun newArray(size: Int): Array<RefundRequest?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The payment is fixed when the Builder is created. Both setters return the Builder, so calls
     * can be chained before build.
     */
    class Builder(private val payment: FeedbackViewModel) {
        private var timestamp: Long? = null
        private var transactionRef: PaymentReference? = null

        fun setTimestamp(timestamp: Long) = apply {
            this.timestamp = timestamp
        }

        fun setTransactionRef(transactionRef: PaymentReference) = apply {
            this.transactionRef = transactionRef
        }

        /**
         * Every build draws a new random id, so two builds give two distinct refunds. The amount
         * (timestamp) falls back to the payment's amount; transactionRef is required.
         */
        fun build(): RefundRequest {
            return RefundRequest(
                UUID.randomUUID(),
                timestamp ?: payment.amount(),
                payment,
                transactionRef ?: throw IllegalArgumentException("Transaction reference must be specified")
            )
        }
    }
}
