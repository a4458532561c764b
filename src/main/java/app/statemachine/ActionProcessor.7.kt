package app.statemachine

import app.bluetooth.Dispatcher
import app.payment.PaymentError
import app.reader.BatteryStatsCommand
import app.reader.createClock
import app.reader.session.SessionConfig
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import app.statemachine.ReaderState.BaseState
import app.update.UpdateState
import card.reader.Command
import card.reader.Record
import card.reader.ScreenState
import card.reader.ScreenState.ClosedState
import card.reader.ScreenState.EmptyState
import card.reader.ScreenState.ErrorState
import card.reader.ScreenState.IdleState
import card.reader.ScreenState.LoadingState
import emv.Frame
import emv.FrameBuilder
import emv.buildCommand
import emv.buildReadRecord
import emv.encodeText

internal class ActionProcessor constructor(
    private val dispatcher: Dispatcher,
    private val deviceName: String,
    private val clock: Scheduler = Scheduler.createClock(),
    private val transport: Transport = ReaderV1Transport(dispatcher.channel()),
    private val initialState: BaseState = BaseState.Initial
) : ReaderState {
    /**
     * The state starts at initialState and is exposed read-only through stateFlow.
     */
    private val state = MutableStateFlow.create<ScreenState>(initialState)
    private val events = StateListener(
        { event ->
            when (event) {
                is Transport.Event.NewState -> {
                    logger.log("Transport: new state ${event.state}")
                }

                is Transport.Event.PaymentAction -> {
                    dispatch(Action.ResponseAction(request = event.request, response = event.response))
                }

                is Transport.Event.UnCaughtException -> {
                    transport.close()
                    throw UncaughtExceptionError(event.exception)
                }

                is Transport.Event.UserAction -> {
                    dispatch(Action.RequestAction(request = event.request))
                }
            }
        },
        clock
    )
    /**
     * The events lambda reads logger only when an event arrives. Events arrive only after the
     * subscribe in transition, so this later initializer has already run by then.
     */
    private val logger = LoggerFactory.create("ActionProcessor")

    // Hands out the ids of the frames sent to the reader.
    private val effects = object : EffectHandler {
        // The counter wraps to 0 once it reaches Int.MAX_VALUE, so ids run 0, 1, …, Int.MAX_VALUE
        // - 1 and then start again at 0. Int.MAX_VALUE itself is never handed out, and the
        // increment never overflows into negative ids.
        private var id: Int = 0
        override fun nextId(): Int {
            if (id >= Int.MAX_VALUE) {
                id = 0
            }
            return id++
        }
    }
    private val stateFlow: StateFlow<ScreenState> = state

    /**
     * This is an AssertionError subclass, so it is an Error rather than an Exception.
     */
    class ActionNotSupportedError(state: ScreenState, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    class UnexpectedCommandError(state: ScreenState, command: Frame) :
        AssertionError("Command $command is not expected in state $state")

    override fun getState() = stateFlow

    private fun applyAction(action: Action): Boolean {
        // The transition is logged from inside the update lambda, with both the old and the new
        // state.
        return state.update { state ->
            reduce(state, action).also { newState ->
                logger.log("State: $state -> $newState. Action: $action")
            }
        }
    }

    /**
     * Actions are posted to clock rather than reduced in the caller's frame. This holds for those
     * raised from transition or from transport events as well.
     */
    private fun dispatch(action: Action) {
        clock.post { applyAction(action) }
    }

    // Runs the side effect that belongs to the state just entered.
    fun transition(from: ScreenState, to: ScreenState) {
        when (to) {

            BaseState.AttachedToTransport -> {
                // Re-entering AttachedToTransport would subscribe events to the transport a second
                // time, so that transition throws instead.
                if (from is BaseState.AttachedToTransport) {
                    throw AssertionError("The state transition is not allowed")
                }
                transport.getState().addListener(events, clock)
            }

            is BaseState.UpdateReconnecting, is BaseState.Connecting -> {
                // Connect goes out only after attaching or while an update is being applied. Any
                // other origin is treated as an illegal transition.
                if (from is BaseState.AttachedToTransport || from is BaseState.UpdateApplying) {
                    transport.send(Transport.Effect.Connect(deviceName, dispatcher))
                } else {
                    throw AssertionError("The state transition is not allowed")
                }
            }

            is BaseState.FetchingBatteryStats -> {
                transport.send(
                    Transport.Effect.SendFrame(
                        frame = buildCommand(
                            commandCode = BatteryStatsCommand,
                            commandId = effects.nextId()
                        )
                    )
                )
            }

            is BaseState.FetchingCardPresenceStats -> {
                transport.send(
                    Transport.Effect.SendFrame(
                        frame = FrameBuilder(commandId = effects.nextId(), commandCode = 258)
                            .build()
                    )
                )
            }

            is BaseState.SwitchingToReady -> {
                if (from !is BaseState.SwitchingToReady) {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = FrameBuilder(
                                commandId = effects.nextId(),
                                commandCode = 1281
                            ).setPayloadDefaults(encodeText(text = to.message(), alignment = 3)).build()
                        )
                    )
                }
            }

            is BaseState.SwitchingToWaitingForAmount -> {
                if (from !is BaseState.SwitchingToWaitingForAmount) {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = FrameBuilder(
                                commandId = effects.nextId(),
                                commandCode = 1281
                            ).setPayloadDefaults(encodeText(text = to.message(), alignment = 3)).build()
                        )
                    )
                }
            }

            is BaseState.TransactionInitializing -> {
                if (from !is BaseState.TransactionInitializing) {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = FrameBuilder(
                                commandId = effects.nextId(),
                                commandCode = 258
                            ).build()
                        )
                    )
                }
            }

            is BaseState.ConfigurationStarting -> {
                transport.send(
                    Transport.Effect.SendFrame(
                        frame = FrameBuilder(
                            commandId = effects.nextId(),
                            commandCode = 1281
                        ).setPayloadDefaults(encodeText(text = to.message(), alignment = 3)).build()
                    )
                )
            }

            is BaseState.ConfigurationFailingWithDisplayMessage -> {
                transport.send(
                    Transport.Effect.SendFrame(
                        frame = FrameBuilder(
                            commandId = effects.nextId(),
                            commandCode = 1281
                        ).setPayloadDefaults(encodeText(text = to.message(), alignment = 3)).build()
                    )
                )
            }

            is BaseState.SignatureCollecting -> {
                transport.send(
                    Transport.Effect.SendFrame(
                        frame = FrameBuilder(
                            commandId = effects.nextId(),
                            commandCode = 1281
                        ).setPayloadDefaults(encodeText(text = to.message(), alignment = 3)).build()
                    )
                )
            }

            is BaseState.WaitingForGratuity -> {
                if (from !is BaseState.WaitingForGratuity) {
                    // A reader state that yields no gratuity frame is not supported and aborts the
                    // transition. Re-entering from WaitingForGratuity sends nothing.
                    val f = to.frame()
                        ?: throw AssertionError("In app tipping not implemented for reader")
                    transport.send(Transport.Effect.SendFrame(frame = f, false))
                }
            }

            is BaseState.CancelingGratuity -> {
                // While already canceling, the cancel frame is not sent again.
                if (from is BaseState.CancelingGratuity) {

                } else {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = FrameBuilder(
                                commandId = effects.nextId(),
                                commandCode = 1030
                            ).build()
                        )
                    )
                }
            }

            is BaseState.ShowingGratuityErrorMessage -> {
                // While the error message is already showing, it is not re-sent.
                if (from is BaseState.ShowingGratuityErrorMessage) {

                } else {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = FrameBuilder(
                                commandId = effects.nextId(),
                                commandCode = 1281
                            ).setPayloadDefaults(encodeText(text = to.message(), alignment = 3)).build()
                        )
                    )
                }
            }

            is BaseState.ShowingWaitingForInstallmentMessage -> {
                // While the installment message is already showing, it is not re-sent.
                if (from is BaseState.ShowingWaitingForInstallmentMessage) {

                } else {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = FrameBuilder(
                                commandId = effects.nextId(),
                                commandCode = 1281
                            ).setPayloadDefaults(
                                encodeText(text = to.message(), alignment = 3)
                            ).build()
                        )
                    )
                }
            }

            is BaseState.TransactionInitializingWithReader -> {
                // The frame comes ready-made from the state, so no id is drawn from effects here.
                if (from !is BaseState.TransactionInitializingWithReader) {
                    transport.send(
                        Transport.Effect.SendFrame(frame = to.frame())
                    )
                }
            }

            is BaseState.TransactionAuthBatchWaiting -> {
                // The read-record frame goes out once per entry, with a fresh id.
                if (from !is BaseState.TransactionAuthBatchWaiting) {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = buildReadRecord(id = to.recordId(), commandId = effects.nextId())
                        )
                    )
                }
            }


            is BaseState.PinEntranceCanceledByApp, is BaseState.OnlinePinEntranceCanceledByApp -> {
                transport.send(
                    Transport.Effect.SendFrame(
                        frame = FrameBuilder(
                            commandId = effects.nextId(),
                            commandCode = 1027
                        ).build()
                    )
                )
            }

            is BaseState.WaitingCardStatus -> {
                if (from !is BaseState.WaitingCardStatus) {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = FrameBuilder(
                                commandId = effects.nextId(),
                                commandCode = 258
                            ).build()
                        )
                    )
                }
            }


            is BaseState.ShowingRemoveCardMessage -> {

                if (from !is BaseState.ShowingRemoveCardMessage) {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = buildCommand(
                                commandCode = to.command(),
                                commandId = effects.nextId()
                            )
                        )
                    )
                }
            }

            is BaseState.DisplayApprovedMessage -> {
                transport.send(
                    Transport.Effect.SendFrame(
                        frame = FrameBuilder(
                            commandId = effects.nextId(),
                            commandCode = 1281
                        ).setPayloadDefaults(encodeText(text = to.message(), alignment = 3)).build()
                    )
                )
            }

            is BaseState.ShowingPaymentCanceledMessage -> {
                transport.send(
                    Transport.Effect.SendFrame(
                        frame = FrameBuilder(
                            commandId = effects.nextId(),
                            commandCode = 1281
                        ).setPayloadDefaults(encodeText(text = to.message(), alignment = 3)).build()
                    )
                )
            }

            is BaseState.ShowingThankYouMessage -> {
                transport.send(
                    Transport.Effect.SendFrame(
                        frame = FrameBuilder(
                            commandId = effects.nextId(),
                            commandCode = 1281
                        ).setPayloadDefaults(encodeText(text = to.message(), alignment = 3)).build()
                    )
                )
            }

            is BaseState.TransactionAuthBatchDone -> {
                // Replays the responses collected while the batch was running.
                if (from is BaseState.TransactionAuthBatch) {
                    from.responses().map {
                        Action.ResponseAction(request = null, response = it)
                    }.forEach(::dispatch)
                } else if (from is BaseState.TransactionAuthBatchStandby) {
                    from.responses().map {
                        Action.ResponseAction(request = null, response = it)
                    }.forEach(::dispatch)
                }
            }

            is BaseState.TransactionCanceling -> {
                // While already canceling, the cancel frame is not sent again.
                if (from is BaseState.TransactionCanceling) {

                } else {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = FrameBuilder(
                                commandId = effects.nextId(),
                                commandCode = 1027
                            ).build()
                        )
                    )
                }
            }

            is BaseState.TransactionCanceled -> {
                // Only a transition out of TransactionCanceling carries a stored response forward.
                // Any other origin, or a null response, dispatches nothing.
                if (from !is BaseState.TransactionCanceling) {
                } else {
                    from.response()?.let {
                        dispatch(Action.ResponseAction(request = null, response = it))
                    }
                }
            }

            is BaseState.SwitchingToUpdating -> {
                if (from !is BaseState.SwitchingToUpdating) {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = FrameBuilder(
                                commandId = effects.nextId(),
                                commandCode = 1281

                            ).setPayloadDefaults(
                                payload = encodeText(text = to.message(), alignment = 3)
                            ).build()
                        )
                    )
                }
            }

            is BaseState.UpdateBatching -> {
                // The read-record frame goes out once per entry, with a fresh id.
                if (from !is BaseState.UpdateBatching) {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = buildReadRecord(id = to.recordId(), commandId = effects.nextId())
                        )
                    )
                }
            }

            is BaseState.UpdateRebooting -> {
                // The read-record frame goes out once per entry, with a fresh id.
                if (from !is BaseState.UpdateRebooting) {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = buildReadRecord(id = to.recordId(), commandId = effects.nextId())
                        )
                    )
                }
            }

            is BaseState.TransactionCompletedDetachedFromReader -> {
                // Entering from another state posts a single TransportDisconnectedAction. Staying
                // in this state posts none.
                if (from !is BaseState.TransactionCompletedDetachedFromReader) {
                    dispatch(Action.TransportDisconnectedAction)
                }
            }

            is BaseState.TransactionFailedDetachedFromReader -> {
                // Entering from another state posts a single TransportDisconnectedAction. Staying
                // in this state posts none.
                if (from !is BaseState.TransactionFailedDetachedFromReader) {
                    dispatch(Action.TransportDisconnectedAction)
                }
            }

            is LoadingState -> {
                // Every entry into LoadingState sends Start.
                transport.send(Transport.Effect.Start)
            }

            is ErrorState, is ClosedState -> {
                // Leaving the transport's events here means a later ConnectAction from ErrorState
                // goes through AttachedToTransport and subscribes again.
                transport.getState().removeListener(events)
            }
        }
    }

    /**
     * A ready transport only moves EmptyState or Connecting to Connected. Every other state is
     * returned unchanged, so a late ready signal is ignored.
     */
    private fun handleTransportReady(
        from: ScreenState,
        action: Action.TransportReadyAction
    ) = when (from) {
        is EmptyState -> BaseState.Connected
        is BaseState.Connecting -> BaseState.Connected
        else -> from
    }

    /**
     * The timeout only affects a reader that is still rebooting. It is ignored in every other
     * state.
     */
    private fun handleUpdateRebootTimeout(
        state: ScreenState,
        action: Action.UpdateRebootTimeoutAction
    ) = when (state) {
        is UpdateState.Rebooting -> BaseState.RebootTimedOut
        else -> state
    }

    /**
     * Configuration starts only from NotConfigured. The batch id and config come from the action.
     */
    private fun handleConfigurationStart(
        state: ScreenState,
        action: Action.ConfigurationStartAction
    ): ScreenState = when (state) {
        is BaseState.NotConfigured -> BaseState.ConfigurationStarting(
            reader = state.reader(),
            config = action.config,
            id = action.batchId
        )
        else -> state
    }

    /**
     * Connecting is allowed only from IdleState or ErrorState. The attach then triggers the
     * subscribe in transition.
     */
    private fun handleConnect(
        state: ScreenState,
        action: Action.ConnectAction
    ): ScreenState = when (state) {
        is IdleState -> BaseState.AttachedToTransport
        is ErrorState -> BaseState.AttachedToTransport
        else -> state
    }

    /**
     * Reader data is copied from the current state, and only initializedInfo comes from the
     * action. States other than TransactionMessageFromReader are left as they are.
     */
    private fun handleResponse(
        state: ScreenState,
        action: Action.TransactionInitializedAction
    ): ScreenState = when (state) {
        is BaseState.TransactionMessageFromReader ->
            BaseState.TransactionInitialized(
                reader = state.reader(),
                commandInfo = state.initData(),
                initializedData = state.initializedData(),
                initializedInfo = action.initializedInfo,
                requestedBalance = state.requestedBalance(),
                context = state.getContext()
            )
        else -> state
    }

    /**
     * The requests and responses come from the action and the reader from the state. Only
     * ConfigurationResult advances.
     */
    private fun handleConfigurationSent(
        state: ScreenState,
        action: Action.ConfigurationSentAction
    ): ScreenState = when (state) {
        is BaseState.ConfigurationResult -> BaseState.ConfigurationCommunicationFinished(
            reader = state.reader(),
            requests = action.requests,
            responses = action.responses,
            id = action.batchId
        )
        else -> state
    }

    /**
     * An invalid transport moves to Invalid whatever the current state.
     */
    private fun handleInvalidTransport(
        state: ScreenState,
        action: Action.InvalidTransportAction
    ) = BaseState.Invalid

    /**
     * Each request draws a fresh id from effects.
     */
    private fun sendRequestCommand(command: Command) {
        transport.send(
            Transport.Effect.SendFrame(
                frame = buildCommand(
                    commandCode = command,
                    commandId = effects.nextId()
                )
            )
        )
    }

    /**
     * The request is not stored. Only the response is appended to a new list, and the state moves
     * to standby. These responses are later replayed on entering TransactionAuthBatchDone.
     */
    private fun appendResponse(
        state: BaseState.TransactionAuthBatch,
        request: Frame,
        response: Frame
    ): ScreenState {
        return BaseState.TransactionAuthBatchStandby(
            reader = state.reader(),
            initData = state.initData(),
            initializedData = state.initializedData(),
            transaction = state.getTransaction(),
            cardInfo = state.cardInfo(),
            context = state.readerContext(),
            records = state.records(),
            responses = state.responses() + response
        )
    }

    /**
     * The same as the batch overload. Each further response extends the list, so three responses
     * arriving in standby leave four entries if the batch held one.
     */
    private fun appendResponse(
        state: BaseState.TransactionAuthBatchStandby,
        request: Frame,
        response: Frame
    ): ScreenState {
        return BaseState.TransactionAuthBatchStandby(
            reader = state.reader(),
            initData = state.initData(),
            initializedData = state.initializedData(),
            transaction = state.getTransaction(),
            cardInfo = state.cardInfo(),
            context = state.readerContext(),
            records = state.records(),
            responses = state.responses() + response
        )
    }

    /**
     * These toString names are what applyAction writes to the log, so payloads such as records or
     * frames never appear there.
     */
    sealed class Action private constructor() {
        object ConnectAction : Action() {
            override fun toString(): String {
                return "Connect"
            }
        }

        object DisconnectAction : Action() {
            override fun toString(): String {
                return "Disconnect"
            }
        }

        class DescriptorFetchFailed(val error: PaymentError) : ActionProcessor.Action() {
            override fun toString(): String {
                return "DescriptorFetcherFailed"
            }
        }

        class ConfigurationStartAction(
            val batchId: String,
            val config: SessionConfig
        ) : Action() {
            override fun toString(): String {
                return "ConfigurationStart"
            }
        }

        class ConfigurationBatchAction(
            val requests: List<Record>,
            val batchId: String
        ) : Action() {
            override fun toString(): String {
                return "ConfigurationBatch"
            }
        }

        class ConfigurationBatchResultAction(
            val results: List<ByteArray>,
            val batchId: String
        ) : Action() {
            override fun toString(): String {
                return "ConfigurationBatchResult"
            }
        }

        object TransportReadyAction : Action() {
            override fun toString(): String {
                return "TransportReady"
            }
        }

        /**
         * The request is null for responses replayed from a batch or a cancel.
         */
        class ResponseAction constructor(
            val request: Frame?,
            val response: Frame
        ) : Action() {
            override fun toString(): String {
                return "Response"
            }
        }

        class RequestAction(val request: Command) :
            Action() {
            override fun toString(): String {
                return "Request"
            }
        }

        object TransportDisconnectedAction : Action() {
            override fun toString(): String {
                return "TransportDisconnected"
            }
        }

        object CommandTimeoutAction : Action() {
            override fun toString(): String {
                return "CommandTimeout"
            }
        }

        object CommandNotSentAction : Action() {
            override fun toString(): String {
                return "CommandNotSent"
            }
        }

        object InvalidTransportAction : Action() {
            override fun toString(): String {
                return "InvalidTransport"
            }
        }
    }

}
