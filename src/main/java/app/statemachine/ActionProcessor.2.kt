package app.statemachine

import app.backend.UploadState
import deviceinfo.copyDeviceInfo
import deviceinfo.createDeviceInfo
import emv.Frame
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import payment.TransactionState
import platform.Logger
import result.Outcome
import app.scheduler.Scheduler
import screen.DeviceDefaults
import card.reader.ScreenState
import card.reader.StateMachine.BaseState

// Reducers that turn the current screen state and one incoming action into the next screen state.
class ActionProcessor(
    private val deviceName: String,
    private val clock: Scheduler,
    private val initialState: ProcessorState,
    private val dispatcher: Logger,
    private val state: MutableStateFlow<ScreenState>,
    private val effects: EffectHandler,
    private val stateFlow: StateFlow<ScreenState>,
    private val events: StateListener<ProcessorState.Effect>,
) : StateMachine {

    /**
     * This extends AssertionError, so it is an Error rather than an Exception. A catch (e:
     * Exception) around a reducer will not catch it.
     */
    class UnsupportedActionError(current: ScreenState, action: Action) : AssertionError("Action $action is not supported in state $current")
    class UnexpectedCommandError(current: ScreenState, command: Frame) : AssertionError("Command $command is not expected in state $current")

    // Only acts when the action targets the transaction of the current state.
    private fun handleCancelTransaction(current: ScreenState, action: Action.CancelTransactionAction): ScreenState = when (current) {
        is TransactionState -> when {
            // A cancel aimed at another transaction leaves the state unchanged and raises nothing.
            // Confirm and installment failure send the same mismatch to unsupportedAction instead.
            current.transaction.id != action.transactionId -> current
            // The trailing true is passed only from TransactionStarted, GratuityErrorMessageShown
            // and HasFinalAmount. The HasDescriptors branch leaves that argument out.
            current is BaseState.TransactionStarted -> BaseState.TransactionInitialized(current.device, current.deviceInfo, current.parameters, current.transaction, null, action.value, true)
            // Waiting for installment, initializing and gratuity-error states keep their own type.
            // Only action.value is replaced, so the flow resumes where it was.
            current is BaseState.WaitingForInstallment -> BaseState.WaitingForInstallment(current.device, current.deviceInfo, current.parameters, current.transaction, current.options, current.selection, action.value)
            current is BaseState.HasDescriptors -> BaseState.TransactionInitialized(current.device, current.deviceInfo, current.parameters, current.transaction, null, action.value)
            // A cancel during gratuity entry only requests the cancel. It does not return to
            // TransactionInitialized here.
            current is BaseState.WaitingForGratuity -> BaseState.CancelGratuityRequested(current.device, current.deviceInfo, current.parameters, current.transaction, current.amount, current.choices, current.defaults, action.value)
            current is BaseState.ShowingGratuityErrorMessage -> BaseState.ShowingGratuityErrorMessage(current.device, current.deviceInfo, current.parameters, current.transaction, current.amount, current.choices, current.defaults, current.message, current.selection, action.value)
            current is BaseState.GratuityErrorMessageShown -> BaseState.TransactionInitialized(current.device, current.deviceInfo, current.parameters, current.transaction, null, action.value, true)
            // A cancel after a decline starts a descriptor fetch that keeps the declined
            // transaction.
            current is BaseState.Declined -> BaseState.FetchDescriptorsBatchWithTransaction(current.device, current.deviceInfo, current.parameters, current.transaction, action.value)
            current is BaseState.HasFinalAmount -> BaseState.TransactionInitialized(current.device, current.deviceInfo, current.parameters, current.transaction, null, action.value, true)
            current is BaseState.TransactionInitializing -> BaseState.TransactionInitializing(
                current.device,
                current.deviceInfo,
                current.parameters,
                current.transaction,
                current.request,
                current.context,
                current.attempts,
                action.value
            )
            current is BaseState.TransactionInitializingWithReader -> BaseState.TransactionInitializingWithReader(current.device, current.deviceInfo, current.parameters, current.transaction, current.request, current.context, current.attempts, action.value)
            // Both reader-wait states map to the same reader-message state with false.
            current is BaseState.AwaitingReaderMessage -> BaseState.TransactionMessageFromReader(current.device, current.deviceInfo, current.parameters, current.transaction, action.value, false)
            current is BaseState.ReaderMessagePending -> BaseState.TransactionMessageFromReader(current.device, current.deviceInfo, current.parameters, current.transaction, action.value, false)
            // PIN and signature cancellations do not carry action.value. They keep the entry,
            // request or summary data that was already collected.
            current is BaseState.PinEntrance -> BaseState.PinEntranceCanceledByApp(current.device, current.deviceInfo, current.parameters, current.transaction, current.entry, current.request, current.context)
            current is BaseState.OnlinePinEntrance -> BaseState.OnlinePinEntranceCanceledByApp(current.device, current.deviceInfo, current.parameters, current.transaction, current.entry, current.details)
            current is BaseState.SignatureCollecting -> BaseState.SignatureCanceled(current.device, current.deviceInfo, current.parameters, current.transaction, current.details, current.entries, current.summary)
            else -> current
        }
        else -> current
    }

    private fun handleTransactionConfirm(current: ScreenState, action: Action.TransactionConfirm): ScreenState = when (current) {
        is BaseState.TransactionProcessing -> when {
            current.transaction.id != action.transaction.id -> current
            // The completed flag picks success or failure. The failure branch carries
            // action.transaction, which has the same id as current.transaction per the check
            // above.
            current.completed -> BaseState.TransactionCompletedDetachedFromReader(current.device, current.deviceInfo, current.parameters, current.transaction, current.details, action.value)
            else ->  BaseState.TransactionFailedDetachedFromReader(current.device, current.deviceInfo, current.parameters, action.transaction)
        }
        else -> current
    }

    /**
     * Error and result states absorb this action. Any other state collapses to CommandNotSent,
     * dropping the device, deviceInfo and transaction.
     */
    private fun handleCommandNotSent(current: ScreenState, action: Action.CommandNotSentAction): ScreenState = when (current) {
        is ScreenState.ErrorState -> current
        is Outcome.ResultState -> current
        else -> BaseState.CommandNotSent
    }

    /**
     * Unlike most handlers, this one has no pass-through branch. Any state not listed becomes
     * ShowingThankYouMessageWithoutCard, and Connecting becomes Disconnected, so a pending
     * response always moves the machine.
     */
    private fun handlePendingResponse(current: ScreenState, action: Action.PendingResponse): ScreenState = when (current) {
        is Outcome.ResultState -> BaseState.TransactionValidating(current.device, current.deviceInfo, current.parameters)
        is BaseState.Connecting -> BaseState.Disconnected
        is BaseState.TransactionProcessing -> BaseState.TransactionProcessing(current.device, current.deviceInfo, current.parameters, current.transaction, current.details, current.status, true)
        is BaseState.TransactionValidated -> BaseState.TransactionValidated(current.device, current.deviceInfo, current.parameters, current.transaction, current.details, current.summary, true)
        is BaseState.SignatureCollected -> BaseState.SignatureCollected(current.device, current.deviceInfo, current.parameters, current.transaction, current.details, current.entries, current.summary, current.signature, true)
        is BaseState.TransactionCanceling -> BaseState.TransactionCanceled(current.device, current.deviceInfo, current.parameters, current.transaction, current.details, current.summary)
        else -> BaseState.ShowingThankYouMessageWithoutCard
    }

    /**
     * This has the same mapping as handleCommandNotSent.
     */
    private fun handleCancel(current: ScreenState, action: Action.CancelAction): ScreenState = when (current) {
        is ScreenState.ErrorState -> current
        is Outcome.ResultState -> current
        else -> BaseState.CommandNotSent
    }

    /**
     * CommandNotSent and ShowingThankYouMessageWithoutCard are the catch-all targets of the
     * cancel, ignore, not-sent and pending handlers. They are left as they are here, so a late
     * completion is harmless once one of them is reached.
     */
    private fun handleCompleteTransaction(current: ScreenState, action: Action.CompleteTransactionAction): ScreenState = when (current) {
        is BaseState.ShowingThankYouMessage -> when {
            current.transaction.id != action.transactionId -> current
            else -> BaseState.TransactionApproved(current.device, current.deviceInfo, current.parameters, current.transaction)
        }
        is BaseState.Approved -> when {
            current.transaction.id != action.transactionId -> current
            else -> BaseState.TransactionApproved(current.device, current.deviceInfo, current.parameters, current.transaction)
        }
        is BaseState.TransactionCanceling -> when {
            current.transaction.id != action.transactionId -> current
            // A canceling transaction can finish only once its completed flag is set. Before that,
            // completion throws UnsupportedActionError directly.
            current.completed -> BaseState.TransactionCanceled(current.device, current.deviceInfo, current.parameters, current.transaction, current.details, current.summary)
            else -> throw UnsupportedActionError(current, action)
        }
        is BaseState.CommandNotSent -> current
        is BaseState.ShowingThankYouMessageWithoutCard -> current
        else -> unsupportedAction(current, action)
    }

    /**
     * The retry restarts the batch with an empty list, and the current deviceInfo is not carried
     * into FetchDescriptorsBatch.
     */
    private fun handleRetry(current: ScreenState, action: Action.RetryAction): ScreenState = when (current) {
        is BaseState.TransactionCompleted -> BaseState.FetchDescriptorsBatch(current.device, current.parameters, action.value, emptyList(), action.extra)
        else -> unsupportedAction(current, action)
    }

    /**
     * Holding from either configuration stage starts a new batch with an empty list. Other states
     * ignore the hold.
     */
    private fun handleHold(current: ScreenState, action: Action.HoldAction): ScreenState = when (current) {
        is BaseState.ConfigurationStarted -> BaseState.ConfigurationBatch(current.device, current.configuration, action.value, emptyList(), action.extra)
        is BaseState.ConfigurationResult -> BaseState.ConfigurationBatch(current.device, current.configuration, action.value, emptyList(), action.extra)
        else -> current
    }

    /**
     * The earlier deviceInfo is discarded. A fresh default one is built in which only the
     * signature comes from the action.
     */
    private fun handleCapture(current: ScreenState, action: Action.CaptureAction): ScreenState = when (current) {
        is BaseState.TransactionCompleted -> BaseState.DeviceInfoUpdated(
            current.device,
            current.parameters,
            DeviceDefaults.createDeviceInfo(signature = action.value)
        )
        is BaseState.FetchDescriptorsBatch -> BaseState.DeviceInfoUpdated(
            current.device,
            current.parameters,
            DeviceDefaults.createDeviceInfo(signature = action.value)
        )
        else -> unsupportedAction(current, action)
    }

    private fun handleAuthorize(current: ScreenState, action: Action.AuthorizeAction): ScreenState = when (current) {
        is BaseState.ConfigurationBatch -> BaseState.ConfigurationResult(current.device, current.configuration, action.extra, action.value)
        else -> unsupportedAction(current, action)
    }

    private fun handleFail(current: ScreenState, action: Action.FailAction): ScreenState = when (current) {
        is BaseState.TransactionCompleted -> BaseState.ConfigurationFailing(current.device, action.value, action.extra)
        is BaseState.FetchDescriptorsBatch -> BaseState.ConfigurationFailing(current.device, action.value, action.extra)
        else -> unsupportedAction(current, action)
    }

    /**
     * A reject keeps only the device and ends in TransactionCompleted. States outside
     * configuration are unchanged.
     */
    private fun handleReject(current: ScreenState, action: Action.RejectAction): ScreenState = when (current) {
        is BaseState.ConfigurationCommunicationFinished -> BaseState.TransactionCompleted(current.device, action.value)
        is BaseState.ConfigurationStarted -> BaseState.TransactionCompleted(current.device, action.value)
        else -> current
    }

    /**
     * Closing during any configuration stage fails the configuration. Outside these stages, close
     * does nothing.
     */
    private fun handleClose(current: ScreenState, action: Action.CloseAction): ScreenState = when (current) {
        is BaseState.ConfigurationStarted -> BaseState.ConfigurationFailing(current.device, action.value, action.extra)
        is BaseState.ConfigurationBatch -> BaseState.ConfigurationFailing(current.device, action.value, action.extra)
        is BaseState.ConfigurationCommunicationFinished -> BaseState.ConfigurationFailing(current.device, action.value, action.extra)
        is BaseState.ConfigurationResult -> BaseState.ConfigurationFailing(current.device, action.value, action.extra)
        else -> current
    }

    /**
     * Only loading states are checked. Non-loading states pass through, and any loading state
     * other than TransactionValidating goes to unsupportedAction.
     */
    private fun handleFinalize(current: ScreenState, action: Action.FinalizeAction): ScreenState = when (current) {
        is ScreenState.LoadingState -> when (current) {
            is BaseState.TransactionValidating -> BaseState.TransactionFinalized(current.device, current.deviceInfo, current.parameters)
            else -> unsupportedAction(current, action)
        }
        else -> current
    }

    /**
     * An update is reissued only while its upload is Preparing, and a failed update is always
     * restarted. Both rebuild UpdateStarted from the same fields.
     */
    private fun handleRefresh(current: ScreenState, action: Action.RefreshAction): ScreenState = when (current) {
        is BaseState.UpdateStarted -> when (current.deviceInfo.upload) {
            is UploadState.Preparing -> BaseState.UpdateStarted(current.device, current.deviceInfo, current.parameters)
            else -> current
        }
        is BaseState.UpdateFailed -> BaseState.UpdateStarted(current.device, current.deviceInfo, current.parameters)
        else -> current
    }

    /**
     * Only UpdateBatch accepts the acknowledgement among loading states. Non-loading states pass
     * through.
     */
    private fun handleAcknowledge(current: ScreenState, action: Action.AcknowledgeAction): ScreenState = when (current) {
        is ScreenState.LoadingState -> when (current) {
            is BaseState.UpdateBatch -> {
                BaseState.UpdateBatching(current.device, current.deviceInfo, current.parameters, action.value)
            }
            else -> unsupportedAction(current, action)
        }
        else -> current
    }

    /**
     * A submit after a detached failure records the decline with an empty list.
     */
    private fun handleSubmit(current: ScreenState, action: Action.SubmitAction): ScreenState = when (current) {
        is BaseState.TransactionFailedDetachedFromReader -> BaseState.Declined(current.device, current.deviceInfo, current.parameters, current.transaction, action.value, emptyList())
        else -> unsupportedAction(current, action)
    }

    private fun handlePrepare(current: ScreenState, action: Action.PrepareAction): ScreenState = when (current) {
        is ScreenState.LoadingState -> when (current) {
            is BaseState.UpdateStarted -> BaseState.UpdateBatch(current.device, current.deviceInfo, current.parameters)
            else -> unsupportedAction(current, action)
        }
        else -> current
    }

    /**
     * A void after a detached failure returns the same transaction to TransactionInitialized with
     * a null slot.
     */
    private fun handleVoid(current: ScreenState, action: Action.VoidAction): ScreenState = when (current) {
        is BaseState.TransactionFailedDetachedFromReader -> BaseState.TransactionInitialized(current.device, current.deviceInfo, current.parameters, current.transaction, null, action.value)
        else -> unsupportedAction(current, action)
    }

    /**
     * Loading states that are also an Outcome stay unchanged. Only UpdateStarted is moved to
     * UpdateFailed.
     */
    private fun handleDispute(current: ScreenState, action: Action.DisputeAction): ScreenState = when (current) {
        is ScreenState.LoadingState -> when (current) {
            is BaseState.UpdateStarted -> BaseState.UpdateFailed(current.device, current.deviceInfo, current.parameters, action.value)
            is Outcome -> current
            else -> unsupportedAction(current, action)
        }
        else -> current
    }

    /**
     * This differs from handleCancel in one respect: SuccessState, not ResultState, is what is
     * preserved.
     */
    private fun handleIgnore(current: ScreenState, action: Action.IgnoreAction): ScreenState = when (current) {
        is ScreenState.ErrorState -> current
        is ScreenState.SuccessState -> current
        else -> BaseState.CommandNotSent
    }

    private fun handleCorrection(current: ScreenState, action: Action.CorrectionAction): ScreenState = when (current) {
        is ScreenState.LoadingState -> when (current) {
            is BaseState.UpdateStarted -> when (current.deviceInfo.upload) {
                is UploadState.Preparing -> {
                    // Preparing becomes InProgress with an empty list. Only the upload field of
                    // deviceInfo is replaced, for example Preparing -> InProgress([], value,
                    // extra).
                    val upload = UploadState.InProgress(emptyList(), action.value, action.extra)
                    val deviceInfo = current.deviceInfo.copyDeviceInfo(upload = upload)
                    BaseState.UpdateStarted(current.device, deviceInfo, current.parameters)
                }
                else -> current
            }
            else -> unsupportedAction(current, action)
        }
        else -> current
    }

    private fun handleConfirm(current: ScreenState, action: Action.ConfirmAction): ScreenState = when (current) {
        is BaseState.TransactionStarted -> when {
            // A confirm for another transaction goes to unsupportedAction, unlike a cancel, which
            // ignores it.
            current.transaction.id != action.transactionId ->  unsupportedAction(current, action)
            else -> BaseState.TransactionInitialized(current.device, current.deviceInfo, current.parameters, current.transaction, null, action.value)
        }
        is BaseState.AwaitingConfirmation -> when {
            current.transaction.id != action.transactionId ->  unsupportedAction(current, action)
            else -> BaseState.TransactionInitialized(current.device, current.deviceInfo, current.parameters, current.transaction, null, action.value)
        }
        else -> unsupportedAction(current, action)
    }

    private fun handlePend(current: ScreenState, action: Action.PendAction): ScreenState = when (current) {
        is ScreenState.LoadingState -> when (current) {
            is BaseState.UpdateBatch -> BaseState.ShowingRemoveCardMessage(current.device, current.deviceInfo, current.parameters, action.value)
            else -> unsupportedAction(current, action)
        }
        else -> current
    }

    private fun handleFailInstallment(current: ScreenState, action: Action.FailInstallmentAction): ScreenState = when (current) {
        is BaseState.AwaitingInstallmentResult -> when {
            // A mismatched transaction id goes to unsupportedAction rather than being ignored.
            current.transaction.id != action.transactionId -> unsupportedAction(current, action)
            else -> BaseState.TransactionInitialized(current.device, current.deviceInfo, current.parameters, current.transaction, null, action.value)
        }
        is BaseState.HasDescriptors -> when {
            current.transaction.id != action.transactionId -> unsupportedAction(current, action)
            else -> BaseState.TransactionInitialized(current.device, current.deviceInfo, current.parameters, current.transaction, null, action.value)
        }
        else -> unsupportedAction(current, action)
    }

}
