/*
 * Defines the internal Parcelable outcomes that PaymentActivity puts in its result intent.
 * DismissResult and EmptyResult carry no data. Each writes the marker int 1, and its CREATOR
 * rebuilds an instance only when that int is non-zero. ReceiptResult carries a payments receipt.
 */
package app.feedback.ui

import android.os.Parcel
import android.os.Parcelable
import payments.model.PaymentResult as Receipt

internal sealed class PaymentResult : Parcelable {

    companion object;

    class DismissResult : PaymentResult() {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The marker exists so that createFromParcel has something to read. Reading 1 gives a
            // new instance, and reading 0 gives null.
            dest.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<DismissResult> {
            override fun createFromParcel(parcel: Parcel): DismissResult? {
                return if (parcel.readInt() != 0) {
                    DismissResult()
                } else null
            }

            override fun newArray(len: Int): Array<DismissResult?> {
                return arrayOfNulls(len)
            }
        }

    }

    class EmptyResult : PaymentResult() {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        companion object CREATOR : Parcelable.Creator<EmptyResult> {
            override fun createFromParcel(parcel: Parcel): EmptyResult? {
                // This works the same way as DismissResult: a non-zero marker gives a new
                // EmptyResult, and 0 gives null.
                return if (parcel.readInt() != 0) {
                    EmptyResult()
                } else null
            }

            override fun newArray(len: Int): Array<EmptyResult?> {
                return arrayOfNulls(len)
            }
        }

    }

    class ReceiptResult(
            private val receipt: Receipt
    ) : app.feedback.ui.PaymentResult() {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // writeParcelable also stores the receipt's class name, which readParcelable needs
            // together with the class loader.
            dest.writeParcelable(receipt, flags)
        }

        companion object CREATOR : Parcelable.Creator<app.feedback.ui.PaymentResult.ReceiptResult> {
            override fun createFromParcel(parcel: Parcel): ReceiptResult {
                // The !! throws NullPointerException if the parcel held a null receipt.
                return ReceiptResult(parcel.readParcelable<Receipt>(
                        app.feedback.ui.PaymentResult.ReceiptResult::class.java.classLoader)!!)
            }

            override fun newArray(len: Int): Array<app.feedback.ui.PaymentResult.ReceiptResult?> {
                return arrayOfNulls(len)
            }
        }

    }
}
