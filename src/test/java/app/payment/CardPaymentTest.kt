package app.payment

import android.content.Context
import android.os.Looper
import app.analytics.Analytics
import app.auth.AuthService
import app.auth.ServiceUrls
import app.core.LocationFix
import app.core.StateHolder
import app.network2.NetworkMonitor
import app.payment2.EventBus
import app.state2.MutableStateFlow
import card.reader.Command
import card.reader.DatecsVersion
import card.reader.ScreenState
import card.reader.StateMachine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.payment.PaymentBackendStandIn
import standin.signin.SignInServer
import java.io.File
import java.lang.reflect.Proxy
import testing.authServiceAt
import testing.backendNetworkMonitor
import testing.logIn
import testing.testUserAgent
import testing.waitFor

/**
 * A card payment scheduled on the PaymentSession (PaymentSession.FACTORY.create, signed in
 * through the SDK's AuthService against the sign-in stand-in) runs its PaymentFlow through the
 * reader and the payment backend stand-in: the session's reader listeners send the reader's card
 * data for authorisation and its answers for validation, and the backend's approval completes the
 * payment with its details for the host, or its decline fails it.
 */
@RunWith(RobolectricTestRunner::class)
class CardPaymentTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val signIn = SignInServer().start()
    private val backend = PaymentBackendStandIn().start()
    private val texts = TestTexts()

    @After
    fun tearDown() {
        backend.shutdown(); signIn.shutdown(); System.clearProperty(ServiceUrls.SERVER_PROPERTY)
        File(context.filesDir, "payment.config").delete()
    }

    @Test
    fun anApprovedCardPaymentCompletesWithItsDetailsAndADeclinedOneFails() {
        val session = session()

        val flow = pay(session, amount = 1_250, reference = "order-7")
        val completed = flow.state.value as PaymentFlow.PaymentState.Completed
        val arguments = completed.arguments
        assertEquals(1_250L, arguments.productAmount)
        assertEquals("EUR", arguments.currencyCode)
        assertEquals("4242", arguments.cardLast4Digits)
        assertEquals("A1B2C3", arguments.authorizationCode)
        assertEquals("order-7", arguments.reference.referenceId)
        assertEquals("card-payment-1", completed.transactionInfo.orderId)
        // The reader's card data went up for authorisation, and its answers in the backend's
        // conversation for validation.
        val (authorise, validate) = backend.paymentRequests
        assertEquals("RESPONSE_FROM_READER", authorise.getString("EMV_PROTOCOL_STATE"))
        assertEquals("reader-context", authorise.getString("CONVERSATION_CONTEXT"))
        assertEquals("authorise-${completed.session.id}", validate.getString("CONVERSATION_CONTEXT"))
        assertEquals(1_250L, validate.getLong("AMOUNT"))

        backend.declineAbove = 1_000
        val declined = pay(session, amount = 1_500, reference = "order-8")
        val error = (declined.state.value as PaymentFlow.PaymentState.Failed).error as PaymentError.BackendError
        assertEquals("TRANSACTION_DECLINED", error.detail)
        assertEquals(4, backend.paymentRequests.size)
    }

    private lateinit var reader: Reader

    /** A session signed in as the stand-in's merchant, with one reader. */
    private fun session(): PaymentSession {
        // A device's Android id, which every payment carries as its client metadata id.
        android.provider.Settings.Secure.putString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "android-id-1")
        val network = backendNetworkMonitor(context, backend)
        reader = Reader(network)
        val readers = MutableStateFlow.create<ReaderStateSource.ReaderStateValue>(
            ReaderStateSource.ReaderStateValue.StateReady(listOf(ReaderConfig("reader-1", FakeReader.device(), null, true, reader)))
        )
        val auth = authServiceAt(context, signIn)
        val session = PaymentSession.FACTORY.create(
            context, network, userAgent, stateHolder, auth, Analytics.getInstance(context), texts,
            object : ReaderStateSource { override fun getState() = readers },
            object : card.reader.Analytics { override val state = MutableStateFlow.create<card.reader.Analytics.Result>(card.reader.Analytics.Result.Finished) },
            object : EventBus { override val outcome = CommandOutcome.NoOutcome },
        )
        session.handlers.forEach { it.onEvent("reader-1", DatecsVersion.DatecsV2, reader) }
        signInTo(auth)
        // The merchant's payment configuration is fetched once signed in.
        waitFor { backend.configRequests.isNotEmpty() }
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        return session
    }

    /** Schedules a payment of [amount] and plays the reader's part until it ends. */
    private fun pay(session: PaymentSession, amount: Long, reference: String): PaymentFlow {
        session.dispatch(PaymentSession.SessionAction.ScheduleTransaction(amount, PaymentReference.PaymentReferenceBuilder(reference).build(), 0L))
        val flow = (session.state.value as PaymentSession.SessionState.ActiveSessionState).transactions.single()
        waitFor { flow.state.value.let { it is PaymentFlow.PaymentState.Preparing || it is PaymentFlow.PaymentState.Failed } }
        (flow.state.value as? PaymentFlow.PaymentState.Failed)?.let { throw AssertionError("failed before the reader: ${it.error}") }
        reader.show(FakeReader.state<ReaderLifecycleEvent>(reader.transaction!!))
        waitFor { flow.state.value is PaymentFlow.PaymentState.Completed || flow.state.value is PaymentFlow.PaymentState.Failed }
        // The reader is ready for the next payment.
        reader.show(reader.ready)
        return flow
    }

    /**
     * The reader's state machine as the payment sees it: it reads the card once the transaction is
     * started, runs the backend's commands, and shows the result the payment's listeners give it.
     */
    private class Reader(private val network: NetworkMonitor) : StateMachine {
        val ready = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ScreenState.PendingState::class.java, TransactionEvent2.Idle::class.java)) { _, m, _ ->
            if (m.name == "toString") "Ready" else null
        } as ScreenState
        val screen = MutableStateFlow.create<ScreenState>(ready)
        var transaction: TransactionConfig? = null

        override fun getState() = screen

        override fun accept(command: Command): Boolean {
            val transaction = transaction
            when {
                command is SessionCommand.TransactionStarted -> this.transaction = command.transaction
                transaction == null -> {}
                // The backend's commands are run; the card's answers go back in its conversation.
                command is ApplicationCandidates -> show(FakeReader.state<ReadResultEvent>(transaction,
                    values = arrayOf("getCommand" to command.selection, "getRawData" to listOf(byteArrayOf(0x90.toByte(), 0)), "isValid" to false)))
                command is TransactionRequest -> {
                    show(FakeReader.state<TransactionEvent2.Authorised>(transaction,
                        values = arrayOf("getTransactionInfo" to command.request, "isSkipped" to false)))
                    show(FakeReader.state<TransactionEvent2.Finished>(transaction))
                }
                command is TransactionCancelEvent -> show(FakeReader.state<TransactionEvent2.Cancelled>(transaction, values = arrayOf("getError" to command.request)))
                command is TransactionResult -> show(FakeReader.state<TransactionEvent2.Cancelled>(transaction, values = arrayOf("getError" to command.amount)))
            }
            return true
        }

        fun show(state: ScreenState) {
            screen.update { state }
            // A card that is read goes up with the reader's own conversation context.
            if (state is ReaderLifecycleEvent) {
                val read = ReaderCommand.create("reader-context", listOf(byteArrayOf(1, 2)), CardInputMode.Chip, network.connectCardPayment())
                screen.update { FakeReader.state<TransactionEvent2.CardRead>(transaction!!, values = arrayOf("getCommand" to read)) }
                screen.update { FakeReader.state<ReadResult.RawResult>(transaction!!, values = arrayOf("getCommand" to read, "getRawData" to listOf(byteArrayOf(0x5A, 0x08)))) }
            }
        }
    }

    private fun signInTo(auth: AuthService) {
        logIn(auth, signIn)
        // The signed-in merchant's account, as the SDK loads it once signed in.
        var synced: Any? = null
        auth.syncUserConfig(true) { synced = it }
        waitFor { synced != null }
    }

    private val userAgent = testUserAgent()

    private val stateHolder = object : StateHolder {
        override val state = MutableStateFlow.create<StateHolder.State>(StateHolder.State.Failed)
        override val config = LocationFix(13.4, 52.5, 10.0)
    }
}
