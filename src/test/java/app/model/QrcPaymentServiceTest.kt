/*
 * Exercises the QR-code service client directly against a server whose base URL is given through a
 * system property, covering activation, payments over REST and WebSocket, and refunds.
 * Callback-style calls are turned into blocking ones by await, and value unwraps a Success. pay
 * runs a whole payment: it completes onboarding, creates the payment, opens a socket, subscribes
 * once the socket is ready, has the server scan and pay, and posts to the URL the completed event
 * carries to fetch the payment result.
 */
package app.model

import app.connection.QrcSessionInfo
import app.platform.Logger2
import app.scheduler.Scheduler
import app.state2.StateListener
import callbacks.RefundError
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import java.util.Currency
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import payments.model.Merchant
import payments.model.PaymentMethod
import standin.qrc.QrcServiceStandIn

/**
 * The QR-code service client (REST and WebSocket) against the service stand-in: activation, a
 * PayPal payment through to completed over the socket, a Venmo payment, refunds.
 */
@RunWith(RobolectricTestRunner::class)
class QrcPaymentServiceTest {
    private lateinit var server: QrcServiceStandIn
    private val client = OkHttpClient()
    private val logger = Logger2.create("QrcTest")
    private val merchant = Merchant(37.33, -121.89)
    private val usd = Currency.getInstance("USD")

    @Before
    fun setUp() {
        server = QrcServiceStandIn()
        System.setProperty(QrcServerSetting.PROPERTY, server.baseUrl)
    }

    @After
    fun tearDown() {
        System.clearProperty(QrcServerSetting.PROPERTY)
        server.close()
    }

    /**
     * Each call opens a new session with a random id on the shared OkHttpClient.
     */
    private fun service(method: PaymentMethod) = PaymentService.EMPTY.createSession(method, UUID.randomUUID(), client, logger)

    private fun <T> await(call: ((Result<T, Throwable>) -> Unit) -> Unit): Result<T, Throwable> {
        val queue = LinkedBlockingQueue<Result<T, Throwable>>()
        call { queue.put(it) }
        // Waits up to 10 s for the first callback and fails the test with AssertionError if none
        // comes.
        return queue.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no answer")
    }

    /**
     * A Failure result makes this cast throw ClassCastException.
     */
    private fun <T> value(result: Result<T, Throwable>): T = (result as Success<T>).value

    private fun create(method: PaymentMethod, checkout: TestCheckout): Request =
        value(await<Request> { cb -> service(method).createPayment(checkout, merchant, usd) { cb(it as Result<Request, Throwable>) } })

    private fun pay(method: PaymentMethod, amount: Double): Pair<QrcSessionInfo, payments.model.PaymentResult> {
        server.completeOnboarding(method.toString())
        // Two items at half the amount each add up to the amount: 12.50 gives 2 × 6.25, recorded
        // as 1250 minor units.
        val created = create(method, TestCheckout(listOf(Triple("Coffee", 2L, amount / 2))))
        val session = (created as Request.Data).payload
        val events = LinkedBlockingQueue<QrcClient.ServerEvent>()
        // Guards the subscribe so it is sent on the first ReadyState only, even if the socket
        // reports ready again.
        val subscribed = java.util.concurrent.atomic.AtomicBoolean()
        val socket = QrcActionMapper.createSocket(QrcClient.Defaults, UUID.randomUUID(), client, Scheduler.create("qrc-socket"), logger)
        socket.state.addListener(StateListener { state ->
            if (state is QrcClient.SessionState.ReadyState && subscribed.compareAndSet(false, true)) {
                socket.dispatch(QrcClient.ClientAction.SendAction(QrcClient.SubscribeCommand.SubscribeRequest(session.qrcSessionUuid)))
            }
            // Every event state is queued, so the polls below see the events in the order the
            // server sent them.
            if (state is QrcClient.SessionState.EventState) events.put(state.event)
        }, Scheduler.create("qrc-listener"))
        socket.dispatch(QrcClient.ClientAction.StartAction(session.wssUrl))
        // The server must see the subscription for this session before it is made to scan.
        assertTrue(server.awaitSubscribed(session.sessionId))
        assertTrue(events.poll(5, TimeUnit.SECONDS) is QrcClient.ServerEvent.SubscribedEvent)
        server.scan(session.sessionId)
        assertSame(QrcClient.ServerEvent.ScannedEvent, events.poll(5, TimeUnit.SECONDS))
        server.pay(session.sessionId)
        // Paying yields ProcessedEvent and then CompletedEvent, each taken within 5 s.
        assertSame(QrcClient.ServerEvent.ProcessedEvent, events.poll(5, TimeUnit.SECONDS))
        val completed = events.poll(5, TimeUnit.SECONDS) as QrcClient.ServerEvent.CompletedEvent
        // The completed event's socket field holds the URL posted to for the payment result, and
        // the socket is stopped afterwards.
        val update = value(await<Update> { cb -> service(method).postToUrl(completed.socket) { cb(it as Result<Update, Throwable>) } })
        socket.dispatch(QrcClient.ClientAction.StopAction)
        return session to (update as Update.Value).payload
    }

