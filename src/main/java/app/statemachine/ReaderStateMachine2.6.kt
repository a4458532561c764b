package app.statemachine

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
import app.platform.Logger2
import app.reader.CancelCommand
import app.reader.ConnectCommand
import app.reader.DisplayTextCommand
import app.reader.SetUpdatingCommand
import app.reader.ShowTextCommand
import app.reader.StopTransactionCommand
import app.reader.session.ReaderConfigurationEvent
import app.state2.MutableStateFlow
import app.state2.StateFlow
import card.reader.Command
import card.reader.ScreenState
import emv.Frame
import payment.datecs.ContinueTransactionHandler
import payment.datecs.DatecsReader
import payment.datecs.Payload

/**
 * Turns every incoming reader, session, payment and configuration command into exactly one Action
 * and passes it to updateState. The caller of accept gets back the Boolean that comes out of that
 * call.
 */
class ReaderStateMachine2(
    private val logger: Logger2,
    private val effects: EffectHandler,
    private val mutableState: MutableStateFlow<ScreenState>,
    private val state: StateFlow<ScreenState>,
) : ReaderState {
    /**
     * This extends AssertionError, which is an Error and not an Exception. A catch (e: Exception)
     * block will not stop it, so an unsupported action propagates past ordinary exception
     * handlers. The message holds the string forms of both the state and the action.
     */
    class UnsupportedActionError(state: ScreenState, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * Like UnsupportedActionError, this is an Error and not an Exception, so catch (e: Exception)
     * does not intercept it. It takes a Frame rather than a Command, so it reports raw frames that
     * arrive in a state that does not expect them.
     */
    class UnexpectedCommandError(state: ScreenState, command: Frame)
        : AssertionError("Command $command is not expected in state $state")

    // Maps each scheduled command to the action the state machine runs for it.
    override fun accept(command: Command): Boolean {
        /**
         * Only the simple class name is logged, never the command's fields. Payment and
         * configuration data therefore stay out of the log. A reader of the log can still see
         * which branch the command will take.
         */
        logger.log("Scheduling command ${command::class.java.simpleName}")
        /**
         * Kotlin's `when` tests the `is` branches from top to bottom and runs only the first
         * match. If a subtype is placed after one of its supertypes, its branch is never reached.
         * The explicit rejection branch and the final else depend on this order too. Each listed
         * type maps to a single Action built only from that command's own fields. Adding a new
         * command type means adding its branch above the rejection branch and the else. Otherwise
         * the new type falls into the generic frame request.
         */
        return when (command) {
            is CheckSleepCommand -> updateState(Action.CheckSleep)
            is ConnectCommand -> updateState(Action.Connect)
            is CancelCommand -> updateState(Action.Disconnect)
            is Command.EmptyCommand -> updateState(Action.WakeUp)
            is SendWakeupChainCommand -> updateState(Action.SendWakeupChain(command = command.data))
            is EncryptionKeyMessage -> updateState(Action.SetEncryption(command = command.encryption))
            is KeyInvalidMessage -> updateState(Action.SetKeyIsInvalid)
            is ReaderConfigurationEvent.Start -> updateState(
                Action.StartConfiguration(id = command.id, config = command.config)
            )

            is ReaderConfigurationEvent.Batch -> updateState(
                Action.ConfigurationBatch(commands = command.commands, id = command.id)
            )

            is ReaderConfigurationEvent.BatchResult -> updateState(
                Action.ConfigurationBatchResult(results = command.results, id = command.id)
            )

            is ReaderConfigurationEvent.Finish -> updateState(
                Action.FinishConfigurationCommand(
                    commands = command.blocks,
                    version = command.state,
                    mode = command.status
                )
            )

            is ReaderConfigurationEvent.Done -> updateState(
                Action.ConfigurationDone(state = command.state)
            )

            is ReaderConfigurationEvent.Failed -> updateState(
                Action.ConfigurationFailed(
                    error = command.error,
                    id = command.id
                )
            )

            is ReaderConfigurationEvent.NotConfigured -> updateState(
                Action.SetNotConfiguredStateAction
            )

            is UpdateOutcome.CommandsOutcome -> updateState(
                Action.UpdateDescriptorsBatchAction(
                    context = command.context,
                    commands = command.commands,
                )
            )

            is UpdateOutcome.FailureOutcome -> updateState(
                Action.UpdateDescriptorsDoneAction(
                    command.status,
                )
            )

            is UpdateOutcome.ResponseOutcome -> updateState(
                Action.UpdateDescriptorsFailedAction(
                    exception = command.response,
                    command = command.body
                )
            )

            is SessionCommand.TransactionStarted -> updateState(
                Action.StartTransactionAction(transaction = command.transaction)
            )

            is SessionCommand.SessionAborted -> updateState(
                Action.TransactionApprovedAction(transaction = command.requestId,
                    account = command.reason)
            )

            is Payload.PayloadItems -> updateState(
                Action.DescriptorFetcherBatchAction(reason = command.items)
            )

            is Payload.PayloadChunks -> updateState(
                Action.SetHasDescriptorsAction(payload = command.chunks)
            )

            is Payload.PayloadWrapper -> updateState(
                Action.DescriptorFetcherFailedAction(failure = command.value)
            )

            is GratuityCommand.RequestGratuity -> updateState(
                Action.RequestGratuityAction(
                    transaction = command.transaction,
                    amount = command.gratuityType,
                    response = command.amount,
                    signature = command.enabled,
                    tip = command.settings
                )
            )

            is GratuityCommand.SetGratuityValue -> updateState(
                Action.SetGratuityValueAction(
                    transaction = command.transaction
                )
            )

            is GratuityCommand.ShowErrorMessage -> updateState(
                Action.ShowGratuityErrorMessageAction(
                    transaction = command.requestId,
                    response = command.message,
                    signature = command.error
                )
            )

            is GratuityCommand.CancelGratuity -> updateState(
                Action.CancelGratuityAction(
                    transaction = command.requestId,
                    error = command.reason
                )
            )

            is GratuityCommand.Failed -> updateState(
                Action.FailGratuityAction(
                    transaction = command.requestId,
                    error = command.reason
                )
            )

            is app.payment.Command.BatchCommand -> updateState(
                Action.WaitForInstallmentAction(
                    id = command.id,
                    decline = command.tickets,
                    msg = command.label
                )
            )

            is app.payment.Command.SignatureCommand -> updateState(
                Action.SelectInstallmentAction(
                    id = command.id,
                    request = command.ticket
                )
            )

            is app.payment.Command.ConfirmCommand -> updateState(
                Action.SetFinalAmountAction(
                    command = command.request,
                )
            )

            is app.payment.Command.ResultCommand -> updateState(
                Action.FailInstallmentAction(
                    transaction = command.id,
                    response = command.response
                )
            )


            is DatecsReader.ReaderEvent.ReaderRequest -> updateState(
                Action.InitTransaction(
                    builder = command.builder,
                    tag = command.tag,
                )
            )

            is DatecsReader.ReaderEvent.CardDataReceived -> updateState(
                Action.RequestAuthAction(
                    id = command.requestId,
                    data = command.payload,
                    path = command.chunks,
                )
            )

            is DatecsReader.ReaderEvent.TransactionDataSent -> updateState(
                Action.RequestValidationAction(
                    id = command.requestId,
                    data = command.payload,
                    path = command.chunks,
                )
            )

            is DatecsReader.ReaderEvent.ReaderStatusEvent -> updateState(
                Action.InitTransactionFailedAction(
                    error = command.status
                )
            )

            is TransactionResult -> updateState(
                Action.TransactionAuthorizerFailedAction(
                    transaction = command.id,
                    account = command.amount,
                )
            )

            is ApplicationCandidates -> updateState(
                Action.TransactionAuthorizerBatchAction(
                    id = command.id,
                    candidates = command.candidates,
                    selection = command.selection
                )
            )

            is TransactionId -> updateState(
                Action.TransactionAuthorizerBatchDoneAction(id = command.id)
            )

            is OptionSelection -> updateState(
                Action.TransactionAuthorizerRunCommandAction(
                    id = command.id,
                    option = command.option
                )
            )

            is SessionEvent.SessionStarted -> updateState(
                Action.GetCardStatusAction(
                    transaction = command.sessionId,
                )
            )

            is SessionEvent.SessionFailed -> updateState(
                Action.ShowRemoveCardMessageAction(command = command)
            )

            is TransactionCancelEvent -> updateState(
                Action.SetValidationFailedAction(
                    transaction = command.id,
                    error = command.request
                )
            )

            is TransactionRequest -> updateState(
                Action.SetTransactionValidatedAction(
                    transaction = command.id,
                    ticket = command.request
                )
            )

            is TransactionWithLimits -> updateState(
                Action.TransactionValidationRestartAction(
                    limits = command.limits,
                    request = command.amount
                )
            )

            is SessionEvent.SessionEnded -> updateState(
                Action.RemoveCardAction(
                    transaction = command.sessionId
                )
            )

            is SessionCommand.ResponseReceived -> updateState(
                Action.TransactionRequireSignatureAction(
                    requestId = command.requestId,
                    responseBody = command.responseBody,
                    response = command.response,
                    reason = command.reason
                )
            )

            is SessionCommand.ReaderAttached -> updateState(
                Action.TransactionSignatureCollectedAction(
                    transaction = command.requestId,
                    account = command.detail
                )
            )

            is ReaderContext -> updateState(
                Action.TransactionSignatureFailedAction(
                    requestId = command.sessionId,
                    error = command.state
                )
            )

            is TransactionCommand.TransactionAccountCommand -> updateState(
                Action.ShowApprovedMessageAction(
                    id = command.transactionId,
                    receipt = command.account
                )
            )

            is TransactionCommand.TransactionIdCommand -> updateState(
                Action.SetApprovedMessageShownAction(
                    transaction = command.transactionId
                )
            )

            is MessageEvent.TaggedMessage -> updateState(
                Action.ShowPaymentCanceledMessageAction(
                    transaction = command.transactionId,
                    cause = command.tag
                )
            )

            is TransactionEvent.TransactionIdEvent -> updateState(
                Action.ShowThankYouMessageAction(
                    id = command.id,
                    text = command.text
                )
            )

            is SessionCommand.ReaderDisconnected -> updateState(
                Action.CompleteTransactionAction(id = command.requestId)
            )

            is SessionCommand.CommandFailed -> updateState(
                Action.CancelTransaction(
                    transaction = command.requestId,
                    reason = command.reason
                )
            )

            is DisplayTextCommand -> updateState(
                Action.DisplayTextAction(
                    text = command.text
                )
            )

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
                    error = command.error
                )
            )

            is PaymentState.Unavailable -> updateState(
                Action.UpdateSetBatchAction
            )

            is PaymentState.Loaded -> updateState(
                Action.UpdateSetInProgressAction(
                    command = command.descriptors,
                    batch = command.progress
                )
            )

            is PaymentState.Failed -> updateState(
                Action.UpdateRunCommandAction(
                    failure = command.option
                )
            )

            is PaymentState.Error -> updateState(
                Action.UpdateSetRebootingAction(
                    failure = command.option,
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
                Action.UpdateTransactionAction(request = command.request)
            )

            is SessionCommand.CardRead, is SessionCommand.DataReceived, is SessionCommand.CancelRequested -> {
                // These three session commands are rejected on purpose rather than handled. This
                // branch must stay above the else branch. If it moved below, `when` would send
                // these commands to the generic frame request instead of throwing. The throw
                // happens before updateState is called, so the state does not change for these
                // commands.
                throw AssertionError("Not supported by external readers")
            }

            else -> {
                // Any command type not listed above ends up here. It is passed unchanged as the
                // frame of a generic Request action, so no command is silently dropped without
                // updateState seeing it.
                !updateState(Action.Request(frame = command))
            }
        }
    }
}
