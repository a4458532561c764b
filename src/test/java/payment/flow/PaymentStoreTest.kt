/*
 * Drives PaymentContract's store through card payments. A TransactionsManagerImpl session creates
 * a PaymentFlow for each payment over fixed configuration and reader state flows, and a FakeReader
 * both collects the commands the flow sends and feeds the flow reader events. Each test first
 * calls start, which dispatches Start, runs the main looper and reports the reader ready. It then
 * pushes reader events and checks the store's state, whose value can implement several
 * PaymentContract.State interfaces at once. JUnit builds a fresh instance for every test, so no
 * test sees another's session or reader.
 */
package payment.flow

import android.os.Looper
import app.auth3.Account
import app.payment.ApplicationInfo
import app.payment.CommandOutcome
import app.payment.EmvApplicationSelector
import app.payment.FakeReader
import app.payment.PaymentError
import app.payment.PaymentFlow
import app.payment.PaymentReference
import app.payment.ReadResult
import app.payment.ReaderConfig
import app.payment.ReaderLifecycleEvent
import app.payment.ReaderStateSource
import app.payment.RoutingPolicy
import app.payment.ScreenFactory
import app.payment.SelectedApplication
import app.payment.SessionCommand
import app.payment.SignatureEvent
import app.payment.TestTexts
import app.payment.TransactionEvent2
import app.payment.TransactionInfo
import app.payment.TransactionsManagerImpl
import app.payment2.EventBus
import app.payment3.PaymentConfig
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import card.reader.Analytics
import card.reader.ScreenState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.Currency
import app.payment3.PaymentSession as ConfigState

/** A card payment as the screens follow it: the payment contract over the payment core's session and flow, on a stand-in reader. */
@RunWith(RobolectricTestRunner::class)
class PaymentStoreTest {

    private val texts = TestTexts()
    private val reader = FakeReader()
    /**
     * An Account whose every method, toString included, throws UnsupportedOperationException, so a
     * path that really calls into the account fails loudly; here it only fills the configuration's
     * account slot.
     */
    private val account = Proxy.newProxyInstance(Account::class.java.classLoader, arrayOf(Account::class.java)) { _, _, _ ->
        throw UnsupportedOperationException()
    } as Account
    /**
     * A fixed configuration in EUR with one EMV application; no test changes it after creation.
     */
    private val config = MutableStateFlow.create<ConfigState.State>(
        ConfigState.State.HasConfiguration(account, PaymentConfig(Currency.getInstance("EUR"), listOf(ApplicationInfo("EMV", "EUR", 10L, 100_000L)), false, null, null), false)
    )
    private val readers = MutableStateFlow.create<ReaderStateSource.ReaderStateValue>(
        ReaderStateSource.ReaderStateValue.StateReady(listOf(ReaderConfig("reader-1", FakeReader.device(), null, true, reader)))
    )
    private val session = TransactionsManagerImpl(emptyList(), Scheduler.main(), { uuid, reference ->
        PaymentFlow.create(
            uuid, reference, config, object : ReaderStateSource { override fun getState() = readers },
            ScreenFactory { _, _ -> }, object : Analytics { override val state = MutableStateFlow.create<Analytics.Result>(Analytics.Result.Finished) },
            EmvApplicationSelector(texts), RoutingPolicy.FACTORY.create(), texts,
        )
    }, object : EventBus { override val outcome = CommandOutcome.NoOutcome }, { "ref-1" })
    private val store = PaymentContract.create(session)

