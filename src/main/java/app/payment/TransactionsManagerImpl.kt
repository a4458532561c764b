/*
 * Runs a payment session as a state machine over the payment flows it creates. dispatch passes
 * each action through reduce, which starts a new flow on ScheduleTransaction and, on
 * TransactionFinished, moves a flow from the active list to a bounded history. On each state
 * change mutate attaches the shared stateListener, with the store scheduler, to flows that entered
 * the active list and detaches it from those that left. That listener dispatches
 * TransactionFinished when a flow completes or fails, which closes the loop.
 */
package app.payment

import app.payment.PaymentSession.SessionAction
import app.payment.PaymentSession.SessionState as State
import app.payment2.EventBus
import app.platform.Logger2
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import card.reader.ReaderListener
import java.util.UUID

class TransactionsManagerImpl(
    private val applications: List<ReaderListener>,
    private val store: Scheduler,
    private val transactionFactory: (UUID, PaymentReference) -> PaymentFlow,
    private val configProvider: EventBus,
    private val referenceSupplier: () -> String,
    private val maxHistory: Int = 1,
) : PaymentSession {
    /**
     * Starts in EmptySessionState, with mutate handed to the flow as its change callback.
     */
    private val stateSubject = MutableStateFlow.create<State>(State.EmptySessionState, this::mutate)
    class InvalidActionException(current: State, action: SessionAction)
        : AssertionError("Invalid action $action in state ${current::class.java.simpleName}")
    
    override val state: StateFlow<State> = stateSubject
    override val handlers: List<ReaderListener>
        get() = applications

    /**
     * Computes the next state inside update from the value current at that moment and logs each
     * transition.
     */
    override fun dispatch(action: SessionAction) {
        stateSubject.update {
            val value = reduce(currentState = it, action = action)
            Logger2.logger.info("State $it -> $value. Action: $action")
            return@update value
        }
    }

    private fun createTransaction(
        startTime: Long,
        amountDetails: PaymentReference,
        options: Long,
    ): PaymentFlow {
        val reference = withReference(amountDetails)
        // Reads flag bits from options: bit 0 high value, bit 33 its bool setting (ignored unless
        // bit 0 is set), bit 32 card present, bit 2 signature required, bit 3 offline allowed. For
        // options 0b1101, readerMode is BoolSetting(false), a signature is required and offline is
        // allowed, so the transaction has isOnline false.
        val isHighValue = (options and (1L)) == 1L
        val isHighValueChange = (options and (1L shl 33)) == 1L shl 33
        val readerMode = when {
            isHighValue -> Setting.BoolSetting(isHighValueChange)
            else -> Setting.Unset
        }
        val readerConfig = configProvider.outcome
        val isCardPresent = (options and (1L shl 32)) == 1L shl 32
        val isSignatureRequired = (options and (1L shl 2)) == (1L shl 2)
        val isOfflineAllowed = (options and (1L shl 3)) == (1L shl 3)
        // The amount comes from startTime, and the reader outcome from configProvider.outcome as
        // read at creation.
        val transaction = Transaction.create(
            id = UUID.randomUUID(),
            amount = startTime,
            amountDetails = reference,
            readerMode = readerMode,
            isCardPresent = isCardPresent,
            isSignatureRequired = isSignatureRequired,
            isOfflineAllowed =  isOfflineAllowed,
            cardReaderMode = readerConfig,
        )
        // The flow is built for the transaction's random id and re-referenced details, and
        // receives Start before it is returned.
        return transactionFactory(transaction.id, reference).also {
            it.dispatch(PaymentFlow.PaymentEvent.Start(transaction))
        }
    }
    
    private fun reduceIdle(
        current: State.EmptySessionState,
        action: SessionAction,
    ): State = when (action) {
        is SessionAction.ScheduleTransaction -> {
            val transaction = createTransaction(action.startTime, action.transaction, action.deadline)
            State.ActiveSessionState(listOf(transaction), emptyList())
        }
        else -> throw InvalidActionException(current, action)
    }
    
    private fun reduceActive(
        current: State.ActiveSessionState,
        action: SessionAction,
    ): State = when (action) {
        is SessionAction.ScheduleTransaction -> {
            val transaction = createTransaction(action.startTime, action.transaction, action.deadline)
            State.ActiveSessionState(current.transactions + transaction, current.pendingTransactions)
        }
        is SessionAction.TransactionFinished -> {
            // An id not among the active flows, such as a second finish for the same flow, leaves
            // the state unchanged.
            val flow: PaymentFlow = current.transactions.firstOrNull { it.id == action.transactionId }
                ?: return current
            // Detaches the listener so that the finished flow stops driving this manager once it
            // moves to history.
            flow.state.removeListener(stateListener)
            State.ActiveSessionState(
                transactions = current.transactions - flow,
                pendingTransactions = appendAndTrim(
                    list = current.pendingTransactions,
                    item = flow,
                    maxHistory = maxHistory
                )
            )
        }
    }

    internal fun reduce(
        currentState: State,
        action: SessionAction
    ): State {
        return when (currentState) {
            is State.EmptySessionState -> reduceIdle(currentState, action)
            is State.ActiveSessionState -> reduceActive(currentState, action)
        }
    }
    
    /**
     * Unsubscribes from transactions that left the state and subscribes to the ones that were added
     */
    internal fun mutate(oldState: State, newState: State) {
        val old = when (oldState) {
            is State.ActiveSessionState -> oldState.transactions
            is State.EmptySessionState -> emptyList<PaymentFlow>()
        }
        val new = when (newState) {
            is State.ActiveSessionState -> newState.transactions
            is State.EmptySessionState -> emptyList<PaymentFlow>()
        }
        // Flows are matched by id rather than identity, so a different flow object whose id is
        // already present is neither attached nor detached.
        old.asSequence().filterNot { new.any { inner -> inner.id == it.id } }.forEach { it.state.removeListener(stateListener) }
        new.asSequence().filterNot { old.any { inner -> inner.id == it.id } }.forEach { it.state.addListener(stateListener, store) }
    }
    
    private val stateListener = object : StateListener<PaymentFlow.PaymentState> {
        // Completed reports its session id and Failed its transaction id; any other state is
        // ignored.
        override fun onChanged(value: PaymentFlow.PaymentState) {
            when (value) {
                is PaymentFlow.PaymentState.Completed -> dispatch(SessionAction.TransactionFinished(value.session.id))
                is PaymentFlow.PaymentState.Failed -> dispatch(SessionAction.TransactionFinished(value.transaction.id))
                else -> {}
            }
        }
    }
    
    private fun appendAndTrim(list: List<PaymentFlow>, item: PaymentFlow, maxHistory: Int): List<PaymentFlow> {
        // Drops the oldest entries so that at most maxHistory remain after appending, when
        // maxHistory is at least 1: with 3 entries and maxHistory 2, skipFirst is 2, leaving the
        // last old entry plus item.
        val skipFirst = maxOf(0, list.size - maxHistory + 1)
        return list.asSequence()
            .drop(skipFirst)
            .plus(item)
            .toList()
    }
    
    internal fun withReference(transaction: PaymentReference): PaymentReference {
        // Calls referenceSupplier once per created transaction and stamps its value as the
        // reference id.
        return transaction.withReferenceId(referenceSupplier())
    }
}
