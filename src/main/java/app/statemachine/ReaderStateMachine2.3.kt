package app.statemachine

import app.backend.UploadState
import app.bluetooth.Dispatcher
import app.config.getSession
import app.config.withUploadState
import app.payment.Outcome
import app.payment.SignatureEvent
import app.platform.Logger2
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import app.statemachine.ReaderState.BaseState.*
import app.update.UpdateProcess
import card.reader.CardReader
import card.reader.DeviceColor
import card.reader.ScreenState
import emv.Frame
import emv.parseAmount

// Transition functions of the reader state machine: each private function takes the current
// screen state and one action or command and returns the next screen state.
class ReaderStateMachine2(
    private val scheduler: Scheduler,
    private val name: String,
    private val deviceColor: DeviceColor,
    private val dispatcher: Dispatcher,
    private val logger: Logger2,
    private val commandChannel: CommandChannel,
    private val mutableScreenState: MutableStateFlow<ScreenState>,
    private val screenState: StateFlow<ScreenState>,
    private val updateListener: StateListener<ReaderEvent.Update>
) : ReaderState {

    /**
     * This derives from AssertionError, so it is an Error and not an Exception; a catch of
     * Exception will not stop it.
     */
    class UnsupportedActionError(state: ScreenState, action: Action) :
            AssertionError("Action $action is not supported in state $state")

    class UnexpectedCommandError(state: ScreenState, command: Frame) :
            AssertionError("Command $command is not expected in state $state")

    /**
     * Signature collection starts only from TransactionValidated. The amounts and stopperId come
     * from the action, and the remaining fields are copied from the state.
     */
    private fun applyE1Action(state: ScreenState, action: Action.TransactionRequireSignatureAction): ScreenState = when (state) {
        is TransactionValidated -> SignatureCollecting(
            detachedFromReader = state.detachedFromReader,
            appConfig = state.appConfig,
            attachedTransport = state.attachedTransport,
            transaction = state.transaction,
            context = state.context,
            amount = action.amount,
            signatureAmount = action.signatureAmount,
            stopperId = action.stopperId
        )
        else -> rejectAction(state, action)
    }

    /**
     * A command timeout tears the connection down from every state except error states and a
     * running update. Those keep their state so the error or update is not lost.
     */
    private fun applyF2Action(state: ScreenState, action: Action.CommandTimeout): ScreenState =
        when (state) {
            is ScreenState.ErrorState -> state
            is UpdateProcess.Running -> state
            else -> Disconnecting
        }

    /**
     * A signature for another transaction id, or one that arrives in any other state, returns the
     * state unchanged and raises no rejection. The result always starts with backgroundUpdate
     * false.
     */
    private fun applyF1Action(state: ScreenState, action: Action.TransactionSignatureCollectedAction): ScreenState = when (state) {
        is SignatureCollecting -> if (state.transaction.id == action.transactionId) {
            SignatureCollected(
                detachedFromReader = state.detachedFromReader,
                appConfig = state.appConfig,
                attachedTransport = state.attachedTransport,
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
     * A completion is accepted only when the transaction id matches. A mismatched id leaves the
     * state unchanged. Disconnecting, Disconnected and Sleeping also return the state as it is, so
     * a completion that arrives after the link drops is ignored rather than rejected.
     */
    private fun applyG2Action(state: ScreenState, action: Action.CompleteTransactionAction): ScreenState = when (state) {
        is Approved -> if (state.transaction.id == action.transactionId) {
            TransactionCompleted(
                detachedFromReader = state.detachedFromReader,
                appConfig = state.appConfig,
                attachedTransport = state.attachedTransport,
                transaction = state.transaction
            )
        } else {
            state
        }
        is TransactionApproved -> if (state.transaction.id == action.transactionId) {
            TransactionCompleted(
                detachedFromReader = state.detachedFromReader,
                appConfig = state.appConfig,
                attachedTransport = state.attachedTransport,
                transaction = state.transaction
            )
        } else {
            state
        }
        is TransactionCompleting -> if (state.transaction.id == action.transactionId) {
            // From TransactionCompleting, completion is valid only when backgroundUpdate is set.
            // Otherwise this throws directly instead of going through rejectAction.
            if (state.backgroundUpdate) {
                TransactionCompletedDetachedFromReader(
                    detachedFromReader = state.detachedFromReader,
                    appConfig = state.appConfig,
                    attachedTransport = state.attachedTransport,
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

    private fun applyG1Action(state: ScreenState, action: Action.TransactionSignatureFailedAction): ScreenState = when (state) {
        is SignatureEvent -> if (state.transaction.id == action.transactionId) {
            Declined(
                detachedFromReader = state.detachedFromReader,
                appConfig = state.appConfig,
                attachedTransport = state.attachedTransport,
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
     * The transport is taken from the action rather than the state. cardContext is reset to empty
     * for every new batch.
     */
    private fun applyH2Action(state: ScreenState, action: Action.ConfigurationBatch): ScreenState = when (state) {
        is Configuring -> ConfigurationBatch(
            detachedFromReader = state.detachedFromReader,
            appConfig = state.appConfig,
            attachedTransport = action.attachedTransport,
            cardContext = emptyList(),
            progress = action.progress
        )
        is ConfigurationResult -> ConfigurationBatch(state.detachedFromReader, state.appConfig, action.attachedTransport, emptyList(), action.progress)
        else -> state
    }

    /**
     * Only a restart for the same transaction id is handled. With backgroundUpdate set, the
     * transaction is failed in detached form. Otherwise it moves to GratuityProvided with the
     * transaction carried by the action.
     */
    private fun applyH1Action(state: ScreenState, action: Action.TransactionValidationRestartAction): ScreenState = when (state) {
        is TransactionValidating -> if (state.transaction.id == action.transaction.id) {
            if (state.backgroundUpdate) {
                TransactionFailedDetachedFromReader(
                    detachedFromReader = state.detachedFromReader,
                    appConfig = state.appConfig,
                    attachedTransport = state.attachedTransport,
                    transaction = state.transaction,
                    context = state.context,
                    amount = action.amount
                )
            } else {
                GratuityProvided(state.detachedFromReader, state.appConfig, state.attachedTransport, action.transaction)
            }
        } else {
            state
        }
        else -> state
    }

    /**
     * The result keeps only detachedFromReader and appConfig from the batch state;
     * attachedTransport is not carried over.
     */
    private fun applyI2Action(state: ScreenState, action: Action.ConfigurationBatchResult): ScreenState {
        if (state is ConfigurationBatch) {
            return ConfigurationResult(
                detachedFromReader = state.detachedFromReader,
                appConfig = state.appConfig,
                contexts = action.contexts,
                respCode = action.respCode
            )
        }
        return rejectAction(state, action)
    }

    private fun applyI1Action(state: ScreenState, action: Action.UpdateDescriptorsBatchAction): ScreenState {
        if (state is FetchUpdateDescriptors) {
            return FetchUpdateDescriptorsBatch(
                detachedFromReader = state.detachedFromReader,
                attachedTransport = state.attachedTransport,
                version = action.version,
                cardContext = emptyList(),
                progress = action.progress
            )
        }
        return rejectAction(state, action)
    }

    /**
     * The transport for the descriptor fetch comes from the action, not the current state.
     */
    private fun applyJ2Action(state: ScreenState, action: Action.ConfigurationDone): ScreenState = when (state) {
        is ConfigurationStarted -> FetchUpdateDescriptors(
            detachedFromReader = state.detachedFromReader,
            attachedTransport = action.attachedTransport
        )
        is Configuring -> FetchUpdateDescriptors(
            detachedFromReader = state.detachedFromReader,
            attachedTransport = action.attachedTransport
        )
        else -> rejectAction(state, action)
    }

    /**
     * Both fetch stages build the session from the descriptors in the action, so descriptors
     * collected in batches must already be merged into the action.
     */
    private fun applyJ1Action(state: ScreenState, action: Action.UpdateDescriptorsDoneAction): ScreenState = when (state) {
        is FetchUpdateDescriptors -> FetchingBatteryStats(
            detachedFromReader = state.detachedFromReader,
            attachedTransport = state.attachedTransport,
            config = CardReader.Companion.getSession(descriptors = action.descriptors)
        )
        is FetchUpdateDescriptorsBatch -> FetchingBatteryStats(
            detachedFromReader = state.detachedFromReader,
            attachedTransport = state.attachedTransport,
            config = CardReader.Companion.getSession(descriptors = action.descriptors)
        )
        else -> rejectAction(state, action)
    }

    /**
     * Any configuration stage fails the same way. Unlike the descriptor failure, other states
     * return unchanged instead of being rejected.
     */
    private fun applyK2Action(state: ScreenState, action: Action.ConfigurationFailed): ScreenState = when (state) {
        is Configuring -> ConfigurationFailing(
            detachedFromReader = state.detachedFromReader,
            attachedTransport = action.attachedTransport,
            failedContexts = action.failedContexts
        )
        is ConfigurationBatch -> ConfigurationFailing(
            detachedFromReader = state.detachedFromReader,
            attachedTransport = action.attachedTransport,
            failedContexts = action.failedContexts
        )
        is ConfigurationStarted -> ConfigurationFailing(
            detachedFromReader = state.detachedFromReader,
            attachedTransport = action.attachedTransport,
            failedContexts = action.failedContexts
        )
        is ConfigurationResult -> ConfigurationFailing(
            detachedFromReader = state.detachedFromReader,
            attachedTransport = action.attachedTransport,
            failedContexts = action.failedContexts
        )
        else -> state
    }

    /**
     * Both descriptor fetch stages fail into ConfigurationFailing. Any other state goes to
     * rejectAction.
     */
    private fun applyK1Action(state: ScreenState, action: Action.UpdateDescriptorsFailedAction): ScreenState = when (state) {
        is FetchUpdateDescriptors -> ConfigurationFailing(
            detachedFromReader = state.detachedFromReader,
            attachedTransport = action.attachedTransport,
            failedContexts = action.failedContexts
        )
        is FetchUpdateDescriptorsBatch -> ConfigurationFailing(
            detachedFromReader = state.detachedFromReader,
            attachedTransport = action.attachedTransport,
            failedContexts = action.failedContexts
        )
        else -> rejectAction(state, action)
    }

    /**
     * Only ScreenState.FailedState states are examined. Any other state is returned unchanged.
     */
    private fun applyM1Action(state: ScreenState, action: Action.UpdateReconnectAction): ScreenState = when (state) {
        is ScreenState.FailedState -> when (state) {
            is UpdateFailed -> UpdateReconnecting(detachedFromReader = state.detachedFromReader,appConfig = state.appConfig,attachedTransport = state.attachedTransport)
            else -> rejectAction(state, action)
        }
        else -> state
    }

    /**
     * A restart rebuilds UpdateStarted from its own fields only while the upload is Preparing.
     * From UpdateError it returns to UpdateStarted, and the stored error is dropped.
     */
    private fun applyN1Action(state: ScreenState, action: Action.UpdateRestartAction): ScreenState = when (state) {
        is UpdateStarted -> if (state.appConfig.uploadState is UploadState.Preparing) {
            UpdateStarted(
                detachedFromReader = state.detachedFromReader,
                appConfig = state.appConfig,
                attachedTransport = state.attachedTransport
            )
        } else {
            state
        }
        is UpdateError -> UpdateStarted(
            detachedFromReader = state.detachedFromReader,
            appConfig = state.appConfig,
            attachedTransport = state.attachedTransport
        )
        else -> state
    }

    /**
     * The gratuity info starts empty for every new value.
     */
    private fun applyO2Action(state: ScreenState, action: Action.SetGratuityValueAction): ScreenState {
        if (state is GratuityProvided) {
            return HasGratuityValue(
                detachedFromReader = state.detachedFromReader,
                appConfig = state.appConfig,
                attachedTransport = state.attachedTransport,
                transaction = state.transaction,
                amount = action.amount,
                gratuityInfo = emptyList()
            )
        }
        return rejectAction(state, action)
    }

    private fun applyO1Action(state: ScreenState, action: Action.UpdateRunCommandAction): ScreenState = when (state) {
        is ScreenState.FailedState -> when (state) {
            is UpdateBatch -> UpdateBatching(
                detachedFromReader = state.detachedFromReader,
                appConfig = state.appConfig,
                attachedTransport = state.attachedTransport,
                data = action.data
            )
            else -> rejectAction(state, action)
        }
        else -> state
    }

    private fun applyP2Action(state: ScreenState, action: Action.SetHasDescriptorsAction): ScreenState = when (state) {
        is GratuityProvided -> Declined(
            detachedFromReader = state.detachedFromReader,
            appConfig = state.appConfig,
            attachedTransport = state.attachedTransport,
            transaction = state.transaction,
            context = null,
            amount = action.amount
        )
        else -> rejectAction(state, action)
    }

    private fun applyP1Action(state: ScreenState, action: Action.UpdateSetBatchAction): ScreenState = when (state) {
        is ScreenState.FailedState -> when (state) {
            is UpdateStarted -> UpdateBatch(detachedFromReader = state.detachedFromReader,appConfig = state.appConfig,attachedTransport = state.attachedTransport)
            else -> rejectAction(state, action)
        }
        else -> state
    }

    /**
     * A disconnect request is ignored when the state is idle, loading or in error. Every other
     * state moves to Disconnecting.
     */
    private fun applyQ2Action(state: ScreenState, action: Action.Disconnect): ScreenState = when (state) {
        is ScreenState.IdleState -> state
        is ScreenState.LoadingState -> state
        is ScreenState.ErrorState -> state
        else -> Disconnecting
    }

    private fun applyQ1Action(state: ScreenState, action: Action.UpdateSetFailedAction): ScreenState = when (state) {
        is ScreenState.FailedState -> when (state) {
            is UpdateStarted -> UpdateError(
                detachedFromReader = state.detachedFromReader,
                appConfig = state.appConfig,
                attachedTransport = state.attachedTransport,
                error = action.error
            )
            is UpdateProcess -> state
            else -> rejectAction(state, action)
        }
        else -> state
    }

    /**
     * Branches are tested top to bottom, so a state that passes several of these checks takes the
     * first matching branch. Transaction states keep their data and carry on with the reader
     * detached. Any state not listed becomes Disconnected.
     */
    private fun applyR3Action(state: ScreenState, action: Action.DisconnectTransport): ScreenState = when {
        state is UpdateProcess.Running -> UpdateFailed(state.detachedFromReader, state.appConfig, state.attachedTransport)
        state is AttachedToTransport -> Connecting
        state is FallingInSleep -> DeepSleep
        state is TransactionValidating -> TransactionValidating(state.detachedFromReader, state.appConfig, state.attachedTransport, state.transaction, state.context, state.amount, true)
        state is TransactionValidated -> TransactionValidated(state.detachedFromReader, state.appConfig, state.attachedTransport, state.transaction, state.context, state.amount, true)
        // The collected signature and amounts are kept, and backgroundUpdate is set to true.
        state is SignatureCollected -> SignatureCollected(
            detachedFromReader = state.detachedFromReader,
            appConfig = state.appConfig,
            attachedTransport = state.attachedTransport,
            transaction = state.transaction,
            context = state.context,
            amount = state.amount,
            signatureAmount = state.signatureAmount,
            signature = state.signature,
            backgroundUpdate = true
        )
        // A transport loss during completion goes straight to the detached completed state and
        // keeps the collected signature.
        state is TransactionCompleting -> TransactionCompletedDetachedFromReader(
            detachedFromReader = state.detachedFromReader,
            appConfig = state.appConfig,
            attachedTransport = state.attachedTransport,
            transaction = state.transaction,
            context = state.context,
            signature = state.signature
        )
        else -> Disconnected
    }

    /**
     * The upload moves to InProgress only from Preparing, and progress starts empty. In any other
     * upload state the action returns the state unchanged.
     */
    private fun applyR1Action(state: ScreenState, action: Action.UpdateSetInProgressAction): ScreenState {
        return when (state) {
            is ScreenState.FailedState -> when (state) {
                is UpdateStarted -> {
                    val uploadState = state.appConfig.uploadState
                    if (uploadState is UploadState.Preparing) {
                        val newUploadState = UploadState.InProgress(
                            progress = emptyList(),
                            currentTransactionNumber = action.currentTransactionNumber,
                            currentTransactionProgress = action.currentTransactionProgress
                        )
                        UpdateStarted(
                            detachedFromReader = state.detachedFromReader,
                            appConfig = state.appConfig.withUploadState(uploadState = newUploadState),
                            attachedTransport = state.attachedTransport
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
     * Returns false for the connection and sleep lifecycle states and true for every other state.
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
     * A matching transaction id in TransactionStarted or Failed declines with no context. Any
     * other state or id goes to rejectAction.
     */
    private fun applyS2Action(state: ScreenState, action: Action.SetTransactionValidatedAction): ScreenState {
        if (state is TransactionStarted && state.transaction.id == action.transactionId) {
            return Declined(
                detachedFromReader = state.detachedFromReader,
                appConfig = state.appConfig,
                attachedTransport = state.attachedTransport,
                transaction = state.transaction,
                context = null,
                amount = action.amount
            )
        }
        return if (state is Failed && state.transaction.id == action.transactionId) {
            Declined(state.detachedFromReader, state.appConfig, state.attachedTransport, state.transaction, null, action.amount)
        } else {
            rejectAction(state, action)
        }
    }

    private fun applyS1Action(state: ScreenState, action: Action.UpdateSetRebootingAction): ScreenState = when (state) {
        is ScreenState.FailedState -> when (state) {
            is UpdateBatch -> UpdateApplying(
                detachedFromReader = state.detachedFromReader,
                appConfig = state.appConfig,
                attachedTransport = state.attachedTransport,
                signature = action.signature
            )
            else -> rejectAction(state, action)
        }
        else -> state
    }

    /**
     * Either state declines only on a matching transaction id, with no context. Anything else goes
     * to rejectAction.
     */
    private fun applyT2Action(state: ScreenState, action: Action.FailInstallmentAction): ScreenState {
        return if (state is GratuityOption && state.transaction.id == action.transactionId) {
            Declined(state.detachedFromReader, state.appConfig, state.attachedTransport, state.transaction, null, action.amount)
        } else if (state is WaitingForInstallment && state.transaction.id == action.transactionId) {
            Declined(state.detachedFromReader, state.appConfig, state.attachedTransport, state.transaction, null, action.amount)
        } else {
            rejectAction(state, action)
        }
    }

    /**
     * Only WaitingForGratuity and CommandNotSent react to a command result. Every other state
     * ignores the frame.
     */
    private fun applyCommandResult(state: ScreenState, frame: Frame): ScreenState {
        return when (state) {
            is WaitingForGratuity -> {
                // The frame amount is parsed only when status is 0. Any other status stores 0 and
                // the frame payload is never read.
                val gratuityAmount = if (frame.status == 0) frame.parseAmount() else 0L
                Failed(
                    detachedFromReader = state.detachedFromReader,
                    appConfig = state.appConfig,
                    attachedTransport = state.attachedTransport,
                    transaction = state.transaction,
                    context = state.selectionContext,
                    amount = state.amount,
                    gratuityAmount = state.gratuityAmount,
                    gratuityCode = gratuityAmount,
                    gratuityStatus = when (frame.status) {
                        0 -> Outcome.Ok
                        9 -> Outcome.Timeout
                        18 -> Outcome.Canceled
                        else -> Outcome.GeneralError
                    }
                )
            }

            is CommandNotSent -> Declined(
                detachedFromReader = state.detachedFromReader,
                appConfig = state.appConfig,
                attachedTransport = state.attachedTransport,
                transaction = state.transaction,
                context = null,
                amount = state.amount
            )
            else -> state
        }
    }

    private fun applyU1Action(state: ScreenState, action: Action.WaitForInstallmentAction): ScreenState = when {
        state is GratuityOption && state.transaction.id == action.transactionId -> UpdateRebooting(
            detachedFromReader = state.detachedFromReader,
            appConfig = state.appConfig,
            attachedTransport = state.attachedTransport,
            transaction = state.transaction,
            amount = action.amount,
            installmentAmounts = action.installmentAmounts,
            null
        )
        else -> rejectAction(state, action)
    }
}