    /**
     * Work started by a dispatch runs on the Robolectric main looper, so a test must idle it
     * before asserting on the result.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds a ScreenState that is also a PendingState and a TransactionEvent2.Idle. Its methods
     * return null, apart from toString, which gives Ready.
     */
    private fun readerReady(): ScreenState =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ScreenState.PendingState::class.java, TransactionEvent2.Idle::class.java)) { _, m, _ ->
            if (m.name == "toString") "Ready" else null
        } as ScreenState

    /**
     * Starts a payment of amount, 1250 by default, for reference order-7 and returns the
     * transaction the flow started. The single() call also asserts that by then the flow had sent
     * exactly one command, a TransactionStarted.
     */
    private fun start(amount: Long = 1_250L): app.payment.TransactionConfig {
        store.dispatch(PaymentContract.Action.Start(amount, PaymentReference.PaymentReferenceBuilder("order-7").build(), 0L))
        idle()
        reader.show(readerReady())
        return (reader.commands.single() as SessionCommand.TransactionStarted).transaction
    }

    @Test
    fun aCardPaymentGoesFromStartToAuthorisingAsTheScreensSeeIt() {
        val seen = mutableListOf<String>()
        // Records the class name of each state the store emits, on the main scheduler, so the
        // whole path can be compared at the end.
        store.state.addListener({ seen += it.javaClass.simpleName }, Scheduler.main())
        val payment = start()
        assertEquals(1_250L, payment.amount)
        assertTrue(store.state.value is PaymentContract.State.Ready)

        reader.show(FakeReader.state<ReaderLifecycleEvent>(payment))
        val present = store.state.value
        // One state object answers both as ReadyState, which carries the payment's config, and as
        // Starting.
        assertTrue(present is PaymentContract.State.ReadyState && present is PaymentContract.State.Starting)
        assertEquals(1_250L, (present as PaymentContract.State.ReadyState).config.amount)

        reader.show(FakeReader.state<TransactionEvent2.CardRead>(payment))
        reader.show(FakeReader.state<ReadResult.RawResult>(payment))
        assertTrue(store.state.value is PaymentContract.State.Processing && store.state.value is PaymentContract.State.Waiting)
        // distinct keeps each name once, at the place it first appeared, so a state emitted twice
        // does not break the expected path.
        assertEquals(listOf("InitialState", "SchedulingState", "ConnectingToTransactionState", "ConnectReaderState", "ReservingReaderState", "ConnectingToReaderState", "PresentCardState", "CardPresentedState", "AuthorizingState"), seen.distinct())
    }

    @Test
    fun cancelGoesToTheReaderAndItsCancellationEndsThePaymentWithTheError() {
        val payment = start()
        // Cancel does not end the payment at once. The store moves to Ignored and the reader gets
        // a CommandFailed carrying this payment's id; only the reader's Cancelled event finishes
        // the payment.
        store.dispatch(PaymentContract.Action.Cancel)
        idle()
        assertTrue(store.state.value is PaymentContract.State.Ignored)
        assertEquals(payment.id, (reader.commands.last() as SessionCommand.CommandFailed).requestId)

        val error = PaymentError.CanceledByReaderError(texts)
        reader.show(FakeReader.state<TransactionEvent2.Cancelled>(payment, values = arrayOf("getError" to error)))
        val failed = store.state.value
        assertTrue(failed is PaymentContract.State.ErrorResult && failed is PaymentContract.State.Done)
        // The identity check (===) proves the reader's error object reaches the state unchanged,
        // not rebuilt.
        assertTrue((failed as PaymentContract.State.ErrorResult).error === error)
    }

    @Test
    fun aSignatureRequestReachesTheSignatureScreenWithThePaymentAndTheCardApplication() {
        val payment = start()
        reader.show(FakeReader.state<TransactionEvent2.CardRead>(payment))
        reader.show(FakeReader.state<SignatureEvent.SignatureCaptured>(payment,
            values = arrayOf("getApplication" to SelectedApplication("VISA CREDIT"))))
        val request = store.state.value
        assertTrue(request is PaymentContract.State.Signature && request is PaymentContract.State.Waiting)
        // A smart cast: the same Signature state is also an Event.SignatureRequest, carrying the
        // selected application's name and the reader's amount and currency.
        request as PaymentContract.Event.SignatureRequest
        assertEquals("VISA CREDIT", request.signatureRequest.tag)
        assertEquals(1_250L, request.reader.amount)
        assertEquals("EUR", request.reader.currency.currencyCode)
    }

    @Test
    fun anApprovedPaymentThatTheReaderFinishesIsCompletedWithItsDetailsForTheHost() {
        val payment = start()
        reader.show(FakeReader.state<TransactionEvent2.CardRead>(payment))
        reader.show(FakeReader.state<TransactionEvent2.Authorised>(payment,
            values = arrayOf("getTransactionInfo" to approval())))
        // Authorised alone already counts as Done; the Completed state, with the approval's
        // details, comes only with the reader's Finished event.
        assertTrue(store.state.value is PaymentContract.State.Done)
        reader.show(FakeReader.state<TransactionEvent2.Finished>(payment))
        val completed = store.state.value as PaymentContract.State.Completed
        assertEquals("A1B2", completed.reader.authorizationCode)
        assertEquals("4242", completed.reader.cardLast4Digits)
    }

    /** The backend's approval as the reader hands it on (TransactionMapper reads every text field). */
    private fun approval() = TransactionInfo(
        "order-7", "reader-1", 0L, false, approved = true, signatureId = "7", authCode = "A1B2", pan = "4242",
        signatureData = "VISA", receipt = "A0000000031010", stan = "VISA CREDIT", hash = "J DOE", amount = "1.0", cardToken = "yes",
        transactionId = "8", terminalId = "DatecsV2", currency = "EUR", failure = PaymentReference.PaymentReferenceBuilder("order-7").build(),
    )

    @Test
    fun aSecondStartDoesNotScheduleASecondPayment() {
        start()
        // A second Start, with another amount and reference, while the first payment is active.
        store.dispatch(PaymentContract.Action.Start(99L, PaymentReference.PaymentReferenceBuilder("order-8").build(), 0L))
        idle()
        // The session still holds one transaction, so the second Start scheduled nothing.
        assertEquals(1, (session.state.value as app.payment.PaymentSession.SessionState.ActiveSessionState).transactions.size)
    }
}
