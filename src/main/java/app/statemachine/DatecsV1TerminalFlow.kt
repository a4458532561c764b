package app.statemachine

import app.platform.Logger2
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import flow.TerminalFlowState as BaseState
import app.payment.Outcome
import card.reader.AccessibilityConfig
import card.reader.Command
import card.reader.StateMachine
import flow.CardUpdate
import flow.TerminalTransaction
import java.util.UUID
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.ReaderFlags
import card.reader.ScreenState
import emv.Frame
import emv.parseCardData
import emv.parseCardRecords
import emv.parseAppInfo
import flow.CardTransactionState
import flow.UpdatableCardState
import payment.datecs.ContinueTransactionHandler.CardInteractionStep
import payment.datecs.TransactionScreenState

/**
 * The Datecs V1 terminal flow, in its own state vocabulary (kept apart from ActionProcessor).
 * Turns each action or reader frame into the next ScreenState. Every transition builds a new state
 * object from the fields of the current one.
 */
class DatecsV1TerminalFlow(
    private val macAddress: String,
    private val scheduler: Scheduler,
    private val logger: Logger2,
    private val mutableState: MutableStateFlow<ScreenState>,
    private val effectHandler: EffectHandler,
    private val state: StateFlow<ScreenState>
) : StateMachine {

    class UnexpectedCommandError(state: ScreenState, command: Frame?) :
        AssertionError("Command $command is not expected in state $state")

    /**
     * Moves to TransactionConfirmed only from TransactionUpdated or TransactionPending, and only
     * when the stored transaction's id equals the action's. Any other state, or an id mismatch, is
     * logged as a warning by unexpectedAction and the state is kept.
     */
    private fun onConfirmTransaction(state: ScreenState, action: Action.ConfirmTransaction): ScreenState {
        if (state is BaseState.TransactionUpdated) {
            if (state.transaction.id == action.transaction.id) {
                // The confirmed state holds the action's transaction, not the stored one, so
                // fields that changed between the two copies follow the action while the id stays
                // the same.
                return BaseState.TransactionConfirmed(state.device, state.status, state.settings, action.transaction)
            }
        }
        if (state is BaseState.TransactionPending) {
            if (state.transaction.id == action.transaction.id) {
                return BaseState.TransactionConfirmed(state.device, state.status, state.settings, action.transaction)
            }
        }
        return unexpectedAction(state, action)
    }

    /**
     * Only the two card-reading states change here, by replacing the status with one that reports
     * the new presence. Every other state is returned as it is and, unlike most handlers, no
     * warning is logged.
     */
    private fun updateCardPresence(state: ScreenState, cardPresent: Boolean): ScreenState = when (state) {
        is BaseState.CardReadingDisabled ->
            BaseState.CardReadingDisabled(state.device, state.status.withCardPresent(cardPresent), state.settings)
        is BaseState.CardReadingEnabled ->
            BaseState.CardReadingEnabled(state.device, state.status.withCardPresent(cardPresent), state.settings)
        else -> state
    }

    /**
     * Accepts the update from AwaitingTransactionUpdate or AwaitingOnlineResult when the ids
     * match. Coming from AwaitingOnlineResult, the request, response code and issuer data held by
     * that state are not carried into TransactionUpdated. Other states or a mismatch go to
     * unexpectedAction.
     */
    private fun onUpdateTransaction(state: ScreenState, action: Action.UpdateTransaction): ScreenState {
        if (state is BaseState.AwaitingTransactionUpdate) {
            if (state.transaction.id == action.transaction.id) {
                return BaseState.TransactionUpdated(state.device, state.status, state.settings, action.transaction)
            }
        }
        if (state is BaseState.AwaitingOnlineResult) {
            if (state.transaction.id == action.transaction.id) {
                return BaseState.TransactionUpdated(state.device, state.status, state.settings, action.transaction)
            }
        }
        return unexpectedAction(state, action)
    }

    // A frame continues the previous one when both carry the same command id.
    private fun appendSessionData(
        state: BaseState.ReceivingSessionData,
        previous: Frame?,
        frame: Frame
    ): ScreenState =
        if (previous != null && previous.commandId == frame.commandId)
            /**
             * Adds the new frame's data as one more chunk; session, command and context carry
             * over. Example: chunks [a] and a continuing frame with data b give [a, b]. If
             * previous is null or its command id differs, the state object is returned unchanged
             * and the frame's data is not added.
             */
            BaseState.ReceivingSessionData(
                state.device, state.session, state.command, state.chunks + frame.data, state.context
            )
        else state

    /**
     * From AwaitingCompletion the flow moves to CompletingTransaction with a null card and the
     * stored outcome, and the bytes in the action are not kept. From ReceivingTransactionData the
     * bytes become the received data.
     */
    private fun onReceiveTransactionData(state: ScreenState, action: Action.ReceiveTransactionData): ScreenState =
        when (state) {
            is BaseState.AwaitingCompletion -> BaseState.CompletingTransaction(
                state.device, state.status, state.settings, state.transaction, null, state.outcome
            )
            is BaseState.ReceivingTransactionData -> BaseState.TransactionDataReceived(
                state.device, state.status, state.settings, state.transaction, action.data
            )
            else -> unexpectedAction(state, action)
        }

    /**
     * A nonzero status leaves the state untouched rather than moving to a failure state, which
     * differs from the acknowledgement and card-data handlers. From ReadingCard, or from
     * CardholderVerification at another step, the flow moves to the OnDeviceCVMRequired step,
     * keeping amount and context.
     */
    private fun onCardholderVerificationFrame(state: ScreenState, frame: Frame): ScreenState {
        if (frame.status != 0) {
            return state
        }
        return when (state) {
            is BaseState.ReadingCard -> BaseState.CardholderVerification(
                state.device, state.status, state.settings, state.transaction,
                CardInteractionStep.OnDeviceCVMRequired, state.amount, state.context
            )
            is BaseState.CardholderVerification ->
                if (state.cardInteractionStep != CardInteractionStep.OnDeviceCVMRequired) {
                    // Only rebuilt when the step differs; when it is already OnDeviceCVMRequired
                    // the same object is returned, so a repeated frame causes no transition.
                    BaseState.CardholderVerification(
                        state.device, state.status, state.settings, state.transaction,
                        CardInteractionStep.OnDeviceCVMRequired, state.amount, state.context
                    )
                } else state
            else -> state
        }
    }

    /**
     * Only ReaderReset can finish; the result keeps just the device, so the reset reason is
     * dropped.
     */
    private fun onFinishReset(state: ScreenState, action: Action.FinishReset): ScreenState =
        if (state is BaseState.ReaderReset) BaseState.Connected(state.device) else unexpectedAction(state, action)

    /**
     * A nonzero status gives ConnectionFailed whatever the current state is, because the check
     * runs before the state is examined. Otherwise the app info is parsed, and a result is built
     * only when both serial number and firmware version are present.
     */
    private fun onDeviceInfoFrame(state: ScreenState, frame: Frame): ScreenState {
        if (frame.status != 0) {
            return BaseState.ConnectionFailed
        }
        val info = parseAppInfo(frame)
        val serialNumber = info.serialNumber
        val firmwareVersion = info.firmwareVersion
        if (serialNumber != null && firmwareVersion != null) {
            // Connecting builds a new Device. RefreshingDeviceInfo keeps its device and copies the
            // status with the freshly parsed battery level. Any other state is returned unchanged.
            return when (state) {
                is BaseState.Connecting -> {
                    // Used when the parsed info carries no flags; the five positional values are
                    // passed as they stand.
                    val flags = info.flags ?: ReaderFlags(true, true, true, false, false)
                    // The device takes the MAC address given to this flow's constructor, a fixed
                    // DatecsV1 version and an Unknown colour, together with the parsed serial
                    // number, flags and firmware version.
                    val device = Device(
                        DatecsVersion.DatecsV1, macAddress, DeviceColor.Unknown, serialNumber, flags, firmwareVersion
                    )
                    BaseState.Connected(device)
                }
                is BaseState.RefreshingDeviceInfo -> BaseState.DeviceInfoRefreshed(
                    state.device, state.settings, state.status.copy(batteryLevel = info.batteryLevel)
                )
                else -> state
            }
        }
        // Reached when the serial number or the firmware version is null, even if the frame's
        // status was 0.
        return BaseState.ConnectionFailed
    }

    /**
     * A disable request is taken from ReaderReady or CardReadingEnabled. While a disable or enable
     * is already in flight, the state is kept without a warning, so the new request and its reason
     * are dropped rather than queued.
     */
    private fun onDisableCardReading(state: ScreenState, action: Action.DisableCardReading): ScreenState =
        when (state) {
            is BaseState.ReaderReady ->
                BaseState.DisablingCardReading(state.device, state.status, state.settings, action.reason)
            is BaseState.CardReadingEnabled ->
                BaseState.DisablingCardReading(state.device, state.status, state.settings, action.reason)
            is BaseState.DisablingCardReading, is BaseState.EnablingCardReading -> state
            else -> unexpectedAction(state, action)
        }

    // Moves a state that waits for a command acknowledgement to the state that follows it.
    private fun onAcknowledgeFrame(state: ScreenState, frame: Frame): ScreenState {
        // A failed acknowledgement moves any state to CommandFailed, including states that were
        // not waiting for one.
        if (frame.status != 0) {
            return BaseState.CommandFailed
        }
        // Each state that waits for an acknowledgement is mapped to its follow-up state, keeping
        // the shared fields. A zero-status acknowledgement in a state not listed returns that
        // state unchanged.
        return when (state) {
            is BaseState.StartingSession -> BaseState.SessionStarted(state.device, state.session)
            is BaseState.ResettingReader -> BaseState.ReaderReset(state.device, state.reason)
            is BaseState.DisablingCardReading ->
                BaseState.CardReadingDisabled(state.device, state.status, state.settings)
            is BaseState.EnablingCardReading ->
                BaseState.CardReadingEnabled(state.device, state.status, state.settings)
            is BaseState.FinishingTransaction -> BaseState.TransactionFinished(
                state.device, state.status, state.settings, state.transaction, state.outcome
            )
            is BaseState.SendingOnlineRequest -> BaseState.OnlineRequestSent(
                state.device, state.status, state.settings, state.transaction, state.card, state.result
            )
            is BaseState.SendingCardResult -> BaseState.CardResultSent(
                state.device, state.status, state.settings, state.transaction, state.card, state.result
            )
            is BaseState.ApplyingReaderSettings ->
                BaseState.ReaderSettingsApplied(state.device, state.status, state.settings)
            is BaseState.ProcessingOnlineResult ->
                if (state.finalOutcome != null) {
                    // A final outcome is already known, so the flow skips the processed state and
                    // goes straight to completion with a null card.
                    BaseState.CompletingTransaction(
                        state.device, state.status, state.settings, state.transaction, null, state.finalOutcome
                    )
                } else {
                    // Without a final outcome, the request and approval are carried forward for
                    // the next step.
                    BaseState.OnlineResultProcessed(
                        state.device, state.status, state.settings, state.transaction, state.request, state.approval
                    )
                }
            is BaseState.ProcessingIssuerScripts ->
                if (state.finalOutcome == null) {
                    // Mirrors the online-result case with the test reversed: a null finalOutcome
                    // keeps the script results for the next step.
                    BaseState.IssuerScriptsProcessed(
                        state.device, state.status, state.settings, state.transaction, state.scriptResults
                    )
                } else {
                    // With a final outcome, the flow completes at once; the card is null and the
                    // script results are dropped.
                    BaseState.CompletingTransaction(
                        state.device, state.status, state.settings, state.transaction, null, state.finalOutcome
                    )
                }
            is BaseState.SendingCardUpdate -> BaseState.CardUpdateSent(
                state.device, state.status, state.settings, state.transaction, state.card, state.result
            )
            else -> state
        }
    }

    /**
     * Only AwaitingAuthorization with a matching transaction id takes the data. Any other state,
     * or a mismatch, returns the state unchanged without a warning.
     */
    private fun onReceiveAuthorizationData(state: ScreenState, action: Action.ReceiveAuthorizationData): ScreenState {
        if (state is BaseState.AwaitingAuthorization) {
            if (state.transaction.id == action.transactionId) {
                // requiresConfirmation is passed through so that onCompleteAuthorization can later
                // choose between ConfirmingAuthorization and CompletingTransaction.
                return BaseState.AuthorizationDataReceived(
                    state.device, state.status, state.settings, state.transaction, state.card, action.data,
                    state.requiresConfirmation
                )
            }
        }
        return state
    }

    /**
     * Receives data frames for any TransactionScreenState, after reduce has checked the three
     * collecting states. Only ReceivingTransactionData and AwaitingCompletion react, and only to a
     * frame that continues the previous one.
     */
    private fun onTransactionDataFrame(state: TransactionScreenState, previous: Frame?, frame: Frame): ScreenState {
        var result: ScreenState = state
        // A null previous frame, or a different command id, leaves result as the incoming state.
        if (previous != null && previous.commandId == frame.commandId) {
            if (state is BaseState.ReceivingTransactionData) {
                // Appends the frame's data as a new chunk and keeps the command, so consecutive
                // frames with one command id build up the list in order of arrival.
                result = BaseState.ReceivingTransactionData(
                    state.device, state.status, state.settings, state.transaction, state.command,
                    state.chunks + frame.data
                )
            } else if (state is BaseState.AwaitingCompletion) {
                // A continuing frame while awaiting completion moves to CompletingTransaction with
                // a null card and the stored outcome; the frame's data is not kept.
                result = BaseState.CompletingTransaction(
                    state.device, state.status, state.settings, state.transaction, null, state.outcome
                )
            }
        }
        return result
    }

    /**
     * Settings can be applied only from ReaderReady. The new state receives both the current
     * settings and the requested ones.
     */
    private fun onApplyReaderSettings(state: ScreenState, action: Action.ApplyReaderSettings): ScreenState =
        if (state is BaseState.ReaderReady)
            BaseState.ApplyingReaderSettings(state.device, state.status, state.settings, action.settings)
        else unexpectedAction(state, action)

    /**
     * Works like appendSessionData, but ReceivingReaderData carries settings and no session or
     * status.
     */
    private fun appendReaderData(state: BaseState.ReceivingReaderData, previous: Frame?, frame: Frame): ScreenState =
        if (previous != null && previous.commandId == frame.commandId)
            /**
             * Appends one chunk per continuing frame; command and context are unchanged.
             */
            BaseState.ReceivingReaderData(
                state.device, state.settings, state.command, state.chunks + frame.data, state.context
            )
        else state

    /**
     * With a matching id in AwaitingAuthorization, requiresConfirmation decides the path: true
     * gives ConfirmingAuthorization, false gives CompletingTransaction. Both carry the card and
     * the action's outcome. Any other case returns the state unchanged without a warning.
     */
    private fun onCompleteAuthorization(state: ScreenState, action: Action.CompleteAuthorization): ScreenState {
        var result = state
        if (state is BaseState.AwaitingAuthorization) {
            if (state.transaction.id == action.transactionId) {
                if (state.requiresConfirmation) {
                    return BaseState.ConfirmingAuthorization(
                        state.device, state.status, state.settings, state.transaction, state.card, action.outcome
                    )
                }
                result = BaseState.CompletingTransaction(
                    state.device, state.status, state.settings, state.transaction, state.card, action.outcome
                )
            }
        }
        return result
    }

    /**
     * Unlike most handlers, a frame that arrives outside DetectingCard throws
     * UnexpectedCommandError instead of being logged and ignored.
     */
    private fun onCardDetectionFrame(state: ScreenState, frame: Frame): ScreenState {
        if (state !is BaseState.DetectingCard) {
            throw UnexpectedCommandError(state, frame)
        }
        // A failed detection gives a card-specific failure that keeps the transaction, not the
        // general CommandFailed.
        if (frame.status != 0) {
            return BaseState.CardDetectionFailed(state.device, state.status, state.settings, state.transaction)
        }
        // An outcome that is already pending makes the flow resume with it, with the card-read
        // flag set to false; amount and context are not carried over.
        if (state.pendingOutcome != null) {
            return BaseState.ResumingWithOutcome(
                state.device, state.status, state.settings, state.transaction, state.pendingOutcome, false
            )
        }
        // Normal path: card detected, move to reading with amount and context kept.
        return BaseState.ReadingCard(
            state.device, state.status, state.settings, state.transaction, state.amount, state.context
        )
    }

    /**
     * Mirror of onDisableCardReading: taken from ReaderReady or CardReadingDisabled, and silently
     * ignored while a toggle is in flight.
     */
    private fun onEnableCardReading(state: ScreenState, action: Action.EnableCardReading): ScreenState =
        when (state) {
            is BaseState.ReaderReady ->
                BaseState.EnablingCardReading(state.device, state.status, state.settings, action.reason)
            is BaseState.CardReadingDisabled ->
                BaseState.EnablingCardReading(state.device, state.status, state.settings, action.reason)
            is BaseState.DisablingCardReading, is BaseState.EnablingCardReading -> state
            else -> unexpectedAction(state, action)
        }

    /**
     * Needs a complete frame with status 0. Otherwise any state, even one that would throw,
     * becomes CommandFailed, because this test runs before the state is examined.
     */
    private fun onCardDataFrame(state: ScreenState, frame: Frame): ScreenState {
        // Example: an incomplete frame in ReadingCard gives CommandFailed, while a complete
        // zero-status frame in ReadingCard gives CardRead with parsed card data on the
        // transaction, the parsed records, and a chunk list holding just this frame's data.
        if (frame.isComplete && frame.status == 0) {
            return when (state) {
                is BaseState.ReadingCard -> BaseState.CardRead(
                    state.device, state.status, state.settings,
                    state.transaction.withCardData(parseCardData(frame)), state.amount, parseCardRecords(frame),
                    listOf(frame.data), state.context
                )
                is BaseState.CardholderVerification -> BaseState.CardRead(
                    state.device, state.status, state.settings,
                    state.transaction.withCardData(parseCardData(frame)), state.amount, parseCardRecords(frame),
                    listOf(frame.data), state.context
                )
                is BaseState.RetryingCardRead -> BaseState.CardRead(
                    state.device, state.status, state.settings,
                    state.transaction.withCardData(parseCardData(frame)), state.amount, parseCardRecords(frame),
                    listOf(frame.data), state.context
                )
                is BaseState.ReadingFallbackCard -> BaseState.CardRead(
                    state.device, state.status, state.settings,
                    state.transaction.withCardData(parseCardData(frame)), state.amount, parseCardRecords(frame),
                    listOf(frame.data), state.context
                )
                is BaseState.ResumingWithOutcome -> BaseState.ResumingWithOutcome(
                    state.device, state.status, state.settings,
                    state.transaction.withCardData(parseCardData(frame)), state.pendingOutcome, state.cardRead
                )
                else -> throw UnexpectedCommandError(state, frame)
            }
        }
        // Reached for an incomplete frame or a nonzero status.
        return BaseState.CommandFailed
    }

    /**
     * Any state of the WithCard type qualifies, as long as its transaction id matches. The card
     * and result it holds go into SendingOnlineRequest together with the request bytes, and the
     * acknowledgement later leads to OnlineRequestSent.
     */
    private fun onSendOnlineRequest(state: ScreenState, action: Action.SendOnlineRequest): ScreenState {
        if (state is CardTransactionState.WithCard) {
            if (state.transaction.id == action.transactionId) {
                return BaseState.SendingOnlineRequest(
                    state.device, state.status, state.settings, state.transaction, state.card, state.result,
                    action.request
                )
            }
        }
        // A mismatch or an unsuitable state is ignored without a warning.
        return state
    }

    /**
     * The processing state gathers the earlier request, response code and issuer data together
     * with the new response and authorization code. A state other than AwaitingOnlineResult, or an
     * id mismatch, is logged as unexpected.
     */
    private fun onReceiveOnlineResult(state: ScreenState, action: Action.ReceiveOnlineResult): ScreenState {
        if (state is BaseState.AwaitingOnlineResult) {
            if (state.transaction.id == action.transactionId) {
                return BaseState.ProcessingOnlineResult(
                    state.device, state.status, state.settings, state.transaction, state.request,
                    state.responseCode, state.issuerData, action.response, action.authorizationCode
                )
            }
        }
        return unexpectedAction(state, action)
    }

    /**
     * Only CompletingTransaction with a matching id finishes. When needsConfirmation is set, the
     * receipt is held in FinishingTransaction until an acknowledgement yields TransactionFinished.
     * Otherwise the flow goes straight to TransactionFinished and the receipt is not kept.
     */
    private fun onFinishTransaction(state: ScreenState, action: Action.FinishTransaction): ScreenState {
        var result = state
        if (state is BaseState.CompletingTransaction) {
            if (state.transaction.id == action.transactionId) {
                if (state.needsConfirmation) {
                    return BaseState.FinishingTransaction(
                        state.device, state.status, state.settings, state.transaction, state.outcome, action.receipt
                    )
                }
                result = BaseState.TransactionFinished(
                    state.device, state.status, state.settings, state.transaction, state.outcome
                )
            }
        }
        return result
    }

    // A frame with the previous frame's command id adds its data; any other frame is queued.
    private fun onCollectedFrame(state: BaseState.CollectingFrames, previous: Frame?, frame: Frame): ScreenState =
        if (previous != null && previous.commandId == frame.commandId)
            /**
             * FramesCollected takes the grown chunk list and the pending frames but not the
             * metadata. The other branch adds the whole frame to pendingFrames and leaves chunks
             * as they are; this includes a first frame, whose previous is null.
             */
            BaseState.FramesCollected(
                state.device, state.status, state.settings, state.transaction, state.card, state.command,
                state.chunks + frame.data, state.pendingFrames
            )
        else
            BaseState.CollectingFrames(
                state.device, state.status, state.settings, state.transaction, state.card, state.command,
                state.chunks, state.pendingFrames + frame, state.metadata
            )

    /**
     * Any UpdatableCardState qualifies when the id inside the update matches; otherwise the state
     * is returned unchanged without a warning.
     */
    private fun onSendCardUpdate(state: ScreenState, action: Action.SendCardUpdate): ScreenState {
        if (state is UpdatableCardState) {
            if (state.transaction.id == action.update.transactionId) {
                return BaseState.SendingCardUpdate(
                    state.device, state.status, state.settings, state.transaction, state.card, state.result,
                    action.update
                )
            }
        }
        return state
    }

    /**
     * Returns the flow passed in as state; accept writes only to mutableState.
     */
    override fun getState(): StateFlow<ScreenState> = state

    /**
     * Takes the flow's own actions; any other command is not taken. True when the action moved the
     * flow to another state.
     */
    override fun accept(command: Command): Boolean {
        // Commands that are not this flow's actions are refused without touching the state.
        if (command !is Action) {
            return false
        }
        // reduce runs inside the update lambda, so a thrown UnexpectedCommandError leaves accept
        // through it. The transition is logged each time the lambda runs, including when reduce
        // returns the same state.
        return mutableState.update { state ->
            reduce(state, command).also { newState ->
                logger.log("State: $state -> $newState. Action: $command")
            }
        }
    }

    /** Each action goes to its one handler; a frame of reader data goes by the state that collects it. */
    fun reduce(state: ScreenState, action: Action): ScreenState = when (action) {
        is Action.ConfirmTransaction -> onConfirmTransaction(state, action)
        is Action.UpdateTransaction -> onUpdateTransaction(state, action)
        is Action.ReceiveTransactionData -> onReceiveTransactionData(state, action)
        is Action.FinishReset -> onFinishReset(state, action)
        is Action.DisableCardReading -> onDisableCardReading(state, action)
        is Action.EnableCardReading -> onEnableCardReading(state, action)
        is Action.ReceiveAuthorizationData -> onReceiveAuthorizationData(state, action)
        is Action.ApplyReaderSettings -> onApplyReaderSettings(state, action)
        is Action.CompleteAuthorization -> onCompleteAuthorization(state, action)
        is Action.SendOnlineRequest -> onSendOnlineRequest(state, action)
        is Action.ReceiveOnlineResult -> onReceiveOnlineResult(state, action)
        is Action.FinishTransaction -> onFinishTransaction(state, action)
        is Action.SendCardUpdate -> onSendCardUpdate(state, action)
        is Action.CardPresenceChanged -> updateCardPresence(state, action.cardPresent)
        is Action.DeviceInfoReceived -> onDeviceInfoFrame(state, action.frame)
        is Action.AcknowledgeReceived -> onAcknowledgeFrame(state, action.frame)
        is Action.CardDetectionReceived -> onCardDetectionFrame(state, action.frame)
        is Action.CardDataReceived -> onCardDataFrame(state, action.frame)
        is Action.CardholderVerificationReceived -> onCardholderVerificationFrame(state, action.frame)
        is Action.DataFrameReceived -> when (state) {
            is BaseState.ReceivingSessionData -> appendSessionData(state, action.previous, action.frame)
            is BaseState.ReceivingReaderData -> appendReaderData(state, action.previous, action.frame)
            is BaseState.CollectingFrames -> onCollectedFrame(state, action.previous, action.frame)
            is TransactionScreenState -> onTransactionDataFrame(state, action.previous, action.frame)
            else -> unexpectedAction(state, action)
        }
    }

    /** Logs the action that the state does not take and keeps the state. */
    private fun unexpectedAction(state: ScreenState, action: Action): ScreenState {
        // The warning shows only the action's class name, because Action.toString leaves out its
        // fields.
        logger.warn("Action $action is not expected in state $state")
        // The state is returned as it is, so the caller sees no transition.
        return state
    }

    /** The flow's actions: the app's requests and the reader's frames. */
    sealed class Action : Command {
        /**
         * Logs therefore show only the kind of action, without ids or byte contents.
         */
        override fun toString(): String = javaClass.simpleName

        /**
         * The id is compared with the stored transaction's, and on a match this object replaces
         * the stored one.
         */
        class ConfirmTransaction(val transaction: TerminalTransaction) : Action()
        class UpdateTransaction(val transaction: TerminalTransaction) : Action()
        /**
         * The bytes are kept only when the state is ReceivingTransactionData.
         */
        class ReceiveTransactionData(val data: ByteArray) : Action()
        /**
         * Has no payload; it takes effect only in ReaderReset.
         */
        object FinishReset : Action()
        /**
         * The reason is stored in DisablingCardReading and is lost if a toggle is already in
         * flight.
         */
        class DisableCardReading(val reason: String) : Action()
        /**
         * The reason is stored in EnablingCardReading under the same rule as DisableCardReading.
         */
        class EnableCardReading(val reason: String) : Action()
        /**
         * transactionId must equal the id of the transaction in AwaitingAuthorization.
         */
        class ReceiveAuthorizationData(val transactionId: UUID, val data: ByteArray) : Action()
        /**
         * Taken only in ReaderReady.
         */
        class ApplyReaderSettings(val settings: AccessibilityConfig) : Action()
        /**
         * The outcome goes into ConfirmingAuthorization or CompletingTransaction.
         */
        class CompleteAuthorization(val transactionId: UUID, val outcome: Outcome) : Action()
        /**
         * The request bytes are held in SendingOnlineRequest until the reader acknowledges them.
         */
        class SendOnlineRequest(val transactionId: UUID, val request: ByteArray) : Action()
        /**
         * Both values are stored in ProcessingOnlineResult alongside the request data held
         * earlier.
         */
        class ReceiveOnlineResult(val transactionId: UUID, val response: ByteArray, val authorizationCode: String) :
            Action()
        /**
         * The receipt is kept only when the completing state needs confirmation.
         */
        class FinishTransaction(val transactionId: UUID, val receipt: ByteArray) : Action()
        /**
         * The update's own transactionId is matched against the state's transaction.
         */
        class SendCardUpdate(val update: CardUpdate) : Action()
        /**
         * Changes only the two card-reading states.
         */
        class CardPresenceChanged(val cardPresent: Boolean) : Action()
        /**
         * Acts only in Connecting or RefreshingDeviceInfo, but a failed or incomplete frame gives
         * ConnectionFailed in any state.
         */
        class DeviceInfoReceived(val frame: Frame) : Action()
        /**
         * A failed acknowledgement gives CommandFailed in any state.
         */
        class AcknowledgeReceived(val frame: Frame) : Action()
        /**
         * Throws UnexpectedCommandError outside DetectingCard.
         */
        class CardDetectionReceived(val frame: Frame) : Action()
        /**
         * Throws UnexpectedCommandError for a good frame in a state that is not reading a card.
         */
        class CardDataReceived(val frame: Frame) : Action()
        /**
         * A nonzero status is ignored here.
         */
        class CardholderVerificationReceived(val frame: Frame) : Action()
        /** A frame of data that continues previous when both carry the same command id. */
        class DataFrameReceived(val previous: Frame?, val frame: Frame) : Action()
    }
}

/** The command number in the frame header. */
private val Frame.commandId: Int get() = code

/** The reply status in header byte 3; 0 when the reader reports success. */
private val Frame.status: Int get() = totalLength

/** The whole frame is there and its check byte matches. */
private val Frame.isComplete: Boolean get() = isSigned
