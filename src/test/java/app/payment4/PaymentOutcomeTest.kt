/*
 * Puts each PaymentOutcome kind into a Bundle, flattens it to a Parcel and reads it back, as
 * happens when a result crosses to the host. TechnicalError must keep its label, which shows in
 * toString. Declined, TimedOut and Cancelled must each come back as their own class.
 */
package app.payment4

import android.os.Bundle
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Result back to the host: an outcome keeps its kind and its error label across the process boundary. */
@RunWith(RobolectricTestRunner::class)
class PaymentOutcomeTest {

    private fun roundTrip(outcome: PaymentOutcome): PaymentOutcome? {
        val parcel = Parcel.obtain()
        try {
            // Writing through a Bundle, rather than the outcome alone, mirrors how extras are
            // parcelled.
            Bundle().apply { putParcelable("outcome", outcome) }.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            // The loader lets the Bundle find PaymentOutcome classes when it unparcels.
            val bundle = parcel.readBundle(PaymentOutcome::class.java.classLoader)!!
            return bundle.getParcelable("outcome")
        } finally {
            parcel.recycle()
        }
    }

    @Test
    fun technicalErrorKeepsItsLabel() {
        val back = roundTrip(PaymentOutcome.TechnicalError("ReaderDisconnected"))
        assertTrue(back is PaymentOutcome.TechnicalError)
        // toString shows the label in brackets, so this checks that the label survived the trip.
        assertEquals("TechnicalError[ReaderDisconnected]", back.toString())
    }

    @Test
    fun eachOutcomeComesBackAsItsOwnKind() {
        assertTrue(roundTrip(PaymentOutcome.Declined()) is PaymentOutcome.Declined)
        assertTrue(roundTrip(PaymentOutcome.TimedOut()) is PaymentOutcome.TimedOut)
        assertTrue(roundTrip(PaymentOutcome.Cancelled()) is PaymentOutcome.Cancelled)
    }
}
