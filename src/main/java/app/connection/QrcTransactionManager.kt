/*
 * Runs the QRC transaction state machine. Events are posted to the scheduler, and a reducer chosen
 * by the current state turns them into a new State in a mutable flow. The flow's mutation callback
 * posts a second task that reacts to transitions. Leaving Initial starts observing the card store.
 * Entering Busy attaches to and starts the pending ConnectionMachine, and leaving Busy detaches
 * from it. Card changes come back as Authenticated or NotAuthenticated events, and a finished
 * connection comes back as TransactionFinished, so control loops event, reduce, side effect,
 * event. Only a Start event leaves Initial, so card observation begins only after Start is
 * dispatched.
 */
package app.connection

import app.auth3.Account
import app.platform.Logger2
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import java.util.Currency

class QrcTransactionManager constructor(
    private val connectionFactory: (PaymentData) -> ConnectionMachine,
    private val cardStore: StateFlow<Account?>,
    private val scheduler: Scheduler,
    loggerFactory: Logger2,
    stateFactory: ((QrcTransactionManagerInternal.State, QrcTransactionManagerInternal.State) -> Unit) -> MutableStateFlow<QrcTransactionManagerInternal.State> = DefaultStateFactory
) : QrcTransactionManagerInternal {
    private val logger = loggerFactory.withTag("QrcTransactionManager")

    /**
     * Authentication needs both a parseable currency and a non-empty last name. For example, a
     * null account or a last name of "" yields NotAuthenticated.
     */
    private val cardObserver = object : StateListener<Account?> {
        override fun onChanged(value: Account?) {
            val actualCurrency = value?.let { account ->
                currencyFromCard(account)
            }
            val lastName = value?.userInfo?.lastName
            if (lastName != null && lastName.isNotEmpty() && actualCurrency != null) {
                // The account's last name becomes the TransactionInfo reference, which later goes
                // into PaymentData as the session reference.
                val info = QrcTransactionManagerInternal.TransactionInfo(actualCurrency, lastName)
                dispatch(QrcTransactionManagerInternal.Event.Authenticated(info))
            } else {
                dispatch(QrcTransactionManagerInternal.Event.NotAuthenticated)
            }
        }
    }

    /**
     * Only the two terminal connection states matter. Failure and completion both produce the same
     * TransactionFinished with the connection's requestId.
     */
    private val transactionObserver = object : StateListener<ConnectionMachine.ConnectionState> {
        override fun onChanged(value: ConnectionMachine.ConnectionState) {
            when (value) {
                is ConnectionMachine.ConnectionState.FailedState -> {
                    dispatch(QrcTransactionManagerInternal.Event.TransactionFinished(value.requestId))
                }
                is ConnectionMachine.ConnectionState.CompletedState -> {
                    dispatch(QrcTransactionManagerInternal.Event.TransactionFinished(value.requestId))
                }
                else -> {}
            }
        }
    }

    /**
     * Passing ::onMutation makes every state change report its old and new values for the
     * transition handlers.
     */
    override val state: MutableStateFlow<QrcTransactionManagerInternal.State> = stateFactory(::onMutation)

    /**
     * This must stay below state: InternalTransactionManager adds a listener to this.state in its
     * constructor, and Kotlin initializes properties in declaration order.
     */
    override val transactionManager: TransactionManagerInternal =
        InternalTransactionManager(this, scheduler)

    override fun dispatch(event: QrcTransactionManagerInternal.Event) {
        // The reduction runs inside a task posted to the scheduler, not on the caller's thread.
        scheduler.post {
            state.update {
                // reduceState itself has no side effects. Listeners and connection events are
                // handled afterwards in onMutation.
                val new = reduceState(it, event)
                logger.log("State: $it -> $new Action: $event")
                new
            }
        }
    }

    // Follows the pending transaction while busy; when leaving busy for anything but Ready, the transaction is told so
    private fun notifyTransitions(
        old: QrcTransactionManagerInternal.State,
        new: QrcTransactionManagerInternal.State
    ) {
        val wasBusy = old is QrcTransactionManagerInternal.State.BusyState
        if (wasBusy.not() && new is QrcTransactionManagerInternal.State.BusyState) {
            // The observer is attached before StartEvent is sent, so states the connection reaches
            // after starting reach transactionObserver.
            new.pending.state.addListener(transactionObserver, scheduler)
            new.pending.dispatch(ConnectionMachine.ConnectionEvent.StartEvent)
        }

        if (wasBusy && new !is QrcTransactionManagerInternal.State.BusyState) {
            // wasBusy guarantees this cast succeeds.
            val oldState = old as QrcTransactionManagerInternal.State.BusyState
            oldState.pending.state.removeListener(transactionObserver)
            // Busy to Ready is the normal exit on TransactionFinished. Any other exit, such as
            // losing authentication, sends NotAuthenticatedEvent to the connection.
            if (new !is QrcTransactionManagerInternal.State.ReadyState) {
                oldState.pending.dispatch(ConnectionMachine.ConnectionEvent.NotAuthenticatedEvent)
            }
        }
    }

    // Watches the card only after leaving the initial state
    private fun handleCardTransitions(
        old: QrcTransactionManagerInternal.State,
        new: QrcTransactionManagerInternal.State
    ) {
        val wasInit = old is QrcTransactionManagerInternal.State.Initial
        if (wasInit && new !is QrcTransactionManagerInternal.State.Initial) {
            cardStore.addListener(cardObserver, scheduler)
        }
        if (wasInit.not() && new is QrcTransactionManagerInternal.State.Initial) {
            cardStore.removeListener(cardObserver)
        }
    }

    private fun onMutation(
        old: QrcTransactionManagerInternal.State,
        new: QrcTransactionManagerInternal.State
    ) {
        // The side effects run as a separate scheduler task after the update. Events they dispatch
        // are therefore reduced later, never nested inside the current update.
        scheduler.post {
            handleCardTransitions(old, new)
            notifyTransitions(old, new)
        }
    }
    /**
     * Authenticated while busy keeps the same pending connection and only replaces the info. Any
     * TransactionFinished ends the busy state with the current info, and Start or
     * ScheduleTransaction leave it unchanged.
     */
    private fun reduceBusy(current: QrcTransactionManagerInternal.State.BusyState, action: QrcTransactionManagerInternal.Event) =
        when (action) {
            is QrcTransactionManagerInternal.Event.NotAuthenticated -> QrcTransactionManagerInternal.State.NotAuthenticatedState
            is QrcTransactionManagerInternal.Event.Authenticated -> QrcTransactionManagerInternal.State.BusyState(action.info, current.pending)
            is QrcTransactionManagerInternal.Event.TransactionFinished -> {
                QrcTransactionManagerInternal.State.ReadyState(current.info)
            }
            else -> current
        }

    /**
     * Start is the only event that leaves Initial.
     */
    private fun reduceInitial(current: QrcTransactionManagerInternal.State.Initial, action: QrcTransactionManagerInternal.Event) =
        when (action) {
            is QrcTransactionManagerInternal.Event.Start -> QrcTransactionManagerInternal.State.Starting
            else -> current
        }

    /**
     * Re-authentication goes straight to Ready. ScheduleTransaction here is dropped, not queued.
     */
    private fun reduceNotAuthenticated(current: QrcTransactionManagerInternal.State.NotAuthenticatedState, action: QrcTransactionManagerInternal.Event) =
        when (action) {
            is QrcTransactionManagerInternal.Event.Authenticated -> QrcTransactionManagerInternal.State.ReadyState(action.info)
            else -> current
        }

    /**
     * ScheduleTransaction builds the ConnectionMachine during reduction, but it is started only
     * later, in notifyTransitions.
     */
    private fun reduceReady(current: QrcTransactionManagerInternal.State.ReadyState, action: QrcTransactionManagerInternal.Event) =
        when (action) {
            is QrcTransactionManagerInternal.Event.NotAuthenticated -> QrcTransactionManagerInternal.State.NotAuthenticatedState
            is QrcTransactionManagerInternal.Event.Authenticated -> QrcTransactionManagerInternal.State.ReadyState(action.info)
            is QrcTransactionManagerInternal.Event.ScheduleTransaction -> QrcTransactionManagerInternal.State.BusyState(
                current.info,
                createBusyState(action, current.info)
            )
            else -> current
        }

    /**
     * Starting waits for the first card report to choose between Ready and NotAuthenticated.
     */
    private fun reduceStarting(current: QrcTransactionManagerInternal.State.Starting, action: QrcTransactionManagerInternal.Event) =
        when (action) {
            is QrcTransactionManagerInternal.Event.Authenticated -> QrcTransactionManagerInternal.State.ReadyState(action.info)
            is QrcTransactionManagerInternal.Event.NotAuthenticated -> QrcTransactionManagerInternal.State.NotAuthenticatedState
            else -> current
        }

    /**
     * State is sealed, so this when covers every state without an else branch.
     */
    private fun reduceState(current: QrcTransactionManagerInternal.State, action: QrcTransactionManagerInternal.Event) =
        when (current) {
            is QrcTransactionManagerInternal.State.Initial -> reduceInitial(current, action)
            is QrcTransactionManagerInternal.State.Starting -> reduceStarting(current, action)
            is QrcTransactionManagerInternal.State.NotAuthenticatedState -> reduceNotAuthenticated(current, action)
            is QrcTransactionManagerInternal.State.ReadyState -> reduceReady(current, action)
            is QrcTransactionManagerInternal.State.BusyState -> reduceBusy(current, action)
        }

    private fun currencyFromCard(card: Account) = try {
        // Currency.getInstance throws IllegalArgumentException for a name that is not an ISO 4217
        // code. That is caught, logged and turned into null, which the card observer treats as not
        // authenticated.
        Currency.getInstance(card.userInfo.currency.name)
    } catch (e: IllegalArgumentException) {
        logger.log("Can't get currency from name '${card.userInfo.currency}'", e)
        null
    }

    private fun createBusyState(
        action: QrcTransactionManagerInternal.Event.ScheduleTransaction,
        info: QrcTransactionManagerInternal.TransactionInfo
    ): ConnectionMachine {
        // PaymentData combines the session info (currency, and last name as reference) with the
        // action's id, card and optional reference.
        return connectionFactory.invoke(
            PaymentData(
                action.transactionId,
                info.currency,
                info.reference,
                action.card,
                action.reference
            )
        )
    }

    private object DefaultStateFactory :
            ((QrcTransactionManagerInternal.State, QrcTransactionManagerInternal.State) -> Unit) -> MutableStateFlow<QrcTransactionManagerInternal.State> {
        override fun invoke(mutationCallback: (QrcTransactionManagerInternal.State, QrcTransactionManagerInternal.State) -> Unit): MutableStateFlow<QrcTransactionManagerInternal.State> {
            // The machine starts in Initial, and the callback receives every old/new pair.
            return MutableStateFlow.create(QrcTransactionManagerInternal.State.Initial, mutationCallback)
        }
    }
}
