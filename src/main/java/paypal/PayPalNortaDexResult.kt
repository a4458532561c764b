/*
 * Defines three parcelable outcomes: Failed wraps a QrcRefundFailureReason, Completed wraps a
 * PayPalResult, and Canceled carries no data.
 */
package paypal

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import pay.qrc.refund.QrcRefundFailureReason

@Parcelize
internal sealed class PayPalNortaDexResult : Parcelable {

    @Parcelize
    class Failed(
        private val error: QrcRefundFailureReason,
    ) : PayPalNortaDexResult() {
        /**
         * This yields "PayPalNortaDexResult#Failed". The error itself is kept out of the text.
         */
        override fun toString(): String = super.toString() + "#Failed"
    }

    @Parcelize
    class Completed(
        private val result: PayPalResult,
    ) : PayPalNortaDexResult() {
        /**
         * Appends to the base text to give "PayPalNortaDexResult#Completed", leaving out the
         * wrapped result.
         */
        override fun toString(): String = super.toString() + "#Completed"
    }

    @Parcelize
    class Canceled : PayPalNortaDexResult() {
        override fun toString(): String = super.toString() + "#Canceled"
    }

    /**
     * Each subclass builds its text on this fixed name, so changing it changes every variant's
     * toString.
     */
    override fun toString(): String = "PayPalNortaDexResult"

    companion object
}
