package app.statemachine

import app.platform.Logger2
import app.scheduler.Scheduler
import card.reader.ScreenState
import emv.Frame

// Turns incoming actions and commands into new screen states.
class ActionProcessor(
    private val clock: Scheduler,
    private val dispatcher: Logger2,
    private val state: app.state2.MutableStateFlow<ScreenState>,
    private val effects: EffectHandler,
    private val stateFlow: app.state2.StateFlow<ScreenState>
) : ReaderState {

    /**
     * This extends AssertionError, which is an Error rather than an Exception, so a catch of
     * Exception does not stop it.
     */
    class UnsupportedActionError(state: ScreenState, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * This is also an Error subtype. A command arriving in a state with no rule for it ends
     * processing instead of being silently ignored.
     */
    class UnexpectedCommandError(state: ScreenState, frame: Frame) :
        AssertionError("Command $frame is not expected in state $state")

    private fun applyCommand2(state: ScreenState, frame: Frame): ScreenState {
        /**
         * Both PIN-entrance variants become TransactionAuthRequired with the decoded frame data.
         * The canceled-by-reader variant also passes true, so the later state can tell the two
         * apart.
         */
        return when (state) {
            is ReaderState.BaseState.OnlinePinEntrance -> ReaderState.BaseState.TransactionAuthRequired(
                state.readerId,
                state.attempt,
                state.deadline,
                state.transaction,
                state.context,
                listOf(frame.data)
            )
            is ReaderState.BaseState.OnlinePinEntranceCanceledByReader -> ReaderState.BaseState.TransactionAuthRequired(
                state.readerId,
                state.attempt,
                state.deadline,
                state.transaction,
                state.context,
                listOf(frame.data),
                true
            )
            is ReaderState.BaseState.TransactionValidating,
            is ReaderState.BaseState.TransactionValidated -> state
            else -> throw UnexpectedCommandError(state, frame)
        }
    }

    /**
     * This never throws. Any state other than CardIsRemoved is returned as-is, so a late update is
     * harmless.
     */
    private fun applyTransactionUpdate(state: ScreenState, action: Action.UpdateTransactionAction): ScreenState {
        return when (state) {
            is ReaderState.BaseState.CardIsRemoved -> {
                // The id check keeps an update meant for another transaction from showing a
                // thank-you message for the current one.
                if (state.transaction.id == action.transactionId) {
                    ReaderState.BaseState.ShowingThankYouMessage(
                        state.readerId,
                        state.attempt,
                        state.deadline,
                        state.transaction,
                        state.context,
                        state.retryCount,
                        action.message
                    )
                } else {
                    // A mismatched id leaves the card-removed screen unchanged rather than
                    // failing.
                    state
                }
            }
            else -> state
        }
    }

    // Only a single-byte payload is accepted; anything else disconnects.
    private fun applyByteCommand(state: ScreenState, frame: Frame): ScreenState {
        // The length check runs before the state is looked at, so a malformed frame yields
        // Disconnecting even in states that would otherwise throw UnexpectedCommandError.
        return if (frame.totalLength == 0 && frame.dataLength == 1) {
            // Byte 0 replaces only the pin field. Every other field is copied from the current
            // state unchanged.
            val pin = frame.get(0)
            when (state) {
                is ReaderState.BaseState.PinEntrance -> ReaderState.BaseState.PinEntrance(
                    state.readerId,
                    state.attempt,
                    state.deadline,
                    state.transaction,
                    pin,
                    state.retryCount,
                    state.context
                )
                is ReaderState.BaseState.OnlinePinEntrance -> ReaderState.BaseState.OnlinePinEntrance(
                    state.readerId,
                    state.attempt,
                    state.deadline,
                    state.transaction,
                    pin,
                    state.context
                )
                is ReaderState.BaseState.PinEntranceCanceledByApp -> ReaderState.BaseState.PinEntranceCanceledByApp(
                    state.readerId,
                    state.attempt,
                    state.deadline,
                    state.transaction,
                    pin,
                    state.retryCount,
                    state.context
                )
                is ReaderState.BaseState.OnlinePinEntranceCanceledByApp -> ReaderState.BaseState.OnlinePinEntranceCanceledByApp(
                    state.readerId,
                    state.attempt,
                    state.deadline,
                    state.transaction,
                    pin,
                    state.context
                )
                else -> throw UnexpectedCommandError(state, frame)
            }
        } else {
            // Returned for any state, including ones that accept no byte command at all.
            ReaderState.BaseState.Disconnecting
        }
    }

    /**
     * Idle and update states all collapse into TransactionStarted. Only readerId, attempt and
     * deadline carry over, and any data held by the old state is dropped.
     */
    private fun applyResultAction(state: ScreenState, action: Action.StartTransactionAction): ScreenState {
        return when (state) {
            is ReaderState.BaseState.Ready -> ReaderState.BaseState.TransactionStarted(
                state.readerId,
                state.attempt,
                state.deadline,
                action.transaction
            )
            is ReaderState.BaseState.WaitingForAmount -> ReaderState.BaseState.TransactionStarted(
                state.readerId,
                state.attempt,
                state.deadline,
                action.transaction
            )
            is ReaderState.BaseState.UpdateStarted -> ReaderState.BaseState.TransactionStarted(
                state.readerId,
                state.attempt,
                state.deadline,
                action.transaction
            )
            is ReaderState.BaseState.UpdateFailed -> ReaderState.BaseState.TransactionStarted(
                state.readerId,
                state.attempt,
                state.deadline,
                action.transaction
            )
            is ReaderState.BaseState.UpdateBatch -> ReaderState.BaseState.TransactionStarted(
                state.readerId,
                state.attempt,
                state.deadline,
                action.transaction
            )
            is ReaderState.BaseState.UpdateBatching -> ReaderState.BaseState.UpdateBatching(
                state.readerId,
                state.attempt,
                state.deadline,
                state.transaction,
                action.transaction
            )
            else -> rejectUnsupportedAction(state, action)
        }
    }

    /**
     * Maps one action to exactly one handler and returns the next state. The when has no else
     * branch, so it must cover every action subtype: adding a new subtype without a branch here
     * will not compile.
     */
    fun reduce(state: ScreenState, action: Action): ScreenState = when (action) {
        is Action.ResponseAction -> processCommand(state, action)
        is Action.DisconnectAction -> dispatchCommand(state, action)
        is Action.ConnectAction -> handleConnect(state, action)
        is Action.TransportReadyAction -> handleTransportReady(state, action)
        is Action.CommandTimeoutAction -> resetUnlessSettledAlt(state, action)
        is Action.CommandNotSentAction -> resetUnlessSettled(state, action)
        is Action.TransportDisconnectedAction -> applyPendingResponse(state, action)
        is Action.InvalidTransportAction -> handleInvalidTransport(state, action)
        is Action.IgnoreAction -> ignoreUnlessTerminal(state, action)
        is Action.ConfigurationStartAction -> applyConfigurationStart(state, action)
        is Action.RequestAction -> applyHold(state, action)
        is Action.ConfigurationBatchAction -> applyAuthorize(state, action)
        is Action.FinishConfigurationAction -> handleConfigurationSent(state, action)
        is Action.ConfigurationFailedAction -> applyClose(state, action)
        is Action.ConfigurationDoneAction -> applyReject(state, action)
        is Action.SetNotConfiguredStateAction -> applyAbort(state, action)
        is Action.UpdateRetryAction -> applyRetry(state, action)
        is Action.UpdateDescriptorsDoneAction -> applyCapture(state, action)
        is Action.UpdateDescriptorsFailedAction -> applyFail(state, action)
        is Action.StartTransactionAction -> applyResultAction(state, action)
        is Action.TransactionApprovedAction -> applyTransactionAction(state, action)
        is Action.SubmitAction -> applySubmit(state, action)
        is Action.VoidAction -> applyVoid(state, action)
        is Action.DecisionAction -> applyDecision(state, action)
        is Action.TransactionProgressAction -> applyTransactionProgress(state, action)
        is Action.AcceptAction -> applyAcceptAction(state, action)
        is Action.ConfirmAction -> applyConfirm(state, action)
        is Action.BeginTransactionAction -> beginTransaction(state, action)
        is Action.ChallengeAction -> applyChallenge(state, action)
        is Action.FailInstallmentAction -> applyDecline(state, action)
        is Action.TransactionStartedAction -> applyTransactionStart(state, action)
        is Action.VoidRequestAction -> applyVoidRequest(state, action)
        is Action.ReplaceTransactionAction -> replaceTransaction(state, action)
        is Action.DisplayRequestAction -> applyDisplayRequest(state, action)
        is Action.RequestAuthAction -> applyCardResult(state, action)
        is Action.TransactionResponseAction -> applyTransactionResponse(state, action)
        is Action.TransactionAbortAction -> applyTransactionAbort(state, action)
        is Action.TransactionAuthorizerFailedAction -> applyCancelTransactionAction(state, action)
        is Action.TransactionAuthorizerBatchAction -> applyTransactionResultAction(state, action)
        is Action.TransactionAuthorizerBatchDoneAction -> applyCompleteAction(state, action)
        is Action.FinishAction -> applyFinishAction(state, action)
        is Action.TransactionCompleteAction -> applyTransactionComplete(state, action)
        is Action.PostCommandAction -> applyPostCommand(state, action)
        is Action.AlternateResultAction -> applyAlternateResult(state, action)
        is Action.TransactionConfirmAction -> applyTransactionConfirm(state, action)
        is Action.RetryOrFinishAction -> applyRetryOrFinish(state, action)
        is Action.TransactionRequireSignatureAction -> applyDisplayAction(state, action)
        is Action.ConfirmRequestAction -> applyConfirmAction(state, action)
        is Action.RetryAction -> applyRetryAction(state, action)
        is Action.TransactionFinishAction -> applyTransactionFinish(state, action)
        is Action.AuthorizationAction -> applyAuthorization(state, action)
        is Action.ReplyAckAction -> applyReplyAck(state, action)
        is Action.CompletionAction -> applyCompletion(state, action)
        is Action.UpdateTransactionAction -> applyTransactionUpdate(state, action)
        is Action.RemoveCardAction -> applyDismiss(state, action)
        is Action.ClearAction -> applyClear(state, action)
        is Action.CancelAction -> applyCancel(state, action)
        is Action.ApprovalAction -> applyApproval(state, action)
        is Action.StopTransactionAction -> applyAbortAction(state, action)
        is Action.ProceedAction -> applyProceed(state, action)
        is Action.CorrectionAction -> applyCorrection(state, action)
        is Action.AcknowledgeAction -> applyAcknowledge(state, action)
        is Action.DisputeAction -> applyDispute(state, action)
        is Action.PrepareAction -> applyPrepare(state, action)
        is Action.PendAction -> applyPend(state, action)
        is Action.RefreshAction -> applyRefresh(state, action)
        is Action.FinalizeAction -> applyFinalize(state, action)
        is Action.UpdateRebootTimeoutAction -> applyRebootTimeout(state, action)
        is Action.IncomingResponseAction -> handleResponse(state, action)
    }
}