    @Test
    fun activationWaitsForTheMerchantsSignUp() {
        val accepted = value(await<Stage> { cb -> service(PaymentMethod.PayPal).onboard(merchant) { cb(it as Result<Stage, Throwable>) } })
        // The activation reply is a Stage.Error whose message holds the status URL polled below.
        val statusUrl = (accepted as Stage.Error).message
        // Before the merchant's sign-up the status reads Mode.Delete; after completeOnboarding it
        // reads Mode.Read.
        assertSame(Mode.Delete, value(await<Mode> { cb -> service(PaymentMethod.PayPal).getFromUrl(statusUrl) { cb(it as Result<Mode, Throwable>) } }))
        server.completeOnboarding("PAYPAL")
        assertSame(Mode.Read, value(await<Mode> { cb -> service(PaymentMethod.PayPal).getFromUrl(statusUrl) { cb(it as Result<Mode, Throwable>) } }))
    }

    @Test
    fun payPalPaymentCompletesOverTheSocket() {
        val (session, result) = pay(PaymentMethod.PayPal, 12.50)
        assertEquals(1250L, session.amount)
        assertTrue(session.qrcPayload.contains(session.qrcSessionUuid))
        assertEquals("PAYPAL", result.type)
        assertEquals("COMPLETED", result.status)
        assertEquals(1250L, result.paymentAmount)
        assertEquals("USD", result.currency)
    }

    @Test
    fun venmoPaymentCompletesOverTheSocket() {
        val (_, result) = pay(PaymentMethod.Venmo, 4.0)
        assertEquals("VENMO", result.type)
        assertEquals(400L, result.paymentAmount)
    }

    @Test
    fun refundUpToThePaidAmountThenAboveItIsRefused() {
        val (session, _) = pay(PaymentMethod.PayPal, 10.0)
        // Paying 10.0 makes 1000 minor units; 600 is refunded here, so a further 500 would make
        // 1100, above the paid amount, and is refused.
        val refunded = value(await<Event> { cb -> service(PaymentMethod.PayPal).refundPayment(session.sessionId, 600) { cb(it as Result<Event, Throwable>) } })
        assertEquals(600L, (refunded as Event.Selection).payload.refundedAmount)
        val refused = value(await<Event> { cb -> service(PaymentMethod.PayPal).refundPayment(session.sessionId, 500) { cb(it as Result<Event, Throwable>) } })
        assertTrue((refused as Event.Navigation).destination is RefundError.RefundAmountExceededResult)
        // The refused refund leaves the server's refunded total at 600.
        assertEquals(600L, server.payment(session.sessionId).refunded)
    }

    @Test
    fun paymentIsRefusedBeforeActivationAndWithoutItemDescription() {
        // Before onboarding, creating a payment answers Request.Init.
        assertSame(Request.Init, create(PaymentMethod.PayPal, TestCheckout(listOf(Triple("Tea", 1L, 3.0)))))
        server.completeOnboarding("PAYPAL")
        // Once onboarding is done, a description of only a space counts as missing and is answered
        // with Request.Timeout.
        assertSame(Request.Timeout, create(PaymentMethod.PayPal, TestCheckout(listOf(Triple(" ", 1L, 3.0)))))
    }

    @Test
    fun refundOfAnUnknownPaymentIsExhaustedAndNetworkFailureIsAFailure() {
        val unknown = value(await<Event> { cb -> service(PaymentMethod.PayPal).refundPayment("nope", 1) { cb(it as Result<Event, Throwable>) } })
        assertTrue((unknown as Event.Navigation).destination is RefundError.NotFoundRefundResult)
        // With the server closed, the create call returns a Failure carrying an error instead of a
        // value.
        server.close()
        val failed = await<Request> { cb -> service(PaymentMethod.PayPal).createPayment(TestCheckout(listOf(Triple("Tea", 1L, 3.0))), merchant, usd) { cb(it as Result<Request, Throwable>) } }
        assertNotNull((failed as Failure<Throwable>).error)
    }
}
