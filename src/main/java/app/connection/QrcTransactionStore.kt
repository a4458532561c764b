package app.connection

import app.connection.QrcTransactionInternal.State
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
import payments.model.PaymentRequest

/**
 * Drives one QR-code payment through its states. Side effects run in onMutate on state entry or
 * exit, never in the reducers.
 */
internal class QrcTransactionStore(
    override val request: TransactionResponse,
    private val scheduler: TimingScheduler,
    private val paymentService: PaymentService,
    private val requestProvider: () -> QrcClient,
    private val sessionStorage: StateHolder,
    private val transitionListener: TransitionListener,
    private val dispatcher: Scheduler,
    logger: app.platform.Logger2,
    stateFactory: (handler: (oldState: State, newState: State) -> Unit) -> MutableStateFlow<State> = StateStoreFactory
) : QrcTransactionInternal {

    /**
     * Every log line carries the request id, so interleaved transactions can be told apart.
     */
    private val log = logger.withTag("QrcTransaction").withTag(request.requestId.toString())

    override val state: MutableStateFlow<QrcTransactionInternal.State> =
        stateFactory(::onMutate)

    override val repository: QrAuthSession =
        RepositoryFactory.create(QrAuthSession.defaults, this, dispatcher)

    /**
     * Default factory. Every store starts in InitialState and reports each change to the given
     * handler.
     */
    object StateStoreFactory :
        (
        (
        oldState: QrcTransactionInternal.State,
        newState: QrcTransactionInternal.State
        ) -> Unit
    ) -> MutableStateFlow<QrcTransactionInternal.State> {

        override fun invoke(
            state: (oldState: QrcTransactionInternal.State, newState: QrcTransactionInternal.State) -> Unit
        ): MutableStateFlow<QrcTransactionInternal.State> {
            return MutableStateFlow.create(
                initialValue = QrcTransactionInternal.State.InitialState,
                stateListener = state
            )
        }
    }

    /**
     * Maps socket session states to queued connection events, so socket callbacks never touch
     * state directly.
     */
    private val listener: StateListener<QrcClient.SessionState> = object : StateListener<QrcClient.SessionState> {
        override fun onChanged(state: QrcClient.SessionState) {
            when (state) {
                is QrcClient.SessionState.ReadyState -> dispatch(QrcTransactionInternal.ConnectionEvent.SocketStateChangedEvent.SocketReadyEvent)
                is QrcClient.SessionState.EventState -> dispatch(
                    QrcTransactionInternal.ConnectionEvent.SocketStateChangedEvent.SocketEventEvent(state.event)
                )
                is QrcClient.SessionState.ClosedState -> dispatch(QrcTransactionInternal.ConnectionEvent.SocketStateChangedEvent.SocketClosedEvent)
            }
        }
    }

    class ActionDispatch(
        private val store: QrcTransactionStore,
        private val action: QrcTransactionInternal.ConnectionEvent
    ) : () -> Unit {

        override fun invoke() {
            // Reduction and logging run inside the state update, so each action is reduced against
            // the state current at that moment.
            val stateMutation: (QrcTransactionInternal.State) -> QrcTransactionInternal.State = {
                val newState = store.reduce(it, action)
                store.log.log("State: $it -> $newState Action: $action")
                if (it !== newState) {
                    // The transition listener fires only when the reducer returns a different
                    // instance. Reducers return the same state object to mean "ignored", so
                    // reusing a state or rebuilding an equal one changes whether a transition is
                    // reported.
                    store.transitionListener.onTransition(it, newState, action)
                }
                newState
            }
            store.state.update(stateMutation)
        }
    }

    private fun createSession() {

        val location = sessionStorage.config
        // With no stored location, the payment cannot be created, so the flow fails with
        // LocationFetchFailed.
        if (location == null) {
            dispatch(QrcTransactionInternal.ConnectionEvent.CreateSessionRequestEvent.LocationFetchFailEvent)
            return
        }

        paymentService.createPayment(
            request = PaymentRequest(location.latitude, location.longitude),
            clientId = request.payment,
            inputCurrency = request.currency,
            responseHandler = {
                if (it is Success) {
                    dispatch(
                        QrcTransactionInternal.ConnectionEvent.CreateSessionRequestEvent.CreateSessionResultEvent(
                            it.value
                        )
                    )
                }
                if (it is Failure) {
                    // The error is logged here because the reducer sees only a NetworkError
                    // reason.
                    log.debug("Session creation failed", it.error)
                    dispatch(QrcTransactionInternal.ConnectionEvent.CreateSessionRequestEvent.CreateSessionErrorEvent)
                }
            }
        )
    }

    // Runs the side effects of entering and leaving states.
    private fun onMutate(
        oldState: QrcTransactionInternal.State,
        newState: QrcTransactionInternal.State
    ) {
        // Entering FetchingUrlState starts the create-payment request. Its outcome comes back as a
        // queued CreateSessionRequestEvent.
        if (oldState !is QrcTransactionInternal.State.FetchingUrlState && newState is QrcTransactionInternal.State.FetchingUrlState) {
            createSession()
        }
        // The socket is started and observed only when entering the HasSocketState family from
        // outside it. Moves between its substates, such as Connecting to Subscribing, keep the
        // same socket and must not start it or add the listener again.
        if (oldState !is QrcTransactionInternal.State.HasSocketState && newState is QrcTransactionInternal.State.HasSocketState) {
            // StartAction is sent before the listener is added, so state changes during the start
            // are not seen by this store.
            newState.socket.dispatch(
                QrcClient.ClientAction.StartAction(newState.event.sessionId)
            )
            newState.socket.state.addListener(listener)
        }
        // Leaving the HasSocketState family, including the move to FetchingResultState on
        // CompletedEvent, detaches the listener and stops the socket. No socket event reaches the
        // reducer after that.
        if (oldState is QrcTransactionInternal.State.HasSocketState && newState !is QrcTransactionInternal.State.HasSocketState) {
            // The listener is removed before StopAction, so a ClosedState caused by the stop is
            // not dispatched as a SocketClosedEvent.
            oldState.socket.state.removeListener(listener)
            oldState.socket.dispatch(QrcClient.ClientAction.StopAction)
        }

        // The subscribe command for the topic is sent once, on entering SubscribingState. The
        // socket was started on the earlier move into ConnectingState.
        if (oldState !is QrcTransactionInternal.State.HasSocketState.SubscribingState && newState is QrcTransactionInternal.State.HasSocketState.SubscribingState) {
            newState.socket.dispatch(
                QrcClient.ClientAction.SendAction(QrcClient.SubscribeCommand.SubscribeRequest(newState.event.topic))
            )
        }

        // The value carried from CompletedEvent is passed as the session id for the result
        // request.
        if (oldState !is QrcTransactionInternal.State.FetchingResultState && newState is QrcTransactionInternal.State.FetchingResultState) {
            fetchSession(newState.socket)
        }
        // A failure after the socket stage asks the backend to delete the payment under the
        // session topic. On a move such as Connecting to Failed, this runs after the socket is
        // stopped.
        if (oldState is QrcTransactionInternal.State.HasSocketState && newState is QrcTransactionInternal.State.FailedState) {
            cancelSession(oldState.event.topic)
        }
        // FetchingResultState is outside HasSocketState, so it needs its own check to cancel the
        // session when fetching the result fails.
        if (oldState is QrcTransactionInternal.State.FetchingResultState && newState is QrcTransactionInternal.State.FailedState) {
            cancelSession(oldState.event.topic)
        }
    }

    /**
     * Cancel is ignored here because the server has already reported completion, and only the
     * result fetch can still finish or fail.
     */
    private fun reducePending(
        state: QrcTransactionInternal.State.FetchingResultState,
        action: QrcTransactionInternal.ConnectionEvent
    ): QrcTransactionInternal.State {
        return when (action) {
            is QrcTransactionInternal.ConnectionEvent.CancelEvent -> state
            is QrcTransactionInternal.ConnectionEvent.NotAuthenticatedEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.NotAuthenticated
            )
            is QrcTransactionInternal.ConnectionEvent.GetInStoreSessionResultRequestEvent.GetInStoreSessionErrorEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.NetworkError
            )
            is QrcTransactionInternal.ConnectionEvent.GetInStoreSessionResultRequestEvent.GetInStoreSessionResultEvent -> when (action.event) {
                is Update.Value -> QrcTransactionInternal.State.CompletedState(
                    requestId = request.requestId,
                    result = action.event.payload
                )
                is Update.Skip -> QrcTransactionInternal.State.FailedState(request.requestId, PaymentFailure.TechnicalError)
                is Update.Noop -> QrcTransactionInternal.State.FailedState(request.requestId, PaymentFailure.FeatureNotEnabled)
                is Update.Flush -> QrcTransactionInternal.State.FailedState(request.requestId, PaymentFailure.SellerDataError)
                is Update.Begin -> QrcTransactionInternal.State.FailedState(request.requestId, PaymentFailure.BackendError)
            }
            else -> state
        }
    }

    private fun reduceIdle(
        state: QrcTransactionInternal.State.FetchingUrlState,
        action: QrcTransactionInternal.ConnectionEvent
    ): QrcTransactionInternal.State {
        return when (action) {
            is QrcTransactionInternal.ConnectionEvent.CancelEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.CancelledByMerchant
            )
            is QrcTransactionInternal.ConnectionEvent.NotAuthenticatedEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.NotAuthenticated
            )
            is QrcTransactionInternal.ConnectionEvent.CreateSessionRequestEvent.CreateSessionResultEvent ->
                when (action.event) {
                    is Request.Data -> QrcTransactionInternal.State.HasSocketState.ConnectingState(
                        event = action.event.payload,
                        socket = requestProvider()
                    )
                    is Request.Pending -> QrcTransactionInternal.State.FailedState(request.requestId, PaymentFailure.TechnicalError)
                    is Request.Init -> QrcTransactionInternal.State.FailedState(request.requestId, PaymentFailure.ActivationNotCompleted)
                    is Request.Retry -> QrcTransactionInternal.State.FailedState(request.requestId, PaymentFailure.TechnicalError)
                    is Request.Cancel -> QrcTransactionInternal.State.FailedState(request.requestId, PaymentFailure.FeatureNotEnabled)
                    Request.Timeout -> QrcTransactionInternal.State.FailedState(request.requestId, PaymentFailure.ProductWithoutDescription)
                    is Request.Ready -> QrcTransactionInternal.State.FailedState(request.requestId, PaymentFailure.SellerDataError)
                    is Request.Empty -> QrcTransactionInternal.State.FailedState(request.requestId, PaymentFailure.BackendError)
                }
            is QrcTransactionInternal.ConnectionEvent.CreateSessionRequestEvent.CreateSessionErrorEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.NetworkError
            )
            is QrcTransactionInternal.ConnectionEvent.CreateSessionRequestEvent.LocationFetchFailEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.LocationFetchFailed
            )
            else -> state
        }
    }

    /**
     * Before the socket is ready, any server event or a close is a TechnicalError. In later socket
     * states a close is a NetworkError instead.
     */
    private fun reduceAwaiting(
        state: QrcTransactionInternal.State.HasSocketState.ConnectingState,
        action: QrcTransactionInternal.ConnectionEvent
    ): QrcTransactionInternal.State {
        return when (action) {
            is QrcTransactionInternal.ConnectionEvent.CancelEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.CancelledByMerchant
            )
            is QrcTransactionInternal.ConnectionEvent.NotAuthenticatedEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.NotAuthenticated
            )
            is QrcTransactionInternal.ConnectionEvent.SocketStateChangedEvent.SocketReadyEvent -> QrcTransactionInternal.State.HasSocketState.SubscribingState(
                event = state.event,
                socket = state.socket
            )
            is QrcTransactionInternal.ConnectionEvent.SocketStateChangedEvent.SocketClosedEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.TechnicalError
            )
            is QrcTransactionInternal.ConnectionEvent.SocketStateChangedEvent.SocketEventEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.TechnicalError
            )
            else -> state
        }
    }

    /**
     * Cancel is ignored once the payment is processed. Only a close, an error or completion moves
     * this state on.
     */
    private fun reduceProcessing(
        state: QrcTransactionInternal.State.HasSocketState.ProcessedState,
        action: QrcTransactionInternal.ConnectionEvent
    ): QrcTransactionInternal.State {
        return when (action) {
            is QrcTransactionInternal.ConnectionEvent.CancelEvent -> state
            is QrcTransactionInternal.ConnectionEvent.NotAuthenticatedEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.NotAuthenticated
            )
            is QrcTransactionInternal.ConnectionEvent.SocketStateChangedEvent.SocketClosedEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.NetworkError
            )
            is QrcTransactionInternal.ConnectionEvent.SocketStateChangedEvent.SocketEventEvent -> {
                // Repeated or older server events keep the current state. Only CompletedEvent and
                // ErrorEvent leave it.
                when (action.event) {
                    is QrcClient.ServerEvent.SubscribedEvent -> state
                    is QrcClient.ServerEvent.ScannedEvent -> state
                    is QrcClient.ServerEvent.CompletedEvent -> QrcTransactionInternal.State.FetchingResultState(
                        socket = action.event.socket,
                        event = state.event
                    )
                    is QrcClient.ServerEvent.ProcessedEvent -> state
                    is QrcClient.ServerEvent.ErrorEvent -> QrcTransactionInternal.State.FailedState(
                        requestId = request.requestId,
                        reason = NotificationRequest.toPaymentFailure(action.event.failure)
                    )
                }
            }
            else -> state
        }
    }

    /**
     * A repeated ScannedEvent is ignored. Processed or Completed moves forward.
     */
    private fun reduceAuthorizing(
        state: QrcTransactionInternal.State.HasSocketState.ScannedState,
        action: QrcTransactionInternal.ConnectionEvent
    ): QrcTransactionInternal.State {
        return when (action) {
            is QrcTransactionInternal.ConnectionEvent.CancelEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.CancelledByMerchant
            )
            is QrcTransactionInternal.ConnectionEvent.NotAuthenticatedEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.NotAuthenticated
            )
            is QrcTransactionInternal.ConnectionEvent.SocketStateChangedEvent.SocketClosedEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.NetworkError
            )
            is QrcTransactionInternal.ConnectionEvent.SocketStateChangedEvent.SocketEventEvent -> {
                when (action.event) {
                    is QrcClient.ServerEvent.SubscribedEvent -> state
                    is QrcClient.ServerEvent.ScannedEvent -> state
                    is QrcClient.ServerEvent.CompletedEvent -> QrcTransactionInternal.State.FetchingResultState(
                        socket = action.event.socket,
                        event = state.event
                    )
                    is QrcClient.ServerEvent.ProcessedEvent -> QrcTransactionInternal.State.HasSocketState.ProcessedState(
                        event = state.event,
                        socket = state.socket
                    )
                    is QrcClient.ServerEvent.ErrorEvent -> QrcTransactionInternal.State.FailedState(
                        requestId = request.requestId,
                        reason = NotificationRequest.toPaymentFailure(action.event.failure)
                    )
                }
            }
            else -> state
        }
    }

    /**
     * While subscribed, a ScannedEvent moves forward. CompletedEvent and ProcessedEvent may skip
     * intermediate states.
     */
    private fun reduceVerifying(
        state: QrcTransactionInternal.State.HasSocketState.SubscribedState,
        action: QrcTransactionInternal.ConnectionEvent
    ): QrcTransactionInternal.State {
        return when (action) {
            is QrcTransactionInternal.ConnectionEvent.CancelEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.CancelledByMerchant
            )
            is QrcTransactionInternal.ConnectionEvent.NotAuthenticatedEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.NotAuthenticated
            )
            is QrcTransactionInternal.ConnectionEvent.SocketStateChangedEvent.SocketClosedEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.NetworkError
            )
            is QrcTransactionInternal.ConnectionEvent.SocketStateChangedEvent.SocketEventEvent -> {
                when (action.event) {
                    is QrcClient.ServerEvent.SubscribedEvent -> state
                    is QrcClient.ServerEvent.ScannedEvent -> QrcTransactionInternal.State.HasSocketState.ScannedState(
                        event = state.event,
                        socket = state.socket
                    )
                    is QrcClient.ServerEvent.CompletedEvent -> QrcTransactionInternal.State.FetchingResultState(
                        socket = action.event.socket,
                        event = state.event
                    )
                    is QrcClient.ServerEvent.ProcessedEvent -> QrcTransactionInternal.State.HasSocketState.ProcessedState(
                        event = state.event,
                        socket = state.socket
                    )
                    is QrcClient.ServerEvent.ErrorEvent -> QrcTransactionInternal.State.FailedState(
                        requestId = request.requestId,
                        reason = NotificationRequest.toPaymentFailure(action.event.failure)
                    )
                }
            }
            else -> state
        }
    }

    /**
     * Every server event kind is accepted here, so a server that skips the subscribe
     * acknowledgement still advances the flow.
     */
    private fun reduceCompleting(
        state: QrcTransactionInternal.State.HasSocketState.SubscribingState,
        action: QrcTransactionInternal.ConnectionEvent
    ): QrcTransactionInternal.State {
        return when (action) {
            is QrcTransactionInternal.ConnectionEvent.CancelEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.CancelledByMerchant
            )
            is QrcTransactionInternal.ConnectionEvent.NotAuthenticatedEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.NotAuthenticated
            )
            is QrcTransactionInternal.ConnectionEvent.SocketStateChangedEvent.SocketClosedEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.NetworkError
            )
            is QrcTransactionInternal.ConnectionEvent.SocketStateChangedEvent.SocketEventEvent -> {
                when (action.event) {
                    is QrcClient.ServerEvent.SubscribedEvent -> QrcTransactionInternal.State.HasSocketState.SubscribedState(
                        event = state.event,
                        socket = state.socket
                    )
                    is QrcClient.ServerEvent.ScannedEvent -> QrcTransactionInternal.State.HasSocketState.ScannedState(
                        event = state.event,
                        socket = state.socket
                    )
                    is QrcClient.ServerEvent.CompletedEvent -> QrcTransactionInternal.State.FetchingResultState(
                        socket = action.event.socket,
                        event = state.event
                    )
                    is QrcClient.ServerEvent.ProcessedEvent -> QrcTransactionInternal.State.HasSocketState.ProcessedState(
                        event = state.event,
                        socket = state.socket
                    )
                    is QrcClient.ServerEvent.ErrorEvent -> QrcTransactionInternal.State.FailedState(
                        requestId = request.requestId,
                        reason = NotificationRequest.toPaymentFailure(action.event.failure)
                    )
                }
            }
            else -> state
        }
    }

    /**
     * Only StartEvent or CancelEvent leaves the initial state. Socket or session events arriving
     * first are ignored.
     */
    private fun reduceStarting(
        state: QrcTransactionInternal.State.InitialState,
        action: QrcTransactionInternal.ConnectionEvent
    ): QrcTransactionInternal.State {
        return when (action) {
            is QrcTransactionInternal.ConnectionEvent.StartEvent -> {
                // The scheduler decides whether the payment may start within its timeout. Only
                // Idle continues, and any other outcome becomes a failure through OutcomeMapper.
                val result = scheduler.resolve(request.payment.timeoutMillis)
                when (result) {
                    is TimingScheduler.Outcome.Idle -> QrcTransactionInternal.State.FetchingUrlState
                    else -> QrcTransactionInternal.State.FailedState(
                        requestId = request.requestId,
                        reason = OutcomeMapper.map(result)
                    )
                }
            }
            is QrcTransactionInternal.ConnectionEvent.CancelEvent -> QrcTransactionInternal.State.FailedState(
                requestId = request.requestId,
                reason = PaymentFailure.CancelledByMerchant
            )
            else -> state
        }
    }

    /**
     * Completed is terminal, and every action is ignored.
     */
    private fun reduceTerminal(
        state: QrcTransactionInternal.State.CompletedState,
        action: QrcTransactionInternal.ConnectionEvent
    ): QrcTransactionInternal.State {
        return state
    }

    /**
     * Failed is terminal, so later callbacks or cancels cannot revive the transaction.
     */
    private fun reduceFailed(
        state: QrcTransactionInternal.State.FailedState,
        action: QrcTransactionInternal.ConnectionEvent
    ): QrcTransactionInternal.State {
        return state
    }

    // Computes the next state for an action; unhandled actions keep the current state.
    private fun reduce(
        state: QrcTransactionInternal.State,
        action: QrcTransactionInternal.ConnectionEvent
    ): QrcTransactionInternal.State {
        // Each state has its own reducer, and any action a reducer does not list leaves the state
        // unchanged.
        return when (state) {
            is QrcTransactionInternal.State.InitialState -> reduceStarting(state, action)
            is QrcTransactionInternal.State.FetchingUrlState -> reduceIdle(state, action)
            is QrcTransactionInternal.State.HasSocketState -> {
                when (state) {
                    is QrcTransactionInternal.State.HasSocketState.ConnectingState -> reduceAwaiting(state, action)
                    is QrcTransactionInternal.State.HasSocketState.SubscribedState -> reduceVerifying(state, action)
                    is QrcTransactionInternal.State.HasSocketState.SubscribingState -> reduceCompleting(state, action)
                    is QrcTransactionInternal.State.HasSocketState.ScannedState -> reduceAuthorizing(state, action)
                    is QrcTransactionInternal.State.HasSocketState.ProcessedState -> reduceProcessing(state, action)
                }
            }
            is QrcTransactionInternal.State.FetchingResultState -> reducePending(state, action)
            is QrcTransactionInternal.State.CompletedState -> reduceTerminal(state, action)
            is QrcTransactionInternal.State.FailedState -> reduceFailed(state, action)
        }
    }

    /**
     * Any result of the request becomes a dispatched event, so the reducer for FetchingResultState
     * decides the next state.
     */
    private fun fetchSession(sessionId: String) =
        paymentService.postToUrl(sessionId) {
            if (it is Success) dispatch(
                QrcTransactionInternal.ConnectionEvent.GetInStoreSessionResultRequestEvent.GetInStoreSessionResultEvent(
                    it.value
                )
            )
            if (it is Failure) {
                log.debug("Session get session result failed", it.error)
                dispatch(QrcTransactionInternal.ConnectionEvent.GetInStoreSessionResultRequestEvent.GetInStoreSessionErrorEvent)
            }
        }

    /**
     * The deletion result is only logged and never changes state, because the transaction has
     * already failed.
     */
    private fun cancelSession(sessionId: String) =
        paymentService.deletePayment(sessionId) {
            when (it) {
                is Success -> log.log("Session cancellation with result ${it.value}")
                is Failure -> log.debug("Session cancellation failed", it.error)
            }
        }

    /**
     * Actions are posted to the dispatcher, not reduced inline. Callbacks fired from onMutate,
     * such as the synchronous LocationFetchFailEvent in createSession, therefore run after the
     * current state update finishes, not inside it.
     */
    override fun dispatch(action: QrcTransactionInternal.ConnectionEvent) =
        dispatcher.post(
            ActionDispatch(
                this,
                action
            )
        )
}
