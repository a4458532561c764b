package payment.tracking

import app.analytics.Analytics
import app.analytics.AnalyticsEvent
import app.connection.PaymentFailure
import app.core.UserAgentInfo
import callbacks.RefundError
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import payments.model.PaymentMethod

/** The QR-code payment and refund trackers: which events they send to analytics, and when. */
@RunWith(RobolectricTestRunner::class)
class QrTrackerTest {
    private val events = mutableListOf<AnalyticsEvent>()
    private val analytics = Analytics.Builder(RuntimeEnvironment.getApplication()).add(object : Analytics.Destination {
        override fun encode(event: Any): JSONObject? {
            if (event is AnalyticsEvent) events += event
            return null
        }

        override fun upload(events: List<JSONObject>) = true
    }).build()
    private val sdk = object : UserAgentInfo {
        override fun getUserAgent() = "test"
        override fun getAppVersion() = "1"
        override fun getProductName() = "sdk"
        override fun getSdkVersion() = "9.9"
        override fun getAppPackage() = "app.payments"
    }
    private val session = UUID.randomUUID()

    @Test
    fun aPaymentsStepsAreSentUnderItsMethodAndSessionTheQrCodeViewedOnce() {
        val tracker = QrTracker.createTracker(session, PaymentMethod.Venmo, sdk, analytics)
        // The QR code is viewed twice, but the expected list has ViewedQRCode once: only the first
        // call sends it.
        tracker.trackQrCodeViewed()
        tracker.trackQrCodeViewed()
        // The payment type is sent upper-cased, and a null type is sent as N/A.
        tracker.trackPaymentInfo("card")
        tracker.trackPaymentInfo(null)
        tracker.trackAmountAboveMaximum()
        // A BelowMinimum failure is sent as ViewedClientError.
        tracker.trackFailure(PaymentFailure.BelowMinimum(100))

        assertEquals(listOf("ViewedQRCode", "ViewedPaymentInfo", "ViewedPaymentInfo", "AmountAboveMaximum", "ViewedClientError"), events.map { it.name })
        assertEquals(listOf("CARD", "N/A"), events.filter { it.name == "ViewedPaymentInfo" }.map { it.data.getString("type") })
        events.first().let {
            // The first Venmo event has category APM, and VenmoQRC as both feature and source.
            assertEquals(listOf("APM", "VenmoQRC", "VenmoQRC"), listOf(it.category, it.feature, it.source))
            assertEquals(session.toString(), it.data.getString("paymentSessionId"))
            assertEquals("9.9", it.data.getString("sdkVersion"))
        }
        // AmountAboveMaximum is the one event here checked to carry no session id.
        assertFalse(events.single { it.name == "AmountAboveMaximum" }.data.has("paymentSessionId"))
    }

    @Test
    fun aRefundsOutcomeIsSentAsDeniedFailedPendingOrCancelled() {
        val tracker = RefundRequestBuilder.createRefundRequest(session, PaymentMethod.PayPal, sdk, analytics)
        // Each of the four refund errors maps to one event, in order: amount exceeded to
        // RefundDenied, unknown to RefundFailed, pending to RefundPending and cancelled to
        // RefundCancelled.
        listOf(RefundError.RefundAmountExceededResult(), RefundError.UnknownRefundResult(), RefundError.PendingRefundResult(),
            RefundError.CancelledRefundError()).forEach { tracker.dispatchRefundEvent(it) }

        assertEquals(listOf("RefundDenied", "RefundFailed", "RefundPending", "RefundCancelled"), events.map { it.name })
        // The PayPal refund events use feature PayPalQRCRefund and source PaypalQRC, spelled
        // exactly as asserted.
        assertEquals(listOf("PayPalQRCRefund", "PaypalQRC"), events.first().let { listOf(it.feature, it.source) })
    }
}
