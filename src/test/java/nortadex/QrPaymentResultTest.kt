/*
 * Round-trips QR payment results through an Android Parcel under Robolectric. A CompletedResult
 * wraps a receipt that toReceiptResult ties to a reference, and a FailedResult wraps a cause from
 * PaymentFailure.toFailureCause. The parcel a result writes is also read back as its inner
 * PaymentCompletion or PaymentFailureReason, so the result's parcel form and its payload's have to
 * match.
 */
package nortadex

import android.os.Parcel
import app.connection.PaymentFailure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import payments.model.PaymentResult as Receipt

/** The result the QR-code payment screen hands the host, as it travels in the result intent. */
@RunWith(RobolectricTestRunner::class)
class QrPaymentResultTest {

    /**
     * setDataPosition(0) rewinds before reading, since writing leaves the position at the end;
     * recycle in finally returns the parcel even when read throws.
     */
    private fun <T> roundTrip(write: (Parcel) -> Unit, read: (Parcel) -> T): T {
        val parcel = Parcel.obtain()
        try {
            write(parcel)
            parcel.setDataPosition(0)
            return read(parcel)
        } finally {
            parcel.recycle()
        }
    }

    @Test
    fun completedPaymentKeepsReceiptAndReferenceThroughTheParcel() {
        // Receipt is the payments model's PaymentResult under an alias, apart from this package's
        // PaymentResult.
        val receipt = Receipt("pay-1", "PAYPAL", "COMPLETED", 1250, 0, "USD", Receipt.CardDetails("1234"), Receipt.Tip(50))
        val completed = PaymentResult.CompletedResult(receipt.toReceiptResult("order-1"))

        val read = roundTrip({ completed.writeToParcel(it, 0) }, { PaymentResult.CompletedResult.CREATOR.createFromParcel(it) })

        // toString names only the kind of result, not the receipt.
        assertEquals("PayPalNortaDexResult#Completed", read.toString())
        val completion = roundTrip({ read.writeToParcel(it, 0) }, { PaymentCompletion.CREATOR.createFromParcel(it) })
        assertEquals("order-1", completion.referenceId)
        assertEquals(1250L, completion.receipt.paymentAmount)
        assertEquals("1234", completion.receipt.cardDetails?.lastFour)
        assertEquals(50L, completion.receipt.tip?.amount)
    }

    @Test
    fun failureReasonSurvivesTheParcelWithItsKind() {
        val failed = PaymentResult.FailedResult(PaymentFailure.AboveMaximum(5000).toFailureCause())

        val read = roundTrip({ failed.writeToParcel(it, 0) }, { PaymentResult.FailedResult.CREATOR.createFromParcel(it) })

        assertEquals("PayPalNortaDexResult#Failed", read.toString())
        val cause = roundTrip({ failed.writeToParcel(it, 0) },
            { it.readParcelable<PaymentFailureReason>(PaymentFailureReason::class.java.classLoader) })
        assertTrue(cause is PaymentFailureReason.AboveMaximumReason)
        // NotAuthenticated maps to the technical-error reason, while Timeout has a reason of its
        // own.
        assertTrue(PaymentFailure.NotAuthenticated.toFailureCause() is PaymentFailureReason.TechnicalErrorReason)
        assertTrue(PaymentFailure.Timeout.toFailureCause() is PaymentFailureReason.TimeoutReason)
    }
}
