/*
 * Runs a card reader connection as a reducer-driven state machine: inputs become Action values,
 * and reduce maps the current ScreenState and one Action to the next ScreenState. Scheduled
 * commands enter through accept, which reduces them at once via updateState. Events from the store
 * enter through stateListener and are queued on the clock by dispatchAction. Reader replies arrive
 * as Response actions that reduceAction first offers to the batch states and then routes by the
 * frame's code to a handler. Side effects live mostly in onTransition, which the state flow is
 * given at creation and which sends frames, starts and stops the store, and replays buffered
 * replies. The private Context counter stamps ids on outgoing frames and read records, so reducers
 * and onTransition draw from one sequence.
 */
package app.statemachine

import app.environment.Environment
import app.payment.PaymentError
import app.platform.Logger2
import app.reader.session.ConfigurationRequest as ConfigEntry
import app.reader.session.ErrorInfo
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import app.storage2.CipherEngine
import app.update.ConfigurationResult
import app.update.PinByPassSupported
import app.update.ReaderSoftwareUpdate
import card.reader.Command
import card.reader.DeviceColor
import card.reader.Record
import card.reader.ScreenState
import card.reader.Snapshot
import emv.Frame
import emv.buildCommand
import java.util.UUID
import app.bluetooth.Dispatcher
import app.payments.CardEntryMode
import app.payments.PaymentFlow
import app.protocol.toCardReading
import app.statemachine.ReaderState
import app.payment.CardInsertedEvent
import app.payment.ReadResult
import app.payment.Setting
import app.payment.TransactionEvent2
import app.backend.UploadState
import app.update.UpdateResult
import app.config.getSession
import app.config.withUploadState
import app.payment.Outcome
import app.payment.SignatureEvent
import app.statemachine.ReaderState.BaseState.*
import app.update.UpdateProcess
import card.reader.CardReader
import emv.parseAmount
import statemachine.FlaggedPublicKeyMessage
import app.reader.ScreenCommand
import card.reader.CardStatus
import card.reader.withReaderStatus
import card.reader.withBatteryLevel
import card.readerdetails.withCvmActive
import emv.buildReadRecord
import payment.kernel.CvmOutcome
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.ReaderFlags
import emv.getPaymentMethod
import emv.parseAppInfo
import emv.parseCardData
import emv.parseTags
import payment.datecs.ReaderEvent
import app.backend.PaymentState
import app.backend.UpdateOutcome
import app.payment.ApplicationCandidates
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
import app.reader.DisplayTextCommand
import app.reader.SetReadyCommand
import app.reader.SetUpdatingCommand
import app.reader.ShowTextCommand
import app.reader.StopTransactionCommand
import app.reader.session.ReaderConfigurationEvent
import payment.datecs.ContinueTransactionHandler
import payment.datecs.DatecsReader
import payment.datecs.Payload
import app.reader.ErrorCode
import emv.FrameBuilder
import emv.encodeText
import app.backend.BackendRequest
import app.payment.AmountType
import app.payment.DeviceInfo
import app.payment.InstallmentOption
import app.payment.ReaderCommand
import app.payment.SelectedApplication
import app.payment.SessionEvent.SessionFailed
import app.payment.TierTable
import app.payment.TransactionConfig
import app.payment.TransactionInfo
import app.backend.Failure2
import app.statemachine.ReaderState.BaseState
import emv.payload
import emv.commandId
import payment.datecs.ContinueTransactionHandler.CardInteractionStep
import app.payment.toSnapshot

/**
 * The constructor defaults build a new scheduler and a store over the environment's channel that
 * is given that same scheduler. The machine starts in Disconnected unless another initialState is
 * passed. name is used twice: as the logger's name and, through sessionId, as the value
 * Store.Action.Start receives when the link starts. context2 goes into every Device that
 * handleHandshake builds.
 */
