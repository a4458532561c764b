package app.payment

import android.os.Parcel
import android.os.Parcelable

class TransactionSummary internal constructor(override val timestamp: Long, override val countLong: Long?, override val cardToken: String?, override val transactionId: String?, override val authCode: String?, override val merchantId: String?, override val terminalId: String?, override val batchId: String?, override val pan: String?, override val expiry: String?, override val currency: String?, override val orderId: String?, override val amount: Long, override val attempts: Int, override val statusText: String?, override val resultCode: String?, val count: Int?, override val receipt: String?, override val parentInfo: PaymentReference?): PaymentArguments {
    /**
     * Field order here must match the constructor arguments read in createFromParcel. A new field
     * has to go in the same place in both.
     */
    override fun writeToParcel(parcel: Parcel?, p1: Int) {
        parcel?.writeLong(timestamp)
        // -1 stands for a null countLong, so a stored -1 also reads back as null.
        parcel?.writeLong(countLong ?: -1)
        parcel?.writeString(cardToken)
        parcel?.writeString(transactionId)
        parcel?.writeString(authCode)
        parcel?.writeString(merchantId)
        parcel?.writeString(terminalId)
        parcel?.writeString(batchId)
        parcel?.writeString(pan)
        parcel?.writeString(expiry)
        parcel?.writeString(currency)
        parcel?.writeString(orderId)
        parcel?.writeLong(amount)
        parcel?.writeInt(attempts)
        parcel?.writeString(statusText)
        parcel?.writeString(resultCode)
        // The same -1 marker is used for a null count.
        parcel?.writeInt(count ?: -1)
        parcel?.writeString(receipt)
        // parentInfo is read back with the PaymentArguments class loader.
        parcel?.writeParcelable(parentInfo, p1)
    }

    override fun describeContents(): Int {
        return 0
    }

    class TransactionSummaryCreator: Parcelable.Creator<TransactionSummary> {
        /**
         * A null parcel yields null, just as writeToParcel writes nothing for a null parcel.
         */
        override fun createFromParcel(parcel: Parcel?): TransactionSummary? {
            return parcel?.run {
                TransactionSummary(
                    readLong(),
                    readLong().takeIf { it != -1L },
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readLong(),
                    readInt(),
                    readString(),
                    readString(),
                    readInt().takeIf { it != -1 },
                    readString(),
                    readParcelable(PaymentArguments::class.java.classLoader)
                )
            }
        }

        override fun newArray(p0: Int): Array<TransactionSummary?> {
            return arrayOfNulls(p0)
        }
    }

    companion object {
        @JvmField
        val CREATOR = TransactionSummaryCreator()
    }
}
