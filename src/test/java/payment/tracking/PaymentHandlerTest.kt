/*
 * Checks how a payment handler, built from a QR tracker and a payment-details tracker for Venmo,
 * turns connection state transitions into analytics. The analytics object has one destination
 * whose encode records every object it is given and returns null, so the test sees the plain
 * events and the timed operation.
 */
package payment.tracking

import android.content.Context
import app.analytics.Analytics
import app.analytics.AnalyticsEvent
import app.analytics.EventResult
import app.analytics.TimedEvent
import app.connection.ConnectionMachine.ConnectionEvent
import app.connection.ConnectionMachine.ConnectionState
import app.connection.PaymentFailure
import app.core.UserAgentInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import payments.model.PaymentMethod
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PaymentHandlerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val recorded = mutableListOf<Any>()
    private val analytics = Analytics.Builder(context).add(object : Analytics.Destination {
        override fun encode(event: Any): JSONObject? { recorded += event; return null }
        override fun upload(events: List<JSONObject>) = true
    }).build()
    private val userAgentInfo = object : UserAgentInfo {
        override fun getUserAgent() = "test"; override fun getAppVersion() = "1"; override fun getProductName() = "test"
        override fun getSdkVersion() = "1.30.1"; override fun getAppPackage() = "test"
    }

    @Test
    fun aPaymentRefusedAboveTheLimitIsTrackedAsAnAmountEventAndEndsItsTimedPayment() {
        val session = UUID.randomUUID()
        val handler = PaymentHandlerFactory.create(
            PaymentHandler,
            QrTracker.createTracker(session, PaymentMethod.Venmo, userAgentInfo, analytics),
            PaymentDetailsFactory.create(PaymentDetails, PaymentMethod.Venmo, analytics)
        )
        // A failed state for this session whose failure is AboveMaximum with 5000.
        val failed = ConnectionState.FailedState(session, PaymentFailure.AboveMaximum(5000))

        // The start transition into FetchingUrlState produces ViewedInitializingTransaction,
        // carrying the session id.
        handler.onTransition(ConnectionState.InitialState, ConnectionState.FetchingUrlState, ConnectionEvent.StartEvent)
        // Failing produces AmountAboveMaximum and closes the timed QrcPayment operation as a
        // failure.
        handler.onTransition(ConnectionState.FetchingUrlState, failed, ConnectionEvent.CancelEvent)
        handler.onTransition(failed, failed, ConnectionEvent.CancelEvent)   // no change: nothing tracked

        val events = recorded.filterIsInstance<AnalyticsEvent>()
        assertEquals(listOf("ViewedInitializingTransaction", "AmountAboveMaximum"), events.map { it.name })
        // The first event carries the session id as a string, while AmountAboveMaximum is expected
        // without one.
        assertEquals(session.toString(), events[0].data.getString("paymentSessionId"))
        assertFalse(events[1].data.has("paymentSessionId"))
        // single() also asserts that exactly one timed event was recorded; its failure reason is
        // the failure's name, AboveMaximum.
        val timed = recorded.filterIsInstance<TimedEvent>().single()
        assertEquals("QrcPayment", timed.operation.name)
        assertEquals("AboveMaximum", (timed.result as EventResult.Failure).reason)
    }
}
