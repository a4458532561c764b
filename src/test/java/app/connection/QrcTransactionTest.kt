/*
 * Runs whole QR-code payments through the machine built by createTransactionManager and follows
 * them through the QrAuthSession it exposes as repository, against a QR-code service whose address
 * is passed through a system property. Each test completes the server's onboarding when it needs
 * it, builds a machine, starts it with StartEvent and then drives the server by scanning, paying,
 * cancelling, expiring, pinging or closing while reading the session's states from a queue. States
 * reach the queue through their own scheduler, so awaitState blocks and skips states until the one
 * a test expects.
 */
package app.connection

import app.core.LocationFix
import app.core.StateHolder
import app.model.QrcServerSetting
import app.model.TestCheckout
import app.platform.Logger2
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import java.util.Currency
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import payments.model.PaymentMethod
import standin.qrc.QrcServiceStandIn
import testing.waitFor

/**
 * One QR-code transaction through the connection machine (createTransactionManager) and the
 * session a screen follows (QrAuthSession), against the QR-code service stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class QrcTransactionTest {
    private lateinit var server: QrcServiceStandIn
    private val scheduler = Scheduler.create("qrc-transaction")
    /**
     * Read each time the machine asks stateHolder for its config, so setting it to null before
     * building a machine makes the location lookup fail.
     */
    private var location: LocationFix? = LocationFix(-121.89, 37.33, 5.0)
    private val stateHolder = object : StateHolder {
        // The state is fixed at Failed and never changes in these tests.
        override val state: StateFlow<StateHolder.State> = MutableStateFlow.create(StateHolder.State.Failed)
        override val config: LocationFix? get() = location
    }
    private val allowAll = object : app.timing.Scheduler {
        // Answers Idle for every delay, which lets any amount through.
        override fun resolve(delayMs: Long) = app.timing.Scheduler.Outcome.Idle
    }
    /**
     * Receives the toString of every new state the machine moves to, in order.
     */
    private val transitions = LinkedBlockingQueue<String>()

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
     * Each call builds a fresh machine with a new random id, in USD, for one item of quantity 1 at
     * 7.5, which the service records as 750 minor units.
     */
    private fun machine(method: PaymentMethod, description: String = "Coffee", limits: app.timing.Scheduler = allowAll): ConnectionMachine =
        createTransactionManager(
            ConnectionMachine, method,
            PaymentData(UUID.randomUUID(), Currency.getInstance("USD"), "Doe", TestCheckout(listOf(Triple(description, 1L, 7.5))), "order-1"),
            limits, OkHttpClient(), stateHolder, { _, new, _ -> transitions.put(new.toString()) }, scheduler, Logger2.create("QrcTest"),
        )

    private fun follow(session: QrAuthSession): LinkedBlockingQueue<QrAuthSession.QrAuthState> {
        val states = LinkedBlockingQueue<QrAuthSession.QrAuthState>()
        // A new scheduler per session delivers its states, and the queue keeps every one in
        // arrival order.
        session.state.addListener(StateListener { states.put(it) }, Scheduler.create("qrc-follow"))
        return states
    }

    /**
     * Takes states off the queue until one passes the predicate, dropping the rest; it fails with
     * AssertionError if any single wait runs out.
     */
    private fun LinkedBlockingQueue<QrAuthSession.QrAuthState>.awaitState(predicate: (QrAuthSession.QrAuthState) -> Boolean): QrAuthSession.QrAuthState {
        while (true) {
            // up to 70 s: OkHttp gives a peer that drops its socket mid-close 60 s before it fails the socket
            val state = poll(70, TimeUnit.SECONDS) ?: throw AssertionError("no state")
            if (predicate(state)) return state
        }
    }

    /**
     * single throws unless the server holds exactly one payment, so this works only before a
     * second machine has started a payment.
     */
    private fun paymentId() = server.allPayments.single().id

    @Test
    fun payPalPaymentShowsTheQrCodeAndCompletes() {
        server.completeOnboarding("PAYPAL")
        val machine = machine(PaymentMethod.PayPal)
        val states = follow(machine.repository)
        machine.dispatch(ConnectionMachine.ConnectionEvent.StartEvent)
        // The QR code shown to the buyer is the payload of the payment the server created for this
        // machine.
        val qr = states.awaitState { it is QrAuthSession.QrAuthState.QrCodePayloadState } as QrAuthSession.QrAuthState.QrCodePayloadState
        val payment = server.payment(paymentId())
        assertEquals(payment.payload, qr.payload)
        assertEquals(750L, payment.amount)
        assertEquals("order-1", payment.reference)
        server.scan(payment.id)
        states.awaitState { it === QrAuthSession.QrAuthState.ScannedState }
        server.pay(payment.id)
        val completed = states.awaitState { it is QrAuthSession.QrAuthState.CompletedState } as QrAuthSession.QrAuthState.CompletedState
        assertEquals("COMPLETED", completed.result.status)
        assertEquals(750L, completed.result.paymentAmount)
        // The machine passed through FetchingResult on the way to completion.
        assertTrue(transitions.contains("FetchingResult"))
    }

    @Test
    fun venmoPaymentCompletes() {
        server.completeOnboarding("VENMO")
        val machine = machine(PaymentMethod.Venmo)
        val states = follow(machine.repository)
        machine.dispatch(ConnectionMachine.ConnectionEvent.StartEvent)
        states.awaitState { it is QrAuthSession.QrAuthState.QrCodePayloadState }
        server.pay(paymentId())
        val completed = states.awaitState { it is QrAuthSession.QrAuthState.CompletedState } as QrAuthSession.QrAuthState.CompletedState
        assertEquals("VENMO", completed.result.type)
    }

    private fun failure(machine: ConnectionMachine, states: LinkedBlockingQueue<QrAuthSession.QrAuthState>) =
        (states.awaitState { it is QrAuthSession.QrAuthState.FailedState } as QrAuthSession.QrAuthState.FailedState).error

    @Test
    fun buyerCancelAndTimeoutFailAndDeleteThePayment() {
        server.completeOnboarding("PAYPAL")
        val cancelled = machine(PaymentMethod.PayPal)
        var states = follow(cancelled.repository)
        cancelled.dispatch(ConnectionMachine.ConnectionEvent.StartEvent)
        states.awaitState { it is QrAuthSession.QrAuthState.QrCodePayloadState }
        val first = paymentId()
        server.cancelByBuyer(first)
        assertSame(PaymentFailure.CancelledByBuyer, failure(cancelled, states))

        val expired = machine(PaymentMethod.PayPal)
        states = follow(expired.repository)
        expired.dispatch(ConnectionMachine.ConnectionEvent.StartEvent)
        states.awaitState { it is QrAuthSession.QrAuthState.QrCodePayloadState }
        // A second payment now exists beside the first, so the expired one is picked by excluding
        // the first id.
        server.expire(server.allPayments.single { it.id != first }.id)
        assertSame(PaymentFailure.Timeout, failure(expired, states))
        // Both failed payments end up deleted on the server, which can happen after the failure
        // state arrives, hence the wait.
        waitFor { server.deleted.size == 2 }
    }

    @Test
    fun merchantCancelDeletesThePaymentAndCancelAfterProcessingIsIgnored() {
        server.completeOnboarding("PAYPAL")
        val machine = machine(PaymentMethod.PayPal)
        val states = follow(machine.repository)
        machine.dispatch(ConnectionMachine.ConnectionEvent.StartEvent)
        states.awaitState { it is QrAuthSession.QrAuthState.QrCodePayloadState }
        // The merchant's cancel is submitted to the session, not dispatched to the machine.
        machine.repository.submit(QrAuthSession.QrAuthAction.CancelAction)
        assertSame(PaymentFailure.CancelledByMerchant, failure(machine, states))
        waitFor { server.deleted.isNotEmpty() }
        // Only the cancelled payment was deleted, and it is still the only payment, so paymentId
        // still resolves here.
        assertEquals(listOf(paymentId()), server.deleted.toList())

        val paid = machine(PaymentMethod.PayPal)
        val paidStates = follow(paid.repository)
        paid.dispatch(ConnectionMachine.ConnectionEvent.StartEvent)
        paidStates.awaitState { it is QrAuthSession.QrAuthState.QrCodePayloadState }
        // The deleted list has one entry, so the new payment is the other one.
        val id = server.allPayments.single { it.id != server.deleted.single() }.id
        server.pay(id)
        paidStates.awaitState { it === QrAuthSession.QrAuthState.AuthorizingState }
        paid.repository.submit(QrAuthSession.QrAuthAction.CancelAction)
        // Once paid, the session is in AuthorizingState; a cancel there is ignored and the next
        // different state is CompletedState.
        assertTrue(paidStates.awaitState { it !is QrAuthSession.QrAuthState.AuthorizingState } is QrAuthSession.QrAuthState.CompletedState)
    }

    @Test
    fun paymentCannotStartWithoutLocationActivationDescriptionOrWithinLimits() {
        // Each stage meets every earlier condition and leaves one unmet: first no location, then
        // no onboarding, then an empty description, then the limit.
        location = null
        var machine = machine(PaymentMethod.PayPal)
        var states = follow(machine.repository)
        machine.dispatch(ConnectionMachine.ConnectionEvent.StartEvent)
        assertSame(PaymentFailure.LocationFetchFailed, failure(machine, states))

        location = LocationFix(-121.89, 37.33, 5.0)
        machine = machine(PaymentMethod.PayPal)
        states = follow(machine.repository)
        machine.dispatch(ConnectionMachine.ConnectionEvent.StartEvent)
        assertSame(PaymentFailure.ActivationNotCompleted, failure(machine, states))

        server.completeOnboarding("PAYPAL")
        machine = machine(PaymentMethod.PayPal, description = "")
        states = follow(machine.repository)
        machine.dispatch(ConnectionMachine.ConnectionEvent.StartEvent)
        assertSame(PaymentFailure.ProductWithoutDescription, failure(machine, states))

        machine = machine(PaymentMethod.PayPal, limits = object : app.timing.Scheduler {
            override fun resolve(delayMs: Long) = app.timing.Scheduler.Outcome.Timeout(500)
        })
        states = follow(machine.repository)
        machine.dispatch(ConnectionMachine.ConnectionEvent.StartEvent)
        // Timeout(500) from the limit scheduler comes back as an AboveMaximum failure whose limit
        // is 500.
        assertEquals(500L, (failure(machine, states) as PaymentFailure.AboveMaximum).limit)
    }

    @Test
    fun pingIsAnsweredAndADroppedSocketIsANetworkError() {
        server.completeOnboarding("PAYPAL")
        val machine = machine(PaymentMethod.PayPal)
        val states = follow(machine.repository)
        machine.dispatch(ConnectionMachine.ConnectionEvent.StartEvent)
        states.awaitState { it is QrAuthSession.QrAuthState.QrCodePayloadState }
        server.ping(paymentId())
        val deadline = System.currentTimeMillis() + 5000
        // Polls the server's pong counter every 20 ms for up to 5 s, since the answer to the ping
        // arrives asynchronously.
        while (server.pongs.get() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(1, server.pongs.get())
        server.scan(paymentId())
        states.awaitState { it === QrAuthSession.QrAuthState.ScannedState }
        // Closing the server drops the open socket, which the session reports as NetworkError once
        // OkHttp fails it, so this wait leans on the 70 s poll.
        server.close()
        assertSame(PaymentFailure.NetworkError, failure(machine, states))
    }
}
