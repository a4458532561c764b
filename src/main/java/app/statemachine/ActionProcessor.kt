/*
 * Drives a V1 card reader through one screen-state machine. Commands from the app, through accept,
 * and frames and transport changes, through events and transportObserver, all become Action
 * values. reduce maps the current ScreenState and one Action to the next state. The state flow is
 * created with transition as its change callback, so each new state sends the frame or transport
 * effect it needs. Actions from the transport and from transition are handed to clock through
 * dispatch, while accept applies its action at once; frame ids for all outgoing frames come from
 * the one counter in effects.
 */
package app.statemachine

import app.bluetooth.Dispatcher
import app.payment.PaymentError
import app.reader.ErrorCode as BatteryStatsCommand
import app.reader.createClock
import app.reader.session.ConfigurationRequest as SessionConfig
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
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
import app.backend.UploadState as FirmwareUpdate
import info.withUpdate
import payment.datecs.ContinueTransactionHandler as ReaderMessage
import app.payment.CardInputMode
import app.payment.Setting as Gratuity
import app.payment.ReadResult
import app.payment.SignatureEvent
import emv.getPaymentMethod
import app.backend.UploadState
import emv.parseAppInfo
import emv.parseCvmMethod
import app.payment.TransactionEvent2 as TransactionState
import screen.DeviceDefaults
import app.payment.Outcome
import app.payment.TransactionEvent2
import app.platform.Logger2
import app.reader.ScreenCommand
import app.reader.session.ReaderConfigurationEvent
import card.reader.CardStatus
import card.reader.withReaderStatus
import emv.parseAmount
import payment.datecs.Payload
import payment.datecs.ReaderEvent
import app.backend.PaymentState
import app.backend.UpdateOutcome
import app.payment.ApplicationCandidates
import app.payment.Command.BatchCommand
import app.payment.Command.ConfirmCommand
import app.payment.Command.ResultCommand
import app.payment.Command.SignatureCommand
import app.payment.GratuityCommand
import app.payment.MessageEvent
import app.payment.OptionSelection
import app.payment.ReaderContext
import app.payment.SessionCommand
import app.payment.SessionEvent
import app.payment.TransactionCancelEvent
import app.payment.TransactionCommand
import app.payment.TransactionEvent
import app.payment.TransactionId
import app.payment.TransactionRequest
import app.payment.TransactionResult
import app.payment.TransactionWithLimits
import app.reader.CancelCommand
import app.reader.ConnectCommand
import app.reader.SetReadyCommand
import app.reader.StopTransactionCommand
import app.reader.UpdatingCommand
import app.reader.WaitForAmountCommand
import payment.datecs.ContinueTransactionHandler
import payment.datecs.DatecsReader
import app.payment.AmountType
import app.payment.DeviceInfo
import app.payment.InstallmentOption
import app.payment.ReaderCommand
import app.payment.SelectedApplication
import app.payment.TierTable
import app.payment.TransactionConfig
import app.payment.TransactionInfo
import app.backend.BackendRequest
import app.reader.session.ErrorInfo
import app.update.ConfigurationResult
import app.backend.Failure2 as UpdateFailure
import app.update.PinByPassSupported
import app.update.ReaderSoftwareUpdate
import app.update.UpdateResult
import card.reader.Snapshot
import java.util.UUID
import app.statemachine.ReaderState.BaseState
import app.statemachine.ReaderState.BaseState.*
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.withBatteryLevel

/**
 * deviceName is the target of the Connect effect and the name stored in the Device built from the
 * reader's information reply. clock runs every posted action and is also passed along when the
 * transport listener is added. initialState seeds the state flow, so a processor can start from a
 * state other than Initial; every later change goes through applyAction.
 */
