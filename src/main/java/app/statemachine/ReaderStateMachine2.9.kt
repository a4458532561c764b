package app.statemachine

import app.backend.BackendRequest
import app.reader.session.ErrorInfo
import app.payment.AmountType
import app.payment.DeviceInfo
import app.payment.InstallmentOption
import app.payment.PaymentError
import app.payment.ReaderCommand
import app.payment.SelectedApplication
import app.payment.SessionEvent.SessionFailed
import app.payment.TierTable
import app.payment.TransactionConfig
import app.payment.TransactionInfo
import app.platform.Logger2
import app.state2.StateStore
import app.update.Failure2
import app.update.UpdateResult
import card.reader.Command
import card.reader.Record
import card.reader.ScreenState
import emv.Frame
import java.util.UUID

/**
 * This handles reader actions against the current ScreenState held in the store. The logger and
 * action handler are passed in, not created here.
 */
class ReaderStateMachine2(
    private val logger: Logger2,
    private val actionHandler: ReaderActionHandler,
    private val state: StateStore<ScreenState>,
) : ReaderState {

    /**
     * Every action is a plain class or an object, never a data class. Two separately built actions
     * with the same fields are not equal, while each object action is a single shared instance.
     * Every action except DisplayTextAction and ShowTextAction overrides toString with a short
     * label. Actions tied to a transaction add the id in brackets, so log lines for one payment
     * can be matched up.
     */
    sealed class Action {

        object Connected : Action() {
            override fun toString(): String = "Connected"
        }

        /**
         * toString leaves the byte array out, so logging this action never prints the received
         * bytes. SendWakeupChain does the same.
         */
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

        /**
         * The printed label drops the "Action" suffix, so searching logs for the class name finds
         * nothing. Several other actions do the same.
         */
        object SetNotConfiguredStateAction : Action() {
            override fun toString(): String = "SetNotConfiguredState"
        }

        class UpdateDescriptorsBatchAction(val label: String, val descriptors: List<Record>) : Action() {
            override fun toString(): String = "UpdateDescriptorsBatch"
        }

        class UpdateDescriptorsDoneAction(val result: UpdateResult) : Action() {
            override fun toString(): String = "UpdateDescriptorsDone"
        }

        /**
         * The label is fixed. The ErrorInfo and the message are not included in it.
         */
        class UpdateDescriptorsFailedAction(val failure: ErrorInfo, val message: String) : Action() {
            override fun toString(): String = "UpdateDescriptorsFailed"
        }

        /**
         * No toString override here or on ShowTextAction, so these print the default class name
         * with a hash code, not a short label. Log lines built from them will not match the short
         * names the other actions print.
         */
        class DisplayTextAction(val text: String) : Action()

        class ShowTextAction(val text: String) : Action()

        /**
         * The label shows only transaction.id. The rest of the config is left out of logs.
         */
        class StartTransactionAction(val transaction: TransactionConfig) : Action() {
            override fun toString(): String = "StartTransaction[${transaction.id}]"
        }

        class TransactionApprovedAction(val transactionId: UUID, val result: TransactionInfo) : Action() {
            override fun toString(): String = "TransactionApproved[$transactionId]"
        }

        class DescriptorFetcherBatchAction(val descriptors: List<Record>) : Action() {
            override fun toString(): String = "DescriptorFetcherBatch"
        }

        class SetHasDescriptorsAction(val hashes: List<ByteArray>) : Action() {
            override fun toString(): String = "SetHasDescriptors"
        }

        class DescriptorFetcherFailedAction(val error: PaymentError) : Action() {
            override fun toString(): String = "DescriptorFetcherFailed"
        }

        /**
         * The label shows only the transaction id. The gratuity option, percent, enabled flag and
         * record builder never appear in it.
         */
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
            override fun toString(): String = "SetGratuityValue[${transaction.id}]"
        }

        class SetFinalAmountAction(val transaction: TransactionConfig) : Action() {
            override fun toString(): String = "SetFinalAmount[${transaction.id}]"
        }

        class SelectInstallmentAction(val transactionId: UUID, val installment: InstallmentOption) : Action() {
            override fun toString(): String = "SelectInstallment[$transactionId]"
        }

        class WaitForInstallmentAction(val transactionId: UUID, val installments: List<InstallmentOption>, val message: String) : Action() {
            override fun toString(): String = "WaitForInstallment[$transactionId]"
        }

        class FailInstallmentAction(val transactionId: UUID, val error: PaymentError) : Action() {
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

        /**
         * It carries a whole transaction, but unlike StartTransactionAction its label has no id.
         */
        class UpdateTransactionAction(val transaction: TransactionConfig) : Action() {
            override fun toString(): String = "UpdateTransaction"
        }

        class TransactionAuthorizerBatchAction(val transactionId: UUID, val descriptors: List<Record>, val authRequest: ReaderCommand) : Action() {
            override fun toString(): String = "TransactionAuthorizerBatch[$transactionId]"
        }

        /**
         * The id is private, so toString is the only way to read it from outside.
         * TransactionAuthorizerRunCommandAction and TransactionRequireSignatureAction hold their
         * ids the same way.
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

        class SetTransactionValidatedAction(val transactionId: UUID, val result: TransactionInfo) : Action() {
            override fun toString(): String = "SetTransactionValidated[$transactionId]"
        }

        class SetValidationFailedAction(val transactionId: UUID, val error: PaymentError) : Action() {
            override fun toString(): String = "SetValidationFailed[$transactionId]"
        }

        class TransactionValidationRestartAction(val transaction: TransactionConfig, val error: PaymentError) : Action() {
            override fun toString(): String = "TransactionValidationRestart[${transaction.id}]"
        }

        class TransactionRequireSignatureAction(
            private val transactionId: UUID,
            val message: String,
            val signatureRequest: SelectedApplication,
            val result: TransactionInfo,
        ) : Action() {
            override fun toString(): String = "TransactionRequireSignature[$transactionId]"
        }

        class TransactionSignatureCollectedAction(val transactionId: UUID, val signature: TierTable) : Action() {
            override fun toString(): String = "TransactionSignatureCollected[$transactionId]"
        }

        class TransactionSignatureFailedAction(val transactionId: UUID, val error: PaymentError) : Action() {
            override fun toString(): String = "TransactionSignatureFailed[$transactionId]"
        }

        class GetCardStatusAction(val transactionId: UUID) : Action() {
            override fun toString(): String = "GetCardStatus[$transactionId]"
        }

        /**
         * Unlike the other card-removal actions, this one carries no transaction id, so its label
         * has none.
         */
        class ShowRemoveCardMessageAction(val prompt: SessionFailed) : Action() {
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
            override fun toString(): String = "UpdateRunCommand"
        }

        /**
         * The descriptor list and the backend request are left out of the label. Only the fixed
         * name is logged.
         */
        class UpdateSetInProgressAction(val descriptors: List<Record>, val progress: BackendRequest) : Action() {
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
            override fun toString(): String = "UpdateSetRebooting"
        }

        object UpdateReconnectAction : Action() {
            override fun toString(): String = "UpdateReconnect"
        }

        object UpdateRebootTimeoutAction : Action() {
            override fun toString(): String = "UpdateRebootTimeout"
        }
    }

    /**
     * Both errors extend AssertionError, which is an Error rather than an Exception, so a catch of
     * Exception will not stop them. The message names the current state and the rejected action or
     * command.
     */
    class UnsupportedActionError(state: ScreenState, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * This error is for a frame that arrives in a state that does not expect it.
     * UnsupportedActionError covers an action the state cannot handle.
     */
    class UnexpectedCommandError(state: ScreenState, command: Frame) :
        AssertionError("Command $command is not expected in state $state")
}
