/*
 * Models the outcome of a payment as three Parcelable kinds: completed, failed and canceled.
 * CompletedResult hands its parcel format to PaymentCompletion and FailedResult nests a
 * PaymentFailureReason, while CanceledResult writes only an int marker. Each result renders as a
 * fixed base label plus "#" and its kind.
 */
package nortadex

import android.os.Parcel
import android.os.Parcelable

/**
 * [PaymentResult] is a class that provides a standardized representation of the different results of a _Payment Code_.
 *
 * A result is always possible to be rendered as a String, through the common implementation of `toString()`.
 *
 */
sealed class PaymentResult : Parcelable {
    companion object

    class CompletedResult(private val result: PaymentCompletion) : PaymentResult() {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Passes flags as 0 instead of the incoming flags; the read side goes through
            // PaymentCompletion.CREATOR, so both sides depend on that class's own format.
            result.writeToParcel(dest, 0)
        }

        override fun toString(): String = super.toString() + "#Completed"

        companion object {
            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<CompletedResult> = CompletedResultCreator()
        }

        class CompletedResultCreator : Parcelable.Creator<CompletedResult> {

            override fun createFromParcel(parcel: Parcel?): CompletedResult {
                val result = PaymentCompletion.CREATOR.createFromParcel(parcel)
                return CompletedResult(result)
            }

            override fun newArray(size: Int): Array<out CompletedResult?>? = arrayOfNulls(size)

        }
    }

    /**
     * The cause may be null and is parceled as such.
     */
    class FailedResult(private val cause: PaymentFailureReason?) : PaymentResult() {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // writeParcelable records the cause's concrete class name ahead of its data, so the
            // read side can pick that subclass's CREATOR; a null cause is written as null.
            dest.writeParcelable(cause, flags)
        }

        override fun toString(): String = super.toString() + "#Failed"

        companion object {

            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<FailedResult> = FailedResultCreator()
        }

        class FailedResultCreator : Parcelable.Creator<FailedResult> {

            override fun createFromParcel(parcel: Parcel?): FailedResult {
                // Uses FailedResult's class loader to resolve the recorded subclass, whose CREATOR
                // must be a static field; a null cause written earlier comes back as null.
                val cause = parcel!!.readParcelable<PaymentFailureReason>(FailedResult::class.java.classLoader)
                return FailedResult(cause)
            }

            override fun newArray(size: Int): Array<out FailedResult?> = arrayOfNulls(size)

        }

    }

    class CanceledResult : PaymentResult() {

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        override fun toString(): String = super.toString() + "#Canceled"

        companion object {

            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<CanceledResult> = CanceledResultCreator()
        }

        class CanceledResultCreator : Parcelable.Creator<CanceledResult> {

            /**
             * A marker of 0 yields null, and any non-zero value yields a new CanceledResult.
             */
            override fun createFromParcel(parcel: Parcel?): CanceledResult? = if (parcel!!.readInt() != 0) {
                CanceledResult()
            } else {
                null
            }

            override fun newArray(size: Int): Array<out CanceledResult?> = arrayOfNulls(size)

        }

    }

    /**
     * [PaymentResult.toString] shows information about current result type, rather than the current object value.
     *
     */
    override fun toString(): String {
        // Subclasses append "#Completed", "#Failed" or "#Canceled" to this label.
        return "PayPalNortaDexResult"
    }

}