internal class ActionProcessor constructor(
    private val dispatcher: Dispatcher,
    private val deviceName: String,
    private val clock: Scheduler = Scheduler.createClock(),
    private val transport: Transport = ReaderV1Link(ReaderV1Transport(deviceName)),
    private val initialState: BaseState = BaseState.Initial
) : ReaderState {

    /**
     * reduce computes each new state inside applyAction. The callback given here receives each
     * from/to pair the flow reports and runs transition, so every frame sent to the reader follows
     * from a state being entered, not from an action being received.
     */
    private val state = MutableStateFlow.create<ScreenState>(initialState) { from, to -> transition(from, to) }
    /**
     * Listener for transport events. It is added in transition when AttachedToTransport is entered
     * and removed when an ErrorState or ClosedState is entered. Reader replies and user requests
     * are wrapped as actions and posted through dispatch, while transport state changes go to
     * transportObserver, which posts an action of its own.
     */
    private val events = StateListener<Transport.Event>(
        { event ->
            when (event) {
                is Transport.Event.NewState -> {
                    logger.log("Transport: new state ${event.state}")
                    // The observer maps the transport state to an action and posts it, so a state
                    // change still reaches reduce only through dispatch and never from inside this
                    // listener.
                    transportObserver.onChanged(event.state)
                }

                is Transport.Event.PaymentAction -> {
                    // event.request is the frame this reply answers, if the transport knows it.
                    // mergeAuthTags and applyStateUpdate compare its class byte with the reply's,
                    // and frames replayed from transition carry no request.
                    dispatch(Action.ResponseAction(request = event.request, response = event.response))
                }

                is Transport.Event.UnCaughtException -> {
                    // The transport is closed before the exception is rethrown, so the link is
                    // shut even though the throw leaves this listener without changing the screen
                    // state.
                    transport.close()
                    // UncaughtExceptionError wraps the transport's exception as its cause, and no
                    // action is dispatched for it.
                    throw UncaughtExceptionError(event.exception)
                }

                is Transport.Event.UserAction -> {
                    // Requests from the transport take the same path as commands accept has no
                    // action for: dispatchCommand sends each one only while the state that owns it
                    // is current, and it never changes the state.
                    dispatch(Action.RequestAction(request = event.request))
                }
            }
        }
    )
    /**
     * Shared by the reducers, both listeners and dispatchCommand; applyAction writes one line per
     * action with the old and new state.
     */
    private val logger = Logger2.create("ActionProcessor")

    // Hands out the ids of the frames sent to the reader.
    private val effects = object : EffectHandler {
        // Next id to hand out. It starts at 0, only grows, and goes back to 0 just before it could
        // pass Int.MAX_VALUE.
        private var id: Int = 0
        // Returns the current id and then increments it. Every caller truncates the result with
        // toShort, so only the low 16 bits reach the frame: id 70000 goes out as 4464, and id
        // 32768 as -32768.
        override fun nextId(): Int {
            // The check comes before the increment. After id Int.MAX_VALUE - 1 is handed out, the
            // counter holds Int.MAX_VALUE, and the next call resets it and returns 0. So
            // Int.MAX_VALUE itself is never returned and id++ never overflows.
            if (id >= Int.MAX_VALUE) {
                id = 0
            }
            return id++
        }

        // Reports the id that nextId will hand out next, which equals the number of ids handed out
        // since the last reset.
        override fun getCommandCounter(): Int = id
    }
    /**
     * Read-only view of state handed out by getState, so callers can observe the screen state
     * while only applyAction can change it.
     */
    private val stateFlow: StateFlow<ScreenState> = state

    override fun getState() = stateFlow

    /**
     * state.update computes the next state from the one current at that moment. Its Boolean result
     * is passed back to accept unchanged. UnsupportedActionError and UnexpectedCommandError thrown
     * by reduce are not caught here, so they leave applyAction on the caller's or clock's thread.
     */
    private fun applyAction(action: Action): Boolean {
        // The log line is written for every action, including those where reduce returns the same
        // state.
        return state.update { state ->
            reduce(state, action).also { newState ->
                logger.log("State: $state -> $newState. Action: $action")
            }
        }
    }

    /**
     * Used for each action that arises from the transport or from transition. The action is handed
     * to clock to apply, instead of calling applyAction from inside the listener or state callback
     * that produced it, while accept applies its actions directly.
     */
    private fun dispatch(action: Action) {
        clock.post { applyAction(action) }
    }

    // Runs the side effect that belongs to the state just entered.
    fun transition(from: ScreenState, to: ScreenState) {
        // Only to selects the effect. from is read to refuse transitions that are not allowed, and
        // to avoid sending a frame again when a reducer rebuilds a state of the same class. For
        // example, applyCardEvent copies TransactionInitializingWithReader with a new card status,
        // and the guard below keeps the init frame from going out twice. States with no branch
        // send nothing.
        when (to) {

            // Entered from an IdleState or ErrorState by ConnectAction; this is where the
            // processor starts listening to the transport.
            BaseState.AttachedToTransport -> {
                if (from is BaseState.AttachedToTransport) {
                    // Entering AttachedToTransport again would call addListener a second time with
                    // the same events listener.
                    throw AssertionError("The state transition is not allowed")
                }
                // From here on, transport events arrive through events. A
                // TransportDisconnectedAction received in this state moves it to Connecting, which
                // is the branch that asks the link to connect.
                transport.getState().addListener(events, clock)
            }

            is BaseState.UpdateReconnecting, is BaseState.Connecting -> {
                // Connecting is reached from AttachedToTransport, and UpdateReconnecting is
                // reached from UpdateApplying. Either target accepts both predecessors, and any
                // other predecessor raises an AssertionError before anything is sent.
                if (from is BaseState.AttachedToTransport || from is BaseState.UpdateApplying) {
                    // The link is asked to connect to deviceName. A Ready state from it later
                    // becomes TransportReadyAction, which handleTransportReady turns into
                    // LinkConnected for both targets.
                    transport.send(Transport.Effect.Connect(deviceName, dispatcher))
                } else {
                    throw AssertionError("The state transition is not allowed")
                }
            }

            is BaseState.FetchingBatteryStats -> {
                // The same reader-information command that LinkConnected sends. The reply goes to
                // applyCardData, which copies its battery level into the reader and moves on to
                // FetchingCardPresenceStats. No guard applies, so each entry sends it again.
                transport.send(
                    Transport.Effect.SendFrame(
                        frame = buildCommand(
                            BatteryStatsCommand,
                            effects.nextId().toShort()
                        )
                    )
                )
            }

            is BaseState.FetchingCardPresenceStats -> {
                // Command 258 with no payload asks whether a card is present. applyCardInserted
                // reads the one data byte of the reply and turns FetchingCardPresenceStats into
                // Configured with that card status.
                transport.send(
                    Transport.Effect.SendFrame(
                        frame = FrameBuilder(effects.nextId().toShort(), 258)
                            .build()
                    )
                )
            }

            is BaseState.SwitchingToReady -> {
                // The text shown is the state's timeoutId, encoded with align 3. A rebuilt
                // SwitchingToReady does not show it again, and the 1281 reply moves the state to
                // Ready in advanceOnCommand.
                if (from !is BaseState.SwitchingToReady) {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = FrameBuilder(
                                effects.nextId().toShort(),
                                1281
                            ).setPayload(encodeText(to.timeoutId, align = 3)).build()
                        )
                    )
                }
            }

            is BaseState.SwitchingToWaitingForAmount -> {
                // Same 1281 text frame as SwitchingToReady. Here the state was built from
                // SetWaitingForAmountAction's prompt, and the reply moves it to WaitingForAmount.
                if (from !is BaseState.SwitchingToWaitingForAmount) {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = FrameBuilder(
                                effects.nextId().toShort(),
                                1281
                            ).setPayload(encodeText(to.timeoutId, align = 3)).build()
                        )
                    )
                }
            }

            is BaseState.TransactionInitializing -> {
                // Asks for card presence as the first step of transaction setup. applyCardInserted
                // answers by moving to TransactionInitializingWithReader, whose entry sends the
                // init record stored in cardType.
                if (from !is BaseState.TransactionInitializing) {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = FrameBuilder(
                                effects.nextId().toShort(),
                                258
                            ).build()
                        )
                    )
                }
            }

            is BaseState.ConfigurationStarting -> {
                // Entered from NotConfigured by ConfigurationStartAction, whose batch id
                // handleConfigurationStart stores as cancelCommand and which is shown here as
                // text. The 1281 reply moves the state to ConfigurationStarted.
                transport.send(
                    Transport.Effect.SendFrame(
                        frame = FrameBuilder(
                            effects.nextId().toShort(),
                            1281
                        ).setPayload(encodeText(to.cancelCommand, align = 3)).build()
                    )
                )
            }

            is BaseState.ConfigurationFailing -> {
                // Sent on every entry, since no guard applies. The 1281 reply settles the state as
                // ConfigurationFailed, from which SetNotConfiguredStateAction returns to
                // NotConfigured with the same device.
                transport.send(
                    Transport.Effect.SendFrame(
                        frame = FrameBuilder(
                            effects.nextId().toShort(),
                            1281
                        ).setPayload(encodeText(to.cancelCommand, align = 3)).build()
                    )
                )
            }

            is BaseState.SignatureCollecting -> {
                // advanceOnCommand has no branch for SignatureCollecting, so the 1281 reply leaves
                // it in place. It leaves through TransactionSignatureCollectedAction,
                // TransactionSignatureFailedAction or a cancel.
                transport.send(
                    Transport.Effect.SendFrame(
                        frame = FrameBuilder(
                            effects.nextId().toShort(),
                            1281
                        ).setPayload(encodeText(to.label, align = 3)).build()
                    )
                )
            }

            is BaseState.WaitingForGratuity -> {
                // cardType here is a frame that applyTransactionUpdate already built from the
                // gratuity request, with its id drawn at that moment, so no new id is drawn on
                // entry. A null frame raises an AssertionError instead of sending.
                if (from !is BaseState.WaitingForGratuity) {
                    val f = to.cardType
                        ?: throw AssertionError("In app tipping not implemented for reader")
                    // This is the only SendFrame effect in the processor that passes a second
                    // argument; all others leave it at its default.
                    transport.send(Transport.Effect.SendFrame(frame = f, false))
                }
            }

            is BaseState.CancelingGratuity -> {
                // A rebuilt CancelingGratuity sends nothing. The first entry sends command 1030
                // with no payload, and its 1029 reply reaches applyDeviceStatus, which declines
                // the transaction with the error stored in this state.
                if (from is BaseState.CancelingGratuity) {

                } else {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = FrameBuilder(
                                effects.nextId().toShort(),
                                1030
                            ).build()
                        )
                    )
                }
            }

            is BaseState.ShowingGratuityErrorMessage -> {
                // handleCancelTransaction rebuilds this state with the cancel's failure, and this
                // guard keeps the message from going out twice. The 1281 reply then leads to
                // Declined when an error is stored, or to GratuityErrorMessageShown when none is.
                if (from is BaseState.ShowingGratuityErrorMessage) {

                } else {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = FrameBuilder(
                                effects.nextId().toShort(),
                                1281
                            ).setPayload(encodeText(to.cancelCommand, align = 3)).build()
                        )
                    )
                }
            }

            is BaseState.ShowingWaitingForInstallmentMessage -> {
                // The installment prompt goes out once. applyTransactionStart builds this state
                // with no error, so its 1281 reply leads to WaitingForInstallment with the options
                // the action carried.
                if (from is BaseState.ShowingWaitingForInstallmentMessage) {

                } else {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = FrameBuilder(
                                effects.nextId().toShort(),
                                1281
                            ).setPayload(
                                encodeText(to.cancelCommand, align = 3)
                            ).build()
                        )
                    )
                }
            }

            is BaseState.TransactionInitializingWithReader -> {
                // to.cardType is the record frame built in applyInitTransaction, so its id was
                // drawn when InitTransactionAction was reduced. The guard matters because
                // resetCardPresence and applyCardEvent rebuild this state with a new card status
                // while it waits for the 1025 reply.
                if (from !is BaseState.TransactionInitializingWithReader) {
                    transport.send(
                        Transport.Effect.SendFrame(frame = to.cardType)
                    )
                }
            }

            is BaseState.TransactionAuthBatchWaiting -> {
                // builder is the record from TransactionAuthorizerRunCommandAction, and it is
                // built here with a fresh id. mergeAuthTags leaves this state only when a reply
                // with the same class byte as the request arrives, and queues every other frame in
                // cardTypes.
                if (from !is BaseState.TransactionAuthBatchWaiting) {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = buildReadRecord(to.builder, effects.nextId().toShort())
                        )
                    )
                }
            }


            is BaseState.PinEntranceCanceledByApp, is BaseState.OnlinePinEntranceCanceledByApp -> {
                // Both app-side PIN cancels send command 1027 with no payload, on every entry.
                // processCommand routes the reader's 1027 reply in these states to
                // applyAcknowledgeCommand, which returns to the matching PIN entry state with its
                // limit and data.
                transport.send(
                    Transport.Effect.SendFrame(
                        frame = FrameBuilder(
                            effects.nextId().toShort(),
                            1027
                        ).build()
                    )
                )
            }

            is BaseState.WaitingCardStatus -> {
                // Asks for card presence once the approved message has been shown.
                // applyCardInserted answers with CardPresentStatus, which RemoveCardAction later
                // turns into CardIsRemoved.
                if (from !is BaseState.WaitingCardStatus) {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = FrameBuilder(
                                effects.nextId().toShort(),
                                258
                            ).build()
                        )
                    )
                }
            }


            is BaseState.ShowingRemoveCardMessage -> {

                // to.state is the SessionFailed event carried by PendAction, and buildCommand
                // turns it into the frame that is sent. The guard matters because
                // resetCardPresence rebuilds this state when the card is reported gone.
                if (from !is BaseState.ShowingRemoveCardMessage) {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = buildCommand(
                                to.state,
                                effects.nextId().toShort()
                            )
                        )
                    )
                }
            }

            is BaseState.DisplayApprovedMessage -> {
                // No guard applies: the state's timeoutId is shown as text on each entry, and the
                // 1281 reply moves the state to ShowingApprovedMessage.
                transport.send(
                    Transport.Effect.SendFrame(
                        frame = FrameBuilder(
                            effects.nextId().toShort(),
                            1281
                        ).setPayload(encodeText(to.timeoutId, align = 3)).build()
                    )
                )
            }

            is BaseState.ShowingPaymentCanceledMessage -> {
                // The text is the state's cancelCommand, and the 1281 reply moves the state to
                // PaymentCanceledMessageShown, from which CompleteTransactionAction completes the
                // transaction.
                transport.send(
                    Transport.Effect.SendFrame(
                        frame = FrameBuilder(
                            effects.nextId().toShort(),
                            1281
                        ).setPayload(encodeText(to.cancelCommand, align = 3)).build()
                    )
                )
            }

            is BaseState.ShowingThankYouMessage -> {
                // The 1281 reply turns this state into ShowingThankYouMessageWithoutCard.
                // CompleteTransactionAction completes the transaction from either of the two
                // states.
                transport.send(
                    Transport.Effect.SendFrame(
                        frame = FrameBuilder(
                            effects.nextId().toShort(),
                            1281
                        ).setPayload(encodeText(to.timeoutId, align = 3)).build()
                    )
                )
            }

            is BaseState.TransactionAuthBatchDone -> {
                // Replays the responses collected while the batch was running.
                if (from is BaseState.TransactionAuthBatch) {
                    // Each queued frame is posted as a reply with no request, in the order it was
                    // queued. Since TransactionAuthBatchDone is not a batch state, processCommand
                    // checks the signature of each replayed frame and routes it by its code like a
                    // fresh reply.
                    from.cardTypes.map {
                        Action.ResponseAction(request = null, response = it)
                    }.forEach(::dispatch)
                } else if (from is BaseState.TransactionAuthBatchStandby) {
                    // Standby holds the frames that appendResponse queued after the batch had
                    // started; they are replayed the same way.
                    from.cardTypes.map {
                        Action.ResponseAction(request = null, response = it)
                    }.forEach(::dispatch)
                }
            }

            is BaseState.TransactionCanceling -> {
                // Only the first entry sends the cancel command 1027. applyChipCardCommand
                // rebuilds TransactionCanceling to keep a reply that arrives meanwhile, and that
                // rebuild does not send the cancel again.
                if (from is BaseState.TransactionCanceling) {

                } else {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = FrameBuilder(
                                effects.nextId().toShort(),
                                1027
                            ).build()
                        )
                    )
                }
            }

            is BaseState.TransactionCanceled -> {
                // Only a cancel that went through TransactionCanceling can have a stored reply.
                // When from holds one, it is posted again as a reply with no request, so it is
                // processed with TransactionCanceled current.
                if (from !is BaseState.TransactionCanceling) {
                } else {
                    from.cardType?.let {
                        dispatch(Action.ResponseAction(request = null, response = it))
                    }
                }
            }

            is BaseState.SwitchingToUpdating -> {
                // The update text goes out once, and the 1281 reply moves the state to
                // UpdateStarted.
                if (from !is BaseState.SwitchingToUpdating) {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = FrameBuilder(
                                effects.nextId().toShort(),
                                1281

                            ).setPayload(
                                encodeText(to.timeoutId, align = 3)
                            ).build()
                        )
                    )
                }
            }

            is BaseState.UpdateBatching -> {
                // builder is the command from UpdateRunCommandAction. While this state is current,
                // every reply goes to applyStateUpdate rather than being routed by code.
                if (from !is BaseState.UpdateBatching) {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = buildReadRecord(to.builder, effects.nextId().toShort())
                        )
                    )
                }
            }

            is BaseState.UpdateRebooting -> {
                // builder is the record from UpdateSetRebootingAction. A later
                // TransportDisconnectedAction moves UpdateRebooting to UpdateApplying, and
                // UpdateRebootTimeoutAction moves it to RebootTimedOut.
                if (from !is BaseState.UpdateRebooting) {
                    transport.send(
                        Transport.Effect.SendFrame(
                            frame = buildReadRecord(to.builder, effects.nextId().toShort())
                        )
                    )
                }
            }

            is BaseState.TransactionCompletedDetachedFromReader -> {
                // Entering a detached state posts a TransportDisconnectedAction instead of sending
                // a frame, and the guard posts it only on the first entry.
                if (from !is BaseState.TransactionCompletedDetachedFromReader) {
                    dispatch(Action.TransportDisconnectedAction)
                }
            }

            is BaseState.TransactionFailedDetachedFromReader -> {
                // Same as the completed case: one TransportDisconnectedAction is posted on the
                // first entry and nothing is sent.
                if (from !is BaseState.TransactionFailedDetachedFromReader) {
                    dispatch(Action.TransportDisconnectedAction)
                }
            }

            // Reached from EmptyState, Connecting or UpdateReconnecting by TransportReadyAction.
            // The reply to this frame goes to applyCardData, which builds the Device and moves to
            // NotConfigured.
            BaseState.LinkConnected -> {
                // The link is open: the reader is asked for its information first.
                transport.send(
                    Transport.Effect.SendFrame(
                        frame = buildCommand(BatteryStatsCommand, effects.nextId().toShort())
                    )
                )
            }

            // Reducers return Disconnecting for unsigned frames, for some replies with a nonzero
            // status, for malformed one-byte replies and for DisconnectAction. No frame is sent
            // here.
            BaseState.Disconnecting -> {
                // The session is dropped: the link closes, and its Disconnected ends the session.
                transport.close()
            }

            is LoadingState -> {
                // This branch comes after every BaseState branch above, so a state with its own
                // branch there never sends Start, even if it is also a LoadingState.
                transport.send(Transport.Effect.Start)
            }

            is ErrorState, is ClosedState -> {
                // Error and closed states stop listening, so no further transport event reaches
                // reduce through events. A ConnectAction from an ErrorState adds the listener
                // again when AttachedToTransport is entered.
                transport.getState().removeListener(events)
            }
        }
    }

    /**
     * A Ready transport opens the reader session only where a connect is pending, or from
     * EmptyState. Any other state is returned as it is, so a repeated Ready has no effect.
     */
    private fun handleTransportReady(
        from: ScreenState,
        action: Action.TransportReadyAction
    ) = when (from) {
        is EmptyState -> BaseState.LinkConnected
        is BaseState.Connecting -> BaseState.LinkConnected
        is BaseState.UpdateReconnecting -> BaseState.LinkConnected
        else -> from
    }

    /**
     * The link reports that it is down: a machine that has just attached connects it, and a
     * connect in progress has failed, and a session that was closing is closed.
     */
    private fun applyPendingResponse(
        state: ScreenState,
        action: Action.TransportDisconnectedAction
    ): ScreenState = when (state) {
        is BaseState.AttachedToTransport -> BaseState.Connecting
        is BaseState.Connecting -> BaseState.Disconnected
        is BaseState.Disconnecting -> BaseState.Disconnected
        // A reader that restarts into its new software drops the link: the update is being applied.
        is BaseState.UpdateRebooting -> BaseState.UpdateApplying(state.config, state.reader, state.session)
        is BaseState.UpdateReconnecting -> BaseState.Disconnected
        else -> state
    }

    /**
     * Only UpdateRebooting can time out. Once the link has dropped and UpdateApplying is current,
     * the timeout is ignored.
     */
    private fun handleUpdateRebootTimeout(
        state: ScreenState,
        action: Action.UpdateRebootTimeoutAction
    ) = when (state) {
        is BaseState.UpdateRebooting -> BaseState.RebootTimedOut
        else -> state
    }

    /**
     * Only a failed configuration falls back to NotConfigured, keeping the device; anything else is rejected.
     */
    private fun applyAbort(state: ScreenState, action: Action.SetNotConfiguredStateAction): ScreenState = when (state) {
        is BaseState.ConfigurationFailed -> BaseState.NotConfigured(state.config)
        else -> rejectUnsupportedAction(state, action)
    }

    /**
     * The batch id in the action becomes the state's cancelCommand, which transition shows as the
     * text of the 1281 frame. Outside NotConfigured the action is ignored rather than rejected,
     * whatever the state's strictness.
     */
    private fun handleConfigurationStart(
        state: ScreenState,
        action: Action.ConfigurationStartAction
    ): ScreenState = when (state) {
        is BaseState.NotConfigured -> BaseState.ConfigurationStarting(
            config = state.config,
            sessionContext = action.config,
            cancelCommand = action.batchId
        )
        else -> state
    }

    /**
     * ConnectAction only starts from an idle or error screen. A connect that arrives while the
     * processor is already attached, connecting or in a transaction leaves the state as it is.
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
     * Only TransactionMessageFromReader changes: the reader, session, transaction and context are
     * kept, and the action's payloads replace the shown step.
     */
    private fun handleResponse(
        state: ScreenState,
        action: Action.TransactionInitializedAction
    ): ScreenState = when (state) {
        is BaseState.TransactionMessageFromReader ->
            BaseState.TransactionInitialized(
                reader = state.reader,
                config = state.config,
                session = state.session,
                transaction = state.transaction,
                payloads = action.initializedInfo,
                context = state.context
            )
        else -> state
    }

    /**
     * Only ConfigurationResult accepts the finish. The snapshots, the software update and the PIN
     * bypass flag go into ConfigurationCommunicationFinished, which ConfigurationDoneAction then
     * turns into FetchUpdateDescriptors.
     */
    private fun handleConfigurationSent(
        state: ScreenState,
        action: Action.FinishConfigurationAction
    ): ScreenState = when (state) {
        is BaseState.ConfigurationResult -> BaseState.ConfigurationCommunicationFinished(
            config = state.config,
            snapshots = action.configurations,
            softwareUpdate = action.terminalConfig,
            pinByPassSupported = action.applicationConfig
        )
        else -> state
    }

    /**
     * Every state, lenient or strict, becomes Invalid; the action carries no data.
     */
    private fun handleInvalidTransport(
        state: ScreenState,
        action: Action.InvalidTransportAction
    ) = BaseState.Invalid

    /**
     * Used only by dispatchCommand. Each allowed request is built into a frame with a fresh id and
     * sent straight away, with no state change of its own.
     */
    private fun sendRequestCommand(command: Command) {
        transport.send(
            Transport.Effect.SendFrame(
                frame = buildCommand(
                    command,
                    effects.nextId().toShort()
                )
            )
        )
    }

    /**
     * A reply arriving while the batch runs does not join rawData. The frame is queued in
     * cardTypes, and the state becomes TransactionAuthBatchStandby, so the queue is replayed once
     * the batch is done.
     */
    private fun appendResponse(
        state: BaseState.TransactionAuthBatch,
        request: Frame?,
        response: Frame
    ): ScreenState {
        return BaseState.TransactionAuthBatchStandby(
            reader = state.reader,
            config = state.config,
            session = state.session,
            transaction = state.transaction,
            command = state.command,
            rawData = state.rawData,
            records = state.records,
            cardTypes = state.cardTypes + response
        )
    }

    /**
     * Standby keeps queuing. With two frames already queued, a third arriving makes three, kept in
     * arrival order for the replay in transition.
     */
    private fun appendResponse(
        state: BaseState.TransactionAuthBatchStandby,
        request: Frame?,
        response: Frame
    ): ScreenState {
        return BaseState.TransactionAuthBatchStandby(
            reader = state.reader,
            config = state.config,
            session = state.session,
            transaction = state.transaction,
            command = state.command,
            rawData = state.rawData,
            records = state.records,
            cardTypes = state.cardTypes + response
        )
    }


    // The batch states keep each reply's payload (the frame between header and check byte).
    private fun Frame.payload(): ByteArray = ByteArray(dataLength) { get(it) }

    /**
     * Every reply during the configuration batch adds its payload to payloads. The request is not
     * compared, so replies are kept in arrival order whatever they answer.
     */
    private fun mergeTags(state: BaseState.ConfigurationBatch, request: Frame?, response: Frame): ScreenState =
        BaseState.ConfigurationBatch(state.config, state.sessionContext, state.commands, state.payloads + response.payload(), state.context)

    /**
     * Same as mergeTags for the update-descriptor batch. protocolState and the batch context are
     * carried over, and each payload is appended.
     */
    private fun mergeCardTags(state: BaseState.FetchUpdateDescriptorsBatch, request: Frame?, response: Frame): ScreenState =
        BaseState.FetchUpdateDescriptorsBatch(state.config, state.protocolState, state.commands, state.payloads + response.payload(), state.context)

    /**
     * processCommand sends any ReaderEvent state here. Only FetchDescriptorsBatch collects the
     * payload; every other such state keeps its value and the reply is not used.
     */
    private fun applyTagUpdate(state: ScreenState, request: Frame?, response: Frame): ScreenState = when (state) {
        is BaseState.FetchDescriptorsBatch -> BaseState.FetchDescriptorsBatch(
            state.config, state.reader, state.session, state.transaction, state.commands, state.payloads + response.payload()
        )
        else -> state
    }

    // The reply to the command sent (same class byte) ends the wait, its payload joining the batch's
    // answers; any other frame is queued and the batch keeps waiting.
    private fun mergeAuthTags(state: BaseState.TransactionAuthBatchWaiting, request: Frame?, response: Frame): ScreenState =
        if (request != null && request.classByte == response.classByte) BaseState.TransactionAuthBatch(
            state.config, state.reader, state.session, state.transaction, state.command,
            state.records, state.rawData + response.payload(), state.cardTypes
        ) else BaseState.TransactionAuthBatchWaiting(
            state.config, state.reader, state.session, state.transaction, state.command,
            state.records, state.rawData, state.cardTypes + response, state.builder
        )

    // Turns every transport state change into the matching action.
    private val transportObserver = object : StateListener<Transport.State> {
        // Each branch posts an action through dispatch; states that fall to else are only logged.
        // Connecting, Connected and Disconnecting leave the screen state as it is in reduce.
        override fun onChanged(transportState: Transport.State) {
            logger.debug("New transport state: " + transportState.javaClass.simpleName)
            when (transportState) {
                is Transport.State.Connected -> dispatch(Action.TransportConnectedAction)
                is Transport.State.Disconnected -> dispatch(Action.TransportDisconnectedAction)
                is Transport.State.Ready -> dispatch(Action.TransportReadyAction)
                is Transport.State.Failed ->
                    dispatch(Action.TransportFailedAction(transportState.reason, transportState.error))
                is Transport.State.Connecting -> dispatch(Action.TransportConnectingAction)
                is Transport.State.Disconnecting -> dispatch(Action.TransportDisconnectingAction)
                else -> Unit
            }
        }
    }

    /**
     * Reached for code 1180. A zero status turns PinEntrance and OnlinePinEntrance into their
     * CanceledByReader counterparts, keeping limit together with pin or command. Every other state
     * is returned unchanged.
     */
    private fun applyCommand(state: ScreenState, cmd: Frame): ScreenState {
        when {
            // Checked first, so in any state, PIN entry included, a 1180 reply with a nonzero
            // status leads to Disconnecting.
            cmd.totalLength != 0 -> return Disconnecting
            else -> return when (state) {
                is PinEntrance ->
                    PinEntranceCanceledByReader(state.config, state.reader,
                        state.session, state.transaction, state.limit, state.pin,
                        state.context)

                is OnlinePinEntrance ->
                    OnlinePinEntranceCanceledByReader(state.config, state.reader,
                        state.session, state.transaction, state.limit, state.command)

                is PinEntranceCanceledByApp -> state

                else -> state
            }
        }
    }

    /**
     * StopTransactionAction only ends a transaction that has just started. TransactionStarted
     * returns to Ready with the same reader and session, and the transaction is dropped.
     */
    private fun applyAbortAction(state: ScreenState, cmd: Action.StopTransactionAction): ScreenState {
        when (state) {
            is TransactionStarted ->
                return Ready(state.config, state.reader,
                    state.session)

            else -> return rejectUnsupportedAction(state, cmd)
        }
    }

    /**
     * Code 1178 starts PIN entry with limit 0. The initialized and reader-message states move to
     * PinEntrance with their payloads as pin. TransactionAuthBatchDone moves to OnlinePinEntrance
     * with its command. PinEntrance restarts with its limit reset to 0.
     */
    private fun applyCardCommand(state: ScreenState, cmd: Frame): ScreenState {
        when {
            // A nonzero status drops the session before the state is looked at, just as in
            // applyCommand.
            cmd.totalLength != 0 ->
                return Disconnecting

            else -> return when (state) {
                is TransactionInitialized ->
                    PinEntrance(state.config, state.reader,
                        state.session, state.transaction, 0, state.payloads, state.context)

                is TransactionMessageFromReader ->
                    PinEntrance(state.config, state.reader,
                        state.session, state.transaction, 0, state.payloads, state.context)

                is TransactionAuthBatchDone ->
                    OnlinePinEntrance(state.config, state.reader,
                        state.session, state.transaction, 0, state.command)

                is PinEntrance ->
                    PinEntrance(state.config, state.reader,
                        state.session, state.transaction, 0, state.pin, state.context)

                else -> throw UnexpectedCommandError(state, cmd)
            }
        }
    }

    /**
     * TransactionApprovedAction approves a validated transaction, or one whose signature was
     * collected, when the ids match. A mismatched id keeps the state, and any other state goes to
     * rejectUnsupportedAction.
     */
    private fun applyTransactionAction(
        state: ScreenState,
        cmd: Action.TransactionApprovedAction,
    ): ScreenState {
        // The action's approval replaces the state's online request in Approved, and the command
        // stays the one the transaction was validated with.
        val newState: ScreenState = when (state) {
            is TransactionValidated -> when (state.transaction.id) {
                cmd.transactionId ->
                    Approved(state.config, state.reader,
                        state.session, state.transaction, state.command, cmd.approval,
                        state.isValid)

                else -> state
            }

            is SignatureCollected -> when (state.transaction.id) {
                cmd.transactionId ->
                    Approved(state.config, state.reader,
                        state.session, state.transaction, state.command, cmd.approval,
                        state.isSignatureNeeded)

                else -> state
            }

            else -> rejectUnsupportedAction(state, cmd)
        }
        return newState
    }

    /**
     * Handles the 1027 reply in the three states processCommand picks for it. An app-side PIN
     * cancel resumes the same PIN entry with its limit and data. TransactionCanceling becomes
     * TransactionCancelAcknowledged. The frame's status is not read.
     */
    private fun applyAcknowledgeCommand(state: ScreenState, cmd: Frame): ScreenState {
        return when (state) {
            is PinEntranceCanceledByApp ->
                PinEntrance(state.config, state.reader,
                    state.session, state.transaction, state.limit, state.pin,
                    state.context)

            is OnlinePinEntranceCanceledByApp ->
                OnlinePinEntrance(state.config, state.reader,
                    state.session, state.transaction, state.limit, state.command)

            is TransactionCanceling ->
                TransactionCancelAcknowledged(state.config, state.reader,
                    state.session, state.transaction, state.error, state.isUserInitiated)

            else -> throw UnexpectedCommandError(state, cmd)
        }
    }

    /**
     * ApplicationCandidates commands arrive here. The id must match the state's transaction, and
     * anything else leaves the state as it is, without strictness.
     */
    private fun applyTransactionResultAction(
        state: ScreenState,
        cmd: Action.TransactionAuthorizerBatchAction,
    ): ScreenState {
        // After a canceled authorisation, the data of the frame kept in TransactionAuthCanceled
        // goes straight to validation, together with the selection the action carries.
        if (state is TransactionAuthCanceled && state.transaction.id == cmd.transactionId) {
            return TransactionValidating(state.config, state.reader,
                state.session, state.transaction, cmd.authRequest,
                listOf(state.cardType.data), false)
        }

        // When authorisation is required, a new auth batch starts with the candidate descriptors
        // as records and with empty rawData and cardTypes.
        if (state is TransactionAuthRequired && state.transaction.id == cmd.transactionId) {
            return TransactionAuthBatch(state.config, state.reader,
                state.session, state.transaction, cmd.authRequest, cmd.descriptors,
                emptyList(), emptyList())
        }

        return state
    }

    /**
     * Code 1153. Before authorisation it confirms the card read, refreshing the transaction and
     * taking the payment method from the frame, and marks the input mode Chip where the state has
     * payloads. From PIN entry and the finished auth batch it starts validation with the frame's
     * data. While canceling, it keeps the frame, and after the cancel is acknowledged it completes
     * it.
     */
    private fun applyChipCardCommand(state: ScreenState, cmd: Frame): ScreenState = when (state) {
        is TransactionInitialized ->
            TransactionConfirmedByReader(
                state.config,
                state.reader,
                state.session,
                state.transaction.refreshed(),
                state.payloads,
                getPaymentMethod(cmd, CardInputMode.Chip), listOf(cmd.data),
                state.context)

        is TransactionMessageFromReader ->
            TransactionConfirmedByReader(
                state.config,
                state.reader,
                state.session,
                state.transaction.refreshed(),
                state.payloads,
                getPaymentMethod(cmd, CardInputMode.Chip), listOf(cmd.data),
                state.context)

        is PinEntrance ->
            TransactionConfirmedByReader(
                state.config,
                state.reader,
                state.session,
                state.transaction.refreshed(),
                state.pin,
                getPaymentMethod(cmd),
                listOf(cmd.data),
                state.context)

        is PinEntranceCanceledByReader ->
            TransactionConfirmedByReader(
                state.config,
                state.reader,
                state.session,
                state.transaction.refreshed(),
                state.pin,
                getPaymentMethod(cmd),
                listOf(cmd.data),
                state.context)

        is OnlinePinEntrance ->
            TransactionValidating(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                state.command,
                listOf(cmd.data),
                false)

        is OnlinePinEntranceCanceledByReader ->
            TransactionValidating(state.config,
                state.reader,
                state.session,
                state.transaction.refreshed(),
                state.command,
                listOf(cmd.data),
                false)

        is TransactionAuthBatchDone ->
            TransactionValidating(state.config,
                state.reader,
                state.session,
                state.transaction,
                state.command,
                listOf(cmd.data),
                false)

        is TransactionCanceling ->
            TransactionCanceling(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                state.error,
                state.isUserInitiated,
                cmd)

        is TransactionCancelAcknowledged ->
            TransactionCanceled(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                state.error,
                state.isUserInitiated)

        is TransactionValidating -> state
        is TransactionValidated -> state

        is TransactionAuthRequired ->
            when {
                // In TransactionAuthRequired, only a nonzero status is expected. It keeps the
                // frame in TransactionAuthCanceled, whose data applyTransactionResultAction later
                // sends for validation, and a zero status raises UnexpectedCommandError.
                cmd.totalLength != 0 ->
                    TransactionAuthCanceled(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction.refreshed(),
                        state.command,
                        cmd)

                else -> throw UnexpectedCommandError(state, cmd)
            }

        else -> throw UnexpectedCommandError(state, cmd)
    }

    /**
     * TransactionId commands end the auth batch: either batch state becomes
     * TransactionAuthBatchDone, whose entry replays the queued frames. Repeats in
     * TransactionAuthBatchDone or OnlinePinEntrance are ignored, and the action's id is not
     * compared.
     */
    private fun applyRequestOnlinePinAction(
        state: ScreenState,
        cmd: Action.TransactionAuthorizerBatchDoneAction,
    ): ScreenState {
        return when (state) {
            is TransactionAuthBatch ->
                TransactionAuthBatchDone(state.config, state.reader, state.session,
                    state.transaction, state.command)

            is TransactionAuthBatchStandby ->
                TransactionAuthBatchDone(state.config, state.reader, state.session,
                    state.transaction, state.command)

            is OnlinePinEntrance -> state
            is TransactionAuthBatchDone -> state

            else -> rejectUnsupportedAction(state, cmd)
        }
    }

    /**
     * Code 1027 outside the cancel states. With a zero status, an initialized transaction shows
     * the reader's UseAnotherCard step. A nonzero status, or any other state, leaves everything as
     * it is.
     */
    private fun applyUseAnotherCardCommand(state: ScreenState, cmd: Frame): ScreenState {
        when {
            cmd.totalLength != 0 ->
                return state

            else -> return when (state) {
                is TransactionInitialized ->
                    TransactionMessageFromReader(
                        state.config, state.reader, state.session, state.transaction,
                        ReaderMessage.CardInteractionStep.UseAnotherCard, state.payloads, state.context)

                else -> state
            }
        }
    }

    /**
     * TransactionResult commands arrive here as TransactionAuthorizerFailedAction. Only a
     * ReadResult state of the same transaction is canceled; any other state or id is kept, without
     * strictness.
     */
    private fun applyCancelTransactionAction(
        state: ScreenState,
        cmd: Action.TransactionAuthorizerFailedAction,
    ): ScreenState {
        return when {
            state is ReadResult -> when (state.transaction.id) {
                cmd.transactionId -> {
                    when {
                        // && binds tighter than ||. So TransactionAuthCanceled always goes
                        // straight to TransactionCanceled, while TransactionAuthRequired does so
                        // only with isRequired set. Every other ReadResult goes through
                        // TransactionCanceling, flagged user-initiated, whose entry sends the
                        // cancel command 1027.
                        state is TransactionAuthRequired && state.isRequired ||
                                state is TransactionAuthCanceled -> TransactionCanceled(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            cmd.failure,
                            false)

                        else -> TransactionCanceling(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            cmd.failure,
                            true,
                            null)
                    }
                }

                else -> state
            }

            else -> state
        }
    }

    /**
     * Code 33186. With a zero status, both the initialized and the reader-message states show the
     * InsertCard step, the second replacing whatever step it showed. A nonzero status is ignored
     * in every state.
     */
    private fun applyInsertCardCommand(state: ScreenState, cmd: Frame): ScreenState {
        when {
            cmd.totalLength != 0 ->
                return state

            else -> return when (state) {
                is TransactionInitialized ->
                    TransactionMessageFromReader(
                        state.config, state.reader,
                        state.session, state.transaction, ReaderMessage.CardInteractionStep.InsertCard,
                        state.payloads, state.context)

                is TransactionMessageFromReader ->
                    TransactionMessageFromReader(
                        state.config, state.reader,
                        state.session, state.transaction, ReaderMessage.CardInteractionStep.InsertCard,
                        state.payloads, state.context)

                else -> state
            }
        }
    }

    /**
     * OptionSelection commands arrive here, and the option's record becomes what
     * TransactionAuthBatchWaiting sends on entry. Frames queued in Standby are carried over in
     * cardTypes, so they are still replayed once the batch is done.
     */
    private fun applyFinishAction(state: ScreenState, cmd: Action.TransactionAuthorizerRunCommandAction):
            ScreenState {
        return when (state) {
            is TransactionAuthBatch ->
                TransactionAuthBatchWaiting(state.config, state.reader, state.session,
                state.transaction, state.command, state.records, state.rawData,
                state.cardTypes, cmd.command
            )
            is TransactionAuthBatchStandby ->
                TransactionAuthBatchWaiting(state.config, state.reader, state.session,
                state.transaction, state.command, state.records, state.rawData,
                state.cardTypes, cmd.command
            )
            else -> rejectUnsupportedAction(state, cmd)
        }
    }

    // Appends the data of a command that continues the previous one to the running update.
    private fun applyStateUpdate(state: UpdateBatching, cmd: Frame?,
        newCommand: Frame): ScreenState {
        // Starts as the unchanged UpdateBatching. Without a request, or with a reply whose class
        // byte differs, that is what is returned, and the reply is not kept.
        var result: ScreenState = state
        if (cmd != null) {
            when {
                // A matching class byte marks the frame as the answer to the command sent. Its
                // data is appended to the update's files, e.g. two files already held and one
                // reply give three.
                cmd.classByte == newCommand.classByte -> {
                    val updateState = state.reader.result
                    // Only an upload already InProgress can take data; any other upload state
                    // raises an AssertionError naming both states.
                    when (updateState) {
                        is FirmwareUpdate.InProgress -> {
                            val newResult = FirmwareUpdate.InProgress(
                                updateState.files + newCommand.data, updateState.records,
                                updateState.request)
                            // The records and request of the upload are kept, and only the files
                            // list grows.
                            val updatedReader = state.reader.withUpdate(updateState = newResult)
                            // The command step ends with this reply. A transaction stored by
                            // StartTransactionAction during the step now starts as
                            // TransactionStarted; otherwise the processor goes back to UpdateBatch
                            // to wait for the next command.
                            result = when {
                                state.transaction != null -> {
                                    TransactionStarted(state.config,
                                        updatedReader, state.session, state.transaction)
                                }

                                else -> {
                                    UpdateBatch(state.config, updatedReader, state.session)
                                }
                            }
                        }

                        else -> throw AssertionError(
                            "Not expected update state [$updateState] for current state [$state]")
                    }
                }
            }
        }
        return result
    }

    /**
     * A validated transaction that needs a signature shows the prompt. SignatureCollecting takes
     * the request, the validation and the prompt, transition sends its label as text, and the
     * action's id is not compared.
     */
    private fun applyDisplayAction(state: ScreenState,
        cmd: Action.TransactionRequireSignatureAction): ScreenState {
        return when (state) {
            is TransactionValidated ->
                SignatureCollecting(
                    state.config, state.reader, state.session, state.transaction,
                    state.command, cmd.signatureRequest, cmd.validation, cmd.prompt)

            else -> rejectUnsupportedAction(state, cmd)
        }
    }

    /**
     * The signature is taken only for the matching transaction. The last argument starts false and
     * is the flag that handlePendingResponse sets to true.
     */
    private fun applyConfirmAction(state: ScreenState, cmd: Action.TransactionSignatureCollectedAction):
            ScreenState {
        return when (state) {
            is SignatureCollecting -> when (state.transaction.id) {
                cmd.transactionId ->
                    SignatureCollected(
                        state.config, state.reader, state.session,
                        state.transaction, state.command, state.selectedApplication,
                        state.onlineRequest, cmd.signature, false)

                else -> state
            }

            else -> state
        }
    }

    /**
     * Cancels a gratuity prompt after handleCancelTransaction has marked it as requested. A
     * mismatched id, or any other state, goes to rejectUnsupportedAction.
     */
    private fun applyAcceptAction(state: ScreenState, cmd: Action.CancelGratuityAction): ScreenState = when (state) {
        is CancelGratuityRequested -> when (state.transaction.id) {
            cmd.transactionId -> {
                val gratuity = state.transaction.readerMode
                // When the transaction's readerMode is an enabled BoolSetting, the transaction is
                // canceled at once. Otherwise CancelingGratuity sends command 1030 to the reader
                // and waits for its 1029 reply.
                if (gratuity is Gratuity.BoolSetting && gratuity.enabled) {
                    TransactionCanceled(state.config, state.reader,
                        state.session, state.transaction, cmd.failure, false)
                } else {
                    CancelingGratuity(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        state.amountType,
                        state.count,
                        state.isCaptured,
                        cmd.failure)
                }
            }

            else -> rejectUnsupportedAction(state, cmd)
        }

        else -> rejectUnsupportedAction(state, cmd)
    }

    /**
     * A failed signature cancels any SignatureEvent state of the same transaction, without the
     * user-initiated flag. Everything else is ignored rather than rejected.
     */
    private fun applyRetryAction(state: ScreenState, cmd: Action.TransactionSignatureFailedAction) :
            ScreenState = when (state) {
        is SignatureEvent -> when (state.transaction.id) {
            cmd.transactionId ->
                TransactionCanceled(state.config, state.reader,
                    state.session, state.transaction, cmd.failure, false)

            else -> state
        }

        else -> state
    }


    // Reducers that turn the current screen state and one incoming action into the next screen state.


    // Only acts when the action targets the transaction of the current state.
    private fun handleCancelTransaction(current: ScreenState, action: Action.CancelTransactionAction): ScreenState = when (current) {
        is TransactionState -> when {
            // Checked before the state's class, so a cancel for another transaction never changes
            // the state.
            current.transaction.id != action.transactionId -> current
            // Before the reader is involved, the cancel ends the transaction at once, with the
            // user-initiated flag set to true.
            current is BaseState.TransactionStarted -> BaseState.TransactionCanceled(current.config, current.reader, current.session, current.transaction, action.failure, true)
            current is BaseState.WaitingForInstallment -> BaseState.TransactionCanceled(current.config, current.reader, current.session, current.transaction, action.failure, true)
            // Once the descriptors are known, the cancel is still immediate, but it is recorded
            // with the flag false.
            current is BaseState.HasDescriptors -> BaseState.TransactionCanceled(current.config, current.reader, current.session, current.transaction, action.failure, false)
            // A gratuity prompt shown on the reader is not dropped here. CancelGratuityRequested
            // waits for CancelGratuityAction, and applyAcceptAction then decides whether to cancel
            // at once or through the reader.
            current is BaseState.WaitingForGratuity -> BaseState.CancelGratuityRequested(current.config, current.reader, current.session, current.transaction, current.amountType, current.count, current.isCaptured, action.failure)
            // The message keeps showing. The failure is stored, so the 1281 reply for the message
            // leads to Declined instead of GratuityErrorMessageShown.
            current is BaseState.ShowingGratuityErrorMessage -> BaseState.ShowingGratuityErrorMessage(current.config, current.reader, current.session, current.transaction, current.amountType, current.count, current.isCaptured, current.cardType, current.cancelCommand, action.failure)
            current is BaseState.GratuityErrorMessageShown -> BaseState.TransactionCanceled(current.config, current.reader, current.session, current.transaction, action.failure, true)
            // A declined transaction is not canceled again; the failure moves it to
            // FetchDescriptorsBatchWithTransaction.
            current is BaseState.Declined -> BaseState.FetchDescriptorsBatchWithTransaction(current.config, current.reader, current.session, current.transaction, action.failure)
            current is BaseState.HasFinalAmount -> BaseState.TransactionCanceled(current.config, current.reader, current.session, current.transaction, action.failure, true)
            // While the init frames are in flight, the cancel is only stored as the state's error.
            // The class stays the same, so the guards in transition send nothing again.
            current is BaseState.TransactionInitializing -> BaseState.TransactionInitializing(
                current.config,
                current.reader,
                current.session,
                current.transaction,
                current.payloads,
                current.context,
                current.cardType,
                action.failure
            )
            // Same as TransactionInitializing: the failure is stored, and the guard in transition
            // keeps the init record from going out a second time.
            current is BaseState.TransactionInitializingWithReader -> BaseState.TransactionInitializingWithReader(current.config, current.reader, current.session, current.transaction, current.payloads, current.context, current.cardType, action.failure)
            // Once the reader is processing, the cancel goes through TransactionCanceling, whose
            // entry sends command 1027, with the user-initiated flag false.
            current is BaseState.AwaitingReaderMessage -> BaseState.TransactionCanceling(current.config, current.reader, current.session, current.transaction, action.failure, false)
            current is BaseState.ReaderMessagePending -> BaseState.TransactionCanceling(current.config, current.reader, current.session, current.transaction, action.failure, false)
            // PIN entry is canceled on the reader first: the CanceledByApp states send 1027, and
            // the reader's reply resumes PIN entry through applyAcknowledgeCommand.
            current is BaseState.PinEntrance -> BaseState.PinEntranceCanceledByApp(current.config, current.reader, current.session, current.transaction, current.limit, current.pin, current.context)
            current is BaseState.OnlinePinEntrance -> BaseState.OnlinePinEntranceCanceledByApp(current.config, current.reader, current.session, current.transaction, current.limit, current.command)
            // A signature prompt becomes SignatureCanceled, keeping the selected application and
            // the online request.
            current is BaseState.SignatureCollecting -> BaseState.SignatureCanceled(current.config, current.reader, current.session, current.transaction, current.command, current.selectedApplication, current.onlineRequest)
            else -> current
        }
        else -> current
    }

    /**
     * Only a TransactionProcessing state with the same transaction id reacts. Its completed flag
     * picks the detached state, and both detached states post a TransportDisconnectedAction on
     * entry.
     */
    private fun handleTransactionConfirm(current: ScreenState, action: Action.TransactionConfirm): ScreenState = when (current) {
        is BaseState.TransactionProcessing -> when {
            current.transaction.id != action.transaction.id -> current
            // The completed state keeps the stored transaction and takes the action's value. The
            // failed state below takes the action's transaction and error instead.
            current.completed -> BaseState.TransactionCompletedDetachedFromReader(current.config, current.reader, current.session, current.transaction, current.command, action.value)
            else ->  BaseState.TransactionFailedDetachedFromReader(current.config, current.reader, current.session, action.transaction, current.command, action.error)
        }
        else -> current
    }

    /**
     * Error and success states keep their value. Every other state becomes CommandNotSent, which
     * handleCompleteTransaction then leaves as it is.
     */
    private fun handleCommandNotSent(current: ScreenState, action: Action.CommandNotSentAction): ScreenState = when (current) {
        is ScreenState.ErrorState -> current
        is ScreenState.SuccessState -> current
        else -> BaseState.CommandNotSent
    }

    /**
     * States waiting for the backend are rebuilt with their last flag set to true. A cancel in
     * progress completes to TransactionCanceled, and a connect in progress becomes Disconnected.
     * Anything else becomes CommandNotSent, while success states are kept.
     */
    private fun handlePendingResponse(current: ScreenState, action: Action.PendingResponse): ScreenState = when (current) {
        is ScreenState.SuccessState -> current
        is BaseState.Connecting -> BaseState.Disconnected
        is BaseState.TransactionProcessing -> BaseState.TransactionProcessing(current.config, current.reader, current.session, current.transaction, current.command, current.onlineRequest, true)
        is BaseState.TransactionValidated -> BaseState.TransactionValidated(current.config, current.reader, current.session, current.transaction, current.command, current.onlineRequest, true)
        is BaseState.SignatureCollected -> BaseState.SignatureCollected(current.config, current.reader, current.session, current.transaction, current.command, current.selectedApplication, current.onlineRequest, current.signature, true)
        is BaseState.TransactionCanceling -> BaseState.TransactionCanceled(current.config, current.reader, current.session, current.transaction, current.error, current.isUserInitiated)
        else -> BaseState.CommandNotSent
    }

    /**
     * CommandTimeoutAction ends in the same states as CommandNotSentAction: error and success
     * states stay, and everything else becomes CommandNotSent.
     */
    private fun applyCancel(current: ScreenState, action: Action.CommandTimeoutAction): ScreenState = when (current) {
        is ScreenState.ErrorState -> current
        is ScreenState.SuccessState -> current
        else -> BaseState.CommandNotSent
    }

    /**
     * CommandNotSent is the catch-all target of the cancel, ignore, not-sent and pending handlers
     * and is left as it is here, so a late completion is harmless once it is reached. The
     * thank-you message, shown with or without the card, completes the transaction.
     */
    private fun handleCompleteTransaction(current: ScreenState, action: Action.CompleteTransactionAction): ScreenState = when (current) {
        is BaseState.ShowingThankYouMessage -> when {
            current.transaction.id != action.transactionId -> current
            else -> BaseState.TransactionCompleted(current.config, current.reader, current.session, current.transaction)
        }
        is BaseState.Approved -> when {
            current.transaction.id != action.transactionId -> current
            else -> BaseState.TransactionCompleted(current.config, current.reader, current.session, current.transaction)
        }
        is BaseState.TransactionCanceling -> when {
            current.transaction.id != action.transactionId -> current
            // A cancel that holds a stored reply completes to TransactionCanceled, whose entry
            // posts that reply again. Without one, UnsupportedActionError is thrown directly, even
            // in a lenient state.
            current.cardType != null -> BaseState.TransactionCanceled(current.config, current.reader, current.session, current.transaction, current.error, current.isUserInitiated)
            else -> throw UnsupportedActionError(current, action)
        }
        is BaseState.CommandNotSent -> current
        is BaseState.PaymentCanceledMessageShown -> when {
            current.transaction.id != action.transactionId -> current
            else -> BaseState.TransactionCompleted(current.config, current.reader, current.session, current.transaction)
        }
        is BaseState.ShowingThankYouMessageWithoutCard -> when {
            current.transaction.id != action.transactionId -> current
            else -> BaseState.TransactionCompleted(current.config, current.reader, current.session, current.transaction)
        }
        else -> rejectUnsupportedAction(current, action)
    }

    /**
     * The update-descriptor requests start with an empty payload list, and batchId becomes the
     * batch's context.
     */
    private fun applyRetry(current: ScreenState, action: Action.UpdateDescriptorsBatchAction): ScreenState = when (current) {
        is BaseState.FetchUpdateDescriptors -> BaseState.FetchUpdateDescriptorsBatch(current.config, current.protocolState, action.descriptors, emptyList(), action.batchId)
        else -> rejectUnsupportedAction(current, action)
    }

    /**
     * Both a started configuration and a previous batch result accept a new batch, so
     * configuration can run as several batches, each starting with no payloads.
     */
    private fun applyHold(current: ScreenState, action: Action.ConfigurationBatchAction): ScreenState = when (current) {
        is BaseState.ConfigurationStarted -> BaseState.ConfigurationBatch(current.config, current.sessionContext, action.requests, emptyList(), action.batchId)
        is BaseState.ConfigurationResult -> BaseState.ConfigurationBatch(current.config, current.sessionContext, action.requests, emptyList(), action.batchId)
        else -> current
    }

    /**
     * Descriptors done: the result becomes the signature of new device info, and
     * FetchingBatteryStats sends the reader-information command on entry.
     */
    private fun applyCapture(current: ScreenState, action: Action.UpdateDescriptorsDoneAction): ScreenState = when (current) {
        is BaseState.FetchUpdateDescriptors -> BaseState.FetchingBatteryStats(
            current.config,
            current.protocolState,
            DeviceDefaults.createDeviceInfo(signature = action.result)
        )
        is BaseState.FetchUpdateDescriptorsBatch -> BaseState.FetchingBatteryStats(
            current.config,
            current.protocolState,
            DeviceDefaults.createDeviceInfo(signature = action.result)
        )
        else -> rejectUnsupportedAction(current, action)
    }

    /**
     * The payloads collected by mergeTags are not carried over; ConfigurationResult holds the
     * results the action carries and its batch id.
     */
    private fun applyAuthorize(current: ScreenState, action: Action.ConfigurationBatchResultAction): ScreenState = when (current) {
        is BaseState.ConfigurationBatch -> BaseState.ConfigurationResult(current.config, current.sessionContext, action.results, action.batchId)
        else -> rejectUnsupportedAction(current, action)
    }

    /**
     * The error and message go into ConfigurationFailing, whose entry shows a text and whose 1281
     * reply settles it as ConfigurationFailed.
     */
    private fun applyFail(current: ScreenState, action: Action.UpdateDescriptorsFailedAction): ScreenState = when (current) {
        is BaseState.FetchUpdateDescriptors -> BaseState.ConfigurationFailing(current.config, action.error, action.message)
        is BaseState.FetchUpdateDescriptorsBatch -> BaseState.ConfigurationFailing(current.config, action.error, action.message)
        else -> rejectUnsupportedAction(current, action)
    }

    /**
     * The configuration result starts the update-descriptor fetch. This happens from
     * ConfigurationCommunicationFinished, or straight from ConfigurationStarted when no batch ran.
     */
    private fun applyReject(current: ScreenState, action: Action.ConfigurationDoneAction): ScreenState = when (current) {
        is BaseState.ConfigurationCommunicationFinished -> BaseState.FetchUpdateDescriptors(current.config, action.configuration)
        is BaseState.ConfigurationStarted -> BaseState.FetchUpdateDescriptors(current.config, action.configuration)
        else -> current
    }

    /**
     * Each of the four configuration states fails into ConfigurationFailing. Other states ignore
     * the failure rather than reject it.
     */
    private fun applyClose(current: ScreenState, action: Action.ConfigurationFailedAction): ScreenState = when (current) {
        is BaseState.ConfigurationStarted -> BaseState.ConfigurationFailing(current.config, action.error, action.message)
        is BaseState.ConfigurationBatch -> BaseState.ConfigurationFailing(current.config, action.error, action.message)
        is BaseState.ConfigurationCommunicationFinished -> BaseState.ConfigurationFailing(current.config, action.error, action.message)
        is BaseState.ConfigurationResult -> BaseState.ConfigurationFailing(current.config, action.error, action.message)
        else -> current
    }

    /**
     * Among loading states, only TransactionValidating finalizes, into TransactionFinalized with
     * no transaction. Other loading states are rejected, and states that are not loading are
     * ignored.
     */
    private fun applyFinalize(current: ScreenState, action: Action.FinalizeAction): ScreenState = when (current) {
        is ScreenState.LoadingState -> when (current) {
            is BaseState.TransactionValidating -> BaseState.TransactionFinalized(current.config, current.reader, current.session)
            else -> rejectUnsupportedAction(current, action)
        }
        else -> current
    }

    /**
     * UpdateFailed restarts the update. In UpdateStarted the state is rebuilt only while the
     * upload is still Preparing, and it carries the same values.
     */
    private fun applyRefresh(current: ScreenState, action: Action.UpdateRestartAction): ScreenState = when (current) {
        is BaseState.UpdateStarted -> when (current.reader.result) {
            is UploadState.Preparing -> BaseState.UpdateStarted(current.config, current.reader, current.session)
            else -> current
        }
        is BaseState.UpdateFailed -> BaseState.UpdateStarted(current.config, current.reader, current.session)
        else -> current
    }

    /**
     * Each update command runs from UpdateBatch. UpdateBatching sends it on entry, and
     * applyStateUpdate returns to UpdateBatch once the matching reply arrives.
     */
    private fun applyAcknowledge(current: ScreenState, action: Action.UpdateRunCommandAction): ScreenState = when (current) {
        is ScreenState.LoadingState -> when (current) {
            is BaseState.UpdateBatch -> {
                BaseState.UpdateBatching(current.config, current.reader, current.session, action.command)
            }
            else -> rejectUnsupportedAction(current, action)
        }
        else -> current
    }

    /**
     * Only the failed detached state accepts this. It becomes Declined with the action's value as
     * command and the stored error.
     */
    private fun applySubmit(current: ScreenState, action: Action.SubmitAction): ScreenState = when (current) {
        is BaseState.TransactionFailedDetachedFromReader -> BaseState.Declined(current.config, current.reader, current.session, current.transaction, action.value, current.error)
        else -> rejectUnsupportedAction(current, action)
    }

    /**
     * UpdateStarted moves to UpdateBatch. Other loading states are rejected, and states that are
     * not loading are ignored.
     */
    private fun applyPrepare(current: ScreenState, action: Action.UpdateSetBatchAction): ScreenState = when (current) {
        is ScreenState.LoadingState -> when (current) {
            is BaseState.UpdateStarted -> BaseState.UpdateBatch(current.config, current.reader, current.session)
            else -> rejectUnsupportedAction(current, action)
        }
        else -> current
    }

    /**
     * The failed detached state becomes TransactionInitialized again, with no payloads and the
     * action's value as context.
     */
    private fun applyVoid(current: ScreenState, action: Action.VoidAction): ScreenState = when (current) {
        is BaseState.TransactionFailedDetachedFromReader -> BaseState.TransactionInitialized(current.config, current.reader, current.session, current.transaction, emptyList(), action.value)
        else -> rejectUnsupportedAction(current, action)
    }

    /**
     * UpdateStarted records the failure in UpdateFailed, from which UpdateRestartAction or
     * StartTransactionAction moves on.
     */
    private fun applyDispute(current: ScreenState, action: Action.UpdateSetFailedAction): ScreenState = when (current) {
        is ScreenState.LoadingState -> when (current) {
            is BaseState.UpdateStarted -> BaseState.UpdateFailed(current.config, current.reader, current.session, action.failure)
            is ScreenState.SuccessState -> current
            else -> rejectUnsupportedAction(current, action)
        }
        else -> current
    }

    /**
     * Ends in the same states as handleCommandNotSent.
     */
    private fun handleIgnore(current: ScreenState, action: Action.IgnoreAction): ScreenState = when (current) {
        is ScreenState.ErrorState -> current
        is ScreenState.SuccessState -> current
        else -> BaseState.CommandNotSent
    }

    /**
     * The upload leaves Preparing for InProgress with no files yet, the descriptors to send and
     * the backend request. An upload in any other phase keeps the state.
     */
    private fun applyCorrection(current: ScreenState, action: Action.UpdateSetInProgressAction): ScreenState = when (current) {
        is ScreenState.LoadingState -> when (current) {
            is BaseState.UpdateStarted -> when (current.reader.result) {
                is UploadState.Preparing -> {
                    // files starts empty here and grows in applyStateUpdate with each matching
                    // reply.
                    val upload = UploadState.InProgress(emptyList(), action.descriptors, action.progress)
                    val deviceInfo = current.reader.withUpdate(updateState = upload)
                    BaseState.UpdateStarted(current.config, deviceInfo, current.session)
                }
                else -> current
            }
            else -> rejectUnsupportedAction(current, action)
        }
        else -> current
    }

    /**
     * The matching transaction restarts as TransactionInitialized, with no payloads and the
     * action's value as context. A different id is rejected.
     */
    private fun applyConfirm(current: ScreenState, action: Action.ConfirmAction): ScreenState = when (current) {
        is BaseState.TransactionStarted -> when {
            current.transaction.id != action.transactionId ->  rejectUnsupportedAction(current, action)
            else -> BaseState.TransactionInitialized(current.config, current.reader, current.session, current.transaction, emptyList(), action.value)
        }
        is BaseState.AwaitingConfirmation -> when {
            current.transaction.id != action.transactionId ->  rejectUnsupportedAction(current, action)
            else -> BaseState.TransactionInitialized(current.config, current.reader, current.session, current.transaction, emptyList(), action.value)
        }
        else -> rejectUnsupportedAction(current, action)
    }

    /**
     * From UpdateBatch a pending transaction shows the remove-card message, and transition sends
     * the SessionFailed event carried in the state's state field.
     */
    private fun applyPend(current: ScreenState, action: Action.PendAction): ScreenState = when (current) {
        is ScreenState.LoadingState -> when (current) {
            is BaseState.UpdateBatch -> BaseState.ShowingRemoveCardMessage(current.config, current.reader, current.session, action.transaction, action.value, action.onlineRequest, action.state)
            else -> rejectUnsupportedAction(current, action)
        }
        else -> current
    }

    /**
     * An installment failure declines the transaction, with no command, whether installments were
     * being awaited or only descriptors had been read.
     */
    private fun handleFailInstallment(current: ScreenState, action: Action.FailInstallmentAction): ScreenState = when (current) {
        is BaseState.AwaitingInstallmentResult -> when {
            current.transaction.id != action.transactionId -> rejectUnsupportedAction(current, action)
            else -> BaseState.Declined(current.config, current.reader, current.session, current.transaction, null, action.failure)
        }
        is BaseState.HasDescriptors -> when {
            current.transaction.id != action.transactionId -> rejectUnsupportedAction(current, action)
            else -> BaseState.Declined(current.config, current.reader, current.session, current.transaction, null, action.failure)
        }
        else -> rejectUnsupportedAction(current, action)
    }


    // Applies incoming actions and reader commands to the current screen state.



    private fun applyDeviceStatus(state: ScreenState, command: Frame): ScreenState = when (state) {
        is ReaderState.BaseState.CancelingGratuity -> ReaderState.BaseState.Declined(
            config = state.config,
            reader = state.reader,
            session = state.session,
            transaction = state.transaction,
            command = null,
            error = state.error
        )
        is ReaderState.BaseState.WaitingForGratuity -> {

            // The tip is parsed only from a reply with status 0. Any other status gives 0: for
            // example, status 18 yields amount 0 with Outcome.Canceled.
            val tipAmount = when {
                command.totalLength == 0 -> parseAmount(command)
                else -> 0L
            }
            // Status 0 maps to Ok, 18 to Canceled, 9 to Timeout, and every other value to
            // GeneralError.
            val status = when (command.totalLength) {
                0 -> Outcome.Ok
                18 -> Outcome.Canceled
                9 -> Outcome.Timeout
                else -> Outcome.GeneralError
            }

            // GratuityProvided keeps the prompt's settings together with the amount and the
            // outcome. SetGratuityValueAction then moves it to HasGratuityValue with the app's
            // transaction.
            ReaderState.BaseState.GratuityProvided(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                state.amountType,
                state.count,
                state.isCaptured,
                tipAmount,
                status,
            )
        }
        else -> state
    }



    /**
     * Installment options are shown only once the tip is settled. The new state starts with no
     * error, so its 1281 reply leads to WaitingForInstallment.
     */
    private fun applyTransactionStart(state: ScreenState, action: Action.WaitForInstallmentAction): ScreenState {
        return when (state) {
            is ReaderState.BaseState.HasGratuityValue -> {
                if (state.transaction.id == action.transactionId) {
                    ReaderState.BaseState.ShowingWaitingForInstallmentMessage(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        action.installments,
                        action.prompt,
                        null
                    )

                } else {
                    rejectUnsupportedAction(state, action)
                }
            }
            else -> rejectUnsupportedAction(state, action)
        }
    }

    /**
     * buildReadRecord draws a fresh id from effects at the moment of this transition, so the record
     * has its own id that no later frame reuses.
     */
    private fun applyInitTransaction(
        state: ScreenState,
        action: Action.InitTransactionAction
    ): ScreenState {
        // The session id becomes the state's context. The built frame is stored and is not sent
        // until TransactionInitializingWithReader is entered.
        return when (state) {
            is ReaderState.BaseState.HasDescriptors -> ReaderState.BaseState.TransactionInitializing(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                state.payloads,
                action.sessionId,
                buildReadRecord(action.request, effects.nextId().toShort())
            )
            else -> rejectUnsupportedAction(state, action)
        }
    }

    /**
     * In the four lenient states, the action is dropped and the state returned unchanged. For
     * example, a SetReadyAction while Disconnected keeps Disconnected, but the same action in
     * TransactionStarted throws.
     */
    private fun rejectUnsupportedAction(state: ScreenState, action: Action): ScreenState {
        if (isStrictState(state)) {
            throw UnsupportedActionError(state, action)
        }
        return state
    }

    // Outside the idle and connection states an unsupported action is an error rather than ignored.
    private fun isStrictState(state: ScreenState): Boolean {
        // The check is by class alone, so any BaseState not named here, and every ScreenState
        // outside BaseState, is strict.
        return state !is ReaderState.BaseState.Disconnecting &&
            state !is ReaderState.BaseState.Disconnected &&
            state !is ReaderState.BaseState.AttachedToTransport &&
            state !is ReaderState.BaseState.Initial
    }

    /**
     * An installment is chosen only while the matching transaction waits for one; the choice is
     * kept in InstallmentSelected until SetFinalAmountAction.
     */
    private fun applyVoidRequest(
        state: ScreenState,
        action: Action.SelectInstallmentAction
    ): ScreenState {
        return when (state) {
            is ReaderState.BaseState.WaitingForInstallment -> {
                val installmentSelected = if (state.transaction.id == action.transactionId) {
                    ReaderState.BaseState.InstallmentSelected(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        action.installment
                    )
                } else {
                    rejectUnsupportedAction(state, action)
                }
                installmentSelected
            }
            else -> rejectUnsupportedAction(state, action)
        }
    }

    /**
     * A failed init declines the transaction, with no command, from the descriptor state or after
     * a failed 1025 reply.
     */
    private fun applyTransactionAbort(state: ScreenState, action: Action.InitTransactionFailedAction): ScreenState = when (state) {
        is ReaderState.BaseState.HasDescriptors -> ReaderState.BaseState.Declined(
            state.config,
            state.reader,
            state.session,
            state.transaction,
            null,
            action.failure
        )
         is ReaderState.BaseState.TransactionInitializationFailed -> ReaderState.BaseState.Declined(
             state.config,
             state.reader,
             state.session,
             state.transaction,
             null,
             action.failure
        )
        else -> rejectUnsupportedAction(state, action)
    }

    /**
     * Both a shown approved message and an Authorised event settle into ApprovedMessageShown, with
     * the Authorised state's transactionInfo as online request. A different id leaves the state as
     * it is.
     */
    private fun applyReplyAck(
        state: ScreenState,
        action: Action.SetApprovedMessageShownAction
    ): ScreenState =  when (state) {
        is ReaderState.BaseState.ShowingApprovedMessage -> {
            val transaction = state.transaction
            when {
                transaction.id != action.transactionId -> state
                else -> ReaderState.BaseState.ApprovedMessageShown(
                    state.config,
                    state.reader,
                    state.session,
                    transaction,
                    state.command,
                    state.onlineRequest
                )
            }
        }
        is TransactionEvent2.Authorised -> {
            val transaction = state.transaction
            when {
                transaction.id != action.transactionId -> state
                else -> ReaderState.BaseState.ApprovedMessageShown(
                    state.config,
                    state.reader,
                    state.session,
                    transaction,
                    state.command,
                    state.transactionInfo
                )
            }
        }
        else -> state
    }

    /**
     * SessionStarted arrives here. Once the approved message has been shown, WaitingCardStatus
     * asks the reader whether the card is still inserted; other states ignore the action.
     */
    private fun applyTransactionComplete(state: ScreenState, action: Action.GetCardStatusAction): ScreenState {
        return when (state) {
            is ReaderState.BaseState.ApprovedMessageShown -> {
                when {
                    state.transaction.id != action.transactionId -> state
                    else -> ReaderState.BaseState.WaitingCardStatus(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        state.command,
                        state.onlineRequest
                    )
                }
            }
            else -> state
        }
    }

    // A command is only sent while the state it belongs to is active; otherwise it is dropped.
    private fun dispatchCommand(state: ScreenState, action: Action.RequestAction): ScreenState {
        // Each request type is tied to one state and sent through sendRequestCommand. The state
        // never changes, so a dropped command is only logged, and types not listed are neither
        // sent nor logged.
        val command = action.request
        when (command) {
            is ScreenCommand -> {
                // ScreenCommand frames go out only while the state is TransactionEvent2.Idle.
                if (state !is TransactionEvent2.Idle) {
                    logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                } else {
                    sendRequestCommand(command)
                }
            }
            is ReaderConfigurationEvent.BatchCommand -> {
                // Configuration batch commands go out only while ConfigurationBatch is current, so
                // their replies are collected by mergeTags.
                if (state !is ReaderState.BaseState.ConfigurationBatch) {
                    logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                } else {
                    sendRequestCommand(command)
                }
            }
            is UpdateOutcome.CommandOutcome -> {
                // Update-descriptor commands go out only during FetchUpdateDescriptorsBatch, whose
                // replies mergeCardTags collects.
                if (state !is ReaderState.BaseState.FetchUpdateDescriptorsBatch) {
                    logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                } else {
                    sendRequestCommand(command)
                }
            }
            is Payload.PayloadSingle -> {
                // Descriptor requests go out only during FetchDescriptorsBatch, whose replies
                // applyTagUpdate collects.
                if (state !is ReaderState.BaseState.FetchDescriptorsBatch) {
                    logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                } else {
                    sendRequestCommand(command)
                }
            }
        }
        return state
    }

    /**
     * Card data for the confirmed transaction asks for authorisation. TransactionAuthRequired
     * takes the request and the data chunks, and a different id or state is rejected.
     */
    private fun applyCardResult(state: ScreenState, action: Action.RequestAuthAction): ScreenState {
        return when (state) {
            is ReaderState.BaseState.TransactionConfirmedByReader -> {
                when {
                    state.transaction.id != action.transactionId -> rejectUnsupportedAction(state, action)
                    else -> ReaderState.BaseState.TransactionAuthRequired(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        action.authRequest,
                        action.authData
                    )
                }
            }
            else -> rejectUnsupportedAction(state, action)
        }
    }

    /**
     * SessionEnded arrives as RemoveCardAction, with the transaction id in cardId. Each of the
     * three card states moves to CardIsRemoved, and other states ignore it.
     */
    private fun applyTransactionFinish(state: ScreenState, action: Action.RemoveCardAction): ScreenState {
        return when (state) {
            is ReaderState.BaseState.CardPresentStatus -> {
                when {
                    state.transaction.id != action.cardId -> state
                    else -> ReaderState.BaseState.CardIsRemoved(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        state.command,
                        state.onlineRequest
                    )
                }
            }
            is ReaderState.BaseState.ApprovedMessageShown -> {
                when {
                    state.transaction.id != action.cardId -> state
                    else -> ReaderState.BaseState.CardIsRemoved(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        state.command,
                        state.onlineRequest
                    )
                }
            }
            is ReaderState.BaseState.RemoveCardMessageShown -> {
                when {
                    state.transaction.id != action.cardId -> state
                    else -> ReaderState.BaseState.CardIsRemoved(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        state.command,
                        state.onlineRequest
                    )
                }
            }
            else -> state
        }
    }

    /**
     * The gratuity record is built with a fresh id and stored as the frame of WaitingForGratuity,
     * which transition sends on entry. The action's transaction replaces the stored one.
     */
    private fun applyTransactionUpdate(state: ScreenState, action: Action.RequestGratuityAction): ScreenState {
        return when (state) {
            is TransactionEvent2 -> {
                when {
                    // Only a TransactionEvent2 of the same transaction reacts; anything else keeps
                    // its value without strictness.
                    state.transaction.id != action.transaction.id -> state
                    state is ReaderState.BaseState.TransactionStarted -> ReaderState.BaseState.WaitingForGratuity(
                        state.config,
                        state.reader,
                        state.session,
                        action.transaction,
                        action.gratuityOptions,
                        action.gratuityPercent,
                        action.allowSkip,
                        buildReadRecord(action.gratuityRequest, effects.nextId().toShort())
                    )
                    state is ReaderState.BaseState.TransactionReady -> ReaderState.BaseState.WaitingForGratuity(
                        state.config,
                        state.reader,
                        state.session,
                        action.transaction,
                        action.gratuityOptions,
                        action.gratuityPercent,
                        action.allowSkip,
                        buildReadRecord(action.gratuityRequest, effects.nextId().toShort())
                    )
                    // Declined and prompting transactions ignore a late gratuity request instead
                    // of failing.
                    state is ReaderState.BaseState.Declined -> state
                    state is TransactionEvent2.Prompt -> state
                    state is TransactionEvent2.Declined -> state
                    else -> rejectUnsupportedAction(state, action)
                }
            }
            else -> state
        }
    }

    /**
     * After the reader canceled the transaction, the action's request and data start validation
     * for the same transaction, with the valid flag false.
     */
    private fun applyTransactionResponse(state: ScreenState, action: Action.RequestValidationAction): ScreenState {
        return when (state) {
            is ReaderState.BaseState.TransactionCanceledByReader -> {
                when {
                    state.transaction.id != action.transactionId -> rejectUnsupportedAction(state, action)
                    else -> ReaderState.BaseState.TransactionValidating(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        action.validationRequest,
                        action.validationData,
                        false
                    )
                }
            }
            else -> rejectUnsupportedAction(state, action)
        }
    }

    // Batch states take every response; otherwise the response is dispatched by its command code.
    private fun processCommand(state: ScreenState, action: Action.ResponseAction): ScreenState {
        return when {
            // Batch states come first and take every reply, signed or not.
            state is ReaderState.BaseState.ConfigurationBatch -> mergeTags(state, action.request, action.response)
            state is ReaderState.BaseState.FetchUpdateDescriptorsBatch -> mergeCardTags(state, action.request, action.response)
            // Any state that is a ReaderEvent goes to applyTagUpdate, which changes only
            // FetchDescriptorsBatch.
            state is ReaderEvent -> applyTagUpdate(state, action.request, action.response)
            // Replies arriving during the auth batch are queued, not routed, until
            // TransactionAuthBatchDone replays them.
            state is ReaderState.BaseState.TransactionAuthBatch -> appendResponse(state, action.request, action.response)
            state is ReaderState.BaseState.TransactionAuthBatchStandby -> appendResponse(state, action.request, action.response)
            // In the waiting state the reply is matched against the sent frame by class byte.
            state is ReaderState.BaseState.TransactionAuthBatchWaiting -> mergeAuthTags(state, action.request, action.response)
            // During an update command, the reply goes to applyStateUpdate together with the frame
            // that was sent.
            state is ReaderState.BaseState.UpdateBatching -> applyStateUpdate(state, action.request, action.response)
            else -> {
                // Outside the batch states, a reply that is not signed ends the session:
                // Disconnecting closes the transport in transition.
                if (action.response.isSigned.not()) {
                    logger.log("Not valid command received: ${action.response}")
                    return ReaderState.BaseState.Disconnecting
                }

                // Routing is by code alone, and each handler then decides by state. Several
                // handlers throw UnexpectedCommandError when the state does not expect the code.
                when (action.response.code) {
                    257 -> applyCardData(state, action.response)
                    258 -> applyCardInserted(state, action.response)
                    1025 -> applyResponse(state, action.response)
                    // The reader's answer to the cancel frame (1027) that PIN entry cancelled by the app and
                    // TransactionCanceling send acknowledges it; in other states 1027 asks for another card.
                    1027 -> if (state is PinEntranceCanceledByApp || state is OnlinePinEntranceCanceledByApp || state is TransactionCanceling)
                        applyAcknowledgeCommand(state, action.response) else applyUseAnotherCardCommand(state, action.response)
                    // The gratuity prompt's reply, and the reply to CancelingGratuity's 1030
                    // frame.
                    1029 -> applyDeviceStatus(state, action.response)
                    1153 -> applyChipCardCommand(state, action.response)
                    // 1154 sets the limit field of the four PIN states from one data byte.
                    1154 -> applyByteCommand(state, action.response)
                    // 1155 moves PIN entry on to TransactionAuthRequired with the frame's data.
                    1155 -> applyCommand2(state, action.response)
                    1178 -> applyCardCommand(state, action.response)
                    1180 -> applyCommand(state, action.response)
                    1183 -> applyResultCommand(state, action.response)
                    // 1281 settles each state that showed a text on the reader.
                    1281 -> advanceOnCommand(state, action.response)
                    // 33171, 33173 and 33174 only update the card status, in the states that
                    // applyCardEvent lists.
                    33171 -> applyCardEvent(state, CardStatus.CardInserted)
                    // 33172 clears the card status to NotPresented, in the states that
                    // resetCardPresence lists.
                    33172 -> resetCardPresence(state, action.response)
                    33173 -> applyCardEvent(state, CardStatus.CardSwiped)
                    33174 -> applyCardEvent(state, CardStatus.CtlsCardRead)
                    33182 -> applyCvmRequired(state, action.response)
                    33185 -> applyReaderCommand(state, action.response)
                    33186 -> applyInsertCardCommand(state, action.response)
                    // 33431 and 33432 only reach the log.
                    33431 -> setFlag(state, true)
                    33432 -> setFlag(state, false)
                    else -> {
                        // Unknown codes are logged and the state is kept, in strict states too.
                        logger.log("Unknown command: ${action.response}")
                        state
                    }
                }
            }
        }
    }

    /**
     * The reader's information (command 257, asked for once the link is open and again for the
     * battery level): from LinkConnected it names the Device, from FetchingBatteryStats it records
     * the battery level. A failed reply, or one that leaves out the serial number, the flags or
     * the versions, makes the reader Invalid; other states keep what they have.
     */
    private fun applyCardData(state: ScreenState, frame: Frame): ScreenState {
        // Checked before parsing, so a reply with a nonzero status makes the reader Invalid in
        // every state, not only during connection.
        if (frame.totalLength != 0) return BaseState.Invalid
        // The battery level is read from the same parsed info that gives the serial number, flags
        // and firmware version.
        val info = parseAppInfo(frame)
        return when (state) {
            is BaseState.LinkConnected -> {
                val serialNumber = info.serialNumber
                val flags = info.flags
                val software = info.firmwareVersion
                // All three are needed to build the Device. Its version is fixed to DatecsV1 and
                // its color to Unknown.
                if (serialNumber == null || flags == null || software == null) {
                    BaseState.Invalid
                } else {
                    BaseState.NotConfigured(
                        Device(DatecsVersion.DatecsV1, deviceName, DeviceColor.Unknown, serialNumber, flags, software)
                    )
                }
            }
            is BaseState.FetchingBatteryStats -> BaseState.FetchingCardPresenceStats(
                state.config, state.session, state.reader.withBatteryLevel(info.batteryLevel)
            )
            else -> state
        }
    }

    /**
     * The reply to the transaction's init frame (command 1025), awaited only in
     * TransactionInitializingWithReader: a failed reply fails the initialization, any other
     * initializes the transaction with the payloads and context it was started with.
     */
    private fun applyResponse(state: ScreenState, frame: Frame): ScreenState {
        // Checked before the status, so a 1025 reply in any other state raises
        // UnexpectedCommandError even when it reports a failure.
        if (state !is BaseState.TransactionInitializingWithReader) {
            throw UnexpectedCommandError(state, frame)
        }
        // A nonzero status fails the initialization, keeping the transaction so that
        // InitTransactionFailedAction can decline it.
        if (frame.totalLength != 0) {
            return BaseState.TransactionInitializationFailed(state.config, state.reader, state.session, state.transaction)
        }
        return BaseState.TransactionInitialized(
            state.config, state.reader, state.session, state.transaction, state.payloads, state.context
        )
    }

    /**
     * The card's result after the online answer (command 1183) joins the data being validated
     * and marks it valid when the reader reports no error. Outside TransactionValidating the
     * reply is unexpected.
     */
    private fun applyResultCommand(state: ScreenState, frame: Frame): ScreenState = when (state) {
        is BaseState.TransactionValidating -> BaseState.TransactionValidating(
            state.config, state.reader, state.session, state.transaction, state.command,
            state.rawData + listOf(frame.data), frame.totalLength == 0
        )
        else -> throw UnexpectedCommandError(state, frame)
    }

    /**
     * The reader confirms a text shown on its screen (command 1281). A failed reply means the
     * frame did not go through; otherwise each state that shows a text moves to its settled
     * counterpart, and states not listed stay as they are.
     */
    private fun advanceOnCommand(state: ScreenState, frame: Frame): ScreenState {
        // A nonzero status gives CommandNotSent before the state is looked at, for the
        // configuration states as well as the transaction ones.
        if (frame.totalLength != 0) return BaseState.CommandNotSent
        return when (state) {
            is BaseState.ConfigurationStarting -> BaseState.ConfigurationStarted(state.config, state.sessionContext)
            is BaseState.ConfigurationFailing -> BaseState.ConfigurationFailed(state.config, state.error)
            is BaseState.SwitchingToReady -> BaseState.Ready(state.config, state.reader, state.session)
            is BaseState.SwitchingToWaitingForAmount -> BaseState.WaitingForAmount(state.config, state.reader, state.session)
            is BaseState.SwitchingToUpdating -> BaseState.UpdateStarted(state.config, state.reader, state.session)
            is BaseState.ShowingPaymentCanceledMessage -> BaseState.PaymentCanceledMessageShown(
                state.config, state.reader, state.session, state.transaction, state.error
            )
            is BaseState.DisplayApprovedMessage -> BaseState.ShowingApprovedMessage(
                state.config, state.reader, state.session, state.transaction, state.command, state.onlineRequest
            )
            is BaseState.ShowingThankYouMessage -> BaseState.ShowingThankYouMessageWithoutCard(
                state.config, state.reader, state.session, state.transaction, state.command, state.onlineRequest
            )
            is BaseState.ShowingRemoveCardMessage -> BaseState.RemoveCardMessageShown(
                state.config, state.reader, state.session, state.transaction, state.command, state.onlineRequest
            )
            is BaseState.ShowingGratuityErrorMessage -> state.error?.let {
                // An error stored by a cancel during the message declines the transaction with no
                // command. Otherwise the message is marked shown, keeping the amount type and
                // frame.
                BaseState.Declined(state.config, state.reader, state.session, state.transaction, null, it)
            } ?: BaseState.GratuityErrorMessageShown(
                state.config, state.reader, state.session, state.transaction, state.amountType, state.cardType
            )
            is BaseState.ShowingWaitingForInstallmentMessage -> state.error?.let {
                // Same choice for the installment prompt: a stored error declines, otherwise the
                // options are offered.
                BaseState.Declined(state.config, state.reader, state.session, state.transaction, null, it)
            } ?: BaseState.WaitingForInstallment(
                state.config, state.reader, state.session, state.transaction, state.options
            )
            else -> state
        }
    }

    /**
     * The reader names the cardholder verification the card asks for (command 33182): the
     * transaction that the card was read for takes it. Other states ignore it.
     */
    private fun applyCvmRequired(state: ScreenState, frame: Frame): ScreenState = when (state) {
        is BaseState.TransactionConfirmedByReader -> BaseState.TransactionConfirmedByReader(
            state.config, state.reader, state.session,
            state.transaction.withVerificationMethod(parseCvmMethod(frame)),
            state.payloads, state.cardInputMode, state.cardType, state.context
        )
        else -> state
    }

    /**
     * The reader reports whether a card is in its slot (command 33185, one byte: 1 for a card).
     * A frame of any other shape is ignored.
     */
    private fun applyReaderCommand(state: ScreenState, frame: Frame): ScreenState =
        if (frame.totalLength == 0 && frame.dataLength == 1) {
            // frame[0] is the single data byte: 1 gives CardInserted, and any other value gives
            // NotPresented.
            applyCardEvent(state, if (frame[0] == 1.toByte()) CardStatus.CardInserted else CardStatus.NotPresented)
        } else {
            state
        }

    /**
     * The reader's flag events (33431 on, 33432 off). No reader field holds this flag in the V1
     * model, so they are logged and the state is kept.
     */
    private fun setFlag(state: ScreenState, value: Boolean): ScreenState {
        logger.log("Reader flag: $value")
        return state
    }

    /**
     * A card read makes the transaction go online for its authorisation (the V1 reader always
     * asks the backend).
     */
    private fun TransactionConfig.refreshed(): TransactionConfig = withForcedOnline()

    /**
     * The link's own steps while it opens or closes move nothing; a failure moves a connect in
     * progress to Disconnected and leaves any other state without its command (CommandNotSent),
     * as handleCommandNotSent does.
     */
    private fun handleTransportFailed(state: ScreenState, action: Action.TransportFailedAction): ScreenState = when (state) {
        is BaseState.Connecting -> BaseState.Disconnected
        else -> handleCommandNotSent(state, Action.CommandNotSentAction)
    }

    /** A disconnect drops the session from any state but those already closing or closed. */
    private fun handleDisconnect(state: ScreenState, action: Action.DisconnectAction): ScreenState = when (state) {
        is BaseState.Disconnecting, is BaseState.Disconnected, is BaseState.Initial -> state
        else -> BaseState.Disconnecting
    }

    /** The idle screens: the reader shows the given text and then is Ready. */
    private fun applySetReady(state: ScreenState, action: Action.SetReadyAction): ScreenState = when (state) {
        is BaseState.Configured -> BaseState.SwitchingToReady(state.config, state.reader, state.session, action.terminalId ?: "")
        is BaseState.WaitingForAmount -> BaseState.SwitchingToReady(state.config, state.reader, state.session, action.terminalId ?: "")
        else -> rejectUnsupportedAction(state, action)
    }

    /**
     * From Configured or Ready the prompt is shown, and its 1281 reply gives WaitingForAmount.
     * Other states go to rejectUnsupportedAction.
     */
    private fun applySetWaitingForAmount(state: ScreenState, action: Action.SetWaitingForAmountAction): ScreenState = when (state) {
        is BaseState.Configured -> BaseState.SwitchingToWaitingForAmount(state.config, state.reader, state.session, action.amountPrompt)
        is BaseState.Ready -> BaseState.SwitchingToWaitingForAmount(state.config, state.reader, state.session, action.amountPrompt)
        else -> rejectUnsupportedAction(state, action)
    }

    /** The transaction's amount is final (it takes the action's transaction, same id). */
    private fun applySetFinalAmount(state: ScreenState, action: Action.SetFinalAmountAction): ScreenState = when (state) {
        is BaseState.TransactionStarted -> if (state.transaction.id == action.transaction.id) {
            // HasFinalAmount takes the action's transaction, so the app's updated config replaces
            // the stored one under the same id.
            BaseState.HasFinalAmount(state.config, state.reader, state.session, action.transaction)
        } else rejectUnsupportedAction(state, action)
        is BaseState.HasGratuityValue -> if (state.transaction.id == action.transaction.id) {
            BaseState.HasFinalAmount(state.config, state.reader, state.session, action.transaction)
        } else rejectUnsupportedAction(state, action)
        is BaseState.InstallmentSelected -> if (state.transaction.id == action.transaction.id) {
            BaseState.HasFinalAmount(state.config, state.reader, state.session, action.transaction)
        } else rejectUnsupportedAction(state, action)
        else -> rejectUnsupportedAction(state, action)
    }

    /** The tip is settled (none asked for, or the one given): the transaction goes on with the action's. */
    private fun applySetGratuityValue(state: ScreenState, action: Action.SetGratuityValueAction): ScreenState = when {
        // Each condition checks both class and id, so a mismatched id falls to the else branch and
        // is rejected.
        state is BaseState.TransactionStarted && state.transaction.id == action.transaction.id ->
            BaseState.HasGratuityValue(state.config, state.reader, state.session, action.transaction)
        state is BaseState.WaitingForGratuity && state.transaction.id == action.transaction.id ->
            BaseState.HasGratuityValue(state.config, state.reader, state.session, action.transaction)
        state is BaseState.GratuityProvided && state.transaction.id == action.transaction.id ->
            BaseState.HasGratuityValue(state.config, state.reader, state.session, action.transaction)
        else -> rejectUnsupportedAction(state, action)
    }

    /** The card descriptors to read for the transaction: their requests go out as RequestAction. */
    private fun applyDescriptorBatch(state: ScreenState, action: Action.DescriptorFetcherBatchAction): ScreenState = when (state) {
        is BaseState.HasFinalAmount -> BaseState.FetchDescriptorsBatch(
            state.config, state.reader, state.session, state.transaction, action.descriptors, emptyList()
        )
        else -> rejectUnsupportedAction(state, action)
    }

    /**
     * The payloads collected during FetchDescriptorsBatch are replaced by the descriptor data the
     * action carries. The action has no id, so none is compared.
     */
    private fun applyHasDescriptors(state: ScreenState, action: Action.SetHasDescriptorsAction): ScreenState = when (state) {
        is BaseState.FetchDescriptorsBatch -> BaseState.HasDescriptors(
            state.config, state.reader, state.session, state.transaction, action.descriptorData
        )
        else -> rejectUnsupportedAction(state, action)
    }

    /** The backend's answer to the card's data: validated, or declined with its failure. */
    private fun applyValidated(state: ScreenState, action: Action.SetTransactionValidatedAction): ScreenState = when (state) {
        is BaseState.TransactionValidating -> if (state.transaction.id == action.transactionId) {
            BaseState.TransactionValidated(
                state.config, state.reader, state.session, state.transaction, state.command, action.validation, state.isValid
            )
        } else rejectUnsupportedAction(state, action)
        else -> rejectUnsupportedAction(state, action)
    }

    private fun applyValidationFailed(state: ScreenState, action: Action.SetValidationFailedAction): ScreenState = when (state) {
        is BaseState.TransactionValidating -> if (state.transaction.id == action.transactionId) {
            // Declined keeps the command that the validation ran with, alongside the action's
            // failure.
            BaseState.Declined(state.config, state.reader, state.session, state.transaction, state.command, action.failure)
        } else rejectUnsupportedAction(state, action)
        else -> rejectUnsupportedAction(state, action)
    }
    /**
     * Reply 33172. Each listed state is rebuilt with the card marked NotPresented and every other
     * field kept, and unlisted states ignore it. The guards in transition for
     * TransactionInitializingWithReader and ShowingRemoveCardMessage keep the rebuilt state from
     * sending again.
     */
    private fun resetCardPresence(state: ScreenState, command: Frame): ScreenState = when (state) {
        is ReaderState.BaseState.CardPresentStatus -> {
            ReaderState.BaseState.CardPresentStatus(
                state.config,
                state.reader.withReaderStatus(CardStatus.NotPresented),
                state.session,
                state.transaction,
                state.command,
                state.onlineRequest
            )
        }
        is ReaderState.BaseState.Ready -> {
            ReaderState.BaseState.Ready(
                state.config,
                state.reader.withReaderStatus(CardStatus.NotPresented),
                state.session
            )
        }
        is ReaderState.BaseState.WaitingForAmount -> {
            ReaderState.BaseState.WaitingForAmount(
                state.config,
                state.reader.withReaderStatus(CardStatus.NotPresented),
                state.session
            )
        }
        is ReaderState.BaseState.TransactionInitializingWithReader -> {
            ReaderState.BaseState.TransactionInitializingWithReader(
                state.config,
                state.reader.withReaderStatus(CardStatus.NotPresented),
                state.session,
                state.transaction,
                state.payloads,
                state.context,
                state.cardType,
                state.error
            )
        }
        is ReaderState.BaseState.ShowingRemoveCardMessage -> {
            ReaderState.BaseState.ShowingRemoveCardMessage(
                state.config,
                state.reader.withReaderStatus(CardStatus.NotPresented),
                state.session,
                state.transaction,
                state.command,
                state.onlineRequest,
                state.state
            )
        }
        is ReaderState.BaseState.RemoveCardMessageShown -> {
            ReaderState.BaseState.RemoveCardMessageShown(
                state.config,
                state.reader.withReaderStatus(CardStatus.NotPresented),
                state.session,
                state.transaction,
                state.command,
                state.onlineRequest
            )
        }
        is ReaderState.BaseState.TransactionMessageFromReader -> {
            ReaderState.BaseState.TransactionMessageFromReader(
                state.config,
                state.reader.withReaderStatus(CardStatus.NotPresented),
                state.session,
                state.transaction,
                state.step,
                state.payloads,
                state.context
            )
        }
        is ReaderState.BaseState.TransactionProcessing -> {
            ReaderState.BaseState.TransactionProcessing(
                state.config,
                state.reader.withReaderStatus(CardStatus.NotPresented),
                state.session,
                state.transaction,
                state.command,
                state.onlineRequest,
                state.completed
            )
        }
        else -> state
    }


    /**
     * The reply to a 258 card-presence request. The state that asked moves on with the card
     * status: FetchingCardPresenceStats to Configured, TransactionInitializing to
     * TransactionInitializingWithReader, and WaitingCardStatus to CardPresentStatus.
     */
    private fun applyCardInserted(state: ScreenState, command: Frame): ScreenState {
        // The reply must have status 0 and exactly one data byte; anything else drops the session
        // in every state.
        if ((command.totalLength != 0) || (command.dataLength != 1)) return ReaderState.BaseState.Disconnecting
        return when (state) {
            is ReaderState.BaseState.FetchingCardPresenceStats -> {
                // Configured is the end of connection setup, and SetReadyAction or
                // SetWaitingForAmountAction leaves it.
                val cardPresence = ReaderState.BaseState.Configured(
                    state.config,
                    state.reader.withReaderStatus(if (command[0] == 1.toByte()) {
                        CardStatus.CardInserted
                    } else {
                        CardStatus.NotPresented
                    }),
                    state.session
                )
                cardPresence
            }
            is ReaderState.BaseState.TransactionInitializing -> {
                // Entering TransactionInitializingWithReader sends the init record that
                // applyInitTransaction stored in cardType.
                val cardPresence = ReaderState.BaseState.TransactionInitializingWithReader(
                    state.config,
                    state.reader.withReaderStatus(if (command[0] == 1.toByte()) {
                        CardStatus.CardInserted
                    } else {
                        CardStatus.NotPresented
                    }),
                    state.session,
                    state.transaction,
                    state.payloads,
                    state.context,
                    state.cardType,
                    state.error
                )
                cardPresence

            }
            is ReaderState.BaseState.WaitingCardStatus -> {
                // CardPresentStatus records whether the card is still in, and RemoveCardAction
                // then moves it to CardIsRemoved.
                val cardPresence = ReaderState.BaseState.CardPresentStatus(
                    state.config,
                    state.reader.withReaderStatus(if (command[0] == 1.toByte()) {
                        CardStatus.CardInserted
                    } else {
                        CardStatus.NotPresented
                    }),
                    state.session,
                    state.transaction,
                    state.command,
                    state.onlineRequest
                )
                cardPresence
            }
            is ReaderState.BaseState.Disconnecting -> {
                // A reply that arrives while already disconnecting is ignored.
                state
            }
            else -> {
                // Any other state did not ask for card presence.
                throw UnexpectedCommandError(state, command)
            }
        }
    }

    /**
     * Only the idle screens and the early transaction states record the card status; states not
     * listed, later transaction states included, ignore the event.
     */
    private fun applyCardEvent(state: ScreenState, status: CardStatus): ScreenState = when (state) {
        is ReaderState.BaseState.Ready -> {
            ReaderState.BaseState.Ready(
                state.config,
                state.reader.withReaderStatus(status),
                state.session
            )
        }
        is ReaderState.BaseState.WaitingForAmount -> {
            ReaderState.BaseState.WaitingForAmount(
                state.config,
                state.reader.withReaderStatus(status),
                state.session
            )
        }
        is ReaderState.BaseState.TransactionInitializingWithReader -> {
            ReaderState.BaseState.TransactionInitializingWithReader(
                state.config,
                state.reader.withReaderStatus(status),
                state.session,
                state.transaction,
                state.payloads,
                state.context,
                state.cardType,
                state.error
            )
        }
        is ReaderState.BaseState.TransactionInitialized -> {
            ReaderState.BaseState.TransactionInitialized(
                state.config,
                state.reader.withReaderStatus(status),
                state.session,
                state.transaction,
                state.payloads,
                state.context
            )
        }
        is ReaderState.BaseState.TransactionMessageFromReader -> {
            ReaderState.BaseState.TransactionMessageFromReader(
                state.config,
                state.reader.withReaderStatus(status),
                state.session,
                state.transaction,
                state.step,
                state.payloads,
                state.context
            )
        }
        else -> state
    }


    // Turns incoming actions and commands into new screen states.

    private fun applyCommand2(state: ScreenState, frame: Frame): ScreenState {
        // Code 1155. PIN entry moves to TransactionAuthRequired with the frame's data; coming from
        // the reader-canceled state, the extra flag is true. The validation states ignore the
        // code, and any other state throws.
        return when (state) {
            is ReaderState.BaseState.OnlinePinEntrance -> ReaderState.BaseState.TransactionAuthRequired(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                state.command,
                listOf(frame.data)
            )
            is ReaderState.BaseState.OnlinePinEntranceCanceledByReader -> ReaderState.BaseState.TransactionAuthRequired(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                state.command,
                listOf(frame.data),
                true
            )
            is ReaderState.BaseState.TransactionValidating,
            is ReaderState.BaseState.TransactionValidated -> state
            else -> throw UnexpectedCommandError(state, frame)
        }
    }

    /**
     * ShowThankYouMessageAction only acts once the card is removed and the id matches. The message
     * goes into ShowingThankYouMessage, whose entry shows it.
     */
    private fun applyTransactionUpdate(state: ScreenState, action: Action.ShowThankYouMessageAction): ScreenState {
        return when (state) {
            is ReaderState.BaseState.CardIsRemoved -> {
                if (state.transaction.id == action.transactionId) {
                    ReaderState.BaseState.ShowingThankYouMessage(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        state.command,
                        state.onlineRequest,
                        action.message
                    )
                } else {
                    state
                }
            }
            else -> state
        }
    }

    // Only a single-byte payload is accepted; anything else disconnects.
    private fun applyByteCommand(state: ScreenState, frame: Frame): ScreenState {
        // The byte becomes the limit field of all four PIN states through toInt, which keeps its
        // sign: 0x05 gives 5 and 0xFF gives -1. A reply that is not exactly one byte with status 0
        // drops the session.
        return if (frame.totalLength == 0 && frame.dataLength == 1) {
            val pin = frame.get(0)
            when (state) {
                is ReaderState.BaseState.PinEntrance -> ReaderState.BaseState.PinEntrance(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    pin.toInt(),
                    state.pin,
                    state.context
                )
                is ReaderState.BaseState.OnlinePinEntrance -> ReaderState.BaseState.OnlinePinEntrance(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    pin.toInt(),
                    state.command
                )
                is ReaderState.BaseState.PinEntranceCanceledByApp -> ReaderState.BaseState.PinEntranceCanceledByApp(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    pin.toInt(),
                    state.pin,
                    state.context
                )
                is ReaderState.BaseState.OnlinePinEntranceCanceledByApp -> ReaderState.BaseState.OnlinePinEntranceCanceledByApp(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    pin.toInt(),
                    state.command
                )
                else -> throw UnexpectedCommandError(state, frame)
            }
        } else {
            // Shape is checked before state, so even a PIN state disconnects on a malformed 1154
            // reply.
            ReaderState.BaseState.Disconnecting
        }
    }

    /**
     * A transaction can start from the idle screens and from the update states. During
     * UpdateBatching it is only stored, and applyStateUpdate starts it when the running command's
     * reply arrives.
     */
    private fun applyResultAction(state: ScreenState, action: Action.StartTransactionAction): ScreenState {
        return when (state) {
            is ReaderState.BaseState.Ready -> ReaderState.BaseState.TransactionStarted(
                state.config,
                state.reader,
                state.session,
                action.transaction
            )
            is ReaderState.BaseState.WaitingForAmount -> ReaderState.BaseState.TransactionStarted(
                state.config,
                state.reader,
                state.session,
                action.transaction
            )
            is ReaderState.BaseState.UpdateStarted -> ReaderState.BaseState.TransactionStarted(
                state.config,
                state.reader,
                state.session,
                action.transaction
            )
            is ReaderState.BaseState.UpdateFailed -> ReaderState.BaseState.TransactionStarted(
                state.config,
                state.reader,
                state.session,
                action.transaction
            )
            is ReaderState.BaseState.UpdateBatch -> ReaderState.BaseState.TransactionStarted(
                state.config,
                state.reader,
                state.session,
                action.transaction
            )
            is ReaderState.BaseState.UpdateBatching -> ReaderState.BaseState.UpdateBatching(
                state.config,
                state.reader,
                state.session,
                state.builder,
                action.transaction
            )
            else -> rejectUnsupportedAction(state, action)
        }
    }

    /**
     * Picks the reducer by the action's class. Most reducers only compute the next state, but
     * dispatchCommand sends frames, and the gratuity and init reducers draw ids from effects.
     * Types with no branch go to rejectUnsupportedAction.
     */
    fun reduce(state: ScreenState, action: Action): ScreenState = when (action) {
        is Action.ResponseAction -> processCommand(state, action)
        is Action.ConnectAction -> handleConnect(state, action)
        is Action.TransportReadyAction -> handleTransportReady(state, action)
        is Action.TransportDisconnectedAction -> applyPendingResponse(state, action)
        is Action.CommandNotSentAction -> handleCommandNotSent(state, action)
        is Action.InvalidTransportAction -> handleInvalidTransport(state, action)
        is Action.ConfigurationStartAction -> handleConfigurationStart(state, action)
        is Action.FinishConfigurationAction -> handleConfigurationSent(state, action)
        is Action.ConfigurationBatchAction -> applyHold(state, action)
        is Action.ConfigurationBatchResultAction -> applyAuthorize(state, action)
        is Action.ConfigurationFailedAction -> applyClose(state, action)
        is Action.ConfigurationDoneAction -> applyReject(state, action)
        is Action.SetNotConfiguredStateAction -> applyAbort(state, action)
        is Action.UpdateDescriptorsBatchAction -> applyRetry(state, action)
        is Action.UpdateDescriptorsDoneAction -> applyCapture(state, action)
        is Action.UpdateDescriptorsFailedAction -> applyFail(state, action)
        is Action.RequestAction -> dispatchCommand(state, action)
        is Action.StartTransactionAction -> applyResultAction(state, action)
        is Action.TransactionApprovedAction -> applyTransactionAction(state, action)
        is Action.SubmitAction -> applySubmit(state, action)
        is Action.VoidAction -> applyVoid(state, action)
        is Action.ConfirmAction -> applyConfirm(state, action)
        is Action.FailInstallmentAction -> handleFailInstallment(state, action)
        is Action.RequestAuthAction -> applyCardResult(state, action)
        is Action.TransactionRequireSignatureAction -> applyDisplayAction(state, action)
        is Action.ShowThankYouMessageAction -> applyTransactionUpdate(state, action)
        is Action.RemoveCardAction -> applyTransactionFinish(state, action)
        is Action.CommandTimeoutAction -> applyCancel(state, action)
        is Action.StopTransactionAction -> applyAbortAction(state, action)
        is Action.UpdateSetInProgressAction -> applyCorrection(state, action)
        is Action.UpdateRunCommandAction -> applyAcknowledge(state, action)
        is Action.UpdateSetFailedAction -> applyDispute(state, action)
        is Action.UpdateSetBatchAction -> applyPrepare(state, action)
        is Action.PendAction -> applyPend(state, action)
        is Action.UpdateRestartAction -> applyRefresh(state, action)
        is Action.FinalizeAction -> applyFinalize(state, action)
        is Action.UpdateRebootTimeoutAction -> handleUpdateRebootTimeout(state, action)
        is Action.RequestGratuityAction -> applyTransactionUpdate(state, action)
        is Action.CancelGratuityAction -> applyAcceptAction(state, action)
        is Action.SelectInstallmentAction -> applyVoidRequest(state, action)
        is Action.WaitForInstallmentAction -> applyTransactionStart(state, action)
        is Action.InitTransactionAction -> applyInitTransaction(state, action)
        is Action.InitTransactionFailedAction -> applyTransactionAbort(state, action)
        is Action.RequestValidationAction -> applyTransactionResponse(state, action)
        is Action.TransactionSignatureCollectedAction -> applyConfirmAction(state, action)
        is Action.TransactionSignatureFailedAction -> applyRetryAction(state, action)
        is Action.GetCardStatusAction -> applyTransactionComplete(state, action)
        is Action.SetApprovedMessageShownAction -> applyReplyAck(state, action)
        is Action.CompleteTransactionAction -> handleCompleteTransaction(state, action)
        is Action.CancelTransactionAction -> handleCancelTransaction(state, action)
        is Action.TransactionAuthorizerFailedAction -> applyCancelTransactionAction(state, action)
        is Action.TransactionAuthorizerRunCommandAction -> applyFinishAction(state, action)
        is Action.TransactionAuthorizerBatchAction -> applyTransactionResultAction(state, action)
        is Action.TransactionAuthorizerBatchDoneAction -> applyRequestOnlinePinAction(state, action)
        is Action.TransportConnectingAction, is Action.TransportConnectedAction, is Action.TransportDisconnectingAction -> state
        is Action.TransportFailedAction -> handleTransportFailed(state, action)
        is Action.DisconnectAction -> handleDisconnect(state, action)
        is Action.SetReadyAction -> applySetReady(state, action)
        is Action.SetWaitingForAmountAction -> applySetWaitingForAmount(state, action)
        is Action.SetFinalAmountAction -> applySetFinalAmount(state, action)
        is Action.SetGratuityValueAction -> applySetGratuityValue(state, action)
        is Action.ShowPaymentCanceledMessageAction -> when {
            // A declined payment shows the canceled text on the reader.
            state is BaseState.Declined && state.transaction.id == action.transactionId ->
                BaseState.ShowingPaymentCanceledMessage(state.config, state.reader, state.session, state.transaction, state.error!!, action.message)
            else -> rejectUnsupportedAction(state, action)
        }
        is Action.ShowApprovedMessageAction -> when {
            // An approved payment shows the account text on the reader.
            state is BaseState.Approved && state.transaction.id == action.transactionId ->
                BaseState.DisplayApprovedMessage(state.config, state.reader, state.session, state.transaction, state.command, state.onlineRequest, action.message)
            else -> rejectUnsupportedAction(state, action)
        }
        is Action.DescriptorFetcherBatchAction -> applyDescriptorBatch(state, action)
        is Action.SetHasDescriptorsAction -> applyHasDescriptors(state, action)
        is Action.SetTransactionValidatedAction -> applyValidated(state, action)
        is Action.SetValidationFailedAction -> applyValidationFailed(state, action)
        is Action.SetUpdatingAction -> applySetUpdating(state, action)
        is Action.UpdateSetRebootingAction -> applySetRebooting(state, action)
        is Action.UpdateReconnectAction -> applyReconnect(state, action)
        else -> rejectUnsupportedAction(state, action)
    }

    /** An idle reader switches to its software update, showing the given text. */
    private fun applySetUpdating(state: ScreenState, action: Action.SetUpdatingAction): ScreenState = when (state) {
        is BaseState.Ready -> BaseState.SwitchingToUpdating(state.config, state.reader, state.session, action.status)
        is BaseState.WaitingForAmount -> BaseState.SwitchingToUpdating(state.config, state.reader, state.session, action.status)
        else -> rejectUnsupportedAction(state, action)
    }

    /** Once every update command has run, the reader is sent the command that restarts it into the new software. */
    private fun applySetRebooting(state: ScreenState, action: Action.UpdateSetRebootingAction): ScreenState = when (state) {
        is BaseState.UpdateBatch -> BaseState.UpdateRebooting(state.config, state.reader, state.session, action.command)
        else -> rejectUnsupportedAction(state, action)
    }

    /** A reader that has restarted while applying its update is connected again. */
    private fun applyReconnect(state: ScreenState, action: Action.UpdateReconnectAction): ScreenState = when (state) {
        is BaseState.UpdateApplying -> BaseState.UpdateReconnecting(state.config, state.reader, state.session)
        else -> state
    }

    // Maps each incoming command to an action and applies it; also holds the two
    // error types the processor raises.

    override fun accept(command: Command): Boolean {
        // Every command is logged by class name before it is mapped.
        logger.log("Command: ${command.javaClass.simpleName}")
        // Each known command becomes one action, applied at once on the caller's thread rather
        // than posted to clock. Commands with no branch are wrapped in RequestAction, for
        // dispatchCommand to send if the current state owns them.
        return when (command) {
            is ConnectCommand -> applyAction(Action.ConnectAction)

            is CancelCommand -> applyAction(Action.DisconnectAction)

            is ReaderConfigurationEvent.NotConfigured ->
                applyAction(Action.SetNotConfiguredStateAction)

            is ReaderConfigurationEvent.Start ->
                applyAction(Action.ConfigurationStartAction(
                    command.id,
                    command.config
                ))

            is ReaderConfigurationEvent.Batch ->
                applyAction(Action.ConfigurationBatchAction(
                    requests = command.commands,
                    batchId = command.id
                ))

            is ReaderConfigurationEvent.BatchResult ->
                applyAction(Action.ConfigurationBatchResultAction(
                    results = command.results,
                    batchId = command.id,
                ))

            is ReaderConfigurationEvent.Finish ->
                applyAction(Action.FinishConfigurationAction(
                    configurations = command.blocks,
                    terminalConfig = command.state,
                    applicationConfig = command.status
                ))

            is ReaderConfigurationEvent.Done ->
                applyAction(Action.ConfigurationDoneAction(command.result))

            is ReaderConfigurationEvent.Failed ->
                applyAction(Action.ConfigurationFailedAction(command.error, command.id))

            is UpdateOutcome.CommandsOutcome ->
                applyAction(Action.UpdateDescriptorsBatchAction(
                    batchId = command.context,
                    descriptors = command.commands,
                ))

            is UpdateOutcome.FailureOutcome ->
                applyAction(Action.UpdateDescriptorsDoneAction(command.status))

            is UpdateOutcome.ResponseOutcome ->
                applyAction(Action.UpdateDescriptorsFailedAction(command.response, command.body))

            is SessionCommand.TransactionStarted -> {
                applyAction(Action.StartTransactionAction(command.transaction))
            }

            is SessionCommand.SessionAborted -> {
                applyAction(Action.TransactionApprovedAction(
                    transactionId = command.requestId,
                    approval = command.reason
                ))
            }

            is Payload.PayloadItems -> applyAction(
                Action.DescriptorFetcherBatchAction(
                    descriptors = command.items
                )
            )

            is Payload.PayloadChunks ->
                applyAction(
                    Action.SetHasDescriptorsAction(
                        command.chunks
                    )
                )

            is Payload.PayloadWrapper ->
                applyAction(Action.DescriptorFetchFailed(command.value))

            is GratuityCommand.RequestGratuity ->
                applyAction(Action.RequestGratuityAction(
                    transaction = command.transaction,
                    gratuityOptions = command.gratuityType,
                    gratuityPercent = command.amount,
                    allowSkip = command.enabled,
                    gratuityRequest = command.settings
                ))

            is GratuityCommand.SetGratuityValue ->
                applyAction(Action.SetGratuityValueAction(command.transaction))

            is GratuityCommand.ShowErrorMessage ->
                applyAction(Action.ShowGratuityErrorMessageAction(command.requestId, command.message, command.error))

            is GratuityCommand.CancelGratuity ->
                applyAction(Action.CancelGratuityAction(command.requestId, command.reason))

            is GratuityCommand.Failed ->
                applyAction(Action.FailGratuityAction(command.requestId, command.reason))

            is BatchCommand ->
                applyAction(Action.WaitForInstallmentAction(
                    transactionId = command.id,
                    installments = command.tickets,
                    prompt = command.label
                ))

            is SignatureCommand ->
                applyAction(Action.SelectInstallmentAction(command.id, command.ticket))

            is ConfirmCommand ->
                applyAction(Action.SetFinalAmountAction(command.request))

            is ResultCommand ->
                applyAction(Action.FailInstallmentAction(command.id, command.response))

            is DatecsReader.ReaderEvent.ReaderRequest ->
                applyAction(Action.InitTransactionAction(command.builder, command.tag))

            is DatecsReader.ReaderEvent.CardDataReceived ->
                applyAction(
                    Action.RequestAuthAction(
                        transactionId = command.requestId,
                        authRequest = command.payload,
                        authData = command.chunks,
                    )
                )

            is DatecsReader.ReaderEvent.TransactionDataSent ->
                applyAction(
                    Action.RequestValidationAction(
                        transactionId = command.requestId,
                        validationRequest = command.payload,
                        validationData = command.chunks,
                    )
                )

            is DatecsReader.ReaderEvent.ReaderStatusEvent ->
                applyAction(
                    Action.InitTransactionFailedAction(
                        failure = command.status,
                    )
                )

            is TransactionResult ->
                applyAction(
                    Action.TransactionAuthorizerFailedAction(
                        transactionId = command.id,
                        failure = command.amount,
                    )
                )

            is ApplicationCandidates ->
                applyAction(
                    Action.TransactionAuthorizerBatchAction(
                        transactionId = command.id,
                        descriptors = command.candidates,
                        authRequest = command.selection,
                    )
                )

            is TransactionId ->
                applyAction(Action.TransactionAuthorizerBatchDoneAction(command.id))

            is OptionSelection ->
                applyAction(
                    Action.TransactionAuthorizerRunCommandAction(
                        transactionId = command.id,
                        command = command.option
                    )
                )

            is TransactionRequest ->
                applyAction(
                    Action.SetTransactionValidatedAction(
                        transactionId = command.id,
                        validation = command.request
                    )
                )

            is TransactionCancelEvent ->
                applyAction(
                    Action.SetValidationFailedAction(
                        transactionId = command.id,
                        failure = command.request
                    )
                )

            is TransactionWithLimits ->
                applyAction(
                    Action.TransactionValidationRestartAction(
                        transaction = command.limits,
                        failure = command.amount
                    )
                )

            is SessionEvent.SessionStarted ->
                applyAction(
                    Action.GetCardStatusAction(command.sessionId)
                )

            is SessionEvent.SessionFailed ->
                applyAction(
                    Action.ShowRemoveCardMessageAction(command)
                )

            is SessionEvent.SessionEnded ->
                applyAction(
                    Action.RemoveCardAction(command.sessionId)
                )

            is SessionCommand.ResponseReceived ->
                applyAction(
                    Action.TransactionRequireSignatureAction(
                        transactionId = command.requestId,
                        prompt = command.responseBody,
                        signatureRequest = command.response,
                        validation = command.reason
                    )
                )

            is SessionCommand.ReaderAttached ->
                applyAction(
                    Action.TransactionSignatureCollectedAction(
                    transactionId = command.requestId,
                    signature = command.detail
                ))

            is ReaderContext ->
                applyAction(Action.TransactionSignatureFailedAction(
                    transactionId = command.sessionId,
                    failure = command.state
                ))

            is TransactionCommand.TransactionAccountCommand ->
                applyAction(Action.ShowApprovedMessageAction(
                    transactionId = command.transactionId,
                    message = command.account,
                ))

            is TransactionCommand.TransactionIdCommand ->
                applyAction(Action.SetApprovedMessageShownAction(
                    transactionId = command.transactionId
                ))

            is MessageEvent.TaggedMessage ->
                applyAction(
                    Action.ShowPaymentCanceledMessageAction(
                        transactionId = command.transactionId,
                        message = command.tag
                    )
                )

            is TransactionEvent.TransactionIdEvent ->
                applyAction(
                    Action.ShowThankYouMessageAction(
                        transactionId = command.id,
                        message = command.text
                    )
                )

            is SessionCommand.ReaderDisconnected ->
                applyAction(Action.CompleteTransactionAction(command.requestId))

            is SessionCommand.CommandFailed ->
                applyAction(Action.CancelTransactionAction(command.requestId, command.reason))

            is SetReadyCommand ->
                applyAction(Action.SetReadyAction(command.terminalId))

            is WaitForAmountCommand ->
                applyAction(Action.SetWaitingForAmountAction(command.amountPrompt))

            is StopTransactionCommand ->
                applyAction(Action.StopTransactionAction)

            is UpdatingCommand ->
                applyAction(Action.SetUpdatingAction(command.status))

            is PaymentState.Ready ->
                applyAction(Action.UpdateSetFailedAction(command.failure))

            is PaymentState.Unavailable ->
                applyAction(Action.UpdateSetBatchAction)

            is PaymentState.Loaded ->
                applyAction(Action.UpdateSetInProgressAction(command.records, command.context))

            is PaymentState.Failed ->
                applyAction(Action.UpdateRunCommandAction(command.builder))

            is PaymentState.Error ->
                applyAction(Action.UpdateSetRebootingAction(command.builder))

            is PaymentState.Idle ->
                applyAction(Action.UpdateRestartAction)

            is PaymentState.Busy ->
                applyAction(Action.UpdateReconnectAction)

            is PaymentState.Closed ->
                applyAction(Action.UpdateRebootTimeoutAction)

            is ContinueTransactionHandler.ReaderAction.ContinueTransactionAction ->
                applyAction(Action.UpdateTransactionAction(command.request))

            is SessionCommand.CardRead ->
                throw AssertionError("Not supported by external readers")

            is SessionCommand.DataReceived ->
                throw AssertionError("Not supported by external readers")

            is SessionCommand.CancelRequested ->
                throw AssertionError("Not supported by external readers")

            else ->
                !applyAction(Action.RequestAction(command))
        }
    }



    // Actions the processor reacts to; toString gives the name shown in logs and errors.
    sealed class Action {
        /**
         * Data-free actions are singletons, so reducers match them with is and every dispatch
         * reuses the same instance.
         */
        object CommandNotSentAction : Action() {
            override fun toString() = "CommandNotSent"
        }

        object CommandTimeoutAction : Action() {
            override fun toString() = "CommandTimeout"
        }

        object DisconnectAction : Action() {
            override fun toString() = "Disconnect"
        }

        /**
         * accept fills terminalConfig from the command's state and applicationConfig from its
         * status, and handleConfigurationSent stores them as the software update and the PIN
         * bypass flag.
         */
        class FinishConfigurationAction(
            val configurations: Map<String, Snapshot>,
            val terminalConfig: ReaderSoftwareUpdate,
            val applicationConfig: PinByPassSupported,
        ) : Action() {
            override fun toString() = "FinishConfigurationCommand"
        }

        /**
         * message is shown by ConfigurationFailing, and error is kept for ConfigurationFailed.
         */
        class ConfigurationFailedAction(val error: ErrorInfo, val message: String) : Action() {
            override fun toString() = "ConfigurationFailed"
        }

        class ConfigurationDoneAction(val configuration: ConfigurationResult) : Action() {
            override fun toString() = "ConfigurationDone"
        }

        object SetNotConfiguredStateAction : Action() {
            override fun toString() = "SetNotConfiguredState"
        }

        /**
         * batchId becomes the context of FetchUpdateDescriptorsBatch.
         */
        class UpdateDescriptorsBatchAction(val batchId: String, val descriptors: List<Record>) : Action() {
            override fun toString() = "UpdateDescriptorsBatch"
        }

        class UpdateDescriptorsDoneAction(val result: UpdateResult) : Action() {
            override fun toString() = "UpdateDescriptorsDone"
        }

        class UpdateDescriptorsFailedAction(val error: ErrorInfo, val message: String) : Action() {
            /**
             * Includes the error, so it appears in the log line and in an UnsupportedActionError
             * message.
             */
            override fun toString() = "UpdateDescriptorsFailed [$error]"
        }

        class SetReadyAction(val terminalId: String?) : Action() {
            override fun toString() = "SetReady"
        }

        class SetWaitingForAmountAction(val amountPrompt: String) : Action() {
            override fun toString() = "SetWaitingForAmount"
        }

        /**
         * The transaction's id is the key that later actions on the transaction are compared with.
         */
        class StartTransactionAction(val transaction: TransactionConfig) : Action() {
            override fun toString() = "StartTransaction[${transaction.id}]"
        }


        /**
         * approval replaces the online request in Approved.
         */
        class TransactionApprovedAction(val transactionId: UUID, val approval: TransactionInfo) : Action() {
            override fun toString() = "TransactionApproved[$transactionId]"
        }

        class DescriptorFetcherBatchAction(val descriptors: List<Record>) : Action() {
            override fun toString() = "DescriptorFetcherBatch"
        }

        class SetHasDescriptorsAction(val descriptorData: List<ByteArray>) : Action() {
            override fun toString() = "SetHasDescriptors"
        }

        class DescriptorFetchFailed(val error: PaymentError) : Action() {
            override fun toString() = "DescriptorFetcherFailed"
        }

        /**
         * gratuityRequest is built into the frame that WaitingForGratuity sends. accept fills
         * gratuityPercent from the command's amount and allowSkip from its enabled flag.
         */
        class RequestGratuityAction(
            val transaction: TransactionConfig,
            val gratuityOptions: AmountType,
            val gratuityPercent: Int,
            val allowSkip: Boolean,
            val gratuityRequest: Record.RecordBuilder,
        ) : Action() {
            override fun toString() = "RequestGratuity[${transaction.id}]"
        }

        class ShowGratuityErrorMessageAction(
            val transactionId: UUID,
            val message: String,
            val error: DeviceInfo,
        ) : Action() {
            override fun toString() = "ShowGratuityErrorMessage[$transactionId]"
        }

        /**
         * failure is stored in CancelingGratuity or in TransactionCanceled, depending on the
         * transaction's readerMode.
         */
        class CancelGratuityAction(val transactionId: UUID, val failure: PaymentError) : Action() {
            override fun toString() = "CancelGratuity[$transactionId]"
        }

        class FailGratuityAction(val transactionId: UUID, val failure: PaymentError) : Action() {
            override fun toString() = "FailGratuity[$transactionId]"
        }

        class SetGratuityValueAction(val transaction: TransactionConfig) : Action() {
            override fun toString() = "SetGratuityValue[${transaction.id}]"
        }

        class SetFinalAmountAction(val transaction: TransactionConfig) : Action() {
            override fun toString() = "SetFinalAmount[${transaction.id}]"
        }

        class SelectInstallmentAction(
            val transactionId: UUID,
            val installment: InstallmentOption,
        ) : Action() {
            override fun toString() = "SelectInstallment[$transactionId]"
        }

        class WaitForInstallmentAction(
            val transactionId: UUID,
            val installments: List<InstallmentOption>,
            val prompt: String,
        ) : Action() {
            override fun toString() = "WaitForInstallment[$transactionId]"
        }

        class FailInstallmentAction(val transactionId: UUID, val failure: PaymentError) : Action() {
            override fun toString() = "FailInstallment[$transactionId]"
        }

        /**
         * sessionId becomes the context of TransactionInitializing and is carried into
         * TransactionInitialized.
         */
        class InitTransactionAction(val request: Record.RecordBuilder, val sessionId: String) : Action() {
            override fun toString() = "InitTransaction"
        }

        class InitTransactionFailedAction(val failure: PaymentError) : Action() {
            override fun toString() = "InitTransactionFailed"
        }

        class RequestAuthAction(
            val transactionId: UUID,
            val authRequest: ReaderCommand,
            val authData: List<ByteArray>,
        ) : Action() {
            override fun toString() = "RequestAuth[$transactionId]"
        }

        class RequestValidationAction(
            val transactionId: UUID,
            val validationRequest: ReaderCommand,
            val validationData: List<ByteArray>,
        ) : Action() {
            override fun toString() = "RequestValidation[$transactionId]"
        }

        class UpdateTransactionAction(val transaction: TransactionConfig) : Action() {
            override fun toString() = "UpdateTransaction"
        }

        class TransactionAuthorizerBatchAction(
            val transactionId: UUID,
            val descriptors: List<Record>,
            val authRequest: ReaderCommand,
        ) : Action() {
            override fun toString() = "TransactionAuthorizerBatch[$transactionId]"
        }

        /**
         * The id is private and only reaches toString; applyRequestOnlinePinAction does not
         * compare it.
         */
        class TransactionAuthorizerBatchDoneAction(private val transactionId: UUID) : Action() {
            override fun toString() = "TransactionAuthorizerBatchDone[$transactionId]"
        }

        class TransactionAuthorizerRunCommandAction(
            private val transactionId: UUID,
            val command: Record.RecordBuilder,
        ) : Action() {
            override fun toString() = "TransactionAuthorizerRunCommand[$transactionId]"
        }

        class TransactionAuthorizerFailedAction(val transactionId: UUID, val failure: PaymentError) : Action() {
            override fun toString() = "TransactionAuthorizerFailed[$transactionId]"
        }

        class SetTransactionValidatedAction(val transactionId: UUID, val validation: TransactionInfo) : Action() {
            override fun toString() = "SetTransactionValidated[$transactionId]"
        }

        class SetValidationFailedAction(val transactionId: UUID, val failure: PaymentError) : Action() {
            override fun toString() = "SetValidationFailed[$transactionId]"
        }

        class TransactionValidationRestartAction(
            val transaction: TransactionConfig,
            val failure: PaymentError?,
        ) : Action() {
            override fun toString() = "TransactionValidationRestart[${transaction.id}]"
        }

        class TransactionRequireSignatureAction(
            private val transactionId: UUID,
            val prompt: String,
            val signatureRequest: SelectedApplication,
            val validation: TransactionInfo,
        ) : Action() {
            override fun toString() = "TransactionRequireSignature[$transactionId]"
        }

        class TransactionSignatureCollectedAction(
            val transactionId: UUID,
            val signature: TierTable,
        ) : Action() {
            override fun toString() = "TransactionSignatureCollected[$transactionId]"
        }

        class TransactionSignatureFailedAction(val transactionId: UUID, val failure: PaymentError) : Action() {
            override fun toString() = "TransactionSignatureFailed[$transactionId]"
        }

        class GetCardStatusAction(val transactionId: UUID) : Action() {
            override fun toString() = "GetCardStatus[$transactionId]"
        }

        class ShowRemoveCardMessageAction(val message: SessionEvent.SessionFailed) : Action() {
            override fun toString() = "ShowRemoveCardMessage"
        }

        /**
         * cardId holds the transaction id that applyTransactionFinish compares.
         */
        class RemoveCardAction(val cardId: UUID) : Action() {
            override fun toString() = "RemoveCard[$cardId]"
        }

        class ShowApprovedMessageAction(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = "ShowApprovedMessage[$transactionId]"
        }

        class SetApprovedMessageShownAction(val transactionId: UUID) : Action() {
            override fun toString() = "SetApprovedMessageShown[$transactionId]"
        }

        class ShowThankYouMessageAction(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = "ShowThankYouMessage[$transactionId]"
        }

        class ShowPaymentCanceledMessageAction(
            val transactionId: UUID,
            val message: String,
        ) : Action() {
            override fun toString() = "ShowPaymentCanceledMessage[$transactionId]"
        }

        class CompleteTransactionAction(val transactionId: UUID) : Action() {
            override fun toString() = "CompleteTransaction[$transactionId]"
        }

        class CancelTransactionAction(val transactionId: UUID, val failure: PaymentError) : Action() {
            override fun toString() = "CancelTransaction[$transactionId]"
        }

        object StopTransactionAction : Action() {
            override fun toString() = "StopTransaction"
        }

        class SetUpdatingAction(val status: String) : Action() {
            override fun toString() = "SetUpdating"
        }

        class UpdateRunCommandAction(val command: Record.RecordBuilder) : Action() {
            override fun toString() = "UpdateRunCommand"
        }

        class UpdateSetInProgressAction(
            val descriptors: List<Record>,
            val progress: BackendRequest,
        ) : Action() {
            override fun toString() = "UpdateSetInProgress"
        }

        class UpdateSetFailedAction(val failure: UpdateFailure) : Action() {
            override fun toString() = "UpdateSetFailed"
        }

        object UpdateSetBatchAction : Action() {
            override fun toString() = "UpdateSetBatch"
        }

        object UpdateRestartAction : Action() {
            override fun toString() = "UpdateRestart"
        }

        class UpdateSetRebootingAction(val command: Record.RecordBuilder) : Action() {
            override fun toString() = "UpdateSetRebooting"
        }

        object UpdateReconnectAction : Action() {
            override fun toString() = "UpdateReconnect"
        }

        object UpdateRebootTimeoutAction : Action() {
            override fun toString() = "UpdateRebootTimeout"
        }


        object ConnectAction : Action() {
            override fun toString(): String {
                return "Connect"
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
         * request is the frame this reply answers, or null for frames replayed from transition.
         * mergeAuthTags and applyStateUpdate need it to match class bytes.
         */
        class ResponseAction constructor(
            val request: Frame?,
            val response: Frame
        ) : Action() {
            override fun toString(): String {
                return "Response"
            }
        }

        /**
         * Wraps any command that accept has no action for, as well as user requests from the
         * transport.
         */
        class RequestAction(val request: Command) :
            Action() {
            override fun toString(): String {
                return "Request"
            }
        }

        /**
         * Posted by transportObserver and on entry to the two detached transaction states.
         */
        object TransportDisconnectedAction : Action() {
            override fun toString(): String {
                return "TransportDisconnected"
            }
        }

        object InvalidTransportAction : Action() {
            override fun toString(): String {
                return "InvalidTransport"
            }
        }
        // The actions that the reducers below take by these names, with the fields they read.
        object FinalizeAction : Action()
        /**
         * With no toString override, these actions appear in logs and errors under the default
         * class name and hash.
         */
        class SubmitAction(val value: ReaderCommand) : Action()
        class VoidAction(val value: String) : Action()
        object IgnoreAction : Action()
        class ConfirmAction(val transactionId: UUID, val value: String) : Action()
        class PendAction(val transaction: TransactionConfig, val value: ReaderCommand, val onlineRequest: TransactionInfo, val state: SessionEvent.SessionFailed) : Action()
        class TransactionInitializedAction(val initializedInfo: List<ByteArray>) : Action()
        class TransactionConfirm(val transaction: TransactionConfig, val value: TransactionInfo, val error: PaymentError) : Action()
        object PendingResponse : Action()
        // The link's states, as transportObserver turns them into actions.
        object TransportConnectingAction : Action()
        object TransportConnectedAction : Action()
        object TransportDisconnectingAction : Action()
        /**
         * reason and error come from Transport.State.Failed; handleTransportFailed does not read
         * them.
         */
        class TransportFailedAction(val reason: String, val error: Throwable?) : Action()
    }

    /**
     * Thrown by rejectUnsupportedAction in strict states, and directly by
     * handleCompleteTransaction. As an AssertionError it is an Error, so a catch of Exception does
     * not stop it.
     */
    class UnsupportedActionError(state: ScreenState, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * Thrown by the frame handlers when a reply code arrives in a state that does not expect it.
     * frame is Any?, so the message prints whatever toString gives for it.
     */
    class UnexpectedCommandError(state: ScreenState, frame: Any?) :
        AssertionError("Command $frame is not expected in state $state")

    /** The transport failed with an exception that nothing handled. */
    class UncaughtExceptionError(cause: Throwable) : RuntimeException(cause)
}
