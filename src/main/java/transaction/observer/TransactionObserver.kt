/*
 * Tracks a transaction manager and then one QR auth session as a small state machine: start, stop,
 * subscribe and listener callbacks become actions posted to a scheduler, where a reducer maps the
 * current state and action to the next state. The store is built with onMutate as its change
 * callback; onMutate receives the old and new state and attaches or detaches listeners as the
 * state enters or leaves the manager and transaction families. It also cancels the session on
 * invalidation and forwards connected states to the abstract callbacks. Subscribing takes effect
 * only after a manager state has arrived following start.
 */
package transaction.observer

import app.connection.QrAuthSession
import app.connection.TransactionManagerInternal
import app.platform.Logger
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateListener

/**
 * The store factory receives this instance's onMutate, so the store can report each old/new state
 * pair back here.
 */
abstract class TransactionObserver private constructor(
    storeFactory: ((State, State) -> Unit) -> MutableStateFlow<State>,
    private val transactionManager: TransactionManagerInternal,
    private val dispatcher: Scheduler,
    baseLogger: Logger
) {
    /**
     * The hash code in the tag tells apart the log lines of several observers.
     */
    private val logger by lazy { baseLogger.withTag("QrcTransactionObserver-${hashCode()}") }

    private val store = storeFactory(::onMutate)

    /**
     * Manager updates are not handled directly; they become actions so they pass through the
     * reducer on the dispatcher like every other input.
     */
    private val managerObserver = object : StateListener<TransactionManagerInternal.State> {
        override fun onChanged(value: TransactionManagerInternal.State) {
            dispatch(Action.ManagerStateAction(value))
        }
    }

    private val transactionObserver = object : StateListener<QrAuthSession.QrAuthState> {
        override fun onChanged(value: QrAuthSession.QrAuthState) {
            dispatch(Action.TransactionStateAction(value))
        }
    }

    /**
     * Builds a store that starts in InitialState and gives this observer its own scheduler from
     * the factory.
     */
    constructor(
        transactionManager: TransactionManagerInternal,
        logger: Logger
    ) : this(
        { onMutate ->
            MutableStateFlow.create(State.InitialState, onMutate)
        },
        transactionManager,
        Scheduler.factory.create(),
        logger
    )

    private fun onMutate(
        oldState: State,
        newState: State
    ) {
        // Listeners follow membership in a holder family, not the concrete state.
        // ConnectingToManager to ConnectedToManager keeps the existing registration.
        // ConnectedToManager to ConnectingToTransaction removes the manager listener and adds one
        // on the new session.
        val oldManager = oldState as? State.ManagerStateHolder
        val newManager = newState as? State.ManagerStateHolder
        if (oldManager == null && newManager != null) {
            transactionManager.state.addListener(managerObserver, dispatcher)
        }
        if (oldManager != null && newManager == null) {
            transactionManager.state.removeListener(managerObserver)
        }
        val oldTransaction = oldState as? State.TransactionStateHolder
        val newTransaction = newState as? State.TransactionStateHolder
        if (oldTransaction == null && newTransaction != null) {
            // Registration uses the session carried by the new state, and removal uses the one in
            // the old state.
            newTransaction.transaction.state.addListener(transactionObserver, dispatcher)
        }
        if (oldTransaction != null && newTransaction == null) {
            oldTransaction.transaction.state.removeListener(transactionObserver)
        }

        // Cancel the transaction on invalidation unless it already reached a final state
        if (newState is State.InvalidState && oldTransaction != null) {
            // A connected session whose last known state is Completed or Failed is left alone. A
            // session still in ConnectingToTransaction has no known state, so it is cancelled.
            when (oldState) {
                is State.ConnectedToTransactionState -> {
                    when (oldState.state) {
                        is QrAuthSession.QrAuthState.CompletedState -> {}
                        is QrAuthSession.QrAuthState.FailedState -> {}
                        else -> {
                            oldState.transaction.submit(QrAuthSession.QrAuthAction.CancelAction)
                        }
                    }
                }

                else -> {
                    oldTransaction.transaction.submit(QrAuthSession.QrAuthAction.CancelAction)
                }
            }
        }

        // The callbacks run after the listener bookkeeping. In the connected states, each manager
        // or session update rebuilds the state, so the callback fires again.
        if (newState is State.ConnectedToManagerState) {
            onManagerState(newState.manager, newState.state)
        }
        if (newState is State.ConnectedToTransactionState) {
            onTransactionState(newState.transaction, newState.state)
        }
    }

    /**
     * Actions that a reducer ignores return the same instance, which dispatch uses to skip
     * logging.
     */
    private fun reduceConnectedToTransaction(state: State.ConnectedToTransactionState, action: Action): State {
        return when (action) {
            is Action.StopAction -> {
                State.InvalidState
            }

            is Action.TransactionStateAction -> {
                State.ConnectedToTransactionState(
                    state.transaction,
                    action.state
                )
            }

            else -> state
        }
    }

    private fun reduceConnectedToManager(state: State.ConnectedToManagerState, action: Action): State {
        return when (action) {
            is Action.StopAction -> {
                State.InvalidState
            }

            is Action.ManagerStateAction -> {
                State.ConnectedToManagerState(state.manager, action.state)
            }

            is Action.SubscribeAction -> {
                // Subscribing replaces the manager connection with the session. A SubscribeAction
                // reaching any other state is dropped, for example one sent before the first
                // manager state arrives.
                State.ConnectingToTransactionState(action.transaction)
            }

            else -> state
        }
    }

    private fun reduceConnectingToTransaction(state: State.ConnectingToTransactionState, action: Action): State {
        return when (action) {
            is Action.StopAction -> {
                State.InvalidState
            }

            is Action.TransactionStateAction -> {
                // The first session state moves the observer from connecting to connected.
                State.ConnectedToTransactionState(state.transaction, action.state)
            }

            else -> {
                state
            }
        }
    }

    private fun reduceConnectingToManager(state: State.ConnectingToManagerState, action: Action): State {
        return when (action) {
            is Action.StopAction -> {
                State.InvalidState
            }

            is Action.ManagerStateAction -> State.ConnectedToManagerState(state.manager, action.state)

            else -> {
                state
            }
        }
    }

    private fun reduceInitial(state: State.InitialState, action: Action): State {
        return when (action) {
            is Action.StartAction -> {
                // Start always connects to the manager passed to the constructor.
                State.ConnectingToManagerState(transactionManager)
            }

            is Action.StopAction -> {
                State.InvalidState
            }

            else -> {
                state
            }
        }
    }

    /**
     * Invalid is terminal: no action leaves it, so a stopped observer cannot be restarted.
     */
    private fun reduceInvalid(state: State.InvalidState, action: Action): State {
        return when (action) {
            else -> state
        }
    }

    /**
     * The `when` is exhaustive over the sealed State, so adding a state forces a new branch here.
     */
    private fun reduceState(state: State, action: Action): State {
        return when (state) {
            is State.InitialState -> {
                reduceInitial(state, action)
            }

            is State.ConnectingToManagerState -> {
                reduceConnectingToManager(state, action)
            }

            is State.ConnectedToManagerState -> {
                reduceConnectedToManager(state, action)
            }

            is State.ConnectingToTransactionState -> {
                reduceConnectingToTransaction(state, action)
            }

            is State.ConnectedToTransactionState -> {
                reduceConnectedToTransaction(state, action)
            }

            is State.InvalidState -> {
                reduceInvalid(state, action)
            }
        }
    }

    /**
     * Reduction runs inside a task posted to the dispatcher, not on the caller's thread. The
     * identity check logs only real transitions.
     */
    private fun dispatch(action: Action) {
        dispatcher.post {
            store.update { oldState ->
                val newState = reduceState(oldState, action)
                if (newState !== oldState) {
                    logger.debug("State: $oldState -> $newState Action: $action")
                }
                return@update newState
            }
        }
    }

    abstract fun onManagerState(
        manager: TransactionManagerInternal,
        state: TransactionManagerInternal.State
    )

    abstract fun onTransactionState(
        transaction: QrAuthSession,
        state: QrAuthSession.QrAuthState
    )

    /**
     * Start, stop and subscribe only post actions, so their effects appear later on the
     * dispatcher.
     */
    fun start() {
        dispatch(Action.StartAction)
    }

    fun stop() {
        dispatch(Action.StopAction)
    }

    fun subscribe(transaction: QrAuthSession) {
        dispatch(Action.SubscribeAction(transaction))
    }

    /**
     * The labels give readable log output. SubscribeAction's label leaves out the session.
     */
    sealed class Action(
        private val label: String
    ) {
        object StartAction : Action("Start")
        object StopAction : Action("Stop")
        class ManagerStateAction(
            val state: TransactionManagerInternal.State
        ) : Action("TransactionManagerState($state)")

        class TransactionStateAction(
            val state: QrAuthSession.QrAuthState
        ) : Action("TransactionState($state)")

        class SubscribeAction(
            val transaction: QrAuthSession
        ) : Action("SubscribeToTransaction")

        override fun toString(): String {
            return label
        }
    }

    sealed class State(
        private val label: String
    ) {
        object InitialState : State("Initial")

        /**
         * A marker used by onMutate to decide whether the manager listener should be registered.
         */
        interface ManagerStateHolder

        class ConnectingToManagerState(
            val manager: TransactionManagerInternal
        ) : State("ConnectingToTransactionManager"), ManagerStateHolder

        class ConnectedToManagerState(
            val manager: TransactionManagerInternal,
            val state: TransactionManagerInternal.State
        ) : State("ConnectedToTransactionManager"), ManagerStateHolder

        /**
         * Gives onMutate one way to reach the session from either transaction state.
         */
        interface TransactionStateHolder {
            val transaction: QrAuthSession
        }

        class ConnectingToTransactionState(
            override val transaction: QrAuthSession
        ) : State("ConnectingToTransaction"), TransactionStateHolder

        class ConnectedToTransactionState(
            override val transaction: QrAuthSession,
            val state: QrAuthSession.QrAuthState
        ) : State("ConnectedToTransaction"), TransactionStateHolder

        /**
         * Reached from every non-invalid state by StopAction.
         */
        object InvalidState : State("Invalid")

        override fun toString(): String {
            return label
        }
    }

    companion object
}
