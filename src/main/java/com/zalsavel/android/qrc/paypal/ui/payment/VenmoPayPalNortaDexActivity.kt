/*
 * Venmo payment activity whose only change is how results are built. Cancels by buyer or merchant,
 * and empty results, become CanceledResult. Other failures become FailedResult. Receipts become
 * CompletedResult, using referenceId or an empty string.
 */
package com.zalsavel.android.qrc.paypal.ui.payment

import android.os.Parcelable
import app.connection.PaymentFailure
import nortadex.PaymentResult
import nortadex.toFailureCause
import nortadex.toReceiptResult
import com.zalsavel.android.qrc.venmo.ui.payment.VenmoNortaDexActivity
import payments.model.PaymentResult as Receipt

internal class VenmoPayPalNortaDexActivity : VenmoNortaDexActivity() {

    override fun createFailedResult(failure: PaymentFailure): Parcelable = when (failure) {
        PaymentFailure.CancelledByBuyer, PaymentFailure.CancelledByMerchant -> PaymentResult.CanceledResult()
        else -> PaymentResult.FailedResult(failure.toFailureCause())
    }

    override fun createEmptyResult(): Parcelable = PaymentResult.CanceledResult()

    override fun createReceiptResult(entry: Receipt): Parcelable =
        PaymentResult.CompletedResult(
            entry.toReceiptResult(referenceId ?: "")
        )
}
