/*
 * Runs one QR-code payment as a state machine. Events passed to dispatch are posted to dispatcher,
 * and ActionDispatch runs reduce and its per-state helpers against the current ConnectionState,
 * then writes the result into state. The handler onMutate is given to stateFactory; it compares
 * each old and new state and starts the side effects: creating the payment, starting, subscribing
 * and stopping the QrcClient socket, fetching the result and cancelling the session on failure.
 * Results of those calls and socket changes come back as new events through dispatch, so the
 * machine only advances by another reduction. CompletedState and FailedState never change once
 * reached.
 */
package app.connection

import app.connection.ConnectionMachine.ConnectionState as State
import app.core.StateHolder
import app.model.PaymentService
import app.model.QrcClient
import app.model.Request
import app.model.Update
import app.platform.Logger2
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateListener
import app.timing.Scheduler as TimingScheduler
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import payment.tracking.TransitionListener
import payments.model.CheckoutJson
import payments.model.Merchant

/**
 * scheduler gates the start, paymentService makes the backend calls, requestProvider supplies the
 * socket client when a session opens, and sessionStorage supplies the location used to build the
 * merchant.
 */
internal class QrcTransactionStore(
    override val request: PaymentData,
    private val scheduler: TimingScheduler,
    private val paymentService: PaymentService,
    private val requestProvider: () -> QrcClient,
    private val sessionStorage: StateHolder,
    private val transitionListener: TransitionListener,
    private val dispatcher: Scheduler,
    logger: app.platform.Logger2,
    stateFactory: (handler: (oldState: State, newState: State) -> Unit) -> MutableStateFlow<State> = StateStoreFactory
) : ConnectionMachine {

    /**
     * Both tags are added to every line this store logs, so each line can be matched to the
     * request id.
     */
    private val log = logger.withTag("QrcTransaction").withTag(request.id.toString())

    /**
     * onMutate is handed to the factory here as the change handler, so the side effects hang on
     * the flow and the reducers stay free of calls; with the default factory the flow starts in
     * InitialState.
     */
    override val state: MutableStateFlow<ConnectionMachine.ConnectionState> =
        stateFactory(::onMutate)

    /**
     * Receives this store and the same dispatcher that dispatch posts to.
     */
    override val repository: QrAuthSession =
        QrAuthSessionImpl(this, dispatcher)

    /**
     * Default value of stateFactory: a function object that builds the flow from InitialState and
     * the given handler; any factory with the same function type can be passed in the constructor
     * instead.
     */
    object StateStoreFactory :
        (
        (
        oldState: ConnectionMachine.ConnectionState,
        newState: ConnectionMachine.ConnectionState
        ) -> Unit
    ) -> MutableStateFlow<ConnectionMachine.ConnectionState> {

        // The parameter named state is the change handler, not a state; it is forwarded unchanged
        // as the second argument of create.
        override fun invoke(
            state: (oldState: ConnectionMachine.ConnectionState, newState: ConnectionMachine.ConnectionState) -> Unit
        ): MutableStateFlow<ConnectionMachine.ConnectionState> {
            return MutableStateFlow.create(
                ConnectionMachine.ConnectionState.InitialState,
                state
            )
        }
    }

    /**
     * Turns socket session states into connection events. It is attached when a HasSocketState is
     * entered and detached when one is left, and moves between HasSocketStates keep state.socket,
     * so the listener stays on the socket of the current state.
     */
    private val listener: StateListener<QrcClient.SessionState> = object : StateListener<QrcClient.SessionState> {
        override fun onChanged(state: QrcClient.SessionState) {
            // Any other session state is dropped without an event and so causes no reduction.
            when (state) {
                is QrcClient.SessionState.ReadyState -> dispatch(ConnectionMachine.ConnectionEvent.SocketStateChangedEvent.SocketReadyEvent)
                is QrcClient.SessionState.EventState -> dispatch(
                    ConnectionMachine.ConnectionEvent.SocketStateChangedEvent.SocketEventEvent(state.event)
                )
                is QrcClient.SessionState.ClosedState -> dispatch(ConnectionMachine.ConnectionEvent.SocketStateChangedEvent.SocketClosedEvent)
                else -> {}
            }
        }
    }

    /**
     * One posted action; when run it reduces the store's state at that moment with the action and
     * writes the result back.
     */
    class ActionDispatch(
        private val store: QrcTransactionStore,
        private val action: ConnectionMachine.ConnectionEvent
    ) : () -> Unit {

        override fun invoke() {
            // The current state is read inside this mutation, not when the action was posted.
            // Every action is logged with the old and new state, even one that changes nothing.
            val stateMutation: (ConnectionMachine.ConnectionState) -> ConnectionMachine.ConnectionState = {
                val newState = store.reduce(it, action)
                store.log.log("State: $it -> $newState Action: $action")
                if (it !== newState) {
                    // Reference comparison: reducers return the same instance for ignored actions,
                    // so those never reach transitionListener. Example: any action in FailedState
                    // returns that same object, so nothing is reported.
                    store.transitionListener.onTransition(it, newState, action)
                }
                newState
            }
            store.state.update(stateMutation)
        }
    }

    /**
     * Called from onMutate on entering FetchingUrlState. Each event it can dispatch (result,
     * error, or missing location) is handled by reduceIdle.
     */
    private fun createSession() {

        val location = sessionStorage.config
        // Without a stored location there is no merchant position, so the request fails at once
        // with LocationFetchFailEvent and no backend call is made.
        if (location == null) {
            dispatch(ConnectionMachine.ConnectionEvent.CreateSessionRequestEvent.LocationFetchFailEvent)
            return
        }

        // The merchant is built from the stored latitude and longitude; amount and currency come
        // from the request.
        paymentService.createPayment(
            request.payment,
            Merchant(location.latitude, location.longitude),
            request.currency,
            {
                // A Success carries the backend reply, which reduceIdle switches on to either open
                // the socket or choose a failure reason.
                if (it is Success) {
                    dispatch(
                        ConnectionMachine.ConnectionEvent.CreateSessionRequestEvent.CreateSessionResultEvent(
                            it.value
                        )
                    )
                }
                if (it is Failure) {
                    // The error is only logged; the reducer sees just CreateSessionErrorEvent and
                    // maps it to NetworkError.
                    log.debug("Session creation failed", it.error)
                    dispatch(ConnectionMachine.ConnectionEvent.CreateSessionRequestEvent.CreateSessionErrorEvent)
                }
            }
        )
    }

    // Runs the side effects of entering and leaving states.
    private fun onMutate(
        oldState: ConnectionMachine.ConnectionState,
        newState: ConnectionMachine.ConnectionState
    ) {
        // Each check tests an edge, old outside a state and new inside it, so staying in or moving
        // within the same kind of state does not repeat the effect.
        if (oldState !is ConnectionMachine.ConnectionState.FetchingUrlState && newState is ConnectionMachine.ConnectionState.FetchingUrlState) {
            createSession()
        }
        // Entering a HasSocketState from outside, which reduceIdle only does with a new
        // ConnectingState, starts the socket at the session's wssUrl and then attaches the
        // listener on dispatcher.
        if (oldState !is ConnectionMachine.ConnectionState.HasSocketState && newState is ConnectionMachine.ConnectionState.HasSocketState) {
            newState.socket.dispatch(
                QrcClient.ClientAction.StartAction(newState.event.wssUrl)
            )
            newState.socket.state.addListener(listener, dispatcher)
        }
        // Leaving the socket states detaches the listener before stopping, so a close caused by
        // the stop does not come back through the listener. This block runs before the
        // FetchingResultState and FailedState checks, so the socket is stopped before fetchSession
        // or cancelSession are called.
        if (oldState is ConnectionMachine.ConnectionState.HasSocketState && newState !is ConnectionMachine.ConnectionState.HasSocketState) {
            oldState.socket.state.removeListener(listener)
            oldState.socket.dispatch(QrcClient.ClientAction.StopAction)
        }

        // Reached when ConnectingState becomes SubscribingState after SocketReadyEvent; the
        // subscribe request names the session's qrcSessionUuid.
        if (oldState !is ConnectionMachine.ConnectionState.HasSocketState.SubscribingState && newState is ConnectionMachine.ConnectionState.HasSocketState.SubscribingState) {
            newState.socket.dispatch(
                QrcClient.ClientAction.SendAction(QrcClient.SubscribeCommand.SubscribeRequest(newState.event.qrcSessionUuid))
            )
        }

        // Example: ScannedState receiving CompletedEvent becomes FetchingResultState; the block
        // above first detaches and stops the socket, then this starts the result fetch.
        if (oldState !is ConnectionMachine.ConnectionState.FetchingResultState && newState is ConnectionMachine.ConnectionState.FetchingResultState) {
            // The state's socket value, which came from the CompletedEvent, is what postToUrl
            // receives as its id.
            fetchSession(newState.socket)
        }
        // A failure while a socket is open cancels the backend session by the event's sessionId.
        // Failures from InitialState or FetchingUrlState match neither this nor the next check, so
        // they cancel nothing.
        if (oldState is ConnectionMachine.ConnectionState.HasSocketState && newState is ConnectionMachine.ConnectionState.FailedState) {
            cancelSession(oldState.event.sessionId)
        }
        // Example: GetInStoreSessionErrorEvent in FetchingResultState yields FailedState with
        // NetworkError, and this cancels the session.
        if (oldState is ConnectionMachine.ConnectionState.FetchingResultState && newState is ConnectionMachine.ConnectionState.FailedState) {
            cancelSession(oldState.event.sessionId)
        }
    }

    /**
     * Handles FetchingResultState while postToUrl is pending. CancelEvent is absorbed here and the
     * fetch continues. Only Update.Value completes, carrying its payload; each other Update kind
     * fails with its own reason.
     */
    private fun reducePending(
        state: ConnectionMachine.ConnectionState.FetchingResultState,
        action: ConnectionMachine.ConnectionEvent
    ): ConnectionMachine.ConnectionState {
        return when (action) {
            is ConnectionMachine.ConnectionEvent.CancelEvent -> state
            is ConnectionMachine.ConnectionEvent.NotAuthenticatedEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.NotAuthenticated
            )
            is ConnectionMachine.ConnectionEvent.GetInStoreSessionResultRequestEvent.GetInStoreSessionErrorEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.NetworkError
            )
            is ConnectionMachine.ConnectionEvent.GetInStoreSessionResultRequestEvent.GetInStoreSessionResultEvent -> when (action.event) {
                is Update.Value -> ConnectionMachine.ConnectionState.CompletedState(
                    requestId = request.id,
                    result = action.event.payload
                )
                is Update.Skip -> ConnectionMachine.ConnectionState.FailedState(request.id, PaymentFailure.TechnicalError)
                is Update.Noop -> ConnectionMachine.ConnectionState.FailedState(request.id, PaymentFailure.FeatureNotEnabled)
                is Update.Flush -> ConnectionMachine.ConnectionState.FailedState(request.id, PaymentFailure.SellerDataError)
                is Update.Begin -> ConnectionMachine.ConnectionState.FailedState(request.id, PaymentFailure.BackendError)
            }
            else -> state
        }
    }

    /**
     * Handles FetchingUrlState while createPayment is pending. Only Request.Data opens a socket:
     * its payload becomes the session event and requestProvider is called at this point for the
     * client. Every other reply kind fails with a reason chosen per kind.
     */
    private fun reduceIdle(
        state: ConnectionMachine.ConnectionState.FetchingUrlState,
        action: ConnectionMachine.ConnectionEvent
    ): ConnectionMachine.ConnectionState {
        return when (action) {
            is ConnectionMachine.ConnectionEvent.CancelEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.CancelledByMerchant
            )
            is ConnectionMachine.ConnectionEvent.NotAuthenticatedEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.NotAuthenticated
            )
            is ConnectionMachine.ConnectionEvent.CreateSessionRequestEvent.CreateSessionResultEvent ->
                when (action.event) {
                    is Request.Data -> ConnectionMachine.ConnectionState.HasSocketState.ConnectingState(
                        event = action.event.payload,
                        socket = requestProvider()
                    )
                    is Request.Pending -> ConnectionMachine.ConnectionState.FailedState(request.id, PaymentFailure.TechnicalError)
                    is Request.Init -> ConnectionMachine.ConnectionState.FailedState(request.id, PaymentFailure.ActivationNotCompleted)
                    is Request.Retry -> ConnectionMachine.ConnectionState.FailedState(request.id, PaymentFailure.TechnicalError)
                    is Request.Cancel -> ConnectionMachine.ConnectionState.FailedState(request.id, PaymentFailure.FeatureNotEnabled)
                    // Written without is, so this branch matches by equality with that single
                    // object.
                    Request.Timeout -> ConnectionMachine.ConnectionState.FailedState(request.id, PaymentFailure.ProductWithoutDescription)
                    is Request.Ready -> ConnectionMachine.ConnectionState.FailedState(request.id, PaymentFailure.SellerDataError)
                    is Request.Empty -> ConnectionMachine.ConnectionState.FailedState(request.id, PaymentFailure.BackendError)
                }
            is ConnectionMachine.ConnectionEvent.CreateSessionRequestEvent.CreateSessionErrorEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.NetworkError
            )
            is ConnectionMachine.ConnectionEvent.CreateSessionRequestEvent.LocationFetchFailEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.LocationFetchFailed
            )
            else -> state
        }
    }

    /**
     * Handles ConnectingState, waiting for the socket to report ready. A server event or a close
     * before ready fails with TechnicalError, unlike later states, which map a close to
     * NetworkError.
     */
    private fun reduceAwaiting(
        state: ConnectionMachine.ConnectionState.HasSocketState.ConnectingState,
        action: ConnectionMachine.ConnectionEvent
    ): ConnectionMachine.ConnectionState {
        return when (action) {
            is ConnectionMachine.ConnectionEvent.CancelEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.CancelledByMerchant
            )
            is ConnectionMachine.ConnectionEvent.NotAuthenticatedEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.NotAuthenticated
            )
            is ConnectionMachine.ConnectionEvent.SocketStateChangedEvent.SocketReadyEvent -> ConnectionMachine.ConnectionState.HasSocketState.SubscribingState(
                event = state.event,
                socket = state.socket
            )
            is ConnectionMachine.ConnectionEvent.SocketStateChangedEvent.SocketClosedEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.TechnicalError
            )
            is ConnectionMachine.ConnectionEvent.SocketStateChangedEvent.SocketEventEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.TechnicalError
            )
            else -> state
        }
    }

    /**
     * Handles ProcessedState. CancelEvent is absorbed, as in FetchingResultState, and only
     * CompletedEvent moves forward.
     */
    private fun reduceProcessing(
        state: ConnectionMachine.ConnectionState.HasSocketState.ProcessedState,
        action: ConnectionMachine.ConnectionEvent
    ): ConnectionMachine.ConnectionState {
        return when (action) {
            is ConnectionMachine.ConnectionEvent.CancelEvent -> state
            is ConnectionMachine.ConnectionEvent.NotAuthenticatedEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.NotAuthenticated
            )
            is ConnectionMachine.ConnectionEvent.SocketStateChangedEvent.SocketClosedEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.NetworkError
            )
            is ConnectionMachine.ConnectionEvent.SocketStateChangedEvent.SocketEventEvent -> {
                // Subscribed, Scanned and Processed keep the same instance, so nothing is
                // reported; ErrorEvent takes its reason from toPublicState on the event's socket
                // field.
                when (action.event) {
                    is QrcClient.ServerEvent.SubscribedEvent -> state
                    is QrcClient.ServerEvent.ScannedEvent -> state
                    is QrcClient.ServerEvent.CompletedEvent -> ConnectionMachine.ConnectionState.FetchingResultState(
                        socket = action.event.socket,
                        event = state.event
                    )
                    is QrcClient.ServerEvent.ProcessedEvent -> state
                    is QrcClient.ServerEvent.ErrorEvent -> ConnectionMachine.ConnectionState.FailedState(
                        requestId = request.id,
                        reason = toPublicState(action.event.socket)
                    )
                }
            }
            else -> state
        }
    }

    /**
     * Handles ScannedState. ProcessedEvent moves on to ProcessedState and CompletedEvent to
     * FetchingResultState; a repeated scan or subscribe keeps the state.
     */
    private fun reduceAuthorizing(
        state: ConnectionMachine.ConnectionState.HasSocketState.ScannedState,
        action: ConnectionMachine.ConnectionEvent
    ): ConnectionMachine.ConnectionState {
        return when (action) {
            is ConnectionMachine.ConnectionEvent.CancelEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.CancelledByMerchant
            )
            is ConnectionMachine.ConnectionEvent.NotAuthenticatedEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.NotAuthenticated
            )
            is ConnectionMachine.ConnectionEvent.SocketStateChangedEvent.SocketClosedEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.NetworkError
            )
            is ConnectionMachine.ConnectionEvent.SocketStateChangedEvent.SocketEventEvent -> {
                when (action.event) {
                    is QrcClient.ServerEvent.SubscribedEvent -> state
                    is QrcClient.ServerEvent.ScannedEvent -> state
                    is QrcClient.ServerEvent.CompletedEvent -> ConnectionMachine.ConnectionState.FetchingResultState(
                        socket = action.event.socket,
                        event = state.event
                    )
                    is QrcClient.ServerEvent.ProcessedEvent -> ConnectionMachine.ConnectionState.HasSocketState.ProcessedState(
                        event = state.event,
                        socket = state.socket
                    )
                    is QrcClient.ServerEvent.ErrorEvent -> ConnectionMachine.ConnectionState.FailedState(
                        requestId = request.id,
                        reason = toPublicState(action.event.socket)
                    )
                }
            }
            else -> state
        }
    }

    /**
     * Handles SubscribedState. A scan moves to ScannedState, and ProcessedEvent or CompletedEvent
     * can skip ahead directly.
     */
    private fun reduceVerifying(
        state: ConnectionMachine.ConnectionState.HasSocketState.SubscribedState,
        action: ConnectionMachine.ConnectionEvent
    ): ConnectionMachine.ConnectionState {
        return when (action) {
            is ConnectionMachine.ConnectionEvent.CancelEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.CancelledByMerchant
            )
            is ConnectionMachine.ConnectionEvent.NotAuthenticatedEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.NotAuthenticated
            )
            is ConnectionMachine.ConnectionEvent.SocketStateChangedEvent.SocketClosedEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.NetworkError
            )
            is ConnectionMachine.ConnectionEvent.SocketStateChangedEvent.SocketEventEvent -> {
                when (action.event) {
                    is QrcClient.ServerEvent.SubscribedEvent -> state
                    is QrcClient.ServerEvent.ScannedEvent -> ConnectionMachine.ConnectionState.HasSocketState.ScannedState(
                        event = state.event,
                        socket = state.socket
                    )
                    is QrcClient.ServerEvent.CompletedEvent -> ConnectionMachine.ConnectionState.FetchingResultState(
                        socket = action.event.socket,
                        event = state.event
                    )
                    is QrcClient.ServerEvent.ProcessedEvent -> ConnectionMachine.ConnectionState.HasSocketState.ProcessedState(
                        event = state.event,
                        socket = state.socket
                    )
                    is QrcClient.ServerEvent.ErrorEvent -> ConnectionMachine.ConnectionState.FailedState(
                        requestId = request.id,
                        reason = toPublicState(action.event.socket)
                    )
                }
            }
            else -> state
        }
    }

    /**
     * Handles SubscribingState, entered with the subscribe request already sent. Any server event
     * can move straight to its state; example: ScannedEvent goes to ScannedState without passing
     * through SubscribedState.
     */
    private fun reduceCompleting(
        state: ConnectionMachine.ConnectionState.HasSocketState.SubscribingState,
        action: ConnectionMachine.ConnectionEvent
    ): ConnectionMachine.ConnectionState {
        return when (action) {
            is ConnectionMachine.ConnectionEvent.CancelEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.CancelledByMerchant
            )
            is ConnectionMachine.ConnectionEvent.NotAuthenticatedEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.NotAuthenticated
            )
            is ConnectionMachine.ConnectionEvent.SocketStateChangedEvent.SocketClosedEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.NetworkError
            )
            is ConnectionMachine.ConnectionEvent.SocketStateChangedEvent.SocketEventEvent -> {
                // FetchingResultState takes its socket from the CompletedEvent, not from
                // state.socket, and keeps the state's event, so cancelSession can later use its
                // sessionId.
                when (action.event) {
                    is QrcClient.ServerEvent.SubscribedEvent -> ConnectionMachine.ConnectionState.HasSocketState.SubscribedState(
                        event = state.event,
                        socket = state.socket
                    )
                    is QrcClient.ServerEvent.ScannedEvent -> ConnectionMachine.ConnectionState.HasSocketState.ScannedState(
                        event = state.event,
                        socket = state.socket
                    )
                    is QrcClient.ServerEvent.CompletedEvent -> ConnectionMachine.ConnectionState.FetchingResultState(
                        socket = action.event.socket,
                        event = state.event
                    )
                    is QrcClient.ServerEvent.ProcessedEvent -> ConnectionMachine.ConnectionState.HasSocketState.ProcessedState(
                        event = state.event,
                        socket = state.socket
                    )
                    is QrcClient.ServerEvent.ErrorEvent -> ConnectionMachine.ConnectionState.FailedState(
                        requestId = request.id,
                        reason = toPublicState(action.event.socket)
                    )
                }
            }
            else -> state
        }
    }

    /**
     * Handles InitialState. StartEvent checks the payment with scheduler before any backend call;
     * CancelEvent fails at once.
     */
    private fun reduceStarting(
        state: ConnectionMachine.ConnectionState.InitialState,
        action: ConnectionMachine.ConnectionEvent
    ): ConnectionMachine.ConnectionState {
        return when (action) {
            is ConnectionMachine.ConnectionEvent.StartEvent -> {
                // The total is computed by CheckoutJson.total from payment and currency; only
                // Outcome.Idle lets the flow go on to FetchingUrlState.
                val result = scheduler.resolve(CheckoutJson.total(request.payment, request.currency))
                // Any other outcome fails at once with a reason from OutcomeMapper;
                // FetchingUrlState is never entered, so createSession never runs.
                when (result) {
                    is TimingScheduler.Outcome.Idle -> ConnectionMachine.ConnectionState.FetchingUrlState
                    else -> ConnectionMachine.ConnectionState.FailedState(
                        requestId = request.id,
                        reason = OutcomeMapper.map(result)
                    )
                }
            }
            is ConnectionMachine.ConnectionEvent.CancelEvent -> ConnectionMachine.ConnectionState.FailedState(
                requestId = request.id,
                reason = PaymentFailure.CancelledByMerchant
            )
            else -> state
        }
    }

    /**
     * CompletedState ignores every action by returning the instance it was given.
     */
    private fun reduceTerminal(
        state: ConnectionMachine.ConnectionState.CompletedState,
        action: ConnectionMachine.ConnectionEvent
    ): ConnectionMachine.ConnectionState {
        return state
    }

    /**
     * FailedState ignores every action, including repeated CancelEvent, by returning the instance
     * it was given.
     */
    private fun reduceFailed(
        state: ConnectionMachine.ConnectionState.FailedState,
        action: ConnectionMachine.ConnectionEvent
    ): ConnectionMachine.ConnectionState {
        return state
    }

    // Computes the next state for an action; unhandled actions keep the current state.
    private fun reduce(
        state: ConnectionMachine.ConnectionState,
        action: ConnectionMachine.ConnectionEvent
    ): ConnectionMachine.ConnectionState {
        // Used as an expression with no else branch, so a new ConnectionState subtype, including a
        // new HasSocketState below, won't compile until it gets a branch here.
        return when (state) {
            is ConnectionMachine.ConnectionState.InitialState -> reduceStarting(state, action)
            is ConnectionMachine.ConnectionState.FetchingUrlState -> reduceIdle(state, action)
            is ConnectionMachine.ConnectionState.HasSocketState -> {
                when (state) {
                    is ConnectionMachine.ConnectionState.HasSocketState.ConnectingState -> reduceAwaiting(state, action)
                    is ConnectionMachine.ConnectionState.HasSocketState.SubscribedState -> reduceVerifying(state, action)
                    is ConnectionMachine.ConnectionState.HasSocketState.SubscribingState -> reduceCompleting(state, action)
                    is ConnectionMachine.ConnectionState.HasSocketState.ScannedState -> reduceAuthorizing(state, action)
                    is ConnectionMachine.ConnectionState.HasSocketState.ProcessedState -> reduceProcessing(state, action)
                }
            }
            is ConnectionMachine.ConnectionState.FetchingResultState -> reducePending(state, action)
            is ConnectionMachine.ConnectionState.CompletedState -> reduceTerminal(state, action)
            is ConnectionMachine.ConnectionState.FailedState -> reduceFailed(state, action)
        }
    }

    /**
     * Asks for the session result; Success is dispatched as GetInStoreSessionResultEvent and
     * Failure as GetInStoreSessionErrorEvent, both handled by reducePending.
     */
    private fun fetchSession(sessionId: String) =
        paymentService.postToUrl(sessionId) {
            if (it is Success) dispatch(
                ConnectionMachine.ConnectionEvent.GetInStoreSessionResultRequestEvent.GetInStoreSessionResultEvent(
                    it.value
                )
            )
            if (it is Failure) {
                log.debug("Session get session result failed", it.error)
                dispatch(ConnectionMachine.ConnectionEvent.GetInStoreSessionResultRequestEvent.GetInStoreSessionErrorEvent)
            }
        }

    /**
     * Cancels the backend session; the result is only logged and no event is dispatched, so the
     * store stays in the FailedState that triggered it.
     */
    private fun cancelSession(sessionId: String) =
        paymentService.deletePayment(sessionId) {
            when (it) {
                is Success -> log.log("Session cancellation with result ${it.value}")
                is Failure -> log.debug("Session cancellation failed", it.error)
            }
        }

    /**
     * Does not reduce in the caller's frame: the action is wrapped in an ActionDispatch and posted
     * to dispatcher. The listener and all service callbacks re-enter the machine through here.
     */
    override fun dispatch(action: ConnectionMachine.ConnectionEvent) =
        dispatcher.post(
            ActionDispatch(
                this,
                action
            )
        )
}