internal class ReaderStateMachine2(
    environment: Environment,
    name: String,
    private val context2: DeviceColor,
    private val clock: Scheduler = Scheduler.create(),
    private val effects: Store = StoreImpl(environment.channel, clock),
    initialState: ReaderState.BaseState = ReaderState.BaseState.Disconnected,
) : ReaderState {


    /**
     * Logger for this reader. updateState writes one line per reduction with the old state, the
     * new state and the action, and onSendCommand, reduceAction and accept add their own lines.
     */
    private val logger: Logger2 = environment.createLogger(name)

    /**
     * The one id counter of this machine. sendRequest, onTransition and the reducers that build
     * read records all take numbers from it, so they share one rising sequence that wraps as
     * nextId describes.
     */
    private val context =
        Context()

    /**
     * Current screen state, seeded with initialState and created with onTransition as its
     * transition callback. updateState is the only code in this class that writes it, through
     * state.update.
     */
    private val state =
        MutableStateFlow.create<ScreenState>(
            initialState,
            ::onTransition
        )

    /**
     * The same flow under its read-only type. getState hands this out so observers cannot write
     * the state.
     */
    private val readOnlyState: StateFlow<ScreenState> =
        state

    /**
     * Forwards each store event to stateListener. onTransition registers it on effects.state when
     * AttachedToTransport is entered and unregisters it on Stopped. The lambda reads stateListener
     * only when an event arrives, which is why it can name a property declared further down: by
     * the time an event comes in, stateListener has been initialized.
     */
    private val commandQueue =
        StateListener<Store.Event> { stateListener.onChanged(it) }

    /**
     * Queues a reduction on the clock instead of running it now. Store events and actions raised
     * from inside onTransition take this path, so they are handed to the clock rather than reduced
     * by a nested call. accept calls updateState directly instead.
     */
    private fun dispatchAction(action2: Action) {
        clock.post {
            updateState(action2)
        }
    }

    /**
     * Path for the plain commands that onSendCommand lets through. The command becomes a frame
     * stamped with the next id and goes to the store with submit, while onTransition and
     * reportFailure use send and dispatch. The id is drawn before building, so every call advances
     * the counter by one.
     */
    private fun sendRequest(action: Command) {
        val id = context.nextId()
        val rawRequest = buildCommand(action, id)
        effects.submit(
            Store.Action.Send(
                rawRequest
            )
        )
    }

    /**
     * Applies reduce to the current state inside state.update and returns update's Boolean. accept
     * passes that value on, negated for plain requests. Reducers throw UnsupportedActionError,
     * UnexpectedCommandError or AssertionError for inputs they refuse, and nothing here catches
     * them.
     */
    private fun updateState(action: Action): Boolean {
        return state.update {
            val newState = reduce(it, action)
            // The line is written even when reduce hands back the same state object, so ignored
            // actions still leave a trace in the log.
            logger.log("State: $it -> $newState Action: $action")
            newState
        }
    }

    /**
     * Only a rebooting reader reacts, by moving to Disconnecting. Every other state is
     * returned unchanged.
     */
    private fun handleSessionEvent(state: ScreenState, paymentCanceledEvent: Action.UpdateRebootTimeoutAction): ScreenState {
        return when (state) {
            is ReaderState.BaseState.UpdateRebooting -> {
                ReaderState.BaseState.Disconnecting
            }
            else -> return state
        }
    }

    /**
     * WakeUp only matters while the reader sleeps. It turns that state into WakingUp carrying the
     * same wake-up bytes.
     */
    private fun handleWakeUp(state: ScreenState, action: Action.WakeUp): ScreenState {
        return when (state) {
            is ReaderState.BaseState.Sleeping ->
                ReaderState.BaseState.WakingUp(
                    state.bytes
                )
            else -> return state
        }
    }

    /**
     * A connect attempt starts only from an idle or failed state. In any other state, including one
     * already connecting, Connect is ignored, so repeated requests do not restart the connection.
     */
    private fun handleConnect(state: ScreenState, action: Action.Connect): ScreenState {
        // Entering AttachedToTransport is what makes onTransition subscribe commandQueue to the
        // store. onTransition refuses that entry when the previous state is an EmptyState kind.
        return when (state) {
            is ScreenState.IdleState, is ScreenState.ErrorState -> ReaderState.BaseState.AttachedToTransport
            else -> state
        }
    }

    /**
     * A connecting, reconnecting or waking reader has its link up: its key is verified next, and
     * any other state ignores Connected.
     */
    private fun handleConnected(state: ScreenState, action: Action.Connected): ScreenState {
        return if (state is ReaderState.BaseState.WakingUp
            || state is ReaderState.BaseState.AwaitingAwake
            || state is ReaderState.BaseState.Connecting
            || state is ReaderState.BaseState.UpdateReconnecting
        ) {
            // A null key means this side holds none. onTransition then sends the check value of an
            // empty array, and if the reader refuses it with a 1180 reply, reduceAction moves to
            // Unauthorized so pairing can begin. With a stored key, reportFailure later supplies
            // it as VerifyKey(action.key).
            ReaderState.BaseState.VerifyKey(null)
        } else {
            state
        }
    }

    /**
     * Only an idle reader (Ready, WaitingForAmount) may go to sleep. Busy or disconnected states keep their state when CheckSleep
     * arrives.
     */
    private fun reduceCheckSleep(state: ScreenState, action: Action.CheckSleep): ScreenState {
        return when (state) {
            is TransactionEvent2.Idle -> ReaderState.BaseState.FallingInSleep
            else -> state
        }
    }

    /**
     * Configuration starts only from NotConfigured. The reader info is kept, and the name
     * and config come from the action.
     */
    private fun handleStartConfiguration(state: ScreenState, action: Action.StartConfiguration): ScreenState {
        return when (state) {
            is ReaderState.BaseState.NotConfigured ->
                ReaderState.BaseState.ConfigurationStarting(
                    state.config,
                    action.name,
                    action.config
                )
            else -> state
        }
    }

    /**
     * Only ConfigurationResult accepts this. It combines the stored reader info with the
     * configs, result and settings from the action.
     */
    private fun handleFinishConfiguration(state: ScreenState, action: Action.FinishConfigurationCommand): ScreenState {
        return when (state) {
            is ReaderState.BaseState.ConfigurationResult ->
                ReaderState.BaseState.ConfigurationCommunicationFinished(
                    state.config,
                    action.configs,
                    action.result,
                    action.settings
                )
            else -> state
        }
    }

    /**
     * An update waiting for a transaction moves to Updating, with the action's transaction placed
     * between the session and the pending update and the context kept. A wrong state is ignored
     * rather than passed to rejectAction, so a stray UpdateTransactionAction never throws.
     */
    private fun handleSecureChannel(state: ScreenState, action: Action.UpdateTransactionAction): ScreenState {
        return when (state) {
            is ReaderState.BaseState.UpdatePending ->
                ReaderState.BaseState.Updating(
                    state.config,
                    state.reader,
                    state.session,
                    action.transaction,
                    state.update,
                    state.context
                )
            else -> state
        }
    }

    // Handlers that reduce names for the transaction steps (the V1 machine's rules, on the V2
    // machine's own actions).

    /** The wake-up chain reaches a reader in deep sleep: it waits for the reader to wake. */
    private fun onAbortAction(state: ScreenState, action: Action.SendWakeupChain): ScreenState = when (state) {
        is ReaderState.BaseState.DeepSleep -> ReaderState.BaseState.AwaitingAwake(action.data)
        else -> state
    }

    /**
     * The action's descriptors become the batch's commands, and the collected payloads start as an
     * empty list that applyPartialResponse extends with each matching reply's payload. Any state
     * other than HasFinalAmount goes to rejectAction, which throws unless the reader is
     * disconnected, attaching or asleep.
     */
    private fun applyDescriptorFetcherBatch(state: ScreenState, action: Action.DescriptorFetcherBatchAction): ScreenState = when (state) {
        is ReaderState.BaseState.HasFinalAmount -> ReaderState.BaseState.FetchDescriptorsBatch(
            state.config, state.reader, state.session, state.transaction, action.descriptors, emptyList()
        )
        else -> rejectAction(state, action)
    }

    /**
     * A fetch that fails before or during the batch cancels the transaction with the action's
     * error. Both branches build the same TransactionCanceling with false as its last argument, so
     * callers need not know which step failed. Later AwaitingRx data in TransactionCanceling sends
     * the reader to Sleeping rather than FallingInSleep, per reduceFinish.
     */
    private fun applyDescriptorFetcherFailed(state: ScreenState, action: Action.DescriptorFetcherFailedAction): ScreenState = when (state) {
        is ReaderState.BaseState.FetchDescriptorsBatch -> ReaderState.BaseState.TransactionCanceling(
            state.config, state.reader, state.session, state.transaction, action.error, false
        )
        is ReaderState.BaseState.HasFinalAmount -> ReaderState.BaseState.TransactionCanceling(
            state.config, state.reader, state.session, state.transaction, action.error, false
        )
        else -> rejectAction(state, action)
    }

    /** The gratuity request replaces the stored transaction with the action's. */
    private fun applyTransactionData(state: ScreenState, action: Action.RequestGratuityAction): ScreenState = when (state) {
        is ReaderState.BaseState.TransactionStarted -> if (state.transaction.id == action.transaction.id) {
            // A mismatched transaction id leaves the state alone without throwing, while a wrong
            // state throws through rejectAction. Building the read record draws a number from the
            // shared counter, so this reducer also advances the frame ids.
            ReaderState.BaseState.WaitingForGratuity(
                state.config,
                state.reader,
                state.session,
                action.transaction,
                action.gratuityOption,
                action.percent,
                action.enabled,
                buildReadRecord(action.option, context.recordNumber())
            )
        } else state
        else -> rejectAction(state, action)
    }

    /**
     * A gratuity failure ends either gratuity state in TransactionCanceling with the action's
     * error, keeping config, reader, session and transaction. A mismatched id or any other state
     * keeps the state without throwing, so a failure that arrives after the gratuity step ended is
     * dropped.
     */
    private fun applyFailGratuity(state: ScreenState, action: Action.FailGratuityAction): ScreenState = when (state) {
        is ReaderState.BaseState.WaitingForGratuity -> if (state.transaction.id == action.transactionId) {
            ReaderState.BaseState.TransactionCanceling(state.config, state.reader, state.session, state.transaction, action.error, false)
        } else state
        is ReaderState.BaseState.CancelingGratuity -> if (state.transaction.id == action.transactionId) {
            ReaderState.BaseState.TransactionCanceling(state.config, state.reader, state.session, state.transaction, action.error, false)
        } else state
        else -> state
    }

    /**
     * Only GratuityProvided can show the error: amountType, count and isCaptured are copied, and
     * the action's error and text are added. onTransition sends the text with code 1281 on first
     * entry. On a zero-status 1281 reply, onStateChange moves to Declined if a decline reason is
     * set and to GratuityErrorMessageShown otherwise. A wrong id is ignored; a wrong state is
     * rejected.
     */
    private fun handleStatusUpdate(state: ScreenState, action: Action.ShowGratuityErrorMessageAction): ScreenState = when (state) {
        is ReaderState.BaseState.GratuityProvided -> if (state.transaction.id == action.transactionId) {
            ReaderState.BaseState.ShowingGratuityErrorMessage(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                state.amountType,
                state.count,
                state.isCaptured,
                action.error,
                action.message
            )
        } else state
        else -> rejectAction(state, action)
    }

    /**
     * A just-started transaction and one holding a gratuity value both reach HasFinalAmount, and
     * the action's transaction replaces the stored one. Here a mismatched id also goes to
     * rejectAction, so it throws in an active state. Most id checks in this class keep the state
     * instead.
     */
    private fun storeTransaction(state: ScreenState, action: Action.SetFinalAmountAction): ScreenState = when (state) {
        is ReaderState.BaseState.TransactionStarted -> if (state.transaction.id == action.transaction.id) {
            ReaderState.BaseState.HasFinalAmount(state.config, state.reader, state.session, action.transaction)
        } else rejectAction(state, action)
        is ReaderState.BaseState.HasGratuityValue -> if (state.transaction.id == action.transaction.id) {
            ReaderState.BaseState.HasFinalAmount(state.config, state.reader, state.session, action.transaction)
        } else rejectAction(state, action)
        else -> rejectAction(state, action)
    }

    /**
     * The reader-confirmed transaction takes the auth request and hashes into
     * TransactionAuthRequired. reduceAuthorizationResult later opens the auth batch from there,
     * and reduceCancel may decline it. A wrong id or state throws through rejectAction.
     */
    private fun onTransactionUpdate(state: ScreenState, action: Action.RequestAuthAction): ScreenState = when (state) {
        is ReaderState.BaseState.TransactionConfirmedByReader ->
            if (state.transaction.id != action.transactionId) rejectAction(state, action)
            else ReaderState.BaseState.TransactionAuthRequired(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                action.authRequest,
                action.hashes
            )
        else -> rejectAction(state, action)
    }

    /**
     * A transaction the reader canceled goes straight to TransactionValidating with the request,
     * the hashes and false as the last flag. applyR3Action rebuilds the state with true in that
     * place if the transport drops. Wrong ids and states are rejected.
     */
    private fun onSelectionDone(state: ScreenState, action: Action.RequestValidationAction): ScreenState = when (state) {
        is ReaderState.BaseState.TransactionCanceledByReader ->
            if (state.transaction.id != action.transactionId) rejectAction(state, action)
            else ReaderState.BaseState.TransactionValidating(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                action.authRequest,
                action.hashes,
                false
            )
        else -> rejectAction(state, action)
    }

    /**
     * For the approved transaction whose message was shown, the card status is fetched next, and
     * the command and online request carry over into WaitingCardStatus. Wrong ids and other states
     * keep the state without throwing.
     */
    private fun onTransactionMismatch(state: ScreenState, action: Action.GetCardStatusAction): ScreenState = when (state) {
        is ReaderState.BaseState.ApprovedMessageShown ->
            if (state.transaction.id != action.transactionId) state
            else ReaderState.BaseState.WaitingCardStatus(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                state.command,
                state.onlineRequest
            )
        else -> state
    }

    /**
     * Approved becomes DisplayApprovedMessage with the action's text. A zero-status 1281 reply
     * later lets onStateChange move it to ShowingApprovedMessage, keeping card data and
     * verification. A wrong id or state keeps the state.
     */
    private fun handleVerification(state: ScreenState, action: Action.ShowApprovedMessageAction): ScreenState = when (state) {
        is ReaderState.BaseState.Approved ->
            if (state.transaction.id != action.transactionId) state
            else ReaderState.BaseState.DisplayApprovedMessage(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                state.command,
                state.onlineRequest,
                action.message
            )
        else -> state
    }

    /**
     * TransactionCanceled becomes ShowingPaymentCanceledMessage, keeping the error and adding the
     * action's text. onTransition sends the state's message with code 1281 on every entry. A
     * zero-status 1281 reply makes onStateChange record PaymentCanceledMessageShown with the
     * reason.
     */
    private fun handleOfflineResult(state: ScreenState, action: Action.ShowPaymentCanceledMessageAction): ScreenState = when (state) {
        is ReaderState.BaseState.TransactionCanceled ->
            if (state.transaction.id != action.transactionId) state
            else ReaderState.BaseState.ShowingPaymentCanceledMessage(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                state.error,
                action.message
            )
        else -> state
    }

    /**
     * Marks the approved message as shown for the same transaction. onTransactionMismatch and
     * onShowRemoveCardMessage both start from ApprovedMessageShown. Anything else, including a
     * wrong id, keeps the state.
     */
    private fun completeTransaction(state: ScreenState, action: Action.SetApprovedMessageShownAction): ScreenState = when (state) {
        is ReaderState.BaseState.ShowingApprovedMessage ->
            if (state.transaction.id != action.transactionId) state
            else ReaderState.BaseState.ApprovedMessageShown(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                state.command,
                state.onlineRequest
            )
        else -> state
    }

    /** An idle reader switches to updating, with the label as the text shown on it. */
    private fun applySetUpdating(state: ScreenState, action: Action.SetUpdatingAction): ScreenState = when (state) {
        is ReaderState.BaseState.Ready -> ReaderState.BaseState.SwitchingToUpdating(state.config, state.reader, state.session, action.label)
        is ReaderState.BaseState.WaitingForAmount -> ReaderState.BaseState.SwitchingToUpdating(state.config, state.reader, state.session, action.label)
        else -> rejectAction(state, action)
    }

    /**
     * Short alias for rejectAction used by several reducers below. It throws
     * UnsupportedActionError in every state isNotTerminal counts as active and keeps the state
     * otherwise.
     */
    private fun reject(state: ScreenState, action: Action): ScreenState = rejectAction(state, action)

    /** A transaction that has only started stops back to Ready. */
    private fun reduceFallback(state: ScreenState, action: Action.StopTransactionAction): ScreenState = when (state) {
        is ReaderState.BaseState.TransactionStarted -> ReaderState.BaseState.Ready(state.config, state.reader, state.session)
        else -> rejectAction(state, action)
    }

    /**
     * Thrown by rejectAction, and directly by applyG2Action, when an action has no rule in the
     * current state. It extends AssertionError, an Error rather than an Exception, so a catch of
     * Exception does not stop it.
     */
    class UnsupportedActionError(
        state: ScreenState,
        action: Action,
    ) : AssertionError(
        "Action $action is not supported in state $state"
    )

    /**
     * Thrown by reply handlers when a frame arrives in a state that cannot take it. command is
     * typed Any?, so any object can be named in the message, though every throw site here passes a
     * Frame.
     */
    class UnexpectedCommandError(
        state: ScreenState,
        command: Any?,
    ) : AssertionError(
        "Command $command is not expected in state $state"
    )

    // Only the response frame is appended to the collected responses.
    private fun queueCommandFromState(state: ReaderState.BaseState.TransactionAuthBatchStandby, initRequest: Frame?, initResponse: Frame): ScreenState {
        /**
         * In standby no request is compared, unlike in updateAuthorization: every reply is
         * appended to cardTypes. The state stays in standby until reduceRequestSignature moves it
         * to waiting or reduceBeginVerification ends the batch.
         */
        return ReaderState.BaseState.TransactionAuthBatchStandby(
            state.config,
            state.reader,
            state.session,
            state.transaction,
            state.command,
            state.records,
            state.rawData,
            state.cardTypes + initResponse
        )
    }

    /**
     * The first reply after TransactionAuthBatch opens standby, copying every field and appending
     * the reply. From then on reduceAction sends further replies to queueCommandFromState.
     */
    private fun queueCommandFromTransaction(state: ReaderState.BaseState.TransactionAuthBatch, initRequest: Frame?, initResponse: Frame): ScreenState {
        return ReaderState.BaseState.TransactionAuthBatchStandby(
            state.config,
            state.reader,
            state.session,
            state.transaction,
            state.command,
            state.records,
            state.rawData,
            state.cardTypes + initResponse
        )
    }


    /**
     * Routes each action to its reducer by type. The when returns a value over the sealed Action
     * class, so the compiler requires a branch for every subclass, and a new Action fails to build
     * until it is routed here. Reducers return the next state and leave most effects to
     * onTransition; onSendCommand and reportFailure reach the store directly, and several reducers
     * draw read-record numbers from context. WakeUpFailedAction has a more specific rejectAction
     * overload, so its branch lands in that overload.
     */
    fun reduce(state: ScreenState, action: Action): ScreenState {
        return when (action) {
            is Action.Connect -> handleConnect(state, action)
            is Action.Connected -> handleConnected(state, action)
            is Action.AwaitingRx -> reduceFinish(state, action)
            is Action.WakeUp -> handleWakeUp(state, action)
            is Action.SendWakeupChain -> onAbortAction(state, action)
            is Action.Disconnect -> applyQ2Action(state, action)
            is Action.DisconnectTransport -> applyR3Action(state, action)
            is Action.Request -> onSendCommand(state, action)
            is Action.Response -> reduceAction(state, action)
            is Action.SetEncryption -> reportFailure(state, action)
            is Action.SetKeyIsInvalid -> cancelPendingTransaction(state, action)
            is Action.CommandTimeout -> applyF2Action(state, action)
            is Action.CommandNotSent -> reduceIdle(state, action)
            is Action.CheckSleep -> reduceCheckSleep(state, action)
            is Action.StartConfiguration -> handleStartConfiguration(state, action)
            is Action.ConfigurationBatch -> applyH2Action(state, action)
            is Action.ConfigurationBatchResult -> applyI2Action(state, action)
            is Action.FinishConfigurationCommand -> handleFinishConfiguration(state, action)
            is Action.ConfigurationFailed -> applyK2Action(state, action)
            is Action.ConfigurationDone -> applyJ2Action(state, action)
            is Action.SetNotConfiguredStateAction -> handleCardRead(state, action)
            is Action.UpdateSetInProgressAction -> applyR1Action(state, action)
            is Action.UpdateSetBatchAction -> applyP1Action(state, action)
            is Action.UpdateSetFailedAction -> applyQ1Action(state, action)
            is Action.UpdateRunCommandAction -> applyO1Action(state, action)
            is Action.UpdateSetRebootingAction -> applyS1Action(state, action)
            is Action.UpdateRestartAction -> applyN1Action(state, action)
            is Action.UpdateReconnectAction -> applyM1Action(state, action)
            is Action.UpdateRebootTimeoutAction -> handleSessionEvent(state, action)
            is Action.UpdateTransactionAction -> handleSecureChannel(state, action)
            is Action.UpdateDescriptorsBatchAction -> applyI1Action(state, action)
            is Action.UpdateDescriptorsDoneAction -> applyJ1Action(state, action)
            is Action.UpdateDescriptorsFailedAction -> applyK1Action(state, action)
            is Action.StartTransactionAction -> reduceCompleteStage(state, action)
            is Action.TransactionApprovedAction -> reduceDeclineTransaction(state, action)
            is Action.DescriptorFetcherBatchAction -> applyDescriptorFetcherBatch(state, action)
            is Action.DescriptorFetcherFailedAction -> applyDescriptorFetcherFailed(state, action)
            is Action.SetHasDescriptorsAction -> onPostAction(state, action)
            is Action.RequestGratuityAction -> applyTransactionData(state, action)
            is Action.CancelGratuityAction -> reduceSettle(state, action)
            is Action.FailGratuityAction -> applyFailGratuity(state, action)
            is Action.SetGratuityValueAction -> declineTransaction(state, action)
            is Action.ShowGratuityErrorMessageAction -> handleStatusUpdate(state, action)
            is Action.SelectInstallmentAction -> confirmTransaction(state, action)
            is Action.SetFinalAmountAction -> storeTransaction(state, action)
            is Action.FailInstallmentAction -> applyT2Action(state, action)
            is Action.WaitForInstallmentAction -> applyU1Action(state, action)
            is Action.InitTransaction -> onPresentationStarted(state, action)
            is Action.InitTransactionFailedAction -> onTransactionInitFailed(state, action)
            is Action.RequestAuthAction -> onTransactionUpdate(state, action)
            is Action.TransactionAuthorizerBatchAction -> reduceAuthorizationResult(state, action)
            is Action.TransactionAuthorizerFailedAction -> reduceContinue(state, action)
            is Action.TransactionAuthorizerRunCommandAction -> reduceRequestSignature(state, action)
            is Action.TransactionAuthorizerBatchDoneAction -> reduceBeginVerification(state, action)
            is Action.RequestValidationAction -> onSelectionDone(state, action)
            is Action.GetCardStatusAction -> onTransactionMismatch(state, action)
            is Action.SetTransactionValidatedAction -> handleTransactionReady(state, action)
            is Action.TransactionValidationRestartAction -> applyH1Action(state, action)
            is Action.SetValidationFailedAction -> handleOnlineResult(state, action)
            is Action.TransactionSignatureFailedAction -> applyG1Action(state, action)
            is Action.TransactionSignatureCollectedAction -> applyF1Action(state, action)
            is Action.TransactionRequireSignatureAction -> applyE1Action(state, action)
            is Action.RemoveCardAction -> onRemoveCard(state, action)
            is Action.ShowRemoveCardMessageAction -> reduceTransactionMatch(state, action)
            is Action.ShowApprovedMessageAction -> handleVerification(state, action)
            is Action.SetApprovedMessageShownAction -> completeTransaction(state, action)
            is Action.ShowPaymentCanceledMessageAction -> handleOfflineResult(state, action)
            is Action.ShowThankYouMessageAction -> reduceStatusMismatch(state, action)
            is Action.CompleteTransactionAction -> applyG2Action(state, action)
            is Action.CancelTransaction -> reduceCancel(state, action)
            is Action.DisplayTextAction -> handleCardDetected(state, action)
            is Action.ShowTextAction -> handleCardRemoved(state, action)
            is Action.StopTransactionAction -> reduceFallback(state, action)
            is Action.SetUpdatingAction -> applySetUpdating(state, action)
            is Action.WakeUpFailedAction -> rejectAction(state, action)
            is Action.RequestPin -> handlePinRequest(state, action)
            is Action.ResolvePending -> handlePendingResolved(state, action)
            is Action.AcceptCard -> handleCardAccepted(state, action)
            is Action.CompleteDecline -> handleDeclineCompleted(state, action)
            is Action.DisconnectAction -> reduceFallback(state, action)
            is Action.AuthorizationResult -> onAuthorizationResult(state, action)
            is Action.TransactionResultAction -> onTransactionResult(state, action)
            is Action.ConfirmationResult -> onConfirmationResult(state, action)
            is Action.CardReadFinishedAction -> finishCardRead(state, action)
        }
    }

    /**
     * Gives observers the read-only flow; the same object is returned on every call.
     */
    override fun getState(): StateFlow<ScreenState> {
        return readOnlyState
    }



    /**
     * Turns each store event into an action and queues it with dispatchAction. A Data event's
     * bytes go into AwaitingRx for reduceFinish, and a Response event carries the request frame
     * and the reply into reduceAction. Disconnected becomes DisconnectTransport for applyR3Action.
     * Command timeouts and unsent commands become actions that end in Disconnecting for most
     * states.
     */
    private val stateListener = object : StateListener<Store.Event> {
        override fun onChanged(event: Store.Event) {
            when (event) {
                is Store.Event.Connected -> dispatchAction(Action.Connected)
                is Store.Event.Data -> dispatchAction(Action.AwaitingRx(event.data))
                is Store.Event.Disconnected -> dispatchAction(Action.DisconnectTransport)
                is Store.Event.Response -> dispatchAction(Action.Response(event.request, event.response))
                is Store.Event.CommandTimeout -> dispatchAction(Action.CommandTimeout)
                is Store.Event.CommandNotSent -> dispatchAction(Action.CommandNotSent)
            }
        }
    }

    /**
     * A failed configuration may be reset to NotConfigured, keeping only its config; from there
     * handleStartConfiguration can start a new attempt. Any other state is rejected.
     */
    private fun handleCardRead(state: ScreenState, action: Action.SetNotConfiguredStateAction): ScreenState {
        return if (state is BaseState.ConfigurationFailed) {
            BaseState.NotConfigured(state.config)
        } else rejectAction(state, action)
    }

    /**
     * Configured and WaitingForAmount both switch; the notice goes out on entering SwitchingToReady.
     * If either switch is already in flight, the state is returned unchanged, so a second request
     * does not override the first.
     */
    private fun handleCardDetected(state: ScreenState, action: Action.DisplayTextAction): ScreenState {
        return when {
            state is BaseState.Configured -> {
                BaseState.SwitchingToReady(state.config, state.reader, state.session, action.text)
            }
            state is BaseState.WaitingForAmount -> {
                BaseState.SwitchingToReady(state.config, state.reader, state.session, action.text)
            }
            state is BaseState.SwitchingToReady ||
                state is BaseState.SwitchingToWaitingForAmount -> state
            else -> {
                rejectAction(state, action)
            }
        }
    }

    // A command with the same class byte as the previous one completes the batch;
    // otherwise the command is queued and the batch keeps waiting.
    private fun updateAuthorization(
        state: BaseState.TransactionAuthBatchWaiting,
        prevCommand: Frame?,
        command: Frame
    ): ScreenState = if (prevCommand != null &&
        prevCommand.classByte == command.classByte
    ) {
        // With request and reply matched, the reply's data joins the chunks and the batch leaves
        // waiting for TransactionAuthBatch. reduceAction sends that state's next reply to
        // queueCommandFromTransaction.
        BaseState.TransactionAuthBatch(
            state.config,
            state.reader,
            state.session,
            state.transaction,
            state.command,
            state.batch,
            state.chunks + command.data,
            state.queuedCommands
        )
    } else {
        // A missing request, as for replies replayed by onTransition with null, or a class byte
        // mismatch queues the reply itself and keeps the timeout. The state stays waiting, and
        // onTransition's from-check skips resending the read record because the previous state was
        // already waiting.
        BaseState.TransactionAuthBatchWaiting(
            state.config,
            state.reader,
            state.session,
            state.transaction,
            state.command,
            state.batch,
            state.chunks,
            state.queuedCommands + command,
            state.timeout)
    }

    /**
     * A validated result for the same transaction turns TransactionValidating into
     * TransactionValidated with the action's result, the last field taken from state.isValid().
     * reduceDeclineTransaction then approves from there. Any mismatch keeps the state without
     * throwing.
     */
    private fun handleTransactionReady(state: ScreenState, action: Action.SetTransactionValidatedAction): ScreenState {
        return if (state is BaseState.TransactionValidating) {
            if (state.transaction.id == action.transactionId) {
                BaseState.TransactionValidated(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    state.command,
                    action.result,
                    state.isValid())
            } else state
        } else state
    }

    /**
     * Handles reply code 1183. From either online PIN entry state, the frame's data becomes the
     * only entry of OnlinePinCompleted; the reader-canceled variant adds true as a final argument.
     * Validation states swallow a late 1183, and any other state throws UnexpectedCommandError.
     * The frame's status is not checked.
     */
    private fun handleSignatureRequest(state: ScreenState, command: Frame): ScreenState {
        return when {
            state is BaseState.OnlinePinEntrance -> {
                BaseState.OnlinePinCompleted(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    state.command,
                    listOf(command.data)
                )
            }
            state is BaseState.OnlinePinEntranceCanceledByReader -> {
                BaseState.OnlinePinCompleted(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    state.command,
                    listOf(command.data),
                    true
                )
            }
            state is BaseState.TransactionValidating ||
                state is BaseState.TransactionValidated -> state
            else -> {
                throw UnexpectedCommandError(state, command)
            }
        }
    }

    /**
     * A configured reader records the requested command in PinRequested. Every other state goes to
     * rejectAction, so a PIN request during a transaction throws unless the reader is disconnected
     * or asleep.
     */
    private fun handlePinRequest(state: ScreenState, action: Action.RequestPin): ScreenState {
        return if (state is BaseState.Configured) {
            BaseState.PinRequested(state.config, state.reader, state.session, action.request)
        } else rejectAction(state, action)
    }

    /**
     * Handles code 1029. A usable reply has totalLength 0 and exactly one data byte, the retry
     * counter, and each PIN entry state is rebuilt with that counter and everything else kept.
     * Example: data [3] in PinEntrance gives PinEntrance with retryCounter 3. Any other shape
     * resets the machine to Unknown, and a usable reply outside a PIN entry state throws
     * UnexpectedCommandError.
     */
    private fun handleApdu(state: ScreenState, command: Frame): ScreenState {
        if (
            command.totalLength == 0 &&
            command.dataLength == 1
        ) {
            // Byte.toInt keeps the sign, so data bytes 0x80 to 0xFF give counters -128 to -1.
            val retryCounter = command[0].toInt()
            return when (state) {
                is BaseState.PinEntrance -> {
                    BaseState.PinEntrance(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        retryCounter,
                        state.options,
                        state.context
                    )
                }
                is BaseState.PinEntranceCanceledByApp -> {
                    BaseState.PinEntranceCanceledByApp(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        retryCounter,
                        state.options,
                        state.context
                    )
                }
                is BaseState.OnlinePinEntrance -> {
                    BaseState.OnlinePinEntrance(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        retryCounter,
                        state.command
                    )
                }
                is BaseState.OnlinePinEntranceCanceledByApp -> {
                    BaseState.OnlinePinEntranceCanceledByApp(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        retryCounter,
                        state.command
                    )
                }
                else -> {
                    throw UnexpectedCommandError(state, command)
                }
            }
        } else return BaseState.Unknown
    }

    /**
     * A failed validation for the same transaction splits on state.isValid(): true ends in
     * TransactionFailedDetachedFromReader and false in Declined, both with the action's error.
     * Mismatches keep the state.
     */
    private fun handleOnlineResult(state: ScreenState, action: Action.SetValidationFailedAction): ScreenState {
        return if (state is BaseState.TransactionValidating) {
            if (state.transaction.id == action.transactionId) {
                if (state.isValid()) {
                    BaseState.TransactionFailedDetachedFromReader(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        state.command,
                        action.error)
                } else {
                    BaseState.Declined(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        state.command,
                        action.error)
                }
            } else state
        } else state
    }

    /**
     * Handles code 1178. A nonzero status resets to Unknown. With status 0, PinEntrance and
     * OnlinePinEntrance turn into their reader-canceled variants with retry counter and options
     * kept. States already canceled by the app, and every other state, stay as they are, so no
     * case throws.
     */
    private fun handleCardOutput(state: ScreenState, command: Frame): ScreenState {
        return if (command.totalLength != 0) {
            BaseState.Unknown
        } else when (state) {
            is BaseState.PinEntrance -> {
                BaseState.PinEntranceCanceledByReader(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    state.retryCounter,
                    state.options,
                    state.context
                )
            }
            is BaseState.OnlinePinEntrance -> {
                BaseState.OnlinePinEntranceCanceledByReader(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    state.retryCounter,
                    state.command
                )
            }
            is BaseState.OnlinePinEntranceCanceledByApp -> state
            is BaseState.PinEntranceCanceledByApp -> state
            else -> state
        }
    }

    /**
     * Both Configured and Ready can start the switch, and a switch already in flight is left alone.
     */
    private fun handleCardRemoved(state: ScreenState, action: Action.ShowTextAction): ScreenState {
        return when {
            state is BaseState.Configured -> BaseState.SwitchingToWaitingForAmount(
                state.config,
                state.reader,
                state.session,
                action.text
            )
            state is BaseState.Ready -> BaseState.SwitchingToWaitingForAmount(
                state.config,
                state.reader,
                state.session,
                action.text
            )
            state is BaseState.SwitchingToReady ||
                state is BaseState.SwitchingToWaitingForAmount -> state
            else -> rejectAction(state, action)
        }
    }

    /**
     * Handles code 1155, which opens PIN entry with the retry counter reset to 0. Offline entry
     * starts from an initialized transaction, a reader message or a running PinEntrance, which
     * restarts at 0. Online entry starts from AwaitingOnlinePin or a finished auth batch. A
     * nonzero status resets to Unknown, and any other state throws UnexpectedCommandError.
     */
    private fun handleCardReset(state: ScreenState, command: Frame): ScreenState {
        return if (command.totalLength != 0) {
            BaseState.Unknown
        } else when (state) {
            is BaseState.TransactionInitialized -> {
                BaseState.PinEntrance(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    0,
                    state.options,
                    state.context
                )
            }
            is BaseState.TransactionMessageFromReader -> {
                BaseState.PinEntrance(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    0,
                    state.options,
                    state.context
                )
            }
            is BaseState.AwaitingOnlinePin -> {
                BaseState.OnlinePinEntrance(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    0,
                    state.command
                )
            }
            // The authorisation's commands have run: the reader asks for the online PIN (as in the V1 machine).
            is BaseState.TransactionAuthBatchDone -> BaseState.OnlinePinEntrance(state.config, state.reader, state.session, state.transaction, 0, state.command)
            is BaseState.PinEntrance -> {
                BaseState.PinEntrance(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    0,
                    state.options,
                    state.context
                )
            }
            else -> {
                throw UnexpectedCommandError(state, command)
            }
        }
    }

    /**
     * Only a pending payment with the same id moves to PendingResolved, keeping its details and
     * adding the action's resolution. A wrong state is ignored rather than rejected, so late
     * resolutions never throw.
     */
    private fun handlePendingResolved(state: ScreenState, action: Action.ResolvePending): ScreenState {
        if (state is PaymentFlow.Pending) {
            if (state.transaction.id == action.transactionId) {
                return BaseState.PendingResolved(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    state.command,
                    state.details,
                    action.resolution
                )
            }
        }
        return state
    }

    /**
     * Handles code 1180 in the two states where it has meaning. In Unauthorized the reply carries
     * a pairing type byte, a length byte and that many PIN bytes. Example: status 0 and bytes [2,
     * 4, 9, 8, 7, 6] give PairingStarted(2, [9, 8, 7, 6]), since length 4 is not above the 4 bytes
     * after the header. In VerifyKey only the status counts. Every other state keeps its state.
     */
    private fun handleDataResponse(state: ScreenState, command: Frame): ScreenState {
        when {
            state is BaseState.Unauthorized -> {
                // A nonzero status, or fewer than the two header bytes, fails the pairing before
                // any byte is read.
                return if (command.totalLength != 0 || command.byteList.size < 2) {
                    BaseState.PairingFailed
                } else {
                    val pinLength = command[1]
                    // The length byte is signed, so values above 127 fail the < 0 test. A length
                    // longer than what follows the header also fails.
                    if (pinLength.toInt() < 0 || pinLength.toInt() > command.byteList.size - 2) {
                        return BaseState.PairingFailed
                    }
                    // The PIN follows the two header bytes; the array always has the announced length.
                    val pinBytes = command.byteList.drop(2).take(pinLength.toInt())
                    val pinCode = ByteArray(pinLength.toInt())
                    pinBytes.forEachIndexed { index, value -> pinCode[index] = value }
                    val pairingType = command[0]
                    BaseState.PairingStarted(pairingType, pinCode)
                }
            }
            // In VerifyKey any nonzero totalLength means InvalidKey; a matched key leaves the reader
            // Unknown (its link encrypted with the key). Every state other than these two is returned unchanged.
            state is BaseState.VerifyKey -> {
                return if (command.totalLength != 0) {
                    BaseState.InvalidKey
                } else BaseState.Unknown
            }
        }
        return state
    }

    /**
     * CardPresented with the same transaction moves to CardAccepted, keeping card data, entry mode
     * and application and adding the selection and extras. Here a wrong id also falls through to
     * rejectAction, so it throws in an active state.
     */
    private fun handleCardAccepted(state: ScreenState, action: Action.AcceptCard): ScreenState {
        if (state is BaseState.CardPresented) {
            if (state.transaction.id == action.transactionId) {
                return BaseState.CardAccepted(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    state.cardData,
                    state.entryMode,
                    state.application,
                    action.selection,
                    action.extras
                )
            }
        }
        return rejectAction(state, action)
    }

    /**
     * Resumes a PIN entry the app had canceled, offline or online, with its retry counter kept. It
     * also turns a decline awaiting confirmation into Declining with its follow-up flag. Any other
     * state throws UnexpectedCommandError; the frame is only used in that error's message.
     */
    private fun handleResume(state: ScreenState, command: Frame): ScreenState {
        return when (state) {
            is BaseState.PinEntranceCanceledByApp -> {
                BaseState.PinEntrance(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    state.retryCounter,
                    state.options,
                    state.context
                )
            }
            is BaseState.OnlinePinEntranceCanceledByApp -> {
                BaseState.OnlinePinEntrance(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    state.retryCounter,
                    state.command
                )
            }
            is BaseState.AwaitingDeclineConfirmation -> {
                BaseState.Declining(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    state.outcome,
                    state.isFollowUpRequired()
                )
            }
            else -> {
                throw UnexpectedCommandError(state, command)
            }
        }
    }

    /**
     * From Declined with the same transaction, isFollowUpRequired() picks the next state:
     * DeclinedWithFollowUp, which also keeps the action's result, or DeclineFinished without it.
     * Every other case keeps the state.
     */
    private fun handleDeclineCompleted(state: ScreenState, action: Action.CompleteDecline): ScreenState {
        if (state is BaseState.Declined) {
            if (state.transaction.id == action.transactionId) {
                if (state.isFollowUpRequired()) {
                    return BaseState.DeclinedWithFollowUp(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        state.outcome,
                        action.result
                    )
                }
                return BaseState.DeclineFinished(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    state.outcome
                )
            }
        }
        return state
    }

    /**
     * Handles code 1154 without a status check up front. The offline states produce
     * CardDataReceived with the frame read as card data and its raw data as the first response.
     * The initialized and reader-message states force chip entry, while the PIN states call
     * toCardReading without an entry mode. Online PIN states go to TransactionValidating with
     * false last. Declining becomes Declined, AwaitingDeclineConfirmation stores the frame,
     * validation states ignore it, and other states throw.
     */
    private fun handleTransactionDataResponse(state: ScreenState, command: Frame): ScreenState {
        return when (state) {
            is BaseState.TransactionInitialized -> {
                BaseState.CardDataReceived(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction.toSnapshot(),
                    state.options,
                    command.toCardReading(CardEntryMode.Chip),
                    listOf(command.data),
                    state.context
                )
            }
            is BaseState.TransactionMessageFromReader -> {
                BaseState.CardDataReceived(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction.toSnapshot(),
                    state.options,
                    command.toCardReading(CardEntryMode.Chip),
                    listOf(command.data),
                    state.context
                )
            }
            is BaseState.PinEntrance -> {
                BaseState.CardDataReceived(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction.toSnapshot(),
                    state.options,
                    command.toCardReading(),
                    listOf(command.data),
                    state.context
                )
            }
            is BaseState.PinEntranceCanceledByReader -> {
                BaseState.CardDataReceived(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction.toSnapshot(),
                    state.options,
                    command.toCardReading(),
                    listOf(command.data),
                    state.context
                )
            }
            is BaseState.OnlinePinEntrance -> {
                BaseState.TransactionValidating(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    state.command,
                    listOf(command.data),
                    false
                )
            }
            is BaseState.OnlinePinEntranceCanceledByReader -> {
                BaseState.TransactionValidating(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction.toSnapshot(),
                    state.command,
                    listOf(command.data),
                    false
                )
            }
            is BaseState.AwaitingOnlinePin -> {
                BaseState.TransactionValidating(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    state.command,
                    listOf(command.data),
                    false
                )
            }
            is BaseState.AwaitingDeclineConfirmation -> {
                BaseState.AwaitingDeclineConfirmation(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    state.outcome,
                    state.isFollowUpRequired(),
                    command
                )
            }
            is BaseState.Declining -> {
                BaseState.Declined(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    null,
                    state.outcome,
                    state.isFollowUpRequired()
                )
            }
            is BaseState.TransactionValidating -> state
            is BaseState.TransactionValidated -> state
            is BaseState.OnlinePinCompleted -> {
                // After OnlinePinCompleted only a nonzero status is taken, as a failed online PIN
                // carrying the frame; a zero status throws.
                if (command.totalLength == 0) {
                    throw UnexpectedCommandError(state, command)
                }
                BaseState.OnlinePinFailed(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction.toSnapshot(),
                    state.command,
                    command
                )
            }
            else -> {
                throw UnexpectedCommandError(state, command)
            }
        }
    }


    /**
     * A CardInsertedEvent state takes the failed-session prompt into ShowingRemoveCardMessage when
     * the prompt's transaction id matches. onTransition then sends the state's message with code
     * 1281 on every entry. Other states and mismatches keep the state.
     */
    private fun reduceTransactionMatch(
        state: ScreenState,
        action: Action.ShowRemoveCardMessageAction
    ): ScreenState {
        return if (state is CardInsertedEvent) {
            if (state.transaction.id == action.prompt.transactionId) {
                ReaderState.BaseState.ShowingRemoveCardMessage(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    state.command,
                    state.status,
                    action.prompt
                )
            } else {
                state
            }
        } else {
            state
        }
    }

    /**
     * Handles code 1027. A zero-status reply in TransactionInitialized records the UseAnotherCard
     * step, keeping the frame and context. A nonzero status or any other state keeps the state and
     * never throws.
     */
    private fun reduceUseAnotherCard(state: ScreenState, frame: Frame): ScreenState =
        when {
            frame.totalLength != 0 -> state
            state is ReaderState.BaseState.TransactionInitialized -> ReaderState.BaseState.TransactionMessageFromReader(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                CardInteractionStep.UseAnotherCard,
                state.frame,
                state.context
            )
            else -> state
        }

    /**
     * CardIsRemoved with the same transaction shows the thank-you text. onTransition sends it with
     * code 1281, and onStateChange moves to ShowingThankYouMessageWithoutCard on a zero-status
     * reply.
     */
    private fun reduceStatusMismatch(
        state: ScreenState,
        action: Action.ShowThankYouMessageAction
    ): ScreenState =
        when {
            state is ReaderState.BaseState.CardIsRemoved && state.transaction.id == action.transactionId -> ReaderState.BaseState.ShowingThankYouMessage(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                state.command,
                state.status,
                action.message
            )
            else -> state
        }

    /**
     * Handles code 33172. A zero-status reply sets the InsertCard step, either from
     * TransactionInitialized or by rebuilding an existing reader message, which replaces its
     * previous step. Other cases keep the state.
     */
    private fun reduceInsertCard(state: ScreenState, frame: Frame) =
        when {
            frame.totalLength != 0 -> state
            state is ReaderState.BaseState.TransactionInitialized ->
                ReaderState.BaseState.TransactionMessageFromReader(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    CardInteractionStep.InsertCard,
                    state.frame,
                    state.context
                )
            state is ReaderState.BaseState.TransactionMessageFromReader -> ReaderState.BaseState.TransactionMessageFromReader(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                CardInteractionStep.InsertCard,
                state.frame,
                state.context
            )
            else -> state
        }

    /**
     * Starts a transaction from an idle reader or from three update states, where the update's
     * progress is dropped in favour of the payment. UpdateBatching instead keeps batching and
     * stores the transaction beside its frame result, so reduceStatusUpdate starts it once the
     * running batch step has its reply. Other states are rejected.
     */
    private fun reduceCompleteStage(
        state: ScreenState,
        action: Action.StartTransactionAction
    ) =
        when {
            state is ReaderState.BaseState.Ready -> ReaderState.BaseState.TransactionStarted(
                state.config,
                state.reader,
                state.session,
                action.transaction
            )
            state is ReaderState.BaseState.WaitingForAmount -> ReaderState.BaseState.TransactionStarted(
                state.config,
                state.reader,
                state.session,
                action.transaction
            )
            state is ReaderState.BaseState.UpdateStarted -> ReaderState.BaseState.TransactionStarted(
                state.config,
                state.reader,
                state.session,
                action.transaction
            )
            state is ReaderState.BaseState.UpdateFailed -> ReaderState.BaseState.TransactionStarted(
                state.config,
                state.reader,
                state.session,
                action.transaction
            )
            state is ReaderState.BaseState.UpdateBatch -> ReaderState.BaseState.TransactionStarted(
                state.config,
                state.reader,
                state.session,
                action.transaction
            )
            state is ReaderState.BaseState.UpdateBatching -> ReaderState.BaseState.UpdateBatching(
                state.config,
                state.reader,
                state.session,
                state.frameResult,
                action.transaction
            )
            else -> reject(state, action)
        }

    /**
     * Handles replies while an update batch step runs. When request and reply share a class byte
     * and the upload is InProgress, the reply's data is appended to the upload's files and the
     * step ends. A transaction stored by reduceCompleteStage starts now; otherwise the machine
     * returns to UpdateBatch for the next step. A different upload state throws AssertionError,
     * and an unmatched or missing request keeps the state.
     */
    private fun reduceStatusUpdate(state: ReaderState.BaseState.UpdateBatching, frame: Frame?, frame1: Frame): ScreenState {
        return when {
            frame != null && frame.classByte == frame1.classByte -> {
                val st = state.reader.result
                if (st is UploadState.InProgress) {
                    val update = UploadState.InProgress(st.files + frame1.data, st.records, st.request)
                    val reader = state.reader.copyDevice(state = update)
                    if (state.transaction != null) {
                        ReaderState.BaseState.TransactionStarted(state.config, reader, state.session, state.transaction)
                    } else {
                        ReaderState.BaseState.UpdateBatch(state.config, reader, state.session)
                    }
                } else {
                    throw AssertionError("Not expected update status [$st] for current state [$state]")
                }
            }
            else -> state
        }
    }

    /**
     * Only a connected reader can be asked to disconnect, moving to DisconnectRequested. Any other
     * state goes to reject, which throws in active states.
     */
    private fun reduceFallback(state: ScreenState, action: Action.DisconnectAction) =
        when {
            // The target state takes the configuration before the reader.
            state is ReaderState.BaseState.Connected -> ReaderState.BaseState.DisconnectRequested(
                state.config,
                state.session,
                state.reader
            )
            else -> reject(state, action)
        }

    /**
     * Approval arrives after validation or after a collected signature. Both build Approved with
     * the action's result, the last flag coming from isValid() or from isSignatureNeeded. A wrong
     * id keeps the state; a wrong state is rejected. applyG2Action then completes Approved.
     */
    private fun reduceDeclineTransaction(
        state: ScreenState,
        action: Action.TransactionApprovedAction
    ): ScreenState =
        when {
            state is ReaderState.BaseState.TransactionValidated ->
                if (state.transaction.id == action.transactionId) {
                    ReaderState.BaseState.Approved(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        state.command,
                        action.result,
                        state.isValid()
                    )
                } else {
                    state
                }
            state is ReaderState.BaseState.SignatureCollected ->
                if (state.transaction.id == action.transactionId) {
                    ReaderState.BaseState.Approved(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        state.command,
                        action.result,
                        state.isSignatureNeeded
                    )
                } else {
                    state
                }
            else -> reject(state, action)
        }

    /**
     * Handles raw data from the store. Paused and failed-update states ignore it. A canceling
     * transaction goes at once to Sleeping holding the bytes, which handleWakeUp later carries
     * into WakingUp. Every other state, active transactions included, moves to FallingInSleep,
     * from which a dropped transport leads to DeepSleep.
     */
    private fun reduceFinish(state: ScreenState, action: Action.AwaitingRx) =
        when {
            (state is ScreenState.PausedState || state is UpdateResult.Failed) -> state
            state is ReaderState.BaseState.TransactionCanceling -> ReaderState.BaseState.Sleeping(action.data)
            else -> ReaderState.BaseState.FallingInSleep
        }

    /**
     * For the matching transaction, a canceled auth goes straight to validation with the command's
     * application as its only hash. A required auth opens TransactionAuthBatch with the
     * descriptors, the auth request and two empty lists that the batch reply handlers fill.
     * Everything else keeps the state.
     */
    private fun reduceAuthorizationResult(
        state: ScreenState,
        action: Action.TransactionAuthorizerBatchAction
    ): ScreenState =
        when {
            state is ReaderState.BaseState.TransactionAuthCanceled && state.transaction.id == action.transactionId ->
                ReaderState.BaseState.TransactionValidating(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    action.authRequest,
                    listOf(state.command.application),
                    false
                )
            state is ReaderState.BaseState.TransactionAuthRequired && state.transaction.id == action.transactionId ->
                ReaderState.BaseState.TransactionAuthBatch(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    action.descriptors,
                    action.authRequest,
                    listOf(),
                    listOf()
                )
            else -> state
        }

    /**
     * A requested gratuity cancel reads the transaction's settings. An enabled BoolSetting
     * declines at once with the action's error. Any other setting moves to CancelingGratuity, on
     * whose entry onTransition sends code 1030. A wrong id or state is rejected.
     */
    private fun reduceSettle(state: ScreenState, action: Action.CancelGratuityAction): ScreenState =
        when {
            state is ReaderState.BaseState.CancelGratuityRequested && state.transaction.id == action.transactionId -> {
                val cardsetting = state.transaction.settings
                if (cardsetting is Setting.BoolSetting && cardsetting.enabled) {
                    ReaderState.BaseState.Declined(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        null,
                        error = action.error
                    )
                } else {
                    ReaderState.BaseState.CancelingGratuity(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        state.gratuity,
                        state.percent,
                        state.enabled,
                        action.error
                    )
                }
            }
            else -> reject(state, action)
        }

    /**
     * Ends the auth batch from either batch state. TransactionAuthBatchDone keeps only the
     * command, so chunks and queued replies are dropped here, and a later 1155 reply opens online
     * PIN entry through handleCardReset. Repeats in online PIN entry or an already finished batch
     * are ignored, and no transaction id is compared.
     */
    private fun reduceBeginVerification(
        state: ScreenState,
        action: Action.TransactionAuthorizerBatchDoneAction
    ): ScreenState =
        when {
            state is ReaderState.BaseState.TransactionAuthBatch -> ReaderState.BaseState.TransactionAuthBatchDone(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                state.command
            )
            state is ReaderState.BaseState.TransactionAuthBatchStandby -> ReaderState.BaseState.TransactionAuthBatchDone(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                state.command
            )
            state is ReaderState.BaseState.OnlinePinEntrance || state is ReaderState.BaseState.TransactionAuthBatchDone -> state
            else -> reject(state, action)
        }

    /**
     * An authorizer failure for the matching transaction is handled per step. Started,
     * waiting-for-card and installment steps decline with canRestart true, and initializing
     * declines without it. Card reading becomes CardReadFailed, and gratuity waiting asks for a
     * gratuity cancel that reduceSettle then resolves. The initialized and reader-message steps
     * end in TransactionError. PIN retry, online PIN and verification go to failed variants, while
     * PIN entry, the gratuity error message and the command states are rebuilt with the error
     * added. Other states and ids keep the state.
     */
    private fun reduceContinue(state: ScreenState, action: Action.TransactionAuthorizerFailedAction) =
        when {
            state is TransactionEvent2 && state.transaction.id == action.transactionId ->
                when (state) {
                    is ReaderState.BaseState.TransactionStarted ->
                        ReaderState.BaseState.Declined(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            null,
                            error = action.error,
                            canRestart = true
                        )
                    is ReaderState.BaseState.PinEntrance ->
                        ReaderState.BaseState.PinEntrance(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            state.installments,
                            state.context,
                            action.error
                        )
                    is ReaderState.BaseState.TransactionInitializing ->
                        ReaderState.BaseState.Declined(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            null,
                            error = action.error
                        )
                    is ReaderState.BaseState.CardReading ->
                        ReaderState.BaseState.CardReadFailed(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            action.error
                        )
                    is ReaderState.BaseState.WaitingForCard ->
                        ReaderState.BaseState.Declined(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            null,
                            error = action.error,
                            canRestart = true
                        )
                    is ReaderState.BaseState.WaitingForGratuity ->
                        ReaderState.BaseState.CancelGratuityRequested(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            state.gratuity,
                            state.percent,
                            state.enabled,
                            action.error
                        )
                    is ReaderState.BaseState.ShowingGratuityErrorMessage ->
                        ReaderState.BaseState.ShowingGratuityErrorMessage(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            state.gratuity,
                            state.percent,
                            state.enabled,
                            state.command,
                            state.context,
                            action.error
                        )
                    is ReaderState.BaseState.WaitingForInstallment ->
                        ReaderState.BaseState.Declined(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            null,
                            error = action.error,
                            canRestart = true
                        )
                    is ReaderState.BaseState.ProcessingCommand ->
                        ReaderState.BaseState.ProcessingCommand(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            state.frame,
                            state.context,
                            state.lastFrame,
                            action.error
                        )
                    is ReaderState.BaseState.AwaitingCommandResponse ->
                        ReaderState.BaseState.AwaitingCommandResponse(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            state.frame,
                            state.context,
                            state.lastFrame,
                            action.error
                        )
                    is ReaderState.BaseState.TransactionInitialized ->
                        ReaderState.BaseState.TransactionError(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            action.error,
                            false
                        )
                    is ReaderState.BaseState.TransactionMessageFromReader ->
                        ReaderState.BaseState.TransactionError(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            action.error,
                            false
                        )
                    is ReaderState.BaseState.PinRetry ->
                        ReaderState.BaseState.PinRetryFailed(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            state.attempts,
                            state.frame,
                            state.context
                        )
                    is ReaderState.BaseState.OnlinePinEntrance ->
                        ReaderState.BaseState.OnlinePinFailed(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            state.attempts,
                            state.command
                        )
                    is ReaderState.BaseState.PinVerification ->
                        ReaderState.BaseState.PinVerificationFailed(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            state.command,
                            state.verification,
                            state.status
                        )
                    else ->
                        state
                }
            else ->
                state
        }

    /**
     * A cancel for the matching transaction in any ReadResult state declines, passing the state's
     * command, when the auth was required with declineOnCancel set or was already canceled. Every
     * other ReadResult state ends in TransactionError with true and null after the error.
     * Non-ReadResult states and wrong ids keep the state without throwing.
     */
    private fun reduceCancel(
        state: ScreenState,
        action: Action.CancelTransaction
    ): ScreenState =
        when {
            state is ReadResult && state.transaction.id == action.transactionId ->
                when {
                    (state is ReaderState.BaseState.TransactionAuthRequired && state.declineOnCancel) || state is ReaderState.BaseState.TransactionAuthCanceled ->
                        ReaderState.BaseState.Declined(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            state.command,
                            action.error
                        )
                    else -> ReaderState.BaseState.TransactionError(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        action.error,
                        true,
                        null
                    )
                }
            else -> state
        }

    /**
     * From either batch state, the authorizer's command request moves to
     * TransactionAuthBatchWaiting with the action's option last. On first entry, onTransition
     * builds a read record from the state's builder with a fresh id and sends it. No transaction
     * id is compared, and other states are rejected.
     */
    private fun reduceRequestSignature(
        state: ScreenState,
        action: Action.TransactionAuthorizerRunCommandAction
    ) =
        when {
            state is ReaderState.BaseState.TransactionAuthBatch -> ReaderState.BaseState.TransactionAuthBatchWaiting(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                state.command,
                state.frame,
                state.option,
                state.data,
                action.option
            )
            state is ReaderState.BaseState.TransactionAuthBatchStandby -> ReaderState.BaseState.TransactionAuthBatchWaiting(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                state.command,
                state.frame,
                state.option,
                state.data,
                action.option
            )
            else -> reject(state, action)
        }

    /**
     * A command the store could not send drops the link. Every state except error states and
     * failed updates goes to Disconnecting, whose entry queues DisconnectTransport once.
     */
    private fun reduceIdle(state: ScreenState, action: Action.CommandNotSent): ScreenState =
        when {
            state is ScreenState.ErrorState || state is UpdateResult.Failed -> state
            else -> ReaderState.BaseState.Disconnecting
        }


    // Transition functions of the reader state machine: each private function takes the current
    // screen state and one action or command and returns the next screen state.

    private fun applyE1Action(state: ScreenState, action: Action.TransactionRequireSignatureAction): ScreenState = when (state) {
        is TransactionValidated -> SignatureCollecting(
            config = state.config,
            reader = state.reader,
            session = state.session,
            transaction = state.transaction,
            context = state.context,
            amount = action.amount,
            signatureAmount = action.signatureAmount,
            stopperId = action.stopperId
        )
        else -> rejectAction(state, action)
    }

    /**
     * A timed-out command drops the link the same way, except that a running update and error
     * states keep their state.
     */
    private fun applyF2Action(state: ScreenState, action: Action.CommandTimeout): ScreenState =
        when (state) {
            is ScreenState.ErrorState -> state
            is UpdateProcess.Running -> state
            else -> Disconnecting
        }

    /**
     * A collected signature for the same transaction moves SignatureCollecting to
     * SignatureCollected with backgroundUpdate false. applyR3Action rebuilds it with true if the
     * transport drops afterwards, and reduceDeclineTransaction can then approve it.
     */
    private fun applyF1Action(state: ScreenState, action: Action.TransactionSignatureCollectedAction): ScreenState = when (state) {
        is SignatureCollecting -> if (state.transaction.id == action.transactionId) {
            SignatureCollected(
                config = state.config,
                reader = state.reader,
                session = state.session,
                transaction = state.transaction,
                context = state.context,
                amount = state.amount,
                signatureAmount = state.signatureAmount,
                signature = action.signature,
                backgroundUpdate = false
            )
        } else {
            state
        }
        else -> state
    }

    /**
     * Completes an approved transaction for the same id. TransactionCompleting may complete only
     * once the link has dropped (backgroundUpdate true), ending detached from the reader; with
     * backgroundUpdate false it throws UnsupportedActionError directly. Disconnecting,
     * disconnected and sleeping readers ignore the action, and other states are rejected.
     */
    private fun applyG2Action(state: ScreenState, action: Action.CompleteTransactionAction): ScreenState = when (state) {
        is Approved -> if (state.transaction.id == action.transactionId) {
            TransactionCompleted(
                config = state.config,
                reader = state.reader,
                session = state.session,
                transaction = state.transaction
            )
        } else {
            state
        }
        is TransactionApproved -> if (state.transaction.id == action.transactionId) {
            TransactionCompleted(
                config = state.config,
                reader = state.reader,
                session = state.session,
                transaction = state.transaction
            )
        } else {
            state
        }
        is TransactionCompleting -> if (state.transaction.id == action.transactionId) {
            if (state.backgroundUpdate) {
                TransactionCompletedDetachedFromReader(
                    config = state.config,
                    reader = state.reader,
                    session = state.session,
                    transaction = state.transaction,
                    context = state.context,
                    signature = state.signature
                )
            } else {
                throw UnsupportedActionError(state, action)
            }
        } else {
            state
        }
        is Disconnecting -> state
        is Disconnected -> state
        is Sleeping -> state
        else -> rejectAction(state, action)
    }

    /**
     * Any SignatureEvent state with the same transaction declines, with the action's error going
     * in as amount. Other cases keep the state.
     */
    private fun applyG1Action(state: ScreenState, action: Action.TransactionSignatureFailedAction): ScreenState = when (state) {
        is SignatureEvent -> if (state.transaction.id == action.transactionId) {
            Declined(
                config = state.config,
                reader = state.reader,
                session = state.session,
                transaction = state.transaction,
                context = state.context,
                amount = action.amount
            )
        } else {
            state
        }
        else -> state
    }

    /**
     * Starts a configuration batch, or a new one after a batch result, with the action's records
     * and label and an empty list in place of earlier replies. reduceConfigurationBatch then
     * appends each matching reply's data. Other states keep the state.
     */
    private fun applyH2Action(state: ScreenState, action: Action.ConfigurationBatch): ScreenState = when (state) {
        is ConfigurationStarted -> ConfigurationBatch(
            config = state.config,
            reader = state.reader,
            session = action.attachedTransport,
            cardContext = emptyList(),
            progress = action.progress
        )
        is BaseState.ConfigurationResult -> ConfigurationBatch(state.config, state.reader, action.attachedTransport, emptyList(), action.progress)
        else -> state
    }

    /**
     * For the same transaction, a validation restart depends on the link. After the transport
     * dropped (backgroundUpdate), it fails detached from the reader with the action's error. With
     * the reader attached, it returns to GratuityProvided holding the action's transaction. Other
     * cases keep the state.
     */
    private fun applyH1Action(state: ScreenState, action: Action.TransactionValidationRestartAction): ScreenState = when (state) {
        is TransactionValidating -> if (state.transaction.id == action.transaction.id) {
            if (state.backgroundUpdate) {
                TransactionFailedDetachedFromReader(
                    config = state.config,
                    reader = state.reader,
                    session = state.session,
                    transaction = state.transaction,
                    context = state.context,
                    amount = action.amount
                )
            } else {
                GratuityProvided(state.config, state.reader, state.session, action.transaction)
            }
        } else {
            state
        }
        else -> state
    }

    /**
     * The result keeps only config and reader from the batch state;
     * attachedTransport is not carried over.
     */
    private fun applyI2Action(state: ScreenState, action: Action.ConfigurationBatchResult): ScreenState {
        if (state is ConfigurationBatch) {
            return BaseState.ConfigurationResult(
                config = state.config,
                reader = state.reader,
                contexts = action.contexts,
                respCode = action.respCode
            )
        }
        return rejectAction(state, action)
    }

    /**
     * Opens the update descriptor batch from FetchUpdateDescriptors with the action's records and
     * label and an empty result list; updateContext appends reply data to it. Other states are
     * rejected.
     */
    private fun applyI1Action(state: ScreenState, action: Action.UpdateDescriptorsBatchAction): ScreenState {
        if (state is FetchUpdateDescriptors) {
            return FetchUpdateDescriptorsBatch(
                config = state.config,
                session = state.session,
                version = action.version,
                cardContext = emptyList(),
                progress = action.progress
            )
        }
        return rejectAction(state, action)
    }

    /**
     * Finished configuration leads to fetching update descriptors from three configuration states,
     * with the action's result as the new protocol state. Only the config carries over.
     */
    private fun applyJ2Action(state: ScreenState, action: Action.ConfigurationDone): ScreenState = when (state) {
        is ConfigurationCommunicationFinished -> FetchUpdateDescriptors(state.config, action.attachedTransport)
        is ConfigurationStarted -> FetchUpdateDescriptors(
            config = state.config,
            protocolState = action.attachedTransport
        )
        is Configuring -> FetchUpdateDescriptors(
            config = state.config,
            protocolState = action.attachedTransport
        )
        else -> rejectAction(state, action)
    }

    /**
     * Fetched descriptors, batched or not, build a fresh reader from the result and move to
     * FetchingBatteryStats. On entry, onTransition sends the ErrorCode command. A 257 reply there
     * lets handleHandshake record the battery level and move to FetchingCardPresenceStats, and a
     * 258 reply in that state makes onCardResponse finish at Configured.
     */
    private fun applyJ1Action(state: ScreenState, action: Action.UpdateDescriptorsDoneAction): ScreenState = when (state) {
        is FetchUpdateDescriptors -> FetchingBatteryStats(
            config = state.config,
            session = state.protocolState,
            reader = CardReader.Companion.getSession(descriptors = action.descriptors)
        )
        is FetchUpdateDescriptorsBatch -> FetchingBatteryStats(
            config = state.config,
            session = state.protocolState,
            reader = CardReader.Companion.getSession(descriptors = action.descriptors)
        )
        else -> rejectAction(state, action)
    }

    /**
     * A failed configuration from any of four configuration states moves to ConfigurationFailing
     * with the action's optional result and the pair of error and name. Other states keep the
     * state without throwing.
     */
    private fun applyK2Action(state: ScreenState, action: Action.ConfigurationFailed): ScreenState = when (state) {
        is Configuring -> ConfigurationFailing(
            config = state.config,
            session = action.attachedTransport,
            failedContexts = action.failedContexts
        )
        is ConfigurationBatch -> ConfigurationFailing(
            config = state.config,
            session = action.attachedTransport,
            failedContexts = action.failedContexts
        )
        is ConfigurationStarted -> ConfigurationFailing(
            config = state.config,
            session = action.attachedTransport,
            failedContexts = action.failedContexts
        )
        is BaseState.ConfigurationResult -> ConfigurationFailing(
            config = state.config,
            session = action.attachedTransport,
            failedContexts = action.failedContexts
        )
        else -> state
    }

    /**
     * A failed descriptor fetch ends in the same ConfigurationFailing state as a failed
     * configuration, so both failures look alike afterwards. Other states are rejected.
     */
    private fun applyK1Action(state: ScreenState, action: Action.UpdateDescriptorsFailedAction): ScreenState = when (state) {
        is FetchUpdateDescriptors -> ConfigurationFailing(
            config = state.config,
            session = action.attachedTransport,
            failedContexts = action.failedContexts
        )
        is FetchUpdateDescriptorsBatch -> ConfigurationFailing(
            config = state.config,
            session = action.attachedTransport,
            failedContexts = action.failedContexts
        )
        else -> rejectAction(state, action)
    }

    /**
     * Of the failed states only UpdateFailed reconnects, to UpdateReconnecting. Other failed
     * states are rejected, and states outside FailedState keep their state.
     */
    private fun applyM1Action(state: ScreenState, action: Action.UpdateReconnectAction): ScreenState = when (state) {
        is ScreenState.FailedState -> when (state) {
            is UpdateFailed -> UpdateReconnecting(config = state.config,reader = state.reader,session = state.session)
            else -> rejectAction(state, action)
        }
        else -> state
    }

    /**
     * A restart rebuilds UpdateStarted while the upload is still Preparing, and always after
     * UpdateError; otherwise the state is kept.
     */
    private fun applyN1Action(state: ScreenState, action: Action.UpdateRestartAction): ScreenState = when (state) {
        is UpdateStarted -> if (state.reader.uploadState is UploadState.Preparing) {
            UpdateStarted(
                config = state.config,
                reader = state.reader,
                session = state.session
            )
        } else {
            state
        }
        is UpdateError -> UpdateStarted(
            config = state.config,
            reader = state.reader,
            session = state.session
        )
        else -> state
    }

    /**
     * GratuityProvided takes the action's amount into HasGratuityValue with an empty gratuity
     * list; other states are rejected.
     */
    private fun applyO2Action(state: ScreenState, action: Action.SetGratuityValueAction): ScreenState {
        if (state is GratuityProvided) {
            return HasGratuityValue(
                config = state.config,
                reader = state.reader,
                session = state.session,
                transaction = state.transaction,
                amount = action.amount,
                gratuityInfo = emptyList()
            )
        }
        return rejectAction(state, action)
    }

    /**
     * Within the failed states, UpdateBatch starts one batch step as UpdateBatching with the
     * action's record builder. reduceStatusUpdate ends the step on the matching reply.
     */
    private fun applyO1Action(state: ScreenState, action: Action.UpdateRunCommandAction): ScreenState = when (state) {
        is ScreenState.FailedState -> when (state) {
            is UpdateBatch -> UpdateBatching(
                config = state.config,
                reader = state.reader,
                session = state.session,
                data = action.data
            )
            else -> rejectAction(state, action)
        }
        else -> state
    }

    /**
     * GratuityProvided declines with no context and the action's optional error as amount; other
     * states are rejected.
     */
    private fun applyP2Action(state: ScreenState, action: Action.SetHasDescriptorsAction): ScreenState = when (state) {
        is GratuityProvided -> Declined(
            config = state.config,
            reader = state.reader,
            session = state.session,
            transaction = state.transaction,
            context = null,
            amount = action.amount
        )
        else -> rejectAction(state, action)
    }

    /**
     * Within the failed states, UpdateStarted moves to UpdateBatch. From there applyO1Action can
     * start the next step or applyS1Action can apply the update.
     */
    private fun applyP1Action(state: ScreenState, action: Action.UpdateSetBatchAction): ScreenState = when (state) {
        is ScreenState.FailedState -> when (state) {
            is UpdateStarted -> UpdateBatch(config = state.config,reader = state.reader,session = state.session)
            else -> rejectAction(state, action)
        }
        else -> state
    }

    /**
     * A disconnect request is ignored while idle, loading or in error, and otherwise moves to
     * Disconnecting, whose entry queues DisconnectTransport. applyR3Action then decides the end
     * state.
     */
    private fun applyQ2Action(state: ScreenState, action: Action.Disconnect): ScreenState = when (state) {
        is ScreenState.IdleState -> state
        is ScreenState.LoadingState -> state
        is ScreenState.ErrorState -> state
        else -> Disconnecting
    }

    /**
     * Within the failed states, UpdateStarted records the failure as UpdateError, from which
     * applyN1Action can restart. UpdateProcess states keep going, and other failed states are
     * rejected.
     */
    private fun applyQ1Action(state: ScreenState, action: Action.UpdateSetFailedAction): ScreenState = when (state) {
        is ScreenState.FailedState -> when (state) {
            is UpdateStarted -> UpdateError(
                config = state.config,
                reader = state.reader,
                session = state.session,
                error = action.error
            )
            is UpdateProcess -> state
            else -> rejectAction(state, action)
        }
        else -> state
    }

    /**
     * Decides what a dropped or closed link leaves behind. A running update fails, a link still
     * attaching moves to Connecting, and a reader falling asleep ends in DeepSleep. Transactions
     * past validation keep their state with the detached flag set, so they can finish without the
     * reader, and TransactionCompleting goes straight to TransactionCompletedDetachedFromReader.
     * Every other state becomes Disconnected.
     */
    private fun applyR3Action(state: ScreenState, action: Action.DisconnectTransport): ScreenState = when {
        state is UpdateProcess.Running -> UpdateFailed(state.config, state.reader, state.session)
        // Connecting from AttachedToTransport is one of the moves onTransition allows for
        // Connecting. Its entry starts the store with the reader's name and the environment's
        // gatt.
        state is AttachedToTransport -> Connecting
        state is FallingInSleep -> DeepSleep
        state is TransactionValidating -> TransactionValidating(state.config, state.reader, state.session, state.transaction, state.context, state.amount, true)
        state is TransactionValidated -> TransactionValidated(state.config, state.reader, state.session, state.transaction, state.context, state.amount, true)
        state is SignatureCollected -> SignatureCollected(
            config = state.config,
            reader = state.reader,
            session = state.session,
            transaction = state.transaction,
            context = state.context,
            amount = state.amount,
            signatureAmount = state.signatureAmount,
            signature = state.signature,
            backgroundUpdate = true
        )
        state is TransactionCompleting -> TransactionCompletedDetachedFromReader(
            config = state.config,
            reader = state.reader,
            session = state.session,
            transaction = state.transaction,
            context = state.context,
            signature = state.signature
        )
        else -> Disconnected
    }

    /**
     * The first progress report while the upload is Preparing switches it to InProgress, with an
     * empty progress list and the action's transaction number and progress. Reports after that
     * keep the state, so only the first one is recorded.
     */
    private fun applyR1Action(state: ScreenState, action: Action.UpdateSetInProgressAction): ScreenState {
        return when (state) {
            is ScreenState.FailedState -> when (state) {
                is UpdateStarted -> {
                    val uploadState = state.reader.uploadState
                    if (uploadState is UploadState.Preparing) {
                        val newUploadState = UploadState.InProgress(
                            progress = emptyList(),
                            currentTransactionNumber = action.currentTransactionNumber,
                            currentTransactionProgress = action.currentTransactionProgress
                        )
                        UpdateStarted(
                            config = state.config,
                            reader = state.reader.withUploadState(uploadState = newUploadState),
                            session = state.session
                        )
                    } else {
                        state
                    }
                }
                else -> rejectAction(state, action)
            }
            else -> state
        }
    }

    /**
     * False for the connection-level states: disconnecting, disconnected, attaching, connecting,
     * falling asleep, sleeping, deep sleep and awaiting wake. In those states rejectAction drops a
     * stray action instead of throwing. Every other state, error states included, counts as
     * active.
     */
    private fun isNotTerminal(state: ScreenState): Boolean = when (state) {
        is Disconnecting -> false
        is Disconnected -> false
        is AttachedToTransport -> false
        is FallingInSleep -> false
        is Connecting -> false
        is Sleeping -> false
        is DeepSleep -> false
        is AwaitingAwake -> false
        else -> true
    }

    /**
     * A just-started or failed transaction with the same id declines with the action's optional
     * error; other cases are rejected.
     */
    private fun applyS2Action(state: ScreenState, action: Action.SetTransactionValidatedAction): ScreenState {
        if (state is TransactionStarted && state.transaction.id == action.transactionId) {
            return Declined(
                config = state.config,
                reader = state.reader,
                session = state.session,
                transaction = state.transaction,
                context = null,
                amount = action.amount
            )
        }
        return if (state is Failed && state.transaction.id == action.transactionId) {
            Declined(state.config, state.reader, state.session, state.transaction, null, action.amount)
        } else {
            rejectAction(state, action)
        }
    }

    /**
     * Within the failed states, UpdateBatch moves to UpdateApplying with the action's record
     * builder. onTransition accepts Connecting and UpdateReconnecting after UpdateApplying.
     */
    private fun applyS1Action(state: ScreenState, action: Action.UpdateSetRebootingAction): ScreenState = when (state) {
        is ScreenState.FailedState -> when (state) {
            is UpdateBatch -> UpdateApplying(
                config = state.config,
                reader = state.reader,
                session = state.session,
                signature = action.signature
            )
            else -> rejectAction(state, action)
        }
        else -> state
    }

    /**
     * For the same transaction, a failed installment step declines from GratuityOption or
     * WaitingForInstallment with the action's error; everything else is rejected.
     */
    private fun applyT2Action(state: ScreenState, action: Action.FailInstallmentAction): ScreenState {
        return if (state is GratuityOption && state.transaction.id == action.transactionId) {
            Declined(state.config, state.reader, state.session, state.transaction, null, action.amount)
        } else if (state is WaitingForInstallment && state.transaction.id == action.transactionId) {
            Declined(state.config, state.reader, state.session, state.transaction, null, action.amount)
        } else {
            rejectAction(state, action)
        }
    }

    /**
     * Only WaitingForGratuity and CancelingGratuity react to a command result. Every other state
     * ignores the frame.
     */
    private fun applyCommandResult(state: ScreenState, frame: Frame): ScreenState {
        return when (state) {
            is WaitingForGratuity -> {
                // The amount is parsed from the frame only for status 0; any other status leaves
                // the gratuity code at 0.
                val gratuityAmount = if (frame.status == 0) frame.parseAmount() else 0L
                Failed(
                    config = state.config,
                    reader = state.reader,
                    session = state.session,
                    transaction = state.transaction,
                    context = state.selectionContext,
                    amount = state.amount,
                    gratuityAmount = state.gratuityAmount,
                    gratuityCode = gratuityAmount,
                    gratuityStatus = when (frame.status) {
                        // Status 0, 9 and 18 give Ok, Timeout and Canceled, and any other status
                        // gives GeneralError. For example, status 9 yields Outcome.Timeout with
                        // gratuity code 0.
                        0 -> Outcome.Ok
                        9 -> Outcome.Timeout
                        18 -> Outcome.Canceled
                        else -> Outcome.GeneralError
                    }
                )
            }

            is CancelingGratuity -> Declined(
                config = state.config,
                reader = state.reader,
                session = state.session,
                transaction = state.transaction,
                context = null,
                amount = state.amount
            )
            else -> state
        }
    }

    /**
     * From GratuityOption with the same transaction, the installment choices are first shown as
     * ShowingWaitingForInstallmentMessage with null last. A zero-status 1281 reply then makes
     * onStateChange move it to WaitingForInstallment when no decline reason is set. Other cases
     * are rejected.
     */
    private fun applyU1Action(state: ScreenState, action: Action.WaitForInstallmentAction): ScreenState = when {
        state is GratuityOption && state.transaction.id == action.transactionId -> ShowingWaitingForInstallmentMessage(
            config = state.config,
            reader = state.reader,
            session = state.session,
            transaction = state.transaction,
            amount = action.amount,
            installmentAmounts = action.installmentAmounts,
            null
        )
        else -> rejectAction(state, action)
    }

    /** Reader statemachine handles [Action]. */

  private fun withCardPresence(state: ScreenState, cardStatus: CardStatus): ScreenState = when (state) {
    is BaseState.Ready -> BaseState.Ready(state.config, state.reader.withReaderStatus(cardStatus), state.session)
    is BaseState.WaitingForAmount -> BaseState.WaitingForAmount(
      state.config,
      state.reader.withReaderStatus(cardStatus),
      state.session,
    )
    is BaseState.TransactionInitializingWithReader -> BaseState.TransactionInitializingWithReader(
      state.config,
      state.reader.withReaderStatus(cardStatus),
      state.session,
      state.transaction,
      state.requestedAmount,
      state.context,
      state.readRecord,
      state.timeout,
    )
    is BaseState.TransactionAuthRequired -> BaseState.TransactionAuthRequired(
      state.config,
      state.reader.withReaderStatus(cardStatus),
      state.session,
      state.transaction,
      state.requestedAmount,
      state.context,
    )
    is BaseState.TransactionValidating -> BaseState.TransactionValidating(
      state.config,
      state.reader.withReaderStatus(cardStatus),
      state.session,
      state.transaction,
      state.cvm,
      state.requestedAmount,
      state.context,
    )
    else -> state
  }

  /**
   * ApprovedMessageShown with the same transaction shows the remove-card prompt, keeping amount
   * and card data; other cases keep the state.
   */
  private fun onShowRemoveCardMessage(state: ScreenState, action: Action.ShowRemoveCardMessageAction): ScreenState {
    if (state is BaseState.ApprovedMessageShown && state.transaction.id == action.transactionId) {
      return BaseState.ShowingRemoveCardMessage(
        state.config,
        state.reader,
        state.session,
        state.transaction,
        state.amount,
        state.cardData,
        action.prompt,
      )
    }
    return state
  }

  /**
   * Handles code 33186 by marking the card NotPresented on the reader in every state that tracks
   * it. The frame is not read, and other states keep their state.
   */
  private fun clearCardPresence(state: ScreenState, frame: Frame): ScreenState = when (state) {
    is BaseState.CardPresentStatus -> BaseState.CardPresentStatus(
      state.config,
      state.reader.withReaderStatus(CardStatus.NotPresented),
      state.session,
      state.transaction,
      state.amount,
      state.cardData,
    )
    is BaseState.Ready -> BaseState.Ready(
      state.config,
      state.reader.withReaderStatus(CardStatus.NotPresented),
      state.session,
    )
    is BaseState.WaitingForAmount -> BaseState.WaitingForAmount(
      state.config,
      state.reader.withReaderStatus(CardStatus.NotPresented),
      state.session,
    )
    is BaseState.TransactionInitializingWithReader -> BaseState.TransactionInitializingWithReader(
      state.config,
      state.reader.withReaderStatus(CardStatus.NotPresented),
      state.session,
      state.transaction,
      state.requestedAmount,
      state.context,
      state.readRecord,
      state.timeout,
    )
    is BaseState.TransactionCompleted -> BaseState.TransactionCompleted(
      state.config,
      state.reader.withReaderStatus(CardStatus.NotPresented),
      state.session,
      state.transaction,
      state.amount,
      state.cardData,
      state.readRecord,
    )
    is BaseState.TransactionCanceledByReader -> BaseState.TransactionCanceledByReader(
      state.config,
      state.reader.withReaderStatus(CardStatus.NotPresented),
      state.session,
      state.transaction,
      state.amount,
      state.cardData,
    )
    is BaseState.TransactionValidating -> BaseState.TransactionValidating(
      state.config,
      state.reader.withReaderStatus(CardStatus.NotPresented),
      state.session,
      state.transaction,
      state.cvm,
      state.requestedAmount,
      state.context,
    )
    is BaseState.TransactionAuthorizing -> BaseState.TransactionAuthorizing(
      state.config,
      state.reader.withReaderStatus(CardStatus.NotPresented),
      state.session,
      state.transaction,
      state.authRequest,
      state.requestedAmount,
      state.context,
    )
    else -> state
  }

  /**
   * Starts the card read with the action's label and a read record numbered from the shared
   * counter; HasDescriptors passes its payloads and a reader message its requested amount. On
   * first entry, onTransition sends code 258, and the reply lets onCardResponse move to
   * TransactionInitializingWithReader. Other states are rejected.
   */
  private fun onPresentationStarted(state: ScreenState, action: Action.InitTransaction): ScreenState {
    // A transaction whose descriptors are set starts its card read as in the V1 machine.
    if (state is BaseState.HasDescriptors) {
      return BaseState.TransactionInitializing(state.config, state.reader, state.session, state.transaction, state.payloads,
        action.label, buildReadRecord(action.option, context.recordNumber()))
    }
    return if (state is BaseState.TransactionMessageFromReader) {
      BaseState.TransactionInitializing(
        state.config,
        state.reader,
        state.session,
        state.transaction,
        state.requestedAmount,
        action.label,
        buildReadRecord(action.option, context.recordNumber()),
      )
    } else {
      rejectAction(state, action)
    }
  }

  /**
   * Handles code 258. A reply with status 0 and one data byte gives the card status: 1 means
   * CardInserted and any other value NotPresented. Example: data [1] in FetchingCardPresenceStats
   * gives Configured with the reader marked CardInserted. Any other shape disconnects the reader,
   * and states without a branch throw UnexpectedCommandError.
   */
  private fun onCardResponse(state: ScreenState, frame: Frame): ScreenState {
    if (frame.totalLength == 0 && frame.dataLength == 1) {
      val cardStatus = if (frame.get(0) == 1.toByte()) CardStatus.CardInserted else CardStatus.NotPresented
      return when (state) {
        is BaseState.ShowingRemoveCardMessage -> BaseState.CardPresentStatus(
          state.config,
          state.reader.withReaderStatus(cardStatus),
          state.session,
          state.transaction,
          state.amount,
          state.cardData,
        )
        is BaseState.FetchingCardPresenceStats -> {
          // Configuration ends here. From Configured, handleCardDetected, handleCardRemoved and
          // handlePinRequest continue.
          val reader = state.reader.withReaderStatus(cardStatus)
          BaseState.Configured(state.config, reader, state.session)
        }
        is BaseState.TransactionInitializing -> BaseState.TransactionInitializingWithReader(
          state.config,
          state.reader.withReaderStatus(cardStatus),
          state.session,
          state.transaction,
          state.requestedAmount,
          state.context,
          state.readRecord,
          state.timeout,
        )
        is BaseState.Disconnecting -> state
        else -> throw UnexpectedCommandError(state, frame)
      }
    }
    return BaseState.Disconnecting
  }

  /**
   * A failed init from a reader message or a started transaction ends in
   * TransactionInitializationFailed with null and the action's error; other states are rejected.
   */
  private fun onTransactionInitFailed(state: ScreenState, action: Action.InitTransactionFailedAction): ScreenState {
    return when (state) {
      is BaseState.TransactionMessageFromReader -> BaseState.TransactionInitializationFailed(
        state.config,
        state.reader,
        state.session,
        state.transaction,
        null,
        action.error,
      )
      is BaseState.TransactionStarted -> BaseState.TransactionInitializationFailed(
        state.config,
        state.reader,
        state.session,
        state.transaction,
        null,
        action.error,
      )
      else -> rejectAction(state, action)
    }
  }

  /**
   * The common answer to an action that a state has no rule for. It throws UnsupportedActionError
   * in every state isNotTerminal counts as active and keeps the state once the link is down,
   * attaching or asleep. Example: StopTransactionAction in Disconnected returns Disconnected,
   * while in Ready it throws.
   */
  private fun rejectAction(state: ScreenState, action: Action): ScreenState {
    if (isNotTerminal(state)) {
      throw UnsupportedActionError(state, action)
    }
    return state
  }

  /**
   * Codes 33431 and 33432 set and clear the reader's CVM flag, but only while the reader idles in
   * Ready or WaitingForAmount.
   */
  private fun withCvmFlag(state: ScreenState, active: Boolean): ScreenState = when (state) {
    is BaseState.Ready -> BaseState.Ready(state.config, state.reader.withCvmActive(active), state.session)
    is BaseState.WaitingForAmount -> BaseState.WaitingForAmount(
      state.config,
      state.reader.withCvmActive(active),
      state.session,
    )
    else -> state
  }

  /**
   * For the same transaction, a card-present status, a shown approval message or a reader cancel
   * each move to FetchDescriptorsBatch with amount and card data. Other cases keep the state.
   */
  private fun onRemoveCard(state: ScreenState, action: Action.RemoveCardAction): ScreenState {
    if (state is BaseState.CardPresentStatus) {
      if (state.transaction.id == action.transactionId) {
        return BaseState.FetchDescriptorsBatch(
          state.config,
          state.reader,
          state.session,
          state.transaction,
          state.amount,
          state.cardData,
        )
      }
    } else if (state is BaseState.ApprovedMessageShown) {
      if (state.transaction.id == action.transactionId) {
        return BaseState.FetchDescriptorsBatch(
          state.config,
          state.reader,
          state.session,
          state.transaction,
          state.amount,
          state.cardData,
        )
      }
    } else if (state is BaseState.TransactionCanceledByReader) {
      if (state.transaction.id == action.transactionId) {
        return BaseState.FetchDescriptorsBatch(
          state.config,
          state.reader,
          state.session,
          state.transaction,
          state.amount,
          state.cardData,
        )
      }
    }
    return state
  }

  /**
   * Handles code 32932 only in AwaitingStatusWord. Status 0 maps to StatusAccepted, 9 and 18 to
   * their rejections and any other value to CommandFailed. Other states keep their state.
   */
  private fun mapStatusWord(state: ScreenState, frame: Frame): ScreenState {
    if (state !is BaseState.AwaitingStatusWord) {
      return state
    }
    return when (frame.totalLength) {
      0 -> BaseState.StatusAccepted
      9 -> BaseState.RejectedWithCode9
      18 -> BaseState.RejectedWithCode18
      else -> BaseState.CommandFailed
    }
  }

  /**
   * Receives the commands that accept did not map to a reducer. The state never changes here: the
   * command either goes to the reader or is dropped. A type missing from the list below returns at
   * once without any log line.
   */
  private fun onSendCommand(state: ScreenState, action: Action.Request): ScreenState {
    val command = action.request
    // Each command type may only be sent while the machine is in its matching state.
    val conditionMet = when (command) {
      is ScreenCommand -> state is ScreenState.Active
      is ReaderConfigurationEvent.BatchCommand -> state is BaseState.ConfigurationBatch
      is UpdateOutcome.CommandOutcome -> state is BaseState.FetchUpdateDescriptorsBatch
      is Payload.PayloadSingle -> state is BaseState.FetchDescriptorsBatch
      // The pairing messages (ReaderBonder) and the reader info request go out as they come.
      is PublicKeyMessage, is FlaggedPublicKeyMessage, is ConfirmationMessage, is NonceMessage,
      is NonceRequest, is CheckValueMessage, is ErrorCode -> true
      else -> return state
    }
    if (conditionMet) {
      sendRequest(command)
    } else {
      // The caller is not told about a dropped command; only this log line records it.
      logger.log("Command: " + command.javaClass.simpleName + " was dropped. Condition is not met.")
    }
    return state
  }

  /**
   * Appends the reply's payload when its command id equals the request's; a null request or a
   * different id keeps the state.
   */
  private fun appendResponseFrame(
    state: BaseState.CollectingResponse,
    previous: Frame?,
    frame: Frame,
  ): ScreenState {
    return if (previous != null && previous.commandId == frame.commandId) {
      BaseState.CollectingResponse(
        state.config,
        state.request,
        state.handler,
        state.payloads + frame.payload,
        state.context,
      )
    } else {
      state
    }
  }

  /**
   * WaitingForAuthorization with the same transaction takes the response and error, either of
   * which may be null. Wrong ids and states are rejected.
   */
  private fun onAuthorizationResult(state: ScreenState, action: Action.AuthorizationResult): ScreenState {
    if (state is BaseState.WaitingForAuthorization && state.transaction.id == action.transactionId) {
      return BaseState.AuthorizationReceived(
        state.config,
        state.reader,
        state.session,
        state.transaction,
        action.response,
        action.error,
      )
    }
    return rejectAction(state, action)
  }

  /**
   * In AwaitingData, a zero-status reply is copied into a new array of dataLength bytes as
   * DataReceived. A nonzero status fails the command, and other states keep their state.
   */
  private fun onDataFrame(state: ScreenState, frame: Frame): ScreenState {
    if (state !is BaseState.AwaitingData) {
      return state
    }
    if (frame.totalLength != 0) {
      return BaseState.CommandFailed
    }
    val bytes = ByteArray(frame.dataLength)
    frame.bytes.forEachIndexed { index, byte ->
      bytes[index] = byte
    }
    return BaseState.DataReceived(bytes)
  }

  /**
   * For the matching transaction, a result from either waiting state becomes ResultReceived with
   * the action's transaction, outcome, texts and a read record numbered from the shared counter.
   * Initialization failures, prompts and declines ignore late results, and other transaction
   * states are rejected. Non-transaction states and other ids keep the state.
   */
  private fun onTransactionResult(state: ScreenState, action: Action.TransactionResultAction): ScreenState {
    if (state is TransactionEvent2 && state.transaction.id == action.transaction.id) {
      return when (state) {
        is BaseState.WaitingForResult -> BaseState.ResultReceived(
          state.config,
          state.reader,
          state.session,
          action.transaction,
          action.outcome,
          action.message,
          action.receipt,
          buildReadRecord(action.tlvData, context.recordNumber()),
        )
        is BaseState.WaitingForDeclineConfirmation -> BaseState.ResultReceived(
          state.config,
          state.reader,
          state.session,
          action.transaction,
          action.outcome,
          action.message,
          action.receipt,
          buildReadRecord(action.tlvData, context.recordNumber()),
        )
        is BaseState.TransactionInitializationFailed, is TransactionEvent2.Prompt, is TransactionEvent2.Declined -> state
        else -> rejectAction(state, action)
      }
    }
    return state
  }

  /**
   * Handles code 33182: a zero-status reply marks on-device CVM as required. An auth-required
   * transaction moves to validation with that outcome. A validating one is rebuilt only if its
   * outcome differs, so a repeated reply returns the same object. Other states keep their state.
   */
  private fun applyCvmRequired(state: ScreenState, frame: Frame): ScreenState {
    if (frame.totalLength != 0) {
      return state
    }
    return when (state) {
      is BaseState.TransactionAuthRequired -> BaseState.TransactionValidating(
        state.config,
        state.reader,
        state.session,
        state.transaction,
        CvmOutcome.Type.OnDeviceCVMRequired,
        state.requestedAmount,
        state.context,
      )
      is BaseState.TransactionValidating -> {
        val required = CvmOutcome.Type.OnDeviceCVMRequired
        if (state.cvm != required) {
          BaseState.TransactionValidating(
            state.config,
            state.reader,
            state.session,
            state.transaction,
            required,
            state.requestedAmount,
            state.context,
          )
        } else {
          state
        }
      }
      else -> state
    }
  }

  /**
   * WaitingForConfirmation with the same transaction takes the response and error, either possibly
   * null, into ConfirmationReceived with false as its last field. Wrong ids and states are
   * rejected.
   */
  private fun onConfirmationResult(state: ScreenState, action: Action.ConfirmationResult): ScreenState {
    if (state is BaseState.WaitingForConfirmation && state.transaction.id == action.transactionId) {
      return BaseState.ConfirmationReceived(
        state.config,
        state.reader,
        state.session,
        state.transaction,
        action.response,
        action.error,
        false,
      )
    }
    return rejectAction(state, action)
  }

    // Turns commands and actions coming from the reader into the next screen state.


    private fun handleHandshake(state: ScreenState, frame: Frame): ScreenState {
        // Handles code 257. A nonzero status, or a reply without serial number, feature flags or
        // firmware version, makes the reader Invalid in any state.
        if (frame.status != 0) {
            return ReaderState.BaseState.Invalid
        }

        val connectionParams = parseAppInfo(frame)
        val serialNumber = connectionParams.serialNumber
        val features = connectionParams.flags
        val firmwareVersion = connectionParams.firmwareVersion
        if (serialNumber == null || features == null || firmwareVersion == null) {
            return ReaderState.BaseState.Invalid
        }

        // Unknown builds the Device from the reply and moves to NotConfigured.
        // FetchingBatteryStats keeps its reader and records only the battery level. Any other
        // state keeps its state, though the reply was still parsed and checked.
        var screenState = state
        if (state is ReaderState.BaseState.Unknown) {
            // Three flags come from the reply's features; the third is fixed at true and the fifth
            // at false.
            val flags = ReaderFlags(features.flag1, features.ctls, true, features.flag8, false)
            // sessionId is the reader name given to the constructor and context2 the DeviceColor
            // given there. The serial number and firmware version come from the reply.
            val device = Device(DatecsVersion.DatecsV2, sessionId, context2, serialNumber, flags, firmwareVersion)
            screenState = ReaderState.BaseState.NotConfigured(device)
        } else if (state is ReaderState.BaseState.FetchingBatteryStats) {
            screenState = ReaderState.BaseState.FetchingCardPresenceStats(
                    state.config,
                    state.session,
                    state.reader.withBatteryLevel(connectionParams.batteryLevel)
            )
        }

        return screenState
    }

    // The fields the response handlers below read, under the machine's names: a card's command and
    // online request as its card data and verification (as ActionProcessor hands them on), a
    // gratuity error's option and card type.
    private val ReaderState.BaseState.PinEntrance.pinEntry get() = this
    private val ReaderState.BaseState.TransactionMessageFromReader.message get() = context
    private val ReaderState.BaseState.ShowingPaymentCanceledMessage.reason get() = error
    private val ReaderState.BaseState.DisplayApprovedMessage.cardData get() = command
    private val ReaderState.BaseState.DisplayApprovedMessage.verification get() = onlineRequest
    private val ReaderState.BaseState.ShowingThankYouMessage.cardData get() = command
    private val ReaderState.BaseState.ShowingThankYouMessage.verification get() = onlineRequest
    private val ReaderState.BaseState.RemoveCardMessageShown.cardData get() = command
    private val ReaderState.BaseState.RemoveCardMessageShown.verification get() = onlineRequest
    private val ReaderState.BaseState.ShowingApprovedMessage.cardData get() = command
    private val ReaderState.BaseState.ShowingApprovedMessage.verification get() = onlineRequest
    private val TransactionEvent2.Authorised.cardData get() = command
    private val TransactionEvent2.Authorised.verification get() = transactionInfo
    private val ReaderState.BaseState.ShowingGratuityErrorMessage.setGratuity get() = amountType
    private val ReaderState.BaseState.ShowingGratuityErrorMessage.availableGratuity get() = cardType
    private val ReaderState.BaseState.ShowingRemoveCardMessage.message get() = state.reason
    private val ReaderState.BaseState.TransactionInitializingWithReader.amount get() = transaction.amount
    private val ReaderState.BaseState.TransactionStarted.amount get() = transaction.amount

    /** The stored key's check value (its first block over zeros, 3 bytes) that VerifyKey asks the reader to match; none without a key. */
    private fun CipherEngine?.currentValue(): ByteArray {
        val engine = this ?: return ByteArray(0)
        val block = ByteArray(engine.blockSize)
        // With a 16-byte block size, 16 zero bytes go in and 3 bytes come out. onTransition sends
        // this value on entering VerifyKey.
        engine.encrypt(ByteArray(engine.blockSize), 0, engine.blockSize, block, 0)
        return block.copyOf(3)
    }

    /** A card read goes online for its authorisation, as the V1 machine's; its data travels in the state. */
    private fun TransactionConfig.withCardData(cardData: Map<Long, ByteArray>): TransactionConfig = withForcedOnline()

    /** The reader's card-slot report (33185, one byte: 1 for a card); a frame of any other shape is ignored. */
    private fun withCardPresence(state: ScreenState, frame: Frame): ScreenState =
        if (frame.totalLength == 0 && frame.dataLength == 1) {
            // Data byte 1 counts as CardInserted, and every other value, 0 included, as
            // NotPresented. The update then goes through the status-based overload.
            withCardPresence(state, if (frame[0] == 1.toByte()) CardStatus.CardInserted else CardStatus.NotPresented)
        } else {
            state
        }

    /**
     * Entry point for every reader reply. Batch states take replies first, with their request,
     * before any signature check. Other replies must be signed, then one pairing case is checked,
     * and the reply's code alone picks the handler, each handler checking the state itself.
     * Unknown codes are logged as errors and keep the state.
     */
    private fun reduceAction(state: ScreenState, action: Action.Response): ScreenState {

        // Order matters here: ReaderEvent is tested before the three auth batch states, so a batch
        // state that is also a ReaderEvent goes to applyPartialResponse.
        when (state) {
            is ReaderState.BaseState.ConfigurationBatch -> return reduceConfigurationBatch(state, action.request, action.response)
            is ReaderState.BaseState.FetchUpdateDescriptorsBatch -> return updateContext(state, action.request, action.response)
            is ReaderEvent -> return applyPartialResponse(state, action.request, action.response)
            is ReaderState.BaseState.TransactionAuthBatch -> return queueCommandFromTransaction(state, action.request, action.response)
            is ReaderState.BaseState.TransactionAuthBatchStandby -> return queueCommandFromState(state, action.request, action.response)
            is ReaderState.BaseState.TransactionAuthBatchWaiting -> return updateAuthorization(state, action.request, action.response)
            is ReaderState.BaseState.UpdateBatching -> return reduceStatusUpdate(state, action.request, action.response)
        }

        // An unsigned reply fails the command whatever its code or the state, so none of the
        // handlers below sees it.
        if (!action.response.isSigned) {
            logger.warn("Not valid command received: ${action.response}")
            return ReaderState.BaseState.CommandFailed
        }

        // A reader that refuses the check value while this side holds no key is a new one: it waits
        // for pairing (Unauthorized); a refused stored key stays InvalidKey.
        if (action.response.code == 1180 && state is ReaderState.BaseState.VerifyKey && state.entry == null &&
            action.response.status != 0
        ) {
            return ReaderState.BaseState.Unauthorized
        }

        // Each code maps to one handler in every state. For example, code 1180 reaches
        // handleDataResponse in VerifyKey and Unauthorized alike once the case above did not
        // return.
        when (action.response.code) {
            257 -> return handleHandshake(state, action.response)
            258 -> return onCardResponse(state, action.response)
            1025 -> return handleTransactionInit(state, action.response)
            1027 -> return reduceUseAnotherCard(state, action.response)
            1029 -> return handleApdu(state, action.response)
            1153 -> return handleCardData(state, action.response)
            1154 -> return handleTransactionDataResponse(state, action.response)
            1155 -> return handleCardReset(state, action.response)
            1178 -> return handleCardOutput(state, action.response)
            1180 -> return handleDataResponse(state, action.response)
            1183 -> return handleSignatureRequest(state, action.response)
            1281 -> return onStateChange(state, action.response)
            2049 -> return applyResponseUpdate(state, action.response)
            2050 -> return parseRawData(state, action.response)
            2051 -> return handlePairingKey(state, action.response)
            2052 -> return onAbort(state, action.response)
            2053 -> return handleCheckValue(state, action.response)
            32932 -> return mapStatusWord(state, action.response)
            // Codes 33171, 33173 and 33174 set a fixed card status without reading the frame,
            // while 33185 below reads the status from the frame's single byte.
            33171 -> return withCardPresence(state, CardStatus.CardInserted)
            33172 -> return reduceInsertCard(state, action.response)
            33173 -> return withCardPresence(state, CardStatus.CardSwiped)
            33174 -> return withCardPresence(state, CardStatus.CtlsCardRead)
            33182 -> return applyCvmRequired(state, action.response)
            33185 -> return withCardPresence(state, action.response)
            33186 -> return clearCardPresence(state, action.response)
            33431 -> return withCvmFlag(state, true)
            33432 -> return withCvmFlag(state, false)

            else -> {
                logger.error("Unknown command received: ${action.response}")
                return state
            }
        }
    }

    /**
     * Handles code 2052 at two pairing steps. In NonceShared, status 0 moves to
     * DisplayingCheckValue; in PairingKeyReceived, status 0 finishes pairing. A nonzero status
     * fails pairing in either, and other states keep their state.
     */
    private fun onAbort(state: ScreenState, frame: Frame): ScreenState {
        // The reader's answer to the nonce request: it shows the code, as the phone does.
        if (state is ReaderState.BaseState.NonceShared) {
            return if (frame.status == 0) ReaderState.BaseState.DisplayingCheckValue else ReaderState.BaseState.PairingFailed
        }
        if (state !is ReaderState.BaseState.PairingKeyReceived) {
            return state
        }
        return if (frame.status == 0) {
            ReaderState.BaseState.PairingFinished
        } else {
            ReaderState.BaseState.PairingFailed
        }
    }

    /**
     * An installment chosen while waiting for one, with the same transaction, becomes
     * InstallmentSelected. onPostAction then sets the descriptors and the action's transaction.
     * Other cases are rejected.
     */
    private fun confirmTransaction(state: ScreenState, action: Action.SelectInstallmentAction): ScreenState {
        if (state is ReaderState.BaseState.WaitingForInstallment && state.transaction.id == action.transactionId) {
            return ReaderState.BaseState.InstallmentSelected(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    action.installment
            )
        }
        return rejectAction(state, action)
    }

    /**
     * Handles code 1281. onTransition sends 1281 frames carrying text on entering
     * ConfigurationStarting, the Switching states and the message states. A nonzero status fails
     * the command. Status 0 completes the step the state waited for: for example, SwitchingToReady
     * becomes Ready, and ShowingWaitingForInstallmentMessage becomes WaitingForInstallment unless
     * a decline reason is set. States without a branch keep their state.
     */
    private fun onStateChange(state: ScreenState, frame: Frame): ScreenState {
        if (frame.status != 0) {
            return ReaderState.BaseState.CommandFailed
        }

        return when (state) {
            is ReaderState.BaseState.ConfigurationStarting ->
                ReaderState.BaseState.ConfigurationStarted(state.config, state.sessionContext)

            is ReaderState.BaseState.PinEntrance ->
                ReaderState.BaseState.PinEntranceCanceledByReader(state.config, state.pinEntry)

            is ReaderState.BaseState.TransactionMessageFromReader ->
                ReaderState.BaseState.ReaderMessageShown(state.config, state.message)

            is ReaderState.BaseState.SwitchingToReady ->
                ReaderState.BaseState.Ready(state.config, state.reader, state.session)

            is ReaderState.BaseState.SwitchingToWaitingForAmount ->
                ReaderState.BaseState.WaitingForAmount(state.config, state.reader, state.session)

            is ReaderState.BaseState.ShowingPaymentCanceledMessage ->
                ReaderState.BaseState.PaymentCanceledMessageShown(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        state.reason
                )

            is ReaderState.BaseState.DisplayApprovedMessage ->
                ReaderState.BaseState.ShowingApprovedMessage(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        state.cardData,
                        state.verification
                )

            is ReaderState.BaseState.ShowingThankYouMessage ->
                ReaderState.BaseState.ShowingThankYouMessageWithoutCard(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        state.cardData,
                        state.verification
                )

            is ReaderState.BaseState.SwitchingToUpdating ->
                ReaderState.BaseState.UpdateStarted(state.config, state.reader, state.session)

            is ReaderState.BaseState.ShowingGratuityErrorMessage ->
                if (state.declineReason != null) {
                    // A gratuity error message that carries a decline reason ends the transaction
                    // once shown; without one the gratuity step continues as
                    // GratuityErrorMessageShown.
                    ReaderState.BaseState.Declined(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            null,
                            state.declineReason
                    )
                } else {
                    ReaderState.BaseState.GratuityErrorMessageShown(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            state.setGratuity,
                            state.availableGratuity
                    )
                }

            is ReaderState.BaseState.ShowingWaitingForInstallmentMessage ->
                if (state.declineReason == null) {
                    ReaderState.BaseState.WaitingForInstallment(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            state.installments
                    )
                } else {
                    ReaderState.BaseState.Declined(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            null,
                            state.declineReason
                    )
                }

            is ReaderState.BaseState.RemoveCardMessageShown ->
                ReaderState.BaseState.ShowingRemoveCardMessage(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        state.cardData,
                        state.verification
                )

            else -> state
        }
    }

    /**
     * Overload that reduce's WakeUpFailedAction branch resolves to, because Kotlin picks the most
     * specific parameter type. A reader still WakingUp records the reason in WakeUpFailed; any
     * other state goes to the general rejectAction.
     */
    private fun rejectAction(state: ScreenState, action: Action.WakeUpFailedAction): ScreenState {
        return if (state is ReaderState.BaseState.WakingUp) {
            ReaderState.BaseState.WakeUpFailed(action.reason)
        } else {
            // The cast makes the call resolve to the general rejectAction; without it, this
            // overload would call itself again.
            rejectAction(state, action as Action)
        }
    }

    /**
     * Batch replies for ReaderEvent states. Only a reply whose class byte equals its request's
     * counts. Reading card data appends the reply's data to the responses, a descriptor batch
     * appends its payload, and a requested decline becomes Declined. Other events, and a missing
     * or unmatched request (replays from onTransition carry null), keep the state.
     */
    private fun applyPartialResponse(state: ReaderEvent, request: Frame?, response: Frame): ScreenState {
        var result: TransactionEvent2 = state

        if (request != null && request.classByte == response.classByte) {

            if (state is ReaderState.BaseState.ReadingCardData) {
                result = ReaderState.BaseState.ReadingCardData(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        state.method,
                        state.responses + response.data
                )
            } else if (state is ReaderState.BaseState.FetchDescriptorsBatch) {
                result = ReaderState.BaseState.FetchDescriptorsBatch(
                        state.config, state.reader, state.session, state.transaction, state.commands, state.payloads + response.payload
                )
            } else if (state is ReaderState.BaseState.DeclineRequested) {
                result = ReaderState.BaseState.Declined(state.config, state.reader, state.session, state.transaction, null, state.reason)
            }
        }
        return result
    }

    /**
     * For the same transaction, ShowingApprovedMessage or an Authorised event moves to
     * AwaitingAwake with card data and verification; other cases keep the state.
     */
    private fun completeTransaction(state: ScreenState, action: Action.CompleteTransactionAction): ScreenState {
        if (state is ReaderState.BaseState.ShowingApprovedMessage && state.transaction.id == action.transactionId) {
            return ReaderState.BaseState.AwaitingAwake(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    state.cardData,
                    state.verification
            )
        }

        if (state is TransactionEvent2.Authorised && state.transaction.id == action.transactionId) {
            return ReaderState.BaseState.AwaitingAwake(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    state.cardData,
                    state.verification
            )
        }

        return state
    }

    /**
     * Appends the reply's data to the update descriptor batch's payloads when class bytes match; a
     * missing or unmatched request keeps the state.
     */
    private fun updateContext(state: ReaderState.BaseState.FetchUpdateDescriptorsBatch, request: Frame?, response: Frame): ScreenState {
        if (request != null && request.classByte == response.classByte) {
            return ReaderState.BaseState.FetchUpdateDescriptorsBatch(
                    state.config,
                    state.protocolState,
                    state.commands,
                    state.payloads + response.data,
                    state.context
            )
        }
        return state
    }

    /**
     * A null request, as in replies replayed by onTransition, keeps the state; otherwise a
     * matching reply's data joins the batch's payloads.
     */
    private fun reduceConfigurationBatch(state: ReaderState.BaseState.ConfigurationBatch, request: Frame?, response: Frame): ScreenState {
        // Same sequence rule as for the descriptor batch.
        if (request != null && request.classByte == response.classByte) {
            return ReaderState.BaseState.ConfigurationBatch(
                    state.config,
                    state.sessionContext,
                    state.commands,
                    state.payloads + response.data,
                    state.context
            )
        }
        return state
    }

    /**
     * Hands a key to whichever key step is current. Four states react, each differently, and all
     * others keep their state.
     */
    private fun reportFailure(state: ScreenState, action: Action.SetEncryption): ScreenState {
        // A finished pairing encrypts the link with the shared key; the reader is then asked who it is.
        if (state is ReaderState.BaseState.PairingFinished) {
            effects.send(Store.Action.Validate(action.key))
            return ReaderState.BaseState.Unknown
        }
        // A reader waiting for pairing whose key this side stored (a saved reader) has that key checked.
        if (state is ReaderState.BaseState.Unauthorized) {
            return ReaderState.BaseState.VerifyKey(action.key)
        }
        // A key arriving while the stored key is being checked becomes the configured encryption.
        if (state is ReaderState.BaseState.VerifyingKey) {
            return ReaderState.BaseState.EncryptionConfigured(action.key)
        }

        if (state is ReaderState.BaseState.CheckValueConfirmed) {
            // Here the key goes to the store through dispatch as Store.Error.Failed rather than
            // through send, and the reader returns to Unknown.
            effects.dispatch(Store.Error.Failed(action.key))
            return ReaderState.BaseState.Unknown
        }

        return state
    }

    /**
     * Handles code 2053 at two pairing steps. A nonzero status fails the pairing in either, and
     * other states keep their state.
     */
    private fun handleCheckValue(state: ScreenState, frame: Frame): ScreenState {
        // After the code was confirmed, the reader's answer to this side's check value ends the pairing.
        if (state is ReaderState.BaseState.CheckValueConfirmed) {
            return if (frame.status == 0) ReaderState.BaseState.PairingFinished else ReaderState.BaseState.PairingFailed
        }
        if (state !is ReaderState.BaseState.DisplayingCheckValue) {
            return state
        }
        if (frame.status != 0) {
            return ReaderState.BaseState.PairingFailed
        }
        // Status 0 while the code is displayed confirms it; the next 2053 reply, now in
        // CheckValueConfirmed, decides the pairing.
        return ReaderState.BaseState.CheckValueConfirmed
    }

    private fun onPostAction(state: ScreenState, action: Action.SetHasDescriptorsAction): ScreenState {
        // Descriptors follow the descriptor fetch (as in the V1 machine), the gratuity step or the
        // installment step, where the action's transaction replaces the stored one.
        if (state is ReaderState.BaseState.FetchDescriptorsBatch) {
            // This branch uses the action's hashes and keeps the stored transaction without
            // reading action.transaction. It therefore works for actions that accept builds from
            // reader chunks, where that lateinit field stays unset.
            return ReaderState.BaseState.HasDescriptors(state.config, state.reader, state.session, state.transaction, action.hashes)
        }
        if (state is ReaderState.BaseState.HasGratuityValue && state.transaction.id == action.transaction.id) {
            return ReaderState.BaseState.HasDescriptors(
                    state.config,
                    state.reader,
                    state.session,
                    action.transaction
            )
        }

        if (state is ReaderState.BaseState.InstallmentSelected && state.transaction.id == action.transaction.id) {
            return ReaderState.BaseState.HasDescriptors(
                    state.config,
                    state.reader,
                    state.session,
                    action.transaction
            )
        }

        return rejectAction(state, action)
    }

    /**
     * Handles code 1025, valid only in TransactionInitializingWithReader; anywhere else it throws.
     * A nonzero status fails initialization. A stored confirmation means the reader has confirmed
     * the transaction (false last); without one, the transaction is initialized with its amount
     * and context.
     */
    private fun handleTransactionInit(state: ScreenState, frame: Frame): ScreenState {
        if (state !is ReaderState.BaseState.TransactionInitializingWithReader) {
            throw UnexpectedCommandError(state, frame)
        }
        if (frame.status != 0) {
            return ReaderState.BaseState.TransactionInitializationFailed(state.config, state.reader, state.session, state.transaction)
        }
        if (state.confirmation != null) {
            return ReaderState.BaseState.TransactionConfirmedByReader(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    state.confirmation,
                    false
            )
        }
        return ReaderState.BaseState.TransactionInitialized(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                state.amount,
                state.context
        )
    }

    /**
     * A gratuity value for the same transaction moves WaitingForGratuity or GratuityProvided to
     * HasGratuityValue with the action's transaction. storeTransaction or onPostAction continue
     * from there. Other cases are rejected.
     */
    private fun declineTransaction(state: ScreenState, action: Action.SetGratuityValueAction): ScreenState {
        if (state is ReaderState.BaseState.WaitingForGratuity && state.transaction.id == action.transaction.id) {
            return ReaderState.BaseState.HasGratuityValue(
                    state.config,
                    state.reader,
                    state.session,
                    action.transaction
            )
        }
        if (state is ReaderState.BaseState.GratuityProvided && state.transaction.id == action.transaction.id) {
            return ReaderState.BaseState.HasGratuityValue(
                    state.config,
                    state.reader,
                    state.session,
                    action.transaction
            )
        }
        return rejectAction(state, action)
    }

    /**
     * Handles code 2051 at two pairing steps, failing the pairing on a nonzero status in either;
     * other states keep their state.
     */
    private fun handlePairingKey(state: ScreenState, frame: Frame): ScreenState {
        // The reader answers this side's confirmation (2051) with its nonce.
        if (state is ReaderState.BaseState.PairingStarted) {
            return if (frame.status == 0) ReaderState.BaseState.ConfirmShared(frame.payload) else ReaderState.BaseState.PairingFailed
        }
        if (state !is ReaderState.BaseState.PairingKeyRequested) {
            return state
        }
        if (frame.status != 0) {
            return ReaderState.BaseState.PairingFailed
        }
        // Copies dataLength bytes of the reply data into the key that PairingKeyReceived holds;
        // onAbort's 2052 reply then finishes the pairing.
        val bytes = ByteArray(frame.length)
        frame.bytes.forEachIndexed { index, value -> bytes[index] = value }
        return ReaderState.BaseState.PairingKeyReceived(bytes)
    }

    /** The reader's public key (2049) answers a started pairing: its bytes are the shared confirmation. */
    private fun applyResponseUpdate(state: ScreenState, frame: Frame): ScreenState {
        // The reader answers this side's public key with its own: pairing has started.
        if (state is ReaderState.BaseState.Unauthorized) {
            // Unauthorized is reached from VerifyKey when the reader refuses an empty check value,
            // so a key-less reader starts pairing here with type 0.
            return if (frame.status == 0) ReaderState.BaseState.PairingStarted(0, frame.payload) else ReaderState.BaseState.PairingFailed
        }
        if (state !is ReaderState.BaseState.PairingStarted) {
            return state
        }
        if (frame.status != 0) {
            return ReaderState.BaseState.PairingFailed
        }
        return ReaderState.BaseState.ConfirmShared(frame.payload)
    }

    /** The reader's nonce (2050) follows the shared confirmation. */
    private fun parseRawData(state: ScreenState, frame: Frame): ScreenState {
        if (state !is ReaderState.BaseState.ConfirmShared) {
            return state
        }
        if (frame.status != 0) {
            return ReaderState.BaseState.PairingFailed
        }
        // The nonce is kept as the payload; a 2052 reply in NonceShared then moves to
        // DisplayingCheckValue through onAbort.
        return ReaderState.BaseState.NonceShared(frame.payload)
    }

    /**
     * A finished card read declines if a decline was requested meanwhile, or records the action's
     * result as CardDataRead while reading. Other states are rejected.
     */
    private fun finishCardRead(state: ScreenState, action: Action.CardReadFinishedAction): ScreenState {
        return when (state) {
            is ReaderState.BaseState.DeclineRequested -> ReaderState.BaseState.Declined(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    null,
                    state.reason
            )
            is ReaderState.BaseState.ReadingCardData -> ReaderState.BaseState.CardDataRead(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction,
                    action.result
            )
            else -> rejectAction(state, action)
        }
    }

    /**
     * Handles code 1153; a nonzero status fails the command before the state is looked at.
     */
    private fun handleCardData(state: ScreenState, frame: Frame): ScreenState {
        if (frame.status != 0) {
            return ReaderState.BaseState.CommandFailed
        }

        // The initialized transaction's card read is confirmed by the reader (as in the V1 machine), to
        // be authorised; three other waiting states lead to CardDataReceived: card data merged into the
        // transaction, parsed tags, and the raw frame data as the first entry of the response list.
        return when (state) {
            is ReaderState.BaseState.TransactionInitialized -> ReaderState.BaseState.TransactionConfirmedByReader(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction.withCardData(frame.parseCardData()),
                    state.payloads,
                    getPaymentMethod(frame, app.payment.CardInputMode.Chip),
                    listOf(frame.data),
                    state.context
            )
            is ReaderState.BaseState.TransactionStarted -> ReaderState.BaseState.CardDataReceived(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction.withCardData(frame.parseCardData()),
                    state.amount,
                    frame.parseTags(),
                    listOf(frame.data),
                    state.context
            )
            is ReaderState.BaseState.WaitingForCard -> ReaderState.BaseState.CardDataReceived(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction.withCardData(frame.parseCardData()),
                    state.amount,
                    frame.parseTags(),
                    listOf(frame.data),
                    state.context
            )
            is ReaderState.BaseState.WaitingForCardRetry -> ReaderState.BaseState.CardDataReceived(
                    state.config,
                    state.reader,
                    state.session,
                    state.transaction.withCardData(frame.parseCardData()),
                    state.amount,
                    frame.parseTags(),
                    listOf(frame.data),
                    state.context
            )
            is ReaderState.BaseState.TransactionConfirmedByReader -> {
                state.transaction.withCardData(frame.parseCardData())
                state
            }
            else -> throw UnexpectedCommandError(state, frame)
        }
    }

    /**
     * A key reported invalid while it is being checked makes the reader Invalid; elsewhere it is
     * rejected.
     */
    private fun cancelPendingTransaction(state: ScreenState, action: Action.SetKeyIsInvalid): ScreenState {
        return if (state is ReaderState.BaseState.VerifyingKey) {
            ReaderState.BaseState.Invalid
        } else {
            rejectAction(state, action)
        }
    }

    // Maps each scheduled command to the action the state machine runs for it.
    override fun accept(command: Command): Boolean {
        logger.log("Scheduling command ${command::class.java.simpleName}")
        // Each branch reduces at once through updateState, unlike store events, which go through
        // dispatchAction. Several mappings rename fields or kinds: SessionAborted becomes
        // TransactionApprovedAction and PaymentState.Closed becomes UpdateRebootTimeoutAction. So
        // the action type, not the command name, tells which reducer runs.
        return when (command) {
            is CheckSleepCommand -> updateState(Action.CheckSleep)
            is ConnectCommand -> updateState(Action.Connect)
            is CancelCommand -> updateState(Action.Disconnect)
            is Command.EmptyCommand -> updateState(Action.WakeUp)
            is SendWakeupChainCommand -> updateState(Action.SendWakeupChain(command.data))
            is EncryptionKeyMessage -> updateState(Action.SetEncryption(command.encryption))
            is KeyInvalidMessage -> updateState(Action.SetKeyIsInvalid)
            is ReaderConfigurationEvent.Start -> updateState(
                Action.StartConfiguration(command.id, command.config)
            )

            is ReaderConfigurationEvent.Batch -> updateState(
                Action.ConfigurationBatch(command.commands, command.id)
            )

            is ReaderConfigurationEvent.BatchResult -> updateState(
                Action.ConfigurationBatchResult(command.results, command.id)
            )

            is ReaderConfigurationEvent.Finish -> updateState(
                Action.FinishConfigurationCommand(
                    command.blocks,
                    command.state,
                    command.status
                )
            )

            is ReaderConfigurationEvent.Done -> updateState(
                Action.ConfigurationDone(command.result)
            )

            is ReaderConfigurationEvent.Failed -> updateState(
                Action.ConfigurationFailed(
                    command.error,
                    command.id
                )
            )

            is ReaderConfigurationEvent.NotConfigured -> updateState(
                Action.SetNotConfiguredStateAction
            )

            is UpdateOutcome.CommandsOutcome -> updateState(
                Action.UpdateDescriptorsBatchAction(
                    command.context,
                    command.commands,
                )
            )

            is UpdateOutcome.FailureOutcome -> updateState(
                Action.UpdateDescriptorsDoneAction(
                    command.status,
                )
            )

            is UpdateOutcome.ResponseOutcome -> updateState(
                Action.UpdateDescriptorsFailedAction(
                    command.response,
                    command.body
                )
            )

            is SessionCommand.TransactionStarted -> updateState(
                Action.StartTransactionAction(transaction = command.transaction)
            )

            is SessionCommand.SessionAborted -> updateState(
                Action.TransactionApprovedAction(command.requestId,
                    command.reason)
            )

            is Payload.PayloadItems -> updateState(
                Action.DescriptorFetcherBatchAction(command.items)
            )

            is Payload.PayloadChunks -> updateState(
                Action.SetHasDescriptorsAction(command.chunks)
            )

            is Payload.PayloadWrapper -> updateState(
                Action.DescriptorFetcherFailedAction(command.value)
            )

            is GratuityCommand.RequestGratuity -> updateState(
                Action.RequestGratuityAction(
                    command.transaction,
                    command.gratuityType,
                    command.amount,
                    command.enabled,
                    command.settings
                )
            )

            is GratuityCommand.SetGratuityValue -> updateState(
                Action.SetGratuityValueAction(
                    transaction = command.transaction
                )
            )

            is GratuityCommand.ShowErrorMessage -> updateState(
                Action.ShowGratuityErrorMessageAction(
                    command.requestId,
                    command.message,
                    command.error
                )
            )

            is GratuityCommand.CancelGratuity -> updateState(
                Action.CancelGratuityAction(
                    command.requestId,
                    command.reason
                )
            )

            is GratuityCommand.Failed -> updateState(
                Action.FailGratuityAction(
                    command.requestId,
                    command.reason
                )
            )

            is app.payment.Command.BatchCommand -> updateState(
                Action.WaitForInstallmentAction(
                    command.id,
                    command.tickets,
                    command.label
                )
            )

            is app.payment.Command.SignatureCommand -> updateState(
                Action.SelectInstallmentAction(
                    command.id,
                    command.ticket
                )
            )

            is app.payment.Command.ConfirmCommand -> updateState(
                Action.SetFinalAmountAction(
                    command.request,
                )
            )

            is app.payment.Command.ResultCommand -> updateState(
                Action.FailInstallmentAction(
                    command.id,
                    command.response
                )
            )


            is DatecsReader.ReaderEvent.ReaderRequest -> updateState(
                Action.InitTransaction(
                    command.builder,
                    command.tag,
                )
            )

            is DatecsReader.ReaderEvent.CardDataReceived -> updateState(
                Action.RequestAuthAction(
                    command.requestId,
                    command.payload,
                    command.chunks,
                )
            )

            is DatecsReader.ReaderEvent.TransactionDataSent -> updateState(
                Action.RequestValidationAction(
                    command.requestId,
                    command.payload,
                    command.chunks,
                )
            )

            is DatecsReader.ReaderEvent.ReaderStatusEvent -> updateState(
                Action.InitTransactionFailedAction(
                    error = command.status
                )
            )

            is TransactionResult -> updateState(
                Action.TransactionAuthorizerFailedAction(
                    command.id,
                    command.amount,
                )
            )

            is ApplicationCandidates -> updateState(
                Action.TransactionAuthorizerBatchAction(
                    command.id,
                    command.candidates,
                    command.selection
                )
            )

            is TransactionId -> updateState(
                Action.TransactionAuthorizerBatchDoneAction(command.id)
            )

            is OptionSelection -> updateState(
                Action.TransactionAuthorizerRunCommandAction(
                    command.id,
                    command.option
                )
            )

            is SessionEvent.SessionStarted -> updateState(
                Action.GetCardStatusAction(
                    command.sessionId,
                )
            )

            is SessionEvent.SessionFailed -> updateState(
                Action.ShowRemoveCardMessageAction(command)
            )

            is TransactionCancelEvent -> updateState(
                Action.SetValidationFailedAction(
                    command.id,
                    command.request
                )
            )

            is TransactionRequest -> updateState(
                Action.SetTransactionValidatedAction(
                    command.id,
                    command.request
                )
            )

            is TransactionWithLimits -> updateState(
                Action.TransactionValidationRestartAction(
                    command.limits,
                    command.amount
                )
            )

            is SessionEvent.SessionEnded -> updateState(
                Action.RemoveCardAction(
                    command.sessionId
                )
            )

            is SessionCommand.ResponseReceived -> updateState(
                Action.TransactionRequireSignatureAction(
                    command.requestId,
                    command.responseBody,
                    command.response,
                    command.reason
                )
            )

            is SessionCommand.ReaderAttached -> updateState(
                Action.TransactionSignatureCollectedAction(
                    command.requestId,
                    command.detail
                )
            )

            is ReaderContext -> updateState(
                Action.TransactionSignatureFailedAction(
                    command.sessionId,
                    command.state
                )
            )

            is TransactionCommand.TransactionAccountCommand -> updateState(
                Action.ShowApprovedMessageAction(
                    command.transactionId,
                    command.account
                )
            )

            is TransactionCommand.TransactionIdCommand -> updateState(
                Action.SetApprovedMessageShownAction(
                    command.transactionId
                )
            )

            is MessageEvent.TaggedMessage -> updateState(
                Action.ShowPaymentCanceledMessageAction(
                    command.transactionId,
                    command.tag
                )
            )

            is TransactionEvent.TransactionIdEvent -> updateState(
                Action.ShowThankYouMessageAction(
                    command.id,
                    command.text
                )
            )

            is SessionCommand.ReaderDisconnected -> updateState(
                Action.CompleteTransactionAction(command.requestId)
            )

            is SessionCommand.CommandFailed -> updateState(
                Action.CancelTransaction(
                    command.requestId,
                    command.reason
                )
            )

            is DisplayTextCommand -> updateState(
                Action.DisplayTextAction(
                    text = command.text
                )
            )

            // The ready screen (the store's IdleListener, the payment session) as the V1 machine takes it.
            is SetReadyCommand -> updateState(Action.DisplayTextAction(text = command.terminalId ?: ""))

            is ShowTextCommand -> updateState(
                Action.ShowTextAction(
                    text = command.text
                )
            )

            is StopTransactionCommand -> updateState(
                Action.StopTransactionAction
            )

            is SetUpdatingCommand -> updateState(
                Action.SetUpdatingAction(
                    label = command.label,
                )
            )

            is PaymentState.Ready -> updateState(
                Action.UpdateSetFailedAction(
                    error = command.failure
                )
            )

            is PaymentState.Unavailable -> updateState(
                Action.UpdateSetBatchAction
            )

            is PaymentState.Loaded -> updateState(
                Action.UpdateSetInProgressAction(
                    command.records,
                    command.context
                )
            )

            is PaymentState.Failed -> updateState(
                Action.UpdateRunCommandAction(
                    command.builder
                )
            )

            is PaymentState.Error -> updateState(
                Action.UpdateSetRebootingAction(
                    command.builder,
                )
            )

            is PaymentState.Idle -> updateState(
                Action.UpdateRestartAction
            )

            is PaymentState.Busy -> updateState(
                Action.UpdateReconnectAction
            )

            is PaymentState.Closed -> updateState(
                Action.UpdateRebootTimeoutAction
            )

            is ContinueTransactionHandler.ReaderAction.ContinueTransactionAction -> updateState(
                Action.UpdateTransactionAction(command.request)
            )

            is SessionCommand.CardRead, is SessionCommand.DataReceived, is SessionCommand.CancelRequested -> {
                // These session commands have no mapping here and fail at once with an
                // AssertionError.
                throw AssertionError("Not supported by external readers")
            }

            else -> {
                // Any other command is treated as a frame to send. onSendCommand never changes the
                // state, and accept returns the negated update result for it.
                !updateState(Action.Request(command))
            }
        }
    }


    /**
     * Runs the effects of entering a state, given the old and new state. Most branches send one
     * frame, and their from-check skips the send when a state is rebuilt as the same type, so
     * TransactionAuthBatchWaiting rebuilt by updateAuthorization does not resend its record. Some
     * branches refuse a move with AssertionError, and a few replay stored replies or queue
     * DisconnectTransport through dispatchAction.
     */
    fun onTransition(from: ScreenState, to: ScreenState) {
        when (to) {
            ReaderState.BaseState.AttachedToTransport -> {
                if (from is ScreenState.EmptyState) {
                    // Attaching is refused from any EmptyState kind.
                    throw AssertionError("The state transition is not allowed")
                }
                // Follow the store's state from now on.
                effects.state.addListener(commandQueue, clock)
            }
            is ReaderState.BaseState.UpdateReconnecting,
            is ReaderState.BaseState.Connecting -> {
                // Connecting and UpdateReconnecting may follow only DeepSleep, AttachedToTransport
                // or UpdateApplying. The store is then started with the reader's name and the
                // environment's gatt.
                if (from !is ReaderState.BaseState.DeepSleep &&
                    from !is ReaderState.BaseState.AttachedToTransport &&
                    from !is ReaderState.BaseState.UpdateApplying
                ) {
                    throw AssertionError("The state transition is not allowed")
                }
                effects.send(Store.Action.Start(sessionId, cardRepository))
            }
            is ReaderState.BaseState.Unknown -> {
                // Unknown reached from VerifyKey validates the entry carried by the previous
                // state and asks the reader who it is. From any other state, entering Unknown has no effect.
                if (from is ReaderState.BaseState.VerifyKey) {
                    effects.send(Store.Action.Validate(from.entry))
                    effects.send(Store.Action.Send(command = ErrorCode.buildCommand(context.readerContext())))
                }
            }
            is ReaderState.BaseState.VerifyKey -> {
                // VerifyKey sends its key's check value, empty when no key is held. A refused
                // reply without a key leads reduceAction to Unauthorized; otherwise
                // handleDataResponse reads the status.
                val command = PaymentEntry(to.entry.currentValue())
                effects.send(Store.Action.Send(command = command.buildCommand(context.readerContext())))
            }
            is ReaderState.BaseState.ConfigurationStarting -> {
                // ConfigurationStarting shows its text with code 1281 and align style 3; a
                // zero-status reply makes onStateChange move to ConfigurationStarted.
                effects.send(
                    Store.Action.Send(
                        command = FrameBuilder(context.readerContext(), 1281)
                            .setPayloadDefaults(to.message.encodeText(style = 3))
                            .build(),
                    ),
                )
            }
            is ReaderState.BaseState.ShowingStatusMessage -> {
                effects.send(
                    Store.Action.Send(
                        command = FrameBuilder(context.readerContext(), 1281)
                            .setPayloadDefaults(to.message.encodeText(style = 3))
                            .build(),
                    ),
                )
            }
            is ReaderState.BaseState.TransactionCanceled -> {
                // A canceled transaction notifies the store with its payload instead of sending a
                // frame.
                effects.send(Store.Action.Notify(to.payload))
            }
            is ReaderState.BaseState.FetchingBatteryStats -> {
                // The ErrorCode command goes out with a fresh id; handleHandshake reads the
                // battery level from a 257 reply in FetchingBatteryStats.
                effects.send(Store.Action.Send(command = ErrorCode.buildCommand(context.readerContext())))
            }
            is ReaderState.BaseState.FetchingCardPresenceStats -> {
                // Code 258 asks for the card presence; onCardResponse finishes configuration at
                // Configured on a one-byte reply.
                effects.send(
                    Store.Action.Send(
                        command = FrameBuilder(context.readerContext(), 258)
                            .build(),
                    ),
                )
            }
            is ReaderState.BaseState.SwitchingToReady -> {
                // Re-entering SwitchingToReady from itself sends nothing, so the text goes out
                // once per switch.
                if (from !is ReaderState.BaseState.SwitchingToReady) {
                    effects.send(
                        Store.Action.Send(
                            command = FrameBuilder(context.readerContext(), 1281)
                                .setPayloadDefaults(to.message.encodeText(style = 3))
                                .build(),
                        ),
                    )
                }
            }
            is ReaderState.BaseState.SwitchingToWaitingForAmount -> {
                if (from !is ReaderState.BaseState.SwitchingToWaitingForAmount) {
                    effects.send(
                        Store.Action.Send(
                            command = FrameBuilder(context.readerContext(), 1281)
                                .setPayloadDefaults(to.message.encodeText(style = 3))
                                .build(),
                        ),
                    )
                }
            }
            is ReaderState.BaseState.TransactionInitializing -> {
                // TransactionInitializing asks with code 258 once per entry; onCardResponse turns
                // the reply into TransactionInitializingWithReader.
                if (from !is ReaderState.BaseState.TransactionInitializing) {
                    effects.send(
                        Store.Action.Send(
                            command = FrameBuilder(context.readerContext(), 258)
                                .build(),
                        ),
                    )
                }
            }
            is ReaderState.BaseState.TransactionAuthBatchWaiting -> {
                // The command the authoriser runs on the reader goes out once per entry, with a fresh id.
                if (from !is ReaderState.BaseState.TransactionAuthBatchWaiting) {
                    // buildReadRecord takes a fresh id here, so each entry's record carries its
                    // own number.
                    effects.send(Store.Action.Send(command = buildReadRecord(to.builder, context.readerContext())))
                }
            }
            is ReaderState.BaseState.TransactionInitializingWithReader -> {
                // The transaction's read record goes out once the card slot was reported.
                if (from !is ReaderState.BaseState.TransactionInitializingWithReader) {
                    // The state's cardType is sent as it is, without building a frame here.
                    effects.send(Store.Action.Send(command = to.cardType))
                }
            }
            is ReaderState.BaseState.WaitingForGratuity -> {
                if (from !is ReaderState.BaseState.WaitingForGratuity) {
                    // A gratuity state without a command fails at once; the command is sent with
                    // interruptible set to false.
                    val command = to.command
                        ?: throw AssertionError("In app tipping not implemented for reader")
                    effects.send(Store.Action.Send(command = command, interruptible = false))
                }
            }
            is ReaderState.BaseState.CancelingGratuity -> {
                if (from !is ReaderState.BaseState.CancelingGratuity) {
                    // Canceling a gratuity sends code 1030 once per entry, with no payload.
                    effects.send(
                        Store.Action.Send(
                            command = FrameBuilder(context.readerContext(), 1030)
                                .build(),
                        ),
                    )
                }
            }
            is ReaderState.BaseState.ShowingGratuityErrorMessage -> {
                if (from !is ReaderState.BaseState.ShowingGratuityErrorMessage) {
                    effects.send(
                        Store.Action.Send(
                            command = FrameBuilder(context.readerContext(), 1281)
                                .setPayloadDefaults(to.message.encodeText(style = 3))
                                .build(),
                        ),
                    )
                }
            }
            is ReaderState.BaseState.ShowingGratuityMessage -> {
                if (from !is ReaderState.BaseState.ShowingGratuityMessage) {
                    effects.send(
                        Store.Action.Send(
                            command = FrameBuilder(context.readerContext(), 1281)
                                .setPayloadDefaults(to.message.encodeText(style = 3))
                                .build(),
                        ),
                    )
                }
            }
            is ReaderState.BaseState.SendingCommand -> {
                if (from !is ReaderState.BaseState.SendingCommand) {
                    effects.send(Store.Action.Send(command = to.command))
                }
            }
            is ReaderState.BaseState.SendingRequest -> {
                if (from !is ReaderState.BaseState.SendingRequest) {
                    effects.send(Store.Action.Send(command = to.request.toFrame(context.readerContext())))
                }
            }
            is ReaderState.BaseState.PreparingReader,
            is ReaderState.BaseState.RestartingReader -> {
                // Both states send code 1027 unless the previous state was PreparingReader.
                if (from !is ReaderState.BaseState.PreparingReader) {
                    effects.send(
                        Store.Action.Send(
                            command = FrameBuilder(context.readerContext(), 1027)
                                .build(),
                        ),
                    )
                }
            }
            is ReaderState.BaseState.ShowingPaymentCanceledMessage -> {
                // Sent on every entry, with no from-check, as for the thank-you, remove-card and
                // result messages below.
                effects.send(
                    Store.Action.Send(
                        command = FrameBuilder(context.readerContext(), 1281)
                            .setPayloadDefaults(to.message.encodeText(style = 3))
                            .build(),
                    ),
                )
            }
            is ReaderState.BaseState.WaitingForCard -> {
                // WaitingForCard also sends code 258, once per entry.
                if (from !is ReaderState.BaseState.WaitingForCard) {
                    effects.send(
                        Store.Action.Send(
                            command = FrameBuilder(context.readerContext(), 258)
                                .build(),
                        ),
                    )
                }
            }
            is ReaderState.BaseState.RequestingEntry -> {
                // The request's frame is built with a fresh id from the shared counter and sent
                // once per entry.
                if (from !is ReaderState.BaseState.RequestingEntry) {
                    effects.send(Store.Action.Send(command = to.request.buildCommand(context.readerContext())))
                }
            }
            is ReaderState.BaseState.ShowingThankYouMessage -> {
                effects.send(
                    Store.Action.Send(
                        command = FrameBuilder(context.readerContext(), 1281)
                            .setPayloadDefaults(to.message.encodeText(style = 3))
                            .build(),
                    ),
                )
            }
            is ReaderState.BaseState.ShowingRemoveCardMessage -> {
                effects.send(
                    Store.Action.Send(
                        command = FrameBuilder(context.readerContext(), 1281)
                            .setPayloadDefaults(to.message.encodeText(style = 3))
                            .build(),
                    ),
                )
            }
            is ReaderState.BaseState.ShowingResultMessage -> {
                effects.send(
                    Store.Action.Send(
                        command = FrameBuilder(context.readerContext(), 1281)
                            .setPayloadDefaults(to.message.encodeText(style = 3))
                            .build(),
                    ),
                )
            }
            is ReaderState.BaseState.FlushingResponses -> {
                // Hand every command collected in the previous state back as a response.
                if (from is ReaderState.BaseState.QueueingResponses) {
                    // Replies are replayed with a null request, so batch reducers that need a
                    // matching request keep their state for them. Each replay runs later through
                    // dispatchAction.
                    from.commands
                        .map { Action.Response(null, it) }
                        .forEach { dispatchAction(it) }
                } else if (from is ReaderState.BaseState.BufferingResponses) {
                    from.commands
                        .map { Action.Response(null, it) }
                        .forEach { dispatchAction(it) }
                }
            }
            is ReaderState.BaseState.AwaitingResponse -> {
                // Sent once per entry; the reply stored in AwaitingResponse is replayed when
                // ResponseReceived follows.
                if (from !is ReaderState.BaseState.AwaitingResponse) {
                    effects.send(
                        Store.Action.Send(
                            command = FrameBuilder(context.readerContext(), 1027)
                                .build(),
                        ),
                    )
                }
            }
            is ReaderState.BaseState.ResponseReceived -> {
                // The reply that AwaitingResponse stored, if any, is replayed the same way.
                if (from is ReaderState.BaseState.AwaitingResponse) {
                    val command = from.command
                    if (command != null) {
                        dispatchAction(Action.Response(null, command))
                    }
                }
            }
            is ReaderState.BaseState.ShowingInfoMessage -> {
                if (from !is ReaderState.BaseState.ShowingInfoMessage) {
                    effects.send(
                        Store.Action.Send(
                            command = FrameBuilder(context.readerContext(), 1281)
                                .setPayloadDefaults(to.message.encodeText(style = 3))
                                .build(),
                        ),
                    )
                }
            }
            is ReaderState.BaseState.SendingFirstRequest -> {
                // Each of the two request states builds its frame with a fresh id and sends it
                // once per entry, so moving from the first to the next request sends again.
                if (from !is ReaderState.BaseState.SendingFirstRequest) {
                    val command = to.request.toFrame(context.readerContext())
                    effects.send(Store.Action.Send(command = command))
                }
            }
            is ReaderState.BaseState.SendingNextRequest -> {
                if (from !is ReaderState.BaseState.SendingNextRequest) {
                    val command = to.request.toFrame(context.readerContext())
                    effects.send(Store.Action.Send(command = command))
                }
            }
            is ReaderState.BaseState.Disconnecting -> {
                // Disconnecting queues DisconnectTransport once; applyR3Action then picks where
                // the reader ends up.
                if (from !is ReaderState.BaseState.Disconnecting) {
                    dispatchAction(Action.DisconnectTransport)
                }
            }
            is ReaderState.BaseState.ClosingTransport -> {
                if (from !is ReaderState.BaseState.ClosingTransport) {
                    dispatchAction(Action.DisconnectTransport)
                }
            }
            is ScreenState.Stopping -> {
                // Stopping only asks the store to stop; the listener added on attach is removed
                // when Stopped is entered.
                effects.send(Store.Action.Stop)
            }
            is ScreenState.Stopped -> {
                // commandQueue is removed from the store's state here, undoing the registration
                // made on entering AttachedToTransport.
                effects.state.removeListener(commandQueue)
            }
            else -> Unit
        }
    }


    /**
     * Every action is a plain class or an object, never a data class. Two separately built actions
     * with the same fields are not equal, while each object action is a single shared instance.
     * Every action except DisplayTextAction and ShowTextAction overrides toString with a short
     * label. Actions tied to a transaction add the id in brackets, so log lines for one payment
     * can be matched up.
     */
    // The reader's name and GATT peripheral that Start connects the link to.
    private val sessionId = name

    private val cardRepository = environment.gatt

    // Frame-building forms used by onTransition, over the codec's own functions.
    private fun FrameBuilder.setPayloadDefaults(payload: ByteArray): FrameBuilder = setPayload(payload)

    /**
     * The style becomes the align byte; every call in this class passes 3.
     */
    private fun String.encodeText(style: Int): ByteArray = emv.encodeText(this, align = style.toByte())

    /**
     * This form and toFrame below both pass the Short from context as the second argument of
     * emv.buildCommand, as sendRequest passes its id, so they build the same frame for the same
     * input.
     */
    private fun Command.buildCommand(flags: Short): Frame = emv.buildCommand(this, flags)

    private fun Command.toFrame(flags: Short): Frame = emv.buildCommand(this, flags)

    // A reply's status is its total-length field; its length and bytes are its payload's.
    private val Frame.status: Int get() = totalLength

    private val Frame.length: Int get() = dataLength

    private val Frame.bytes: ByteArray get() = data

    // SetEncryption's key, as the key states read it.
    private val Action.SetEncryption.key get() = encryption

    // The texts that onTransition shows on the reader, as the states hold them.
    private val ReaderState.BaseState.ConfigurationStarting.message get() = cancelCommand
    /**
     * The two Switching states and the thank-you state read their text from timeoutId; the others
     * read it from cancelCommand.
     */
    private val ReaderState.BaseState.SwitchingToReady.message get() = timeoutId
    private val ReaderState.BaseState.SwitchingToWaitingForAmount.message get() = timeoutId
    private val ReaderState.BaseState.ShowingGratuityErrorMessage.message get() = cancelCommand
    private val ReaderState.BaseState.ShowingPaymentCanceledMessage.message get() = cancelCommand
    private val ReaderState.BaseState.ShowingThankYouMessage.message get() = timeoutId
    private val ReaderState.BaseState.WaitingForGratuity.command get() = cardType
    /**
     * VerifyKey's key is its cipher field, null when no key is held.
     */
    private val ReaderState.BaseState.VerifyKey.entry get() = cipher

    /** Hands out the ids (class bytes) of the frames sent to the reader. */
    private class Context {
        private var id: Int = 0

        /**
         * Returns the current id and then increments it, wrapping to 0 once the counter reaches
         * Short.MAX_VALUE, so ids run from 0 to 32766. Example: after 32766 is returned the
         * counter holds 32767, and the next call resets it and returns 0.
         */
        fun nextId(): Short {
            if (id >= Short.MAX_VALUE) {
                id = 0
            }
            return (id++).toShort()
        }

        /**
         * readerContext and recordNumber are the same counter under other names, so frames and
         * read records share one sequence.
         */
        fun readerContext(): Short = nextId()

        fun recordNumber(): Short = nextId()
    }

    /**
     * Inputs to reduce, each routed to one reducer. Several classes expose their fields again
     * under a second name through getters; for example, ConfigurationBatch's attachedTransport is
     * its configs. The reducers read those second names.
     */
    sealed class Action {

        object Connected : Action() {
            override fun toString(): String = "Connected"
        }

        class AwaitingRx(val data: ByteArray) : Action() {
            override fun toString(): String = "AwaitingRx"
        }

        class SendWakeupChain(val data: ByteArray) : Action() {
            override fun toString(): String = "SendWakeupChain"
        }

        class Request(val request: Command) : Action() {
            override fun toString(): String = "Request"
        }

        object CheckSleep : Action() {
            override fun toString(): String = "CheckSleep"
        }

        object SetNotConfiguredStateAction : Action() {
            override fun toString(): String = "SetNotConfiguredState"
        }

        /**
         * version and progress are the descriptors and label under the names applyI1Action reads.
         */
        class UpdateDescriptorsBatchAction(val label: String, val descriptors: List<Record>) : Action() {
            val version get() = descriptors
            val progress get() = label
            override fun toString(): String = "UpdateDescriptorsBatch"
        }

        class UpdateDescriptorsDoneAction(val result: UpdateResult) : Action() {
            val descriptors: UpdateResult get() = result
            override fun toString(): String = "UpdateDescriptorsDone"
        }

        /**
         * failedContexts pairs the failure with its message, and attachedTransport defaults to
         * null when not given.
         */
        class UpdateDescriptorsFailedAction(val failure: ErrorInfo, val message: String, val attachedTransport: ConfigurationResult? = null) : Action() {
            val failedContexts: Pair<ErrorInfo, String> get() = failure to message
            override fun toString(): String = "UpdateDescriptorsFailed"
        }

        /**
         * These two have no toString override, so log lines show Kotlin's default
         * class-name-and-hash form for them.
         */
        class DisplayTextAction(val text: String) : Action()

        class ShowTextAction(val text: String) : Action()

        class StartTransactionAction(val transaction: TransactionConfig) : Action() {
            override fun toString(): String = "StartTransaction[${transaction.id}]"
        }

        class TransactionApprovedAction(val transactionId: UUID, val result: TransactionInfo) : Action() {
            override fun toString(): String = "TransactionApproved[$transactionId]"
        }

        class DescriptorFetcherBatchAction(val descriptors: List<Record>) : Action() {
            override fun toString(): String = "DescriptorFetcherBatch"
        }

        /**
         * accept builds this from reader chunks with the primary constructor, which leaves
         * transaction unset. Reading it before the secondary constructor has set it throws
         * UninitializedPropertyAccessException.
         */
        class SetHasDescriptorsAction(val hashes: List<ByteArray>, val amount: PaymentError? = null) : Action() {
            /** The transaction the descriptors were set for (the host's form); reader chunks carry none. */
            lateinit var transaction: TransactionConfig
            constructor(hashes: List<ByteArray>, transaction: TransactionConfig) : this(hashes) {
                this.transaction = transaction
            }
            override fun toString(): String = "SetHasDescriptors"
        }

        class DescriptorFetcherFailedAction(val error: PaymentError) : Action() {
            override fun toString(): String = "DescriptorFetcherFailed"
        }

        class RequestGratuityAction(val transaction: TransactionConfig, val gratuityOption: AmountType, val percent: Int, val enabled: Boolean, val option: Record.RecordBuilder) : Action() {
            override fun toString(): String = "RequestGratuity[${transaction.id}]"
        }

        class ShowGratuityErrorMessageAction(val transactionId: UUID, val message: String, val error: DeviceInfo) : Action() {
            override fun toString(): String = "ShowGratuityErrorMessage[$transactionId]"
        }

        class CancelGratuityAction(val transactionId: UUID, val error: PaymentError) : Action() {
            override fun toString(): String = "CancelGratuity[$transactionId]"
        }

        class FailGratuityAction(val transactionId: UUID, val error: PaymentError) : Action() {
            override fun toString(): String = "FailGratuity[$transactionId]"
        }

        class SetGratuityValueAction(val transaction: TransactionConfig) : Action() {
            val amount: Long get() = transaction.amount
            override fun toString(): String = "SetGratuityValue[${transaction.id}]"
        }

        class SetFinalAmountAction(val transaction: TransactionConfig) : Action() {
            override fun toString(): String = "SetFinalAmount[${transaction.id}]"
        }

        class SelectInstallmentAction(val transactionId: UUID, val installment: InstallmentOption) : Action() {
            override fun toString(): String = "SelectInstallment[$transactionId]"
        }

        /**
         * amount is the message text and installmentAmounts the options, as applyU1Action reads
         * them.
         */
        class WaitForInstallmentAction(val transactionId: UUID, val installments: List<InstallmentOption>, val message: String) : Action() {
            val amount: String get() = message
            val installmentAmounts: List<InstallmentOption> get() = installments
            override fun toString(): String = "WaitForInstallment[$transactionId]"
        }

        class FailInstallmentAction(val transactionId: UUID, val error: PaymentError) : Action() {
            val amount: PaymentError get() = error
            override fun toString(): String = "FailInstallment[$transactionId]"
        }

        class InitTransaction(val option: Record.RecordBuilder, val label: String) : Action() {
            override fun toString(): String = "InitTransaction"
        }

        class InitTransactionFailedAction(val error: PaymentError) : Action() {
            override fun toString(): String = "InitTransactionFailed"
        }

        class RequestAuthAction(val transactionId: UUID, val authRequest: ReaderCommand, val hashes: List<ByteArray>) : Action() {
            override fun toString(): String = "RequestAuth[$transactionId]"
        }

        class RequestValidationAction(val transactionId: UUID, val authRequest: ReaderCommand, val hashes: List<ByteArray>) : Action() {
            override fun toString(): String = "RequestValidation[$transactionId]"
        }

        class UpdateTransactionAction(val transaction: TransactionConfig) : Action() {
            override fun toString(): String = "UpdateTransaction"
        }

        class TransactionAuthorizerBatchAction(val transactionId: UUID, val descriptors: List<Record>, val authRequest: ReaderCommand) : Action() {
            override fun toString(): String = "TransactionAuthorizerBatch[$transactionId]"
        }

        /**
         * The id is private and shown only in toString; reduceBeginVerification compares no id.
         */
        class TransactionAuthorizerBatchDoneAction(private val transactionId: UUID) : Action() {
            override fun toString(): String = "TransactionAuthorizerBatchDone[$transactionId]"
        }

        class TransactionAuthorizerRunCommandAction(private val transactionId: UUID, val option: Record.RecordBuilder) : Action() {
            override fun toString(): String = "TransactionAuthorizerRunCommand[$transactionId]"
        }

        class TransactionAuthorizerFailedAction(val transactionId: UUID, val error: PaymentError) : Action() {
            override fun toString(): String = "TransactionAuthorizerFailed[$transactionId]"
        }

        class SetTransactionValidatedAction(val transactionId: UUID, val result: TransactionInfo, val amount: PaymentError? = null) : Action() {
            override fun toString(): String = "SetTransactionValidated[$transactionId]"
        }

        class SetValidationFailedAction(val transactionId: UUID, val error: PaymentError) : Action() {
            override fun toString(): String = "SetValidationFailed[$transactionId]"
        }

        class TransactionValidationRestartAction(val transaction: TransactionConfig, val error: PaymentError) : Action() {
            val amount get() = error
            override fun toString(): String = "TransactionValidationRestart[${transaction.id}]"
        }

        class TransactionRequireSignatureAction(
            private val transactionId: UUID,
            val message: String,
            val signatureRequest: SelectedApplication,
            val result: TransactionInfo,
        ) : Action() {
            // The names the signature step reads: the application, the online request, the label.
            val amount get() = signatureRequest
            val signatureAmount get() = result
            val stopperId get() = message
            override fun toString(): String = "TransactionRequireSignature[$transactionId]"
        }

        class TransactionSignatureCollectedAction(val transactionId: UUID, val signature: TierTable) : Action() {
            override fun toString(): String = "TransactionSignatureCollected[$transactionId]"
        }

        class TransactionSignatureFailedAction(val transactionId: UUID, val error: PaymentError) : Action() {
            val amount get() = error
            override fun toString(): String = "TransactionSignatureFailed[$transactionId]"
        }

        class GetCardStatusAction(val transactionId: UUID) : Action() {
            override fun toString(): String = "GetCardStatus[$transactionId]"
        }

        /**
         * transactionId is the failed session's id, which onShowRemoveCardMessage compares.
         */
        class ShowRemoveCardMessageAction(val prompt: SessionFailed) : Action() {
            val transactionId: UUID get() = prompt.sessionId
            override fun toString(): String = "ShowRemoveCardMessage"
        }

        class RemoveCardAction(val transactionId: UUID) : Action() {
            override fun toString(): String = "RemoveCard[$transactionId]"
        }

        class ShowApprovedMessageAction(val transactionId: UUID, val message: String) : Action() {
            override fun toString(): String = "ShowApprovedMessage[$transactionId]"
        }

        class SetApprovedMessageShownAction(val transactionId: UUID) : Action() {
            override fun toString(): String = "SetApprovedMessageShown[$transactionId]"
        }

        class ShowThankYouMessageAction(val transactionId: UUID, val message: String) : Action() {
            override fun toString(): String = "ShowThankYouMessage[$transactionId]"
        }

        class ShowPaymentCanceledMessageAction(val transactionId: UUID, val message: String) : Action() {
            override fun toString(): String = "ShowPaymentCanceledMessage[$transactionId]"
        }

        class CompleteTransactionAction(val transactionId: UUID) : Action() {
            override fun toString(): String = "CompleteTransaction[$transactionId]"
        }

        class CancelTransaction(val transactionId: UUID, val error: PaymentError) : Action() {
            override fun toString(): String = "CancelTransaction[$transactionId]"
        }

        object StopTransactionAction : Action() {
            override fun toString(): String = "StopTransaction"
        }

        class SetUpdatingAction(val label: String) : Action() {
            override fun toString(): String = "SetUpdating"
        }

        class UpdateRunCommandAction(val option: Record.RecordBuilder) : Action() {
            val data: Record.RecordBuilder get() = option
            override fun toString(): String = "UpdateRunCommand"
        }

        class UpdateSetInProgressAction(val descriptors: List<Record>, val progress: BackendRequest) : Action() {
            val currentTransactionNumber: List<Record> get() = descriptors
            val currentTransactionProgress: BackendRequest get() = progress
            override fun toString(): String = "UpdateSetInProgress"
        }

        class UpdateSetFailedAction(val error: Failure2) : Action() {
            override fun toString(): String = "UpdateSetFailed"
        }

        object UpdateSetBatchAction : Action() {
            override fun toString(): String = "UpdateSetBatch"
        }

        object UpdateRestartAction : Action() {
            override fun toString(): String = "UpdateRestart"
        }

        class UpdateSetRebootingAction(val option: Record.RecordBuilder) : Action() {
            val signature: Record.RecordBuilder get() = option
            override fun toString(): String = "UpdateSetRebooting"
        }

        object UpdateReconnectAction : Action() {
            override fun toString(): String = "UpdateReconnect"
        }

        object UpdateRebootTimeoutAction : Action() {
            override fun toString(): String = "UpdateRebootTimeout"
        }


        object Connect : Action() {
            override fun toString() = "Connect"
        }

        object WakeUp : Action() {
            override fun toString() = "WakeUp"
        }

        object Disconnect : Action() {
            override fun toString() = "Disconnect"
        }

        object DisconnectTransport : Action() {
            override fun toString() = "DisconnectTransport"
        }

        /**
         * request is the frame a reply answers, null when onTransition replays stored replies. The
         * batch reducers compare its class byte with the reply's.
         */
        class Response(
            val request: Frame?,
            val response: Frame
        ) : Action() {

            override fun toString() = "Response"

        }

        class SetEncryption(val encryption: CipherEngine) : Action() {
            override fun toString() = "SetEncryption"
        }

        object SetKeyIsInvalid : Action() {
            override fun toString() = "SetKeyIsInvalid"
        }

        object CommandTimeout : Action() {
            override fun toString() = "CommandTimeout"
        }


        object CommandNotSent : Action() {
            override fun toString() = "CommandNotSent"
        }

        class StartConfiguration(val name: String, val config: ConfigEntry) : Action() {
            override fun toString() = "StartConfiguration"
        }

        /**
         * attachedTransport and progress are configs and name under the names applyH2Action reads.
         */
        class ConfigurationBatch(val configs: List<Record>, val name: String) : Action() {
            val attachedTransport get() = configs
            val progress get() = name
            override fun toString() = "ConfigurationBatch"
        }

        /**
         * contexts and respCode are results and name under the names applyI2Action reads.
         */
        class ConfigurationBatchResult(val results: List<ByteArray>, val name: String) : Action() {
            val contexts get() = results
            val respCode get() = name
            override fun toString() = "ConfigurationBatchResult"
        }

        class FinishConfigurationCommand(
            val configs: Map<String, Snapshot>,
            val result: ReaderSoftwareUpdate,
            val settings: PinByPassSupported
        ) : Action() {
            override fun toString() = "FinishConfigurationCommand"
        }

        /**
         * failedContexts pairs error and name for ConfigurationFailing; attachedTransport defaults
         * to null.
         */
        class ConfigurationFailed(val error: ErrorInfo, val name: String, val attachedTransport: ConfigurationResult? = null) : Action() {
            val failedContexts: Pair<ErrorInfo, String> get() = error to name
            override fun toString() = "ConfigurationFailed"
        }

        class ConfigurationDone(val result: ConfigurationResult) : Action() {
            val attachedTransport: ConfigurationResult get() = result
            override fun toString() = "ConfigurationDone"
        }

        /** The reader did not wake up; reason says why. */
        class WakeUpFailedAction(val reason: String) : Action() {
            override fun toString() = "WakeUpFailed"
        }

        // Actions of the handlers for a PIN request, a pending resolution, an accepted card, a
        // finished decline, a disconnect, the authorization, result and confirmation answers and
        // a finished card read.
        class RequestPin(val request: Command) : Action() {
            override fun toString() = "RequestPin"
        }
        class ResolvePending(val transactionId: UUID, val resolution: String) : Action() {
            override fun toString() = "ResolvePending[$transactionId]"
        }
        class AcceptCard(val transactionId: UUID, val selection: String, val extras: Map<String, String>) : Action() {
            override fun toString() = "AcceptCard[$transactionId]"
        }
        class CompleteDecline(val transactionId: UUID, val result: TransactionInfo) : Action() {
            override fun toString() = "CompleteDecline[$transactionId]"
        }
        object DisconnectAction : Action() {
            override fun toString() = "DisconnectAction"
        }
        class AuthorizationResult(val transactionId: UUID, val response: ByteArray?, val error: PaymentError?) : Action() {
            override fun toString() = "AuthorizationResult[$transactionId]"
        }
        /**
         * tlvData builds the read record in onTransactionResult, numbered from the shared counter.
         */
        class TransactionResultAction(
            val transaction: TransactionConfig,
            val outcome: Outcome,
            val message: String,
            val receipt: String?,
            val tlvData: Record.RecordBuilder,
        ) : Action() {
            override fun toString() = "TransactionResult[${transaction.id}]"
        }
        class ConfirmationResult(val transactionId: UUID, val response: ByteArray?, val error: PaymentError?) : Action() {
            override fun toString() = "ConfirmationResult[$transactionId]"
        }
        /**
         * result becomes CardDataRead's data in finishCardRead.
         */
        class CardReadFinishedAction(val result: TransactionInfo) : Action() {
            override fun toString() = "CardReadFinished"
        }


    }
}
