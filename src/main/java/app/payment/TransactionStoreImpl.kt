package app.payment

import app.payment.PaymentFlow.PaymentEvent
import app.payment.PaymentFlow.PaymentState
import app.payment3.PaymentSession
import app.platform.Clock
import app.platform.Logger2
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import card.reader.Analytics
import card.reader.PaymentRequestFactory
import card.reader.ScreenState
import java.util.UUID

/**
 * Runs one payment through its screens (PaymentFlow.create). Events are reduced to the next state
 * inside the state update; every change is handed to the screen factory (analytics) and to the
 * handlers, which do the side effects (PaymentHandlers). An event that does not fit the current
 * state leaves it as it is.
 */
internal class TransactionStoreImpl(
    override val id: UUID,
    private val reference: PaymentReference,
    val configState: StateFlow<PaymentSession.State>,
    private val screenFactory: ScreenFactory,
    val readerStateSource: ReaderStateSource,
    val requestFactory: PaymentRequestFactory,
    private val clock: Clock,
    val analytics: Analytics,
    private val applicationSelector: ApplicationSelector,
    private val routingPolicy: RoutingPolicy,
    private val handlers: List<PaymentHandlers.Handler>,
    private val scheduler: Scheduler = Scheduler.create()
) : PaymentFlow {

    private val log = Logger2.create("PaymentFlow").withTag(id.toString())

    private val listeners = mutableMapOf<String, Pair<StateFlow<*>, StateListener<*>>>()

    private val stateSubject = MutableStateFlow.create<PaymentState>(PaymentState.Initial) { old, new ->
        screenFactory.render(old, new)
        handlers.forEach { it.onTransition(this, old, new) }
    }

    override val session: PaymentReference
        get() = reference

    override val state: StateFlow<PaymentState> = stateSubject

    /** Events that sources report are queued on the flow's scheduler, never reduced re-entrantly. */
    override fun dispatch(event: PaymentEvent) {
        scheduler.post {
            stateSubject.update {
                val next = reduce(it, event)
                log.log("State: $it -> $next Event: $event")
                next
            }
        }
    }

    fun <T> listen(key: String, flow: StateFlow<T>, listener: StateListener<T>) {
        stopListening(key)
        listeners[key] = flow to listener
        flow.addListener(listener, scheduler)
    }

    @Suppress("UNCHECKED_CAST")
    fun stopListening(key: String) {
        val (flow, listener) = listeners.remove(key) ?: return
        (flow as StateFlow<Any?>).removeListener(listener as StateListener<Any?>)
    }

    internal fun reduce(current: PaymentState, event: PaymentEvent): PaymentState {
        if (event is PaymentEvent.Cancel) return cancel(current)
        return when (current) {
            is PaymentState.Initial -> when (event) {
                is PaymentEvent.Start -> PaymentState.CheckingRequirements(event.transaction)
                else -> current
            }
            is PaymentState.CheckingRequirements -> when (event) {
                is PaymentEvent.RequirementsGranted -> PaymentState.LoadingPaymentInfo(current.transaction)
                is PaymentEvent.RequirementsDenied -> PaymentState.RequirementsDeniedState(current.transaction, event.requirements)
                else -> current
            }
            is PaymentState.LoadingPaymentInfo -> when (event) {
                is PaymentEvent.PaymentInfoEvent -> loadReaders(current.transaction, event)
                is PaymentEvent.NoPaymentConfig ->
                    PaymentState.Failed(current.transaction, PaymentError.EmptyConfigurationError(requestFactory))
                is PaymentEvent.NotAuthenticated ->
                    PaymentState.Failed(current.transaction, PaymentError.AuthRequiredError(requestFactory))
                else -> current
            }
            is PaymentState.LoadingReaders -> when (event) {
                is PaymentEvent.AvailableReaders -> selectReader(current.session, current.readers, event.readers)
                else -> current
            }
            is PaymentState.SelectReaderState -> when (event) {
                is PaymentEvent.SelectReader ->
                    current.readers.firstOrNull { it.name == event.readerName }
                        ?.let { reserve(current.session, it, current.names) } ?: current
                else -> current
            }
            // The installment the user picks from the reader's offer goes to the reader (PaymentHandlers).
            is PaymentState.SelectInstallmentState -> when (event) {
                is PaymentEvent.SelectInstallment ->
                    PaymentState.SelectingInstallment(current.session, current.reader, event.option, current.stateMachine)
                is PaymentEvent.UpdateReaderState -> onReaderState(current, event.state)
                else -> current
            }
            // The signature drawn on the screen goes to the reader (PaymentHandlers).
            is PaymentState.RequireSignature -> when (event) {
                is PaymentEvent.UploadSignature ->
                    PaymentState.UploadingSignature(current.session, current.reader, current.card, event.tierTable, current.stateMachine)
                is PaymentEvent.UpdateReaderState -> onReaderState(current, event.state)
                else -> current
            }
            else -> when (event) {
                is PaymentEvent.UpdateReaderState -> onReaderState(current, event.state)
                else -> current
            }
        }
    }

    /** The amount is checked against the merchant's configured applications before a reader is looked for. */
    private fun loadReaders(transaction: Transaction, event: PaymentEvent.PaymentInfoEvent): PaymentState {
        val config = ReaderProfiles.buildRequest(transaction, event.config)
        val result = applicationSelector.select(config, event.config.items)
        if (result is ApplicationSelector.SelectionResult.Rejected) {
            return PaymentState.Failed(transaction, result.error)
        }
        return PaymentState.LoadingReaders(config, emptySet())
    }

    private fun selectReader(session: TransactionConfig, names: Set<String>, readers: List<ReaderConfig>): PaymentState {
        val usable = readers.filter { it.isEnabled }
        return when (usable.size) {
            0 -> PaymentState.NoReaderAvailable(session, names)
            1 -> reserve(session, usable[0], names)
            else -> PaymentState.SelectReaderState(session, usable, usable.map { it.name }.toSet())
        }
    }

    private fun reserve(session: TransactionConfig, reader: ReaderConfig, names: Set<String>): PaymentState =
        PaymentState.ReservingReader(session, TerminalInfo(reader.name, reader.listener, reader.limits), names, reader.settings)

    /** Reader screen states move the flow along from the reservation to the result. */
    private fun onReaderState(current: PaymentState, screen: ScreenState): PaymentState {
        val machine = PaymentHandlers.stateMachineOf(current) ?: return current
        val session = sessionOf(current) ?: return current
        val reader = readerOf(current) ?: return current
        return when {
            // The reader is ready for a transaction once it is idle (Ready), not while it is still switching to it.
            screen is ScreenState.PendingState && screen is TransactionEvent2.Idle &&
                (current is PaymentState.ReservingReader || current is PaymentState.WaitingReaderConnected) ->
                PaymentState.Preparing(session, reader, machine)
            // The reserved reader is still connecting (its link, its information, its configuration): the payment waits for it.
            current is PaymentState.ReservingReader && screen !is ScreenState.IdleState ->
                PaymentState.WaitingReaderConnected(session, reader, current.names, 0L, machine)
            current is PaymentState.WaitingReaderConnected -> current
            // The user's cancel during PIN entry: the V1 machine has the reader's PIN entry cancelled
            // (PinEntranceCanceledByApp, 1027) and, once the reader acknowledges it, is back in PinEntrance;
            // the payment then ends as cancelled by the user.
            current is PaymentState.Canceling && screen is app.statemachine.ReaderState.BaseState.PinEntranceCanceledByApp -> current
            current is PaymentState.Canceling && screen is app.statemachine.ReaderState.BaseState.PinEntrance ->
                PaymentState.Failed(session, PaymentError.CanceledByUserError(requestFactory))
            screen is TransactionEvent2.Cancelled ->
                PaymentState.Failed(session, screen.error)
            // The reader's machine ends the transaction with its error (e.g. the signature upload failed).
            screen is app.statemachine.ReaderState.BaseState.TransactionCanceled -> PaymentState.Failed(session, screen.error)
            screen is ReaderLifecycleEvent -> PaymentState.PresentCard(session, reader, emptyList(), machine)
            screen is TransactionEvent2.Started -> PaymentState.Initializing(session, reader, machine)
            // The reader waits for the installment (or debit/credit) choice it offered.
            screen is TerminalMessage -> PaymentState.SelectInstallmentState(session, reader, screen.items, machine)
            // The reader asks for the tip (its gratuity states), or shows that the tip entered is out of its limits.
            screen is TransactionEvent2.PaymentState && screen is TransactionEvent2.PaymentState.PaymentCard ->
                PaymentState.WrongGratuityValue(session, reader, screen.amountType, screen.cardType, machine)
            screen is TransactionEvent2.PaymentState ->
                PaymentState.WaitingForGratuity(session, reader, screen.amountType, screen.count, screen.isCaptured, machine)
            // The reader's PIN entry states carry the number of digits entered so far.
            screen is TransactionEvent2.Amount -> PaymentState.PinEntrance(session, reader, cardOf(current), false, screen.limit, machine)
            // A raw result is a card read too, so it is matched first.
            screen is ReadResult.RawResult -> PaymentState.Authorizing(session, reader, cardOf(current), machine)
            screen is TransactionEvent2.CardRead -> PaymentState.CardPresented(session, reader, cardOf(current), machine)
            // The reader collects the signature (SignatureCollecting); once collected it is sent.
            screen is SignatureEvent.SignatureCaptured -> PaymentState.RequireSignature(
                session, reader, cardOf(current),
                if (screen.transaction.isSignatureRequired) SignatureRequirement.Required else SignatureRequirement.Optional,
                screen.application, machine
            )
            screen is TransactionEvent2.Authorised -> PaymentState.Approved(session, reader, cardOf(current), screen.transactionInfo, machine)
            screen is TransactionEvent2.Connected -> PaymentState.RemoveCard(session, reader, cardOf(current), screen.transactionInfo, machine)
            // The reader finished an approved payment: the host gets its details as PaymentArguments.
            screen is TransactionEvent2.Finished -> approvedInfoOf(current)?.let {
                PaymentState.Completed(session, reader, cardOf(current), TransactionMapper.mapTransaction(it), it)
            } ?: current
            else -> current
        }
    }

    private fun cancel(current: PaymentState): PaymentState {
        val machine = PaymentHandlers.stateMachineOf(current)
        val session = sessionOf(current)
        val reader = readerOf(current)
        if (machine != null && session != null && reader != null) {
            return if (current is PaymentState.Canceling) current else PaymentState.Canceling(session, reader, machine)
        }
        val transaction = transactionOf(current) ?: return current
        return PaymentState.Failed(transaction, PaymentError.CanceledByUserError(requestFactory))
    }

    private fun approvedInfoOf(state: PaymentState): TransactionInfo? = when (state) {
        is PaymentState.Approved -> state.transactionInfo
        is PaymentState.RemoveCard -> state.transactionInfo
        else -> null
    }

    private fun cardOf(state: PaymentState): CardReadMethod = when (state) {
        is PaymentState.CardPresented -> state.card
        is PaymentState.Authorizing -> state.card
        is PaymentState.RequireSignature -> state.card
        is PaymentState.UploadingSignature -> state.card
        is PaymentState.PinEntrance -> state.card
        is PaymentState.Approved -> state.card
        is PaymentState.RemoveCard -> state.card
        else -> CardReadMethod.Chip
    }

    private fun sessionOf(state: PaymentState): TransactionConfig? = when (state) {
        is PaymentState.LoadingReaders -> state.session
        is PaymentState.NoReaderAvailable -> state.session
        is PaymentState.SelectReaderState -> state.session
        is PaymentState.ReservingReader -> state.session
        is PaymentState.WaitingReaderConnected -> state.session
        is PaymentState.Preparing -> state.session
        is PaymentState.WaitingForGratuity -> state.session
        is PaymentState.WrongGratuityValue -> state.session
        is PaymentState.PinEntrance -> state.session
        is PaymentState.Initializing -> state.session
        is PaymentState.PresentCard -> state.session
        is PaymentState.CardPresented -> state.session
        is PaymentState.Authorizing -> state.session
        is PaymentState.RequireSignature -> state.session
        is PaymentState.UploadingSignature -> state.session
        is PaymentState.Approved -> state.session
        is PaymentState.RemoveCard -> state.session
        is PaymentState.Canceling -> state.session
        is PaymentState.SelectInstallmentState -> state.session
        is PaymentState.SelectingInstallment -> state.session
        else -> null
    }

    private fun readerOf(state: PaymentState): TerminalInfo? = when (state) {
        is PaymentState.ReservingReader -> state.reader
        is PaymentState.WaitingReaderConnected -> state.reader
        is PaymentState.Preparing -> state.reader
        is PaymentState.WaitingForGratuity -> state.reader
        is PaymentState.WrongGratuityValue -> state.reader
        is PaymentState.PinEntrance -> state.reader
        is PaymentState.Initializing -> state.reader
        is PaymentState.PresentCard -> state.reader
        is PaymentState.CardPresented -> state.reader
        is PaymentState.Authorizing -> state.reader
        is PaymentState.RequireSignature -> state.reader
        is PaymentState.UploadingSignature -> state.reader
        is PaymentState.Approved -> state.reader
        is PaymentState.RemoveCard -> state.reader
        is PaymentState.Canceling -> state.reader
        is PaymentState.SelectInstallmentState -> state.reader
        is PaymentState.SelectingInstallment -> state.reader
        else -> null
    }

    private fun transactionOf(state: PaymentState): Transaction? = when (state) {
        is PaymentState.CheckingRequirements -> state.transaction
        is PaymentState.RequirementsDeniedState -> state.transaction
        is PaymentState.LoadingPaymentInfo -> state.transaction
        else -> sessionOf(state)
    }
}
