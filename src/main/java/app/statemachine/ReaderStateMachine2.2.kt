package app.statemachine

import app.payment.CardInsertedEvent
import app.payment.ReadResult
import app.payment.Setting
import app.payment.TransactionEvent2
import app.backend.UploadState
import app.update.UpdateResult
import app.contract.Action
import card.reader.StateMachine
import card.reader.ScreenState
import card.reader.DeviceColor
import app.platform.Logger2
import emv.Frame
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener

/**
 * Each reducer shown here reads only its arguments and returns the next ScreenState. A state,
 * action or frame it does not handle either comes back unchanged or goes to reject, and which of
 * the two happens differs from one reducer to the next.
 */
class ReaderStateMachine2(
    private val sessionId: String,
    private val philosophyConfig: DeviceColor,
    private val effects: Store,
    private val logger: Logger2,
    private val context: EffectHandler,
    private val stateHolder: MutableStateFlow<ScreenState>,
    private val state: StateFlow<ScreenState>,
    private val commandQueue: StateListener<Store.Event>
) : StateMachine {

    /**
     * The message names both the current state and the action, so a failure report shows which
     * pair was refused.
     */
    class UnsupportedActionError(state: ScreenState, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    class UnexpectedCommandError(state: ScreenState, frame: Frame) :
        AssertionError("Command $frame is not expected in state $state")

    private fun reduceTransactionMatch(
        state: ScreenState,
        action: Action.ShowRemoveCardMessageAction
    ): ScreenState {
        /**
         * Only a card-inserted state can move to the remove-card prompt. A prompt whose
         * transactionId differs from the current transaction is ignored, not rejected.
         */
        return if (state is CardInsertedEvent) {
            if (state.transaction.id == action.prompt.transactionId) {
                ReaderState.BaseState.ShowingRemoveCardMessage(
                    state.device,
                    state.reader,
                    state.configuration,
                    state.transaction,
                    state.card,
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

    private fun reduceUseAnotherCard(state: ScreenState, frame: Frame): ScreenState =
        when {
            // This check runs before the state checks. A frame with any payload (totalLength other
            // than zero) leaves every state unchanged, including TransactionInitialized.
            frame.totalLength != 0 -> state
            // Only TransactionInitialized moves to UseAnotherCard. Unlike reduceInsertCard, a
            // state already showing a reader message is left as it is.
            state is ReaderState.BaseState.TransactionInitialized -> ReaderState.BaseState.TransactionMessageFromReader(
                state.device,
                state.reader,
                state.configuration,
                state.transaction,
                CardInteractionStep.UseAnotherCard,
                state.frame,
                state.context
            )
            else -> state
        }

    private fun reduceStatusMismatch(
        state: ScreenState,
        action: Action.ShowThankYouMessageAction
    ): ScreenState =
        when {
            // Both the state type and the transaction id must match. Any other combination returns
            // the state unchanged instead of going to reject.
            state is ReaderState.BaseState.CardIsRemoved && state.transaction.id == action.transactionId -> ReaderState.BaseState.ShowingThankYouMessage(
                state.device,
                state.reader,
                state.configuration,
                state.transaction,
                state.card,
                state.status,
                action.message
            )
            else -> state
        }

    private fun reduceInsertCard(state: ScreenState, frame: Frame) =
        when {
            // Only an empty frame (totalLength == 0) changes the step; a frame carrying data is
            // ignored here.
            frame.totalLength != 0 -> state
            state is ReaderState.BaseState.TransactionInitialized ->
                ReaderState.BaseState.TransactionMessageFromReader(
                    state.device,
                    state.reader,
                    state.configuration,
                    state.transaction,
                    CardInteractionStep.InsertCard,
                    state.frame,
                    state.context
                )
            // A state already showing a reader message is rebuilt with the step forced to
            // InsertCard, keeping its frame and context.
            state is ReaderState.BaseState.TransactionMessageFromReader -> ReaderState.BaseState.TransactionMessageFromReader(
                state.device,
                state.reader,
                state.configuration,
                state.transaction,
                CardInteractionStep.InsertCard,
                state.frame,
                state.context
            )
            else -> state
        }

    /**
     * Ready, WaitingForAmount and the update states all start the transaction. Fields specific to
     * the update states are not carried into TransactionStarted.
     */
    private fun reduceCompleteStage(
        state: ScreenState,
        action: Action.StartTransactionAction
    ) =
        when {
            state is ReaderState.BaseState.Ready -> ReaderState.BaseState.TransactionStarted(
                state.device,
                state.reader,
                state.configuration,
                action.transaction
            )
            state is ReaderState.BaseState.WaitingForAmount -> ReaderState.BaseState.TransactionStarted(
                state.device,
                state.reader,
                state.configuration,
                action.transaction
            )
            state is ReaderState.BaseState.UpdateStarted -> ReaderState.BaseState.TransactionStarted(
                state.device,
                state.reader,
                state.configuration,
                action.transaction
            )
            state is ReaderState.BaseState.UpdateFailed -> ReaderState.BaseState.TransactionStarted(
                state.device,
                state.reader,
                state.configuration,
                action.transaction
            )
            state is ReaderState.BaseState.UpdateBatch -> ReaderState.BaseState.TransactionStarted(
                state.device,
                state.reader,
                state.configuration,
                action.transaction
            )
            // While a batch is running, the start is not applied yet. The transaction is stored
            // next to frameResult, and reduceStatusUpdate moves to TransactionStarted once the
            // batch step completes.
            state is ReaderState.BaseState.UpdateBatching -> ReaderState.BaseState.UpdateBatching(
                state.device,
                state.reader,
                state.configuration,
                state.frameResult,
                action.transaction
            )
            else -> reject(state, action)
        }

    /**
     * The state moves only when a previous frame exists and its classByte matches frame1.
     * Otherwise the batching state stays as it is.
     */
    private fun reduceStatusUpdate(state: ReaderState.BaseState.UpdateBatching, frame: Frame?, frame1: Frame): ScreenState {
        return when {
            frame != null && frame.classByte == frame1.classByte -> {
                val st = state.reader.status
                if (st is UploadState.InProgress) {
                    // Progress grows by frame1.data, and the reader is copied with the new status,
                    // leaving the rest of the state unchanged.
                    val update = st.copy(progress = st.progress + frame1.data)
                    val reader = state.reader.copyDevice(state = update)
                    // A transaction stored by reduceCompleteStage during batching is started here.
                    // Without one, the state returns to UpdateBatch.
                    if (state.transaction != null) {
                        ReaderState.BaseState.TransactionStarted(state.device, reader, state.configuration, state.transaction)
                    } else {
                        ReaderState.BaseState.UpdateBatch(state.device, reader, state.configuration)
                    }
                } else {
                    // A matching frame is only valid while the upload is InProgress. Any other
                    // status is treated as a broken invariant, not ignored.
                    throw AssertionError("Not expected update status [$st] for current state [$state]")
                }
            }
            else -> state
        }
    }

    private fun reduceFallback(state: ScreenState, action: Action.DisconnectAction) =
        when {
            // The target state takes the configuration before the reader.
            state is ReaderState.BaseState.Connected -> ReaderState.BaseState.DisconnectRequested(
                state.device,
                state.configuration,
                state.reader
            )
            else -> reject(state, action)
        }

    /**
     * Approval is accepted only from TransactionValidated or SignatureCollected. In those states a
     * different transaction id is ignored, but any other state goes to reject.
     */
    private fun reduceDeclineTransaction(
        state: ScreenState,
        action: Action.TransactionApprovedAction
    ): ScreenState =
        when {
            state is ReaderState.BaseState.TransactionValidated ->
                if (state.transaction.id == action.transactionId) {
                    ReaderState.BaseState.Approved(
                        state.device,
                        state.reader,
                        state.configuration,
                        state.transaction,
                        state.card,
                        action.result,
                        state.frame
                    )
                } else {
                    state
                }
            state is ReaderState.BaseState.SignatureCollected ->
                if (state.transaction.id == action.transactionId) {
                    ReaderState.BaseState.Approved(
                        state.device,
                        state.reader,
                        state.configuration,
                        state.transaction,
                        state.card,
                        action.result,
                        state.frame
                    )
                } else {
                    state
                }
            else -> reject(state, action)
        }

    /**
     * Paused and failed-update states are kept. A canceling transaction sleeps with action.data,
     * and every other state goes to FallingInSleep instead of being rejected.
     */
    private fun reduceFinish(state: ScreenState, action: Action.AwaitingRx) =
        when {
            (state is ScreenState.PausedState || state is UpdateResult.Failed) -> state
            state is ReaderState.BaseState.TransactionCanceling -> ReaderState.BaseState.Sleeping(action.data)
            else -> ReaderState.BaseState.FallingInSleep
        }

    private fun reduceAuthorizationResult(
        state: ScreenState,
        action: Action.TransactionAuthorizerBatchAction
    ): ScreenState =
        when {
            // A canceled authorization goes back to validation with only the card's own
            // application as candidate. A required one starts a batch with both lists empty. Any
            // other state, or a different transaction id, is left unchanged.
            state is ReaderState.BaseState.TransactionAuthCanceled && state.transaction.id == action.transactionId ->
                ReaderState.BaseState.TransactionValidating(
                    state.device,
                    state.reader,
                    state.configuration,
                    state.transaction,
                    action.descriptors,
                    listOf(state.card.application),
                    false
                )
            state is ReaderState.BaseState.TransactionAuthRequired && state.transaction.id == action.transactionId ->
                ReaderState.BaseState.TransactionAuthBatch(
                    state.device,
                    state.reader,
                    state.configuration,
                    state.transaction,
                    action.descriptors,
                    action.authRequest,
                    listOf(),
                    listOf()
                )
            else -> state
        }

    private fun reduceSettle(state: ScreenState, action: Action.CancelGratuityAction): ScreenState =
        when {
            // Only CancelGratuityRequested for the same transaction is accepted; anything else
            // goes to reject.
            state is ReaderState.BaseState.CancelGratuityRequested && state.transaction.id == action.transactionId -> {
                val cardsetting = state.transaction.settings
                // With gratuity enabled the transaction is declined without card data (null).
                // Otherwise the state moves to CancelingGratuity, keeping the gratuity values and
                // recording the error.
                if (cardsetting is Setting.Gratuity && cardsetting.enabled) {
                    ReaderState.BaseState.Declined(
                        state.device,
                        state.reader,
                        state.configuration,
                        state.transaction,
                        null,
                        error = action.error
                    )
                } else {
                    ReaderState.BaseState.CancelingGratuity(
                        state.device,
                        state.reader,
                        state.configuration,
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

    private fun reduceBeginVerification(
        state: ScreenState,
        action: Action.TransactionAuthorizerBatchDoneAction
    ): ScreenState =
        when {
            // Both batch states finish the same way, carrying the card forward.
            state is ReaderState.BaseState.TransactionAuthBatch -> ReaderState.BaseState.TransactionAuthBatchDone(
                state.device,
                state.reader,
                state.configuration,
                state.transaction,
                state.card
            )
            state is ReaderState.BaseState.TransactionAuthBatchStandby -> ReaderState.BaseState.TransactionAuthBatchDone(
                state.device,
                state.reader,
                state.configuration,
                state.transaction,
                state.card
            )
            // These states are returned as they are, so a repeated done action after
            // TransactionAuthBatchDone does not go to reject.
            state is ReaderState.BaseState.OnlinePinEntrance || state is ReaderState.BaseState.TransactionAuthBatchDone -> state
            else -> reject(state, action)
        }

    private fun reduceContinue(state: ScreenState, action: Action.TransactionAuthorizerFailedAction) =
        when {
            // Only states implementing TransactionEvent2 for the same transaction id react.
            // Subtypes not listed below, and other transactions, are returned unchanged.
            state is TransactionEvent2 && state.transaction.id == action.transactionId ->
                when (state) {
                    is ReaderState.BaseState.TransactionStarted ->
                        ReaderState.BaseState.Declined(
                            state.device,
                            state.reader,
                            state.configuration,
                            state.transaction,
                            null,
                            error = action.error,
                            canRestart = true
                        )
                    is ReaderState.BaseState.PinEntrance ->
                        ReaderState.BaseState.PinEntrance(
                            state.device,
                            state.reader,
                            state.configuration,
                            state.transaction,
                            state.installments,
                            state.context,
                            action.error
                        )
                    is ReaderState.BaseState.TransactionInitializing ->
                        ReaderState.BaseState.Declined(
                            state.device,
                            state.reader,
                            state.configuration,
                            state.transaction,
                            null,
                            error = action.error
                        )
                    is ReaderState.BaseState.CardReading ->
                        ReaderState.BaseState.CardReadFailed(
                            state.device,
                            state.reader,
                            state.configuration,
                            state.transaction,
                            action.error
                        )
                    is ReaderState.BaseState.WaitingForCard ->
                        ReaderState.BaseState.Declined(
                            state.device,
                            state.reader,
                            state.configuration,
                            state.transaction,
                            null,
                            error = action.error,
                            canRestart = true
                        )
                    is ReaderState.BaseState.WaitingForGratuity ->
                        ReaderState.BaseState.CancelGratuityRequested(
                            state.device,
                            state.reader,
                            state.configuration,
                            state.transaction,
                            state.gratuity,
                            state.percent,
                            state.enabled,
                            action.error
                        )
                    is ReaderState.BaseState.ShowingGratuityErrorMessage ->
                        ReaderState.BaseState.ShowingGratuityErrorMessage(
                            state.device,
                            state.reader,
                            state.configuration,
                            state.transaction,
                            state.gratuity,
                            state.percent,
                            state.enabled,
                            state.card,
                            state.context,
                            action.error
                        )
                    is ReaderState.BaseState.WaitingForInstallment ->
                        ReaderState.BaseState.Declined(
                            state.device,
                            state.reader,
                            state.configuration,
                            state.transaction,
                            null,
                            error = action.error,
                            canRestart = true
                        )
                    is ReaderState.BaseState.ProcessingCommand ->
                        ReaderState.BaseState.ProcessingCommand(
                            state.device,
                            state.reader,
                            state.configuration,
                            state.transaction,
                            state.frame,
                            state.context,
                            state.lastFrame,
                            action.error
                        )
                    is ReaderState.BaseState.AwaitingCommandResponse ->
                        ReaderState.BaseState.AwaitingCommandResponse(
                            state.device,
                            state.reader,
                            state.configuration,
                            state.transaction,
                            state.frame,
                            state.context,
                            state.lastFrame,
                            action.error
                        )
                    is ReaderState.BaseState.TransactionInitialized ->
                        ReaderState.BaseState.TransactionError(
                            state.device,
                            state.reader,
                            state.configuration,
                            state.transaction,
                            action.error,
                            false
                        )
                    is ReaderState.BaseState.TransactionMessageFromReader ->
                        ReaderState.BaseState.TransactionError(
                            state.device,
                            state.reader,
                            state.configuration,
                            state.transaction,
                            action.error,
                            false
                        )
                    is ReaderState.BaseState.PinRetry ->
                        ReaderState.BaseState.PinRetryFailed(
                            state.device,
                            state.reader,
                            state.configuration,
                            state.transaction,
                            state.attempts,
                            state.frame,
                            state.context
                        )
                    is ReaderState.BaseState.OnlinePinEntrance ->
                        ReaderState.BaseState.OnlinePinFailed(
                            state.device,
                            state.reader,
                            state.configuration,
                            state.transaction,
                            state.attempts,
                            state.card
                        )
                    is ReaderState.BaseState.PinVerification ->
                        ReaderState.BaseState.PinVerificationFailed(
                            state.device,
                            state.reader,
                            state.configuration,
                            state.transaction,
                            state.card,
                            state.verification,
                            state.status
                        )
                    else ->
                        state
                }
            else ->
                state
        }

    private fun reduceCancel(
        state: ScreenState,
        action: Action.CancelTransactionAction
    ): ScreenState =
        when {
            // Only a ReadResult state for the same transaction reacts. A cancel during
            // authorization declines when declineOnCancel is set or the authorization was already
            // canceled. Every other case ends in TransactionError with true and no extra detail.
            state is ReadResult && state.transaction.id == action.transactionId ->
                when {
                    (state is ReaderState.BaseState.TransactionAuthRequired && state.declineOnCancel) || state is ReaderState.BaseState.TransactionAuthCanceled ->
                        ReaderState.BaseState.Declined(
                            state.device,
                            state.reader,
                            state.configuration,
                            state.transaction,
                            state.card,
                            action.error
                        )
                    else -> ReaderState.BaseState.TransactionError(
                        state.device,
                        state.reader,
                        state.configuration,
                        state.transaction,
                        action.error,
                        true,
                        null
                    )
                }
            else -> state
        }

    /**
     * Signature collection keeps the batch's own option and data, and adds the option carried by
     * the action.
     */
    private fun reduceRequestSignature(
        state: ScreenState,
        action: Action.TransactionAuthorizerRunCommandAction
    ) =
        when {
            // TransactionAuthBatch and TransactionAuthBatchStandby lead to the same
            // SignatureCollecting state; any other state goes to reject.
            state is ReaderState.BaseState.TransactionAuthBatch -> ReaderState.BaseState.SignatureCollecting(
                state.device,
                state.reader,
                state.configuration,
                state.transaction,
                state.card,
                state.frame,
                state.option,
                state.data,
                action.option
            )
            state is ReaderState.BaseState.TransactionAuthBatchStandby -> ReaderState.BaseState.SignatureCollecting(
                state.device,
                state.reader,
                state.configuration,
                state.transaction,
                state.card,
                state.frame,
                state.option,
                state.data,
                action.option
            )
            else -> reject(state, action)
        }

    private fun reduceIdle(state: ScreenState, action: Action.CommandNotSent): ScreenState =
        when {
            // Error and failed-update states are kept. Every other state goes to Disconnecting,
            // with no reject path.
            state is ScreenState.ErrorState || state is UpdateResult.Failed -> state
            else -> ReaderState.BaseState.Disconnecting
        }

}
