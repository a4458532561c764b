/*
 * Holds the card, terminal and amount details of a payment and moves them through an Android
 * Parcel. writeToParcel and TransactionSummaryCreator must keep the same field order, because the
 * creator reads values by position into the constructor; a field added on one side only shifts
 * every later read. Nullable Long and Int fields use -1 as the null marker, and the nested
 * PaymentReference is written as its own Parcelable.
 */
package app.payment

import android.os.Parcel
import android.os.Parcelable

class TransactionSummary internal constructor(override val timestamp: Long, override val gratuityAmount: Long?, override val cardLast4Digits: String, override val cardBrand: String, override val appId: String, override val appName: String, override val cardHolderName: String, override val emailAddress: String?, override val terminalFirmware: String, override val updatedToLatestFirmware: String, override val lastTransactionNumber: String, override val transactionNumber: String, override val productAmount: Long, override val terminalNumber: Int, override val terminalModel: String, override val currencyCode: String, val count: Int?, override val authorizationCode: String, override val reference: PaymentReference): PaymentFlow.PaymentArguments {
    /**
     * With a null parcel nothing is written.
     */
    override fun writeToParcel(parcel: Parcel?, p1: Int) {
        parcel?.writeLong(timestamp)
        // -1 stands for a null gratuityAmount, so a stored -1 also reads back as null.
        parcel?.writeLong(gratuityAmount ?: -1)
        parcel?.writeString(cardLast4Digits)
        parcel?.writeString(cardBrand)
        parcel?.writeString(appId)
        parcel?.writeString(appName)
        parcel?.writeString(cardHolderName)
        parcel?.writeString(emailAddress)
        parcel?.writeString(terminalFirmware)
        parcel?.writeString(updatedToLatestFirmware)
        parcel?.writeString(lastTransactionNumber)
        parcel?.writeString(transactionNumber)
        parcel?.writeLong(productAmount)
        parcel?.writeInt(terminalNumber)
        parcel?.writeString(terminalModel)
        parcel?.writeString(currencyCode)
        // count follows the same -1 rule, so both null and a real count of -1 read back as null.
        parcel?.writeInt(count ?: -1)
        parcel?.writeString(authorizationCode)
        // reference is read back with the PaymentArguments class loader.
        parcel?.writeParcelable(reference, p1)
    }

    override fun describeContents(): Int {
        return 0
    }

    class TransactionSummaryCreator: Parcelable.Creator<TransactionSummary> {
        override fun createFromParcel(parcel: Parcel?): TransactionSummary? {
            // Each !! read throws NullPointerException if that slot held null, so emailAddress is
            // the only string field that may be null here.
            return parcel?.run {
                TransactionSummary(
                    readLong(),
                    readLong().takeIf { it != -1L },
                    readString()!!,
                    readString()!!,
                    readString()!!,
                    readString()!!,
                    readString()!!,
                    readString(),
                    readString()!!,
                    readString()!!,
                    readString()!!,
                    readString()!!,
                    readLong(),
                    readInt(),
                    readString()!!,
                    readString()!!,
                    readInt().takeIf { it != -1 },
                    readString()!!,
                    readParcelable(PaymentFlow.PaymentArguments::class.java.classLoader)!!
                )
            }
        }

        /**
         * Used by the parcel framework to build arrays; every entry starts as null.
         */
        override fun newArray(p0: Int): Array<TransactionSummary?> {
            return arrayOfNulls(p0)
        }
    }

    companion object {
        /**
         * JvmField makes CREATOR a static field, which the Android parcel framework looks up by
         * name.
         */
        @JvmField
        val CREATOR = TransactionSummaryCreator()
    }
}
