/*
 * Drives PaymentFlow from its Start event onwards on the Robolectric main looper. start() wires
 * the flow to three shared mutable flows (requirements, readers, payment config) and a screen
 * factory that records each transition as "old>new". It then dispatches Start and idles. Tests
 * change those flows before start() to choose an early branch: denied requirements, missing
 * config, an amount over the limit, several readers or none. Once a reader is reserved, tests push
 * ScreenStates through FakeReader and check both flow.state and the commands sent to the reader.
 */
package app.payment

import android.os.Looper
import app.auth3.Account
import app.payment3.PaymentConfig
import app.payment3.PaymentSession
import app.state2.MutableStateFlow
import card.reader.Analytics
import card.reader.Requirement
import card.reader.ScreenState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.Currency
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PaymentFlowTest {

    private val texts = TestTexts()
    /**
     * The flow starts as Finished, so requirement checks pass; the denial tests replace it before
     * calling start().
     */
    private val requirements = MutableStateFlow.create<Analytics.Result>(Analytics.Result.Finished)
    private val reader = FakeReader()
    /**
     * The fourth ReaderConfig argument is true here; a reader with false is left out of the
     * selection (see the several-readers test).
     */
    private val readers = MutableStateFlow.create<ReaderStateSource.ReaderStateValue>(
        ReaderStateSource.ReaderStateValue.StateReady(listOf(ReaderConfig("reader-1", FakeReader.device(), null, true, reader)))
    )
    /**
     * Sets limits of 10 to 100,000, so the default amount of 1,000 passes and 200,000 fails as
     * above maximum.
     */
    private val config = MutableStateFlow.create<PaymentSession.State>(hasConfig(10L, 100_000L))
    /**
     * Filled by the ScreenFactory lambda, one "old>new" entry per transition, in order.
     */
    private val rendered = mutableListOf<String>()

    private fun hasConfig(min: Long, max: Long): PaymentSession.State {
        // Every call on this proxy throws UnsupportedOperationException, including toString,
        // equals and hashCode. Any touch of the account during these flows would therefore fail
        // the test.
        val account = Proxy.newProxyInstance(Account::class.java.classLoader, arrayOf(Account::class.java)) { _, _, _ ->
            throw UnsupportedOperationException()
        } as Account
        // This single application entry carries the min and max limits that the amount checks use.
        val items = listOf(ApplicationInfo("EMV", "EUR", min, max))
        return PaymentSession.State.HasConfiguration(account, PaymentConfig(Currency.getInstance("EUR"), items, false, null, null), false)
    }

    /**
     * The default of 1,000 lies inside the 10 to 100,000 limits set by the initial config.
     */
    private fun start(amount: Long = 1_000L): PaymentFlow {
        val flow = PaymentFlow.create(
            UUID.randomUUID(), PaymentReference.PaymentReferenceBuilder("order-1").build(), config,
            object : ReaderStateSource { override fun getState() = readers },
            ScreenFactory { old, new -> rendered += "$old>$new" },
            object : Analytics { override val state = requirements },
            EmvApplicationSelector(texts), RoutingPolicy.FACTORY.create(), texts,
        )
        val transaction = Transaction.create(
            UUID.randomUUID(), amount, PaymentReference.PaymentReferenceBuilder("order-1").build(),
            Setting.Unset, true, false, false, CommandOutcome.NoOutcome,
        )
        flow.dispatch(PaymentFlow.PaymentEvent.Start(transaction))
        // Idling lets the flow advance as far as it can without reader input, so tests see the
        // first resting state.
        idle()
        return flow
    }

    /** The reader's ready screen (pending and idle); the flow reads nothing from it. */
    private fun readerReady(): ScreenState =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ScreenState.PendingState::class.java, TransactionEvent2.Idle::class.java)) { _, m, _ ->
            if (m.name == "toString") "Ready" else null
        } as ScreenState

    /**
     * Runs every task queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Dispatches must be followed by idle(), but reader states are asserted straight after being
     * shown.
     */
    private fun readerShows(state: ScreenState) = reader.show(state)

    @Test
    fun aCardPaymentGoesFromStartToAuthorisingOnTheReader() {
        val flow = start()
        // With one usable reader and no screen yet, the flow rests in ReservingReader; the state's
        // text is the failure message.
        assertTrue(flow.state.value.toString(), flow.state.value is PaymentFlow.PaymentState.ReservingReader)

        // A ready reader moves the flow to Preparing and sends one TransactionStarted, carrying
        // the amount and the EUR currency from the config.
        readerShows(readerReady())
        assertTrue(flow.state.value is PaymentFlow.PaymentState.Preparing)
        val started = reader.commands.single() as SessionCommand.TransactionStarted
        assertEquals(1_000L, started.transaction.amount)
        assertEquals("EUR", started.transaction.currency.currencyCode)

        readerShows(FakeReader.state<ReaderLifecycleEvent>(started.transaction))
        assertTrue(flow.state.value is PaymentFlow.PaymentState.PresentCard)
        readerShows(FakeReader.state<TransactionEvent2.CardRead>(started.transaction))
        assertTrue(flow.state.value is PaymentFlow.PaymentState.CardPresented)
        readerShows(FakeReader.state<ReadResult.RawResult>(started.transaction))
        assertTrue(flow.state.value is PaymentFlow.PaymentState.Authorizing)
        // The first four transitions happen inside start(), before any reader screen is shown.
        assertEquals(
            listOf("Initial>CheckingRequirements", "CheckingRequirements>LoadingPaymentInfo", "LoadingPaymentInfo>LoadingReaders",
                "LoadingReaders>ReservingReader", "ReservingReader>Preparing", "Preparing>PresentCard", "PresentCard>CardPresented",
                "CardPresented>Authorizing"),
            rendered
        )
    }

    @Test
    fun aReaderStillConnectingHoldsThePaymentUntilItIsIdle() {
        val flow = start()
        readerShows(object : ScreenState.EmptyState {})   // its link is open, the reader not asked anything yet
        assertTrue(flow.state.value is PaymentFlow.PaymentState.WaitingReaderConnected)
        // A proxy that is only a PendingState, without Idle, still keeps the flow waiting and
        // sends no command; only the two together start the transaction.
        readerShows(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ScreenState.PendingState::class.java)) { _, m, _ ->
            if (m.name == "toString") "SwitchingToReady" else null } as ScreenState)
        assertTrue(flow.state.value is PaymentFlow.PaymentState.WaitingReaderConnected)
        assertTrue(reader.commands.isEmpty())

        readerShows(readerReady())
        assertTrue(flow.state.value is PaymentFlow.PaymentState.Preparing)
        assertTrue(reader.commands.single() is SessionCommand.TransactionStarted)
    }

    @Test
    fun cancelOnTheReaderAsksTheReaderAndItsCancellationFailsThePayment() {
        val flow = start()
        readerShows(readerReady())
        val session = (reader.commands.single() as SessionCommand.TransactionStarted).transaction

        // Cancelling after the transaction has started sends a CommandFailed with the session id
        // and CanceledByUserError, and the flow waits in Canceling.
        flow.dispatch(PaymentFlow.PaymentEvent.Cancel)
        idle()
        assertTrue(flow.state.value is PaymentFlow.PaymentState.Canceling)
        val cancel = reader.commands.last() as SessionCommand.CommandFailed
        assertEquals(session.id, cancel.requestId)
        assertTrue(cancel.reason is PaymentError.CanceledByUserError)

        val error = PaymentError.CanceledByReaderError(texts)
        readerShows(FakeReader.state<TransactionEvent2.Cancelled>(session, values = arrayOf("getError" to error)))
        // The failure carries the exact error instance the reader reported, so the check uses
        // identity (===), not type.
        assertTrue((flow.state.value as PaymentFlow.PaymentState.Failed).error === error)
    }

    @Test
    fun deniedRequirementsStopThePaymentBeforeTheConfigIsLoaded() {
        // A Failed result naming one requirement stops the flow in RequirementsDeniedState.
        requirements.update { Analytics.Result.Failed(listOf(Requirement.values().first())) }
        val flow = start()
        assertTrue(flow.state.value is PaymentFlow.PaymentState.RequirementsDeniedState)
    }

    @Test
    fun withoutAPaymentConfigThePaymentFails() {
        // With NoConfiguration the flow fails with EmptyConfigurationError.
        config.update { PaymentSession.State.NoConfiguration }
        val flow = start()
        assertTrue((flow.state.value as PaymentFlow.PaymentState.Failed).error is PaymentError.EmptyConfigurationError)
    }

    @Test
    fun anAmountAboveTheMerchantMaximumFailsBeforeAReaderIsReserved() {
        // 200,000 is twice the 100,000 maximum, so the flow fails before any reader command is
        // sent.
        val flow = start(amount = 200_000L)
        assertTrue((flow.state.value as PaymentFlow.PaymentState.Failed).error is PaymentError.AboveMaximumError)
        assertTrue(reader.commands.isEmpty())
    }

    @Test
    fun severalReadersAreOfferedAndTheChosenOneIsReserved() {
        val other = FakeReader()
        // Of the three readers, reader-3 has false as its fourth argument, so only reader-1 and
        // reader-2 are offered.
        readers.update {
            ReaderStateSource.ReaderStateValue.StateReady(listOf(
                ReaderConfig("reader-1", FakeReader.device(), null, true, reader),
                ReaderConfig("reader-2", FakeReader.device(), null, true, other),
                ReaderConfig("reader-3", FakeReader.device(), null, false, FakeReader()),
            ))
        }
        val flow = start()
        assertEquals(setOf("reader-1", "reader-2"), (flow.state.value as PaymentFlow.PaymentState.SelectReaderState).names)

        flow.dispatch(PaymentFlow.PaymentEvent.SelectReader("reader-2"))
        idle()
        // Identity shows the reserved state machine is the reader registered under the chosen
        // name.
        assertTrue((flow.state.value as PaymentFlow.PaymentState.ReservingReader).stateMachine === other)
    }

    @Test
    fun noUsableReaderLeavesThePaymentWaitingForOne() {
        // An empty ready list leaves the flow in NoReaderAvailable instead of failing.
        readers.update { ReaderStateSource.ReaderStateValue.StateReady(emptyList()) }
        val flow = start()
        assertTrue(flow.state.value is PaymentFlow.PaymentState.NoReaderAvailable)
    }

    @Test
    fun cancelBeforeAReaderIsReservedFailsAsCanceledByTheUser() {
        // An offline session and a failed requirements result with no entries; cancelling from
        // whatever early state the flow reached fails it as cancelled by the user.
        config.update { PaymentSession.State.Offline }
        requirements.update { Analytics.Result.Failed(emptyList()) }
        val flow = start()
        flow.dispatch(PaymentFlow.PaymentEvent.Cancel)
        idle()
        assertTrue((flow.state.value as PaymentFlow.PaymentState.Failed).error is PaymentError.CanceledByUserError)
    }

    @Test
    fun theSignatureDrawnOnScreenGoesToTheReader() {
        val flow = start()
        readerShows(readerReady())
        val session = (reader.commands.single() as SessionCommand.TransactionStarted).transaction
        // The captured-signature state carries the selected application and moves the flow to
        // RequireSignature.
        readerShows(FakeReader.state<SignatureEvent.SignatureCaptured>(session,
            values = arrayOf("getApplication" to SelectedApplication("VISA CREDIT"))))
        assertTrue(flow.state.value is PaymentFlow.PaymentState.RequireSignature)

        val signature = TierTable(listOf(listOf(Triple(1, 2, 0L), Triple(30, 40, 20L))))
        // Uploading moves the flow to UploadingSignature and sends a ReaderAttached for the
        // session, whose detail is the same TierTable object.
        flow.dispatch(PaymentFlow.PaymentEvent.UploadSignature(signature))
        idle()
        assertTrue(flow.state.value is PaymentFlow.PaymentState.UploadingSignature)
        val sent = reader.commands.last() as SessionCommand.ReaderAttached
        assertEquals(session.id, sent.requestId)
        assertTrue(sent.detail === signature)
    }

    @Test
    fun theReaderAsksForTheTipThenThePinAndThePaymentGoesOn() {
        val flow = start()
        readerShows(readerReady())
        val session = (reader.commands.single() as SessionCommand.TransactionStarted).transaction
        // A payment state asking for an Extra amount (count 1, captured) moves the flow to
        // WaitingForGratuity.
        readerShows(FakeReader.state<TransactionEvent2.PaymentState>(session,
            values = arrayOf("getAmountType" to AmountType.Extra, "getCount" to 1, "isCaptured" to true)))
        val tip = flow.state.value as PaymentFlow.PaymentState.WaitingForGratuity
        assertEquals(AmountType.Extra, tip.amountType)

        readerShows(FakeReader.state<ReaderLifecycleEvent>(session))
        readerShows(FakeReader.state<TransactionEvent2.CardRead>(session))
        // The Amount state's limit of 3 becomes the attempts shown in PinEntrance.
        readerShows(FakeReader.state<TransactionEvent2.Amount>(session, values = arrayOf("getLimit" to 3)))
        assertEquals(3, (flow.state.value as PaymentFlow.PaymentState.PinEntrance).attempts)

        // The raw read result after the PIN step takes the flow on to Authorizing.
        readerShows(FakeReader.state<ReadResult.RawResult>(session))
        assertTrue(flow.state.value is PaymentFlow.PaymentState.Authorizing)
    }
}
