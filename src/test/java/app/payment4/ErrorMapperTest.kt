/*
 * Checks what ErrorMapper.mapError returns for payment errors. A network error maps to a selection
 * whose parcelled outcome is TimedOut, and an amount above the maximum maps to Declined. A user
 * cancel maps to NoneSelection. outcomeOf writes the selection to a Parcel and reads back the
 * first parcelable in it.
 */
package app.payment4

import android.os.Parcel
import app.payment.PaymentError
import card.reader.PaymentRequestFactory
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Currency

/** Result back to the host: the payment's error becomes the outcome the card payment screen returns. */
@RunWith(RobolectricTestRunner::class)
class ErrorMapperTest {

    /**
     * Every text lookup returns the same string; only the kind of each error matters here.
     */
    private val texts = object : PaymentRequestFactory {
        override fun getString(category: PaymentRequestFactory.ResourceCategory, resId: Int, vararg args: Any) = "text"
        override fun getStringByKey(category: PaymentRequestFactory.ResourceCategory, key: String, vararg args: Any) = "text"
    }

    /** The outcome a DeviceSelection carries, read back the way the host's intent carries it. */
    private fun outcomeOf(selection: ReaderSelection): Any? {
        val parcel = Parcel.obtain()
        try {
            selection.writeToParcel(parcel, 0)
            // Rewinds the parcel so reading starts at the data just written.
            parcel.setDataPosition(0)
            // readParcelable with only a ClassLoader is deprecated on newer APIs; the loader lets
            // the PaymentOutcome classes be found.
            @Suppress("DEPRECATION")
            return parcel.readParcelable(PaymentOutcome::class.java.classLoader)
        } finally {
            // Returns the parcel to the pool even when writing or reading throws.
            parcel.recycle()
        }
    }

    @Test
    fun aNetworkFailureReachesTheHostAsTimedOutAndAnAmountAboveTheLimitAsDeclined() {
        assertTrue(outcomeOf(ErrorMapper.mapError(PaymentError.NetworkError(texts))) is PaymentOutcome.TimedOut)
        val above = PaymentError.AboveMaximumError("1", "above", 100_000L, Currency.getInstance("EUR"))
        assertTrue(outcomeOf(ErrorMapper.mapError(above)) is PaymentOutcome.Declined)
    }

    @Test
    fun aPaymentTheUserCancelledCarriesNoOutcome() {
        // No parcel round trip here: the result itself must be NoneSelection.
        assertTrue(ErrorMapper.mapError(PaymentError.CanceledByUserError(texts)) is ReaderSelection.NoneSelection)
    }
}
