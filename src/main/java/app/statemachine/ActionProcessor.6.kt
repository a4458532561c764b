package app.statemachine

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
import app.platform.Logger2
import app.reader.CancelCommand
import app.reader.ConnectCommand
import app.reader.SetReadyCommand
import app.reader.StopTransactionCommand
import app.reader.UpdatingCommand
import app.reader.WaitForAmountCommand
import app.reader.session.ReaderConfigurationEvent
import app.state2.MutableStateFlow
import app.state2.StateFlow
import card.reader.Command
import card.reader.ScreenState
import emv.Frame
import payment.datecs.ContinueTransactionHandler
import payment.datecs.DatecsReader
import payment.datecs.Payload

// Maps each incoming command to an action and applies it; also holds the two
// error types the processor raises.
internal class ActionProcessor(
    private val logger: Logger2,
    private val state: MutableStateFlow<ScreenState>,
    private val effects: EffectHandler,
    private val stateFlow: StateFlow<ScreenState>
) : ReaderState {
    /**
     * Extends AssertionError, so it is an Error rather than an Exception, and a catch of Exception
     * will not stop it. The message names both sides, e.g. "Action X is not supported in state Y".
     */
    class UnsupportedActionError(state: ScreenState, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * Also an AssertionError, so a catch of Exception lets it pass. It takes a Frame rather than
     * an Action, and its message reads "Command X is not expected in state Y".
     */
    class UnexpectedCommandError(state: ScreenState, command: Frame) :
        AssertionError("Command $command is not expected in state $state")

    /**
     * The result is whatever applyAction returns for the mapped action. SessionCommand.CardRead,
     * DataReceived and CancelRequested never return: they throw a plain AssertionError, not one of
     * the two subclasses above, so handlers that look only for those types will not see them.
     */
    override fun accept(command: Command): Boolean {
        /**
         * Only the simple class name is logged, so the command's fields (card payloads, amounts,
         * ids) never reach the log from this line.
         */
        logger.log("Command: ${command.javaClass.simpleName}")
        /**
         * Branches are tried from top to bottom and the first matching type wins. A type that
         * matches two branches only ever reaches the earlier one, so reordering changes behaviour.
         * Anything that matches no branch falls to the final else and is wrapped whole in
         * Action.RequestAction.
         */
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
                    commands = command.commands,
                    id = command.id
                ))

            is ReaderConfigurationEvent.BatchResult ->
                applyAction(Action.ConfigurationBatchResultAction(
                    results = command.results,
                    id = command.id,
                ))

            is ReaderConfigurationEvent.Finish ->
                applyAction(Action.FinishConfigurationAction(
                    id = command.blocks,
                    state = command.state,
                    timeout = command.status
                ))

            is ReaderConfigurationEvent.Done ->
                applyAction(Action.ConfigurationDoneAction(command.state))

            is ReaderConfigurationEvent.Failed ->
                applyAction(Action.ConfigurationFailedAction(command.error, command.id))

            is UpdateOutcome.CommandsOutcome ->
                applyAction(Action.UpdateDescriptorsBatchAction(
                    context = command.context,
                    commands = command.commands,
                ))

            is UpdateOutcome.FailureOutcome ->
                applyAction(Action.UpdateDescriptorsDoneAction(command.status))

            is UpdateOutcome.ResponseOutcome ->
                applyAction(Action.UpdateDescriptorsFailedAction(command.response, command.body))

            is SessionCommand.TransactionStarted -> {
                // Only the transaction is taken from the command, and the rest of the command is
                // dropped here.
                applyAction(Action.StartTransactionAction(command.transaction))
            }

            is SessionCommand.SessionAborted -> {
                applyAction(Action.TransactionApprovedAction(
                    requestId = command.requestId,
                    reason = command.reason
                ))
            }

            is Payload.PayloadItems -> applyAction(
                Action.DescriptorFetcherBatchAction(
                    items = command.items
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
                    gratuityType = command.gratuityType,
                    amount = command.amount,
                    enableSecondarySelection = command.enabled,
                    settings = command.settings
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
                    messageId = command.id,
                    options = command.tickets,
                    svgImage = command.label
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
                        requestId = command.requestId,
                        cardData = command.payload,
                        errorCode = command.chunks,
                    )
                )

            is DatecsReader.ReaderEvent.TransactionDataSent ->
                applyAction(
                    Action.RequestValidationAction(
                        requestId = command.requestId,
                        cardData = command.payload,
                        errorCode = command.chunks,
                    )
                )

            is DatecsReader.ReaderEvent.ReaderStatusEvent ->
                applyAction(
                    Action.InitTransactionFailedAction(
                        errorCode = command.status,
                    )
                )

            is TransactionResult ->
                applyAction(
                    Action.TransactionAuthorizerFailedAction(
                        id = command.id,
                        result = command.amount,
                    )
                )

            is ApplicationCandidates ->
                applyAction(
                    Action.TransactionAuthorizerBatchAction(
                        id = command.id,
                        options = command.candidates,
                        selection = command.selection,
                    )
                )

            is TransactionId ->
                applyAction(Action.TransactionAuthorizerBatchDoneAction(command.id))

            is OptionSelection ->
                applyAction(
                    Action.TransactionAuthorizerRunCommandAction(
                        id = command.id,
                        paymentState = command.option
                    )
                )

            is TransactionRequest ->
                applyAction(
                    Action.SetTransactionValidatedAction(
                        processedTransaction = command.id,
                        transactionId = command.request
                    )
                )

            is TransactionCancelEvent ->
                applyAction(
                    Action.SetValidationFailedAction(
                        requestId = command.id,
                        reason = command.request
                    )
                )

            is TransactionWithLimits ->
                applyAction(
                    Action.TransactionValidationRestartAction(
                        transaction = command.limits,
                        limits = command.amount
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
                        sessionId = command.requestId,
                        vendor = command.responseBody,
                        transaction = command.response,
                        decision = command.reason
                    )
                )

            is SessionCommand.ReaderAttached ->
                applyAction(
                    Action.TransactionSignatureCollectedAction(
                    sessionId = command.requestId,
                    decision = command.detail
                ))

            is ReaderContext ->
                applyAction(Action.TransactionSignatureFailedAction(
                    sessionId = command.sessionId,
                    state = command.state
                ))

            is TransactionCommand.TransactionAccountCommand ->
                applyAction(Action.ShowApprovedMessageAction(
                    sessionId = command.transactionId,
                    authCode = command.account,
                ))

            is TransactionCommand.TransactionIdCommand ->
                applyAction(Action.SetApprovedMessageShownAction(
                    sessionId = command.transactionId
                ))

            is MessageEvent.TaggedMessage ->
                applyAction(
                    Action.ShowPaymentCanceledMessageAction(
                        id = command.transactionId,
                        reason = command.tag
                    )
                )

            is TransactionEvent.TransactionIdEvent ->
                applyAction(
                    Action.ShowThankYouMessageAction(
                        id = command.id,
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
                applyAction(Action.UpdateSetFailedAction(command.handle))

            is PaymentState.Unavailable ->
                applyAction(Action.UpdateSetBatchAction)

            is PaymentState.Loaded ->
                applyAction(Action.UpdateSetInProgressAction(command.descriptors, command.progress))

            is PaymentState.Failed ->
                applyAction(Action.UpdateRunCommandAction(command.runCommand))

            is PaymentState.Error ->
                applyAction(Action.UpdateSetRebootingAction(command.rebootCommand))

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

}
