package app.statemachine

import app.payment.AmountType
import app.payment.DeviceInfo
import app.payment.InstallmentOption
import app.payment.PaymentError
import app.payment.ReaderCommand
import app.payment.SelectedApplication
import app.payment.SessionEvent
import app.payment.TierTable
import app.payment.TransactionConfig
import app.payment.TransactionInfo
import app.backend.BackendRequest
import app.platform.AppLogger
import app.reader.session.ErrorInfo
import app.state.StateStore
import app.update.ConfigurationResult
import app.update.UpdateFailure
import app.update.PinByPassSupported
import app.update.ReaderSoftwareUpdate
import app.update.UpdateResult
import card.reader.Record
import card.reader.ScreenState
import card.reader.Snapshot
import emv.Frame
import java.util.UUID

/**
 * Implements ReaderState over a ScreenState store. The actions and the two error types for input
 * that does not fit the current state are declared here.
 */
class ActionProcessor(
    private val logger: AppLogger,
    private val state: StateStore<ScreenState>,
    private val effects: EffectHandler,
) : ReaderState {

    // Actions the processor reacts to; toString gives the name shown in logs and errors.
    sealed class Action {
        /**
         * Data-less actions are objects, so there is one shared instance of each and a `when` can
         * match it by identity.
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
         * These action classes are not data classes. Two instances with equal fields are not
         * equal, and there is no generated copy or componentN, so compare their fields explicitly
         * when checking for duplicates.
         */
        class FinishConfigurationAction(
            val configurations: Map<String, Snapshot>,
            val terminalConfig: ReaderSoftwareUpdate,
            val applicationConfig: PinByPassSupported,
        ) : Action() {
            /**
             * Logs show this action as FinishConfigurationCommand, not under its class name.
             */
            override fun toString() = "FinishConfigurationCommand"
        }

        class ConfigurationFailedAction(val error: ErrorInfo, val message: String) : Action() {
            override fun toString() = "ConfigurationFailed"
        }

        class ConfigurationDoneAction(val configuration: ConfigurationResult) : Action() {
            override fun toString() = "ConfigurationDone"
        }

        object SetNotConfiguredStateAction : Action() {
            override fun toString() = "SetNotConfiguredState"
        }

        class UpdateDescriptorsBatchAction(val batchId: String, val descriptors: List<Record>) : Action() {
            override fun toString() = "UpdateDescriptorsBatch"
        }

        class UpdateDescriptorsDoneAction(val result: UpdateResult) : Action() {
            override fun toString() = "UpdateDescriptorsDone"
        }

        class UpdateDescriptorsFailedAction(val error: ErrorInfo, val message: String) : Action() {
            /**
             * The only failure action whose log name includes its error, through ErrorInfo's own
             * toString. The message field is never printed.
             */
            override fun toString() = "UpdateDescriptorsFailed [$error]"
        }

        /**
         * terminalId is nullable, so handlers must accept a null id.
         */
        class SetReadyAction(val terminalId: String?) : Action() {
            override fun toString() = "SetReady"
        }

        class SetWaitingForAmountAction(val amountPrompt: String) : Action() {
            override fun toString() = "SetWaitingForAmount"
        }

        class StartTransactionAction(val transaction: TransactionConfig) : Action() {
            /**
             * Actions tied to a transaction put its id in brackets so one transaction's log lines
             * can be found together. Those holding a TransactionConfig read transaction.id each
             * time toString runs.
             */
            override fun toString() = "StartTransaction[${transaction.id}]"
        }


        class TransactionApprovedAction(val transactionId: UUID, val approval: TransactionInfo) : Action() {
            override fun toString() = "TransactionApproved[$transactionId]"
        }

        class DescriptorFetcherBatchAction(val descriptors: List<Record>) : Action() {
            override fun toString() = "DescriptorFetcherBatch"
        }

        /**
         * The ByteArray payloads are left out of toString, since arrays print only an identity
         * string.
         */
        class SetHasDescriptorsAction(val descriptorData: List<ByteArray>) : Action() {
            override fun toString() = "SetHasDescriptors"
        }

        class DescriptorFetchFailed(val error: PaymentError) : Action() {
            /**
             * Logs show this action as DescriptorFetcherFailed, not under its class name.
             */
            override fun toString() = "DescriptorFetcherFailed"
        }

        class RequestGratuityAction(
            val transaction: TransactionConfig,
            val gratuityOptions: AmountType,
            val gratuityPercent: Int,
            val allowSkip: Boolean,
            val gratuityRequest: Record.Builder,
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

        class InitTransactionAction(val request: Record.Builder, val sessionId: String) : Action() {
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
         * transactionId is private here, so it is readable only through toString and not by
         * whoever handles the action.
         */
        class TransactionAuthorizerBatchDoneAction(private val transactionId: UUID) : Action() {
            override fun toString() = "TransactionAuthorizerBatchDone[$transactionId]"
        }

        /**
         * transactionId is private, as above; only command is exposed to the handler.
         */
        class TransactionAuthorizerRunCommandAction(
            private val transactionId: UUID,
            val command: Record.Builder,
        ) : Action() {
            /**
             * transactionId appears only in this log name.
             */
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

        /**
         * failure is nullable, so a restart can be sent with no failure attached.
         */
        class TransactionValidationRestartAction(
            val transaction: TransactionConfig,
            val failure: PaymentError?,
        ) : Action() {
            override fun toString() = "TransactionValidationRestart[${transaction.id}]"
        }

        /**
         * transactionId is private; handlers get only prompt, signatureRequest and validation.
         */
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

        /**
         * Carries no transaction id, unlike CancelTransactionAction, so it is not tied to one
         * transaction.
         */
        object StopTransactionAction : Action() {
            override fun toString() = "StopTransaction"
        }

        class SetUpdatingAction(val status: String) : Action() {
            override fun toString() = "SetUpdating"
        }

        class UpdateRunCommandAction(val command: Record.Builder) : Action() {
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

        class UpdateSetRebootingAction(val command: Record.Builder) : Action() {
            override fun toString() = "UpdateSetRebooting"
        }

        object UpdateReconnectAction : Action() {
            override fun toString() = "UpdateReconnect"
        }

        object UpdateRebootTimeoutAction : Action() {
            override fun toString() = "UpdateRebootTimeout"
        }

    }

    /**
     * AssertionError is a java.lang.Error, not an Exception, so `catch (e: Exception)` does not
     * stop it. The message is built from the action's and the state's toString, so the names above
     * are what appear in it.
     */
    class UnsupportedActionError(state: ScreenState, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * Also an Error, not an Exception, so ordinary exception handlers do not catch it. The message
     * embeds the frame's and the state's toString.
     */
    class UnexpectedCommandError(state: ScreenState, frame: Frame) :
        AssertionError("Command $frame is not expected in state $state")

}
