package app.statemachine

import app.completion.Completion
import app.environment.Environment
import app.payment.PaymentError
import app.platform.Logger2
import app.reader.session.ConfigEntry
import app.reader.session.ErrorInfo
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import app.storage2.CipherEngine
import app.threading.create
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

/**
 * Reader state machine: holds the current ScreenState, folds each Action into it with reduce, and
 * sends frames through the effects store. By default the store is built on the same scheduler as
 * the reducer, and the machine starts Disconnected.
 */
class ReaderStateMachine2(
    environment: Environment,
    name: String,
    private val context2: DeviceColor,
    private val clock: Scheduler = Scheduler.create(),
    private val effects: Store = StoreImpl(environment.channel, clock),
    initialState: ReaderState.BaseState = ReaderState.BaseState.Disconnected,
) : ReaderState {

    private val logger: Logger2 = environment.createLogger(name)

    private val context =
        Context()

    private val state =
        MutableStateFlow.create<ScreenState>(
            initialState
        )

    private val readOnlyState: StateFlow<ScreenState> =
        state

    private val commandQueue =
        StateListener<Store.Entry>(context2)

    /**
     * Reduction is posted to the scheduler rather than run on the caller's stack, so actions apply
     * in the scheduler's order and the caller returns before the state changes. The Boolean from
     * updateState is dropped here.
     */
    private fun dispatchAction(action2: Action) {
        clock.post {
            updateState(action2)
        }
    }

    /**
     * Each call takes a fresh id from the context before building the frame, so two sends of the
     * same command carry different ids.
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
     * The log line is written inside the update block, so it is emitted for every reduction,
     * including ones that leave the state unchanged.
     */
    private fun updateState(action: Action): Boolean {
        return state.update {
            val newState = reduce(it, action)
            logger.log("State: $it -> $newState Action: $action")
            newState
        }
    }

    /**
     * Only a Completion.Done state reacts, by moving to Disconnecting. Every other state is
     * returned unchanged.
     */
    private fun handleSessionEvent(state: ScreenState, paymentCanceledEvent: Action.UpdateRebootTimeoutAction): ScreenState {
        return when (state) {
            is Completion.Done -> {
                ReaderState.BaseState.Disconnecting
            }
            else -> return state
        }
    }

    /**
     * WakeUp only matters once configuration communication has finished. It turns that state into
     * ConfigurationResult carrying the same result.
     */
    private fun handleWakeUp(state: ScreenState, action: Action.WakeUp): ScreenState {
        return when (state) {
            is ReaderState.BaseState.ConfigurationCommunicationFinished ->
                ReaderState.BaseState.ConfigurationResult(
                    result = state.result
                )
            else -> return state
        }
    }

    /**
     * A connect attempt starts only from Failed or Closed. In any other state, including one
     * already connecting, Connect is ignored, so repeated requests do not restart the connection.
     */
    private fun handleConnect(state: ScreenState, action: Action.Connect): ScreenState {
        return when (state) {
            is ScreenState.Failed, is ScreenState.Closed -> ReaderState.BaseState.ConnectRequested
            else -> state
        }
    }

    /**
     * Sleeping is matched by equality and the other three by type. All four collapse to Ready, and
     * any other state ignores Connected.
     */
    private fun handleConnected(state: ScreenState, action: Action.Connected): ScreenState {
        return if (state == ReaderState.BaseState.Sleeping
            || state is ReaderState.BaseState.ConfigurationCommunicationFinished
            || state is ReaderState.BaseState.Connecting
            || state is ReaderState.BaseState.Reconnecting
        ) {
            ReaderState.BaseState.Ready
        } else {
            state
        }
    }

    /**
     * Only Idle may go to sleep. Busy or disconnected states keep their state when CheckSleep
     * arrives.
     */
    private fun reduceCheckSleep(state: ScreenState, action: Action.CheckSleep): ScreenState {
        return when (state) {
            is ReaderState.BaseState.Idle -> ReaderState.BaseState.Sleeping
            else -> state
        }
    }

    /**
     * Configuration starts only from AwaitingConfiguration. The reader info is kept, and the name
     * and config come from the action.
     */
    private fun handleStartConfiguration(state: ScreenState, action: Action.StartConfiguration): ScreenState {
        return when (state) {
            is ReaderState.BaseState.AwaitingConfiguration ->
                ReaderState.BaseState.Configuring(
                    state.readerInfo,
                    action.name,
                    action.config
                )
            else -> state
        }
    }

    /**
     * Only FinishingConfiguration accepts this. It combines the stored reader info with the
     * configs, result and settings from the action.
     */
    private fun handleFinishConfiguration(state: ScreenState, action: Action.FinishConfigurationCommand): ScreenState {
        return when (state) {
            is ReaderState.BaseState.FinishingConfiguration ->
                ReaderState.BaseState.ConfigurationApplied(
                    state.readerInfo,
                    action.configs,
                    action.result,
                    action.settings
                )
            else -> state
        }
    }

    /**
     * Only UpdatePending accepts the transaction. It is inserted as the fourth argument of
     * Updating, and readerInfo, configuration, descriptors, update and context are copied as is.
     */
    private fun handleSecureChannel(state: ScreenState, action: Action.UpdateTransactionAction): ScreenState {
        return when (state) {
            is ReaderState.BaseState.UpdatePending ->
                ReaderState.BaseState.Updating(
                    state.readerInfo,
                    state.configuration,
                    state.descriptors,
                    action.transaction,
                    state.update,
                    state.context
                )
            else -> state
        }
    }

    /**
     * Error naming the action and state that do not fit together, for example "Action Connect is
     * not supported in state Ready".
     */
    class UnsupportedActionError(
        state: ScreenState,
        action: Action,
    ) : AssertionError(
        "Action $action is not supported in state $state"
    )

    /**
     * Error naming a frame that arrived in a state that does not expect it. The message uses the
     * frame's own toString.
     */
    class UnexpectedCommandError(
        state: ScreenState,
        command: Frame,
    ) : AssertionError(
        "Command $command is not expected in state $state"
    )

    // Only the response frame is appended to the collected responses.
    private fun queueCommandFromState(state: ReaderState.BaseState.TransactionAuthBatchStandby, initRequest: Frame, initResponse: Frame): ScreenState {
        return ReaderState.BaseState.TransactionAuthBatchStandby(
            state.readerInfo,
            state.configuration,
            state.descriptors,
            state.transaction,
            state.registerIntentSettings,
            state.gratuity,
            state.installment,
            state.responses + initResponse
        )
    }

    /**
     * Moves a TransactionAuthBatch into TransactionAuthBatchStandby. Every field is carried over
     * unchanged and only the response frame is appended, so the request frame is not kept in the
     * new state.
     */
    private fun queueCommandFromTransaction(state: ReaderState.BaseState.TransactionAuthBatch, initRequest: Frame, initResponse: Frame): ScreenState {
        return ReaderState.BaseState.TransactionAuthBatchStandby(
            state.readerInfo,
            state.configuration,
            state.descriptors,
            state.transaction,
            state.registerIntentSettings,
            state.gratuity,
            state.installment,
            state.responses + initResponse
        )
    }

    /**
     * Every toString returns only the action name, with no payload, so the state log never prints
     * frame bytes, configs or encryption objects.
     */
    sealed class Action {

        object Connect : Action() {
            override fun toString() = "Connect"
        }

        object Connected : Action() {
            override fun toString() = "Connected"
        }

        /**
         * The received bytes are left out of the log text.
         */
        class AwaitingRx(val data: ByteArray) : Action() {
            override fun toString() = "AwaitingRx"
        }

        object WakeUp : Action() {
            override fun toString() = "WakeUp"
        }

        class SendWakeupChain(val data: ByteArray) : Action() {
            override fun toString() = "SendWakeupChain"
        }

        object Disconnect : Action() {
            override fun toString() = "Disconnect"
        }

        object DisconnectTransport : Action() {
            override fun toString() = "DisconnectTransport"
        }

        class Request(val request: Command) : Action() {
            override fun toString() = "Request"
        }

        class Response(
            val request: Frame,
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

        object CheckSleep : Action() {
            override fun toString() = "CheckSleep"
        }

        class StartConfiguration(val name: String, val config: ConfigEntry) : Action() {
            override fun toString() = "StartConfiguration"
        }

        class ConfigurationBatch(val configs: List<Record>, val name: String) : Action() {
            override fun toString() = "ConfigurationBatch"
        }

        class ConfigurationBatchResult(val results: List<ByteArray>, val name: String) : Action() {
            override fun toString() = "ConfigurationBatchResult"
        }

        class FinishConfigurationCommand(
            val configs: Map<String, Snapshot>,
            val result: ReaderSoftwareUpdate,
            val settings: PinByPassSupported
        ) : Action() {
            override fun toString() = "FinishConfigurationCommand"
        }

        class ConfigurationFailed(val error: ErrorInfo, val name: String) : Action() {
            override fun toString() = "ConfigurationFailed"
        }

        class ConfigurationDone(val result: ConfigurationResult) : Action() {
            override fun toString() = "ConfigurationDone"
        }


        class InitTransaction(val option: Record.RecordBuilder, val label: String) : Action() {
            override fun toString() = "InitTransaction"
        }

        /**
         * This is the only action whose log text includes a payload value: the transaction id, for
         * example "CancelTransaction[<uuid>]".
         */
        class CancelTransaction(val transactionId: UUID, val error: PaymentError) : Action() {
            override fun toString() = "CancelTransaction[$transactionId]"
        }
    }

    /**
     * The when is exhaustive over the sealed Action class, so adding an Action subclass will not
     * compile until it gets a branch here. The handlers shown return the incoming state unchanged
     * when the action does not apply to it, rather than throwing.
     */
    fun reduce(state: ScreenState, action: Action): ScreenState {
        return when (action) {
            is Action.Connect -> handleConnect(state, action)
            is Action.Connected -> handleConnected(state, action)
            is Action.AwaitingRx -> reduceFinish(state, action)
            is Action.WakeUp -> handleWakeUp(state, action)
            is Action.SendWakeupChain -> onAbortAction(state, action)
            is Action.Disconnect -> applyDisconnect(state, action)
            is Action.DisconnectTransport -> applyDisconnectTransport(state, action)
            is Action.Request -> dispatchCommand(state, action)
            is Action.Response -> reduceAction(state, action)
            is Action.SetEncryption -> reportFailure(state, action)
            is Action.SetKeyIsInvalid -> cancelPendingTransaction(state, action)
            is Action.CommandTimeout -> resetToIdle(state, action)
            is Action.CommandNotSent -> reduceIdle(state, action)
            is Action.CheckSleep -> reduceCheckSleep(state, action)
            is Action.StartConfiguration -> handleStartConfiguration(state, action)
            is Action.ConfigurationBatch -> applyConfigurationBatch(state, action)
            is Action.ConfigurationBatchResult -> applyConfigurationBatchResult(state, action)
            is Action.FinishConfigurationCommand -> handleFinishConfiguration(state, action)
            is Action.ConfigurationFailed -> applyConfigurationFailed(state, action)
            is Action.ConfigurationDone -> applyConfigurationDone(state, action)
            is Action.SetNotConfiguredStateAction -> handleCardRead(state, action)
            is Action.UpdateSetInProgressAction -> applyUpdateSetInProgress(state, action)
            is Action.UpdateSetBatchAction -> applyUpdateSetBatch(state, action)
            is Action.UpdateSetFailedAction -> applyUpdateSetFailed(state, action)
            is Action.UpdateRunCommandAction -> applyUpdateRunCommand(state, action)
            is Action.UpdateSetRebootingAction -> applyUpdateSetRebooting(state, action)
            is Action.UpdateRestartAction -> applyUpdateRestart(state, action)
            is Action.UpdateReconnectAction -> applyUpdateReconnect(state, action)
            is Action.UpdateRebootTimeoutAction -> handleSessionEvent(state, action)
            is Action.UpdateTransactionAction -> handleSecureChannel(state, action)
            is Action.UpdateDescriptorsBatchAction -> applyUpdateDescriptorsBatch(state, action)
            is Action.UpdateDescriptorsDoneAction -> applyUpdateDescriptorsDone(state, action)
            is Action.UpdateDescriptorsFailedAction -> applyUpdateDescriptorsFailed(state, action)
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
            is Action.FailInstallmentAction -> applyFailInstallment(state, action)
            is Action.WaitForInstallmentAction -> applyWaitForInstallment(state, action)
            is Action.InitTransaction -> onPresentationStarted(state, action)
            is Action.InitTransactionFailedAction -> onCardAction(state, action)
            is Action.RequestAuthAction -> onTransactionUpdate(state, action)
            is Action.TransactionAuthorizerBatchAction -> reduceAuthorizationResult(state, action)
            is Action.TransactionAuthorizerFailedAction -> reduceCancel(state, action)
            is Action.TransactionAuthorizerRunCommandAction -> reduceRequestSignature(state, action)
            is Action.TransactionAuthorizerBatchDoneAction -> reduceBeginVerification(state, action)
            is Action.TransactionDeclinedAction -> reduceTransactionDeclined(state, action)
            is Action.RequestValidationAction -> onSelectionDone(state, action)
            is Action.GetCardStatusAction -> onTransactionMismatch(state, action)
            is Action.SetTransactionValidatedAction -> handleTransactionReady(state, action)
            is Action.TransactionValidationRestartAction -> applyTransactionValidationRestart(state, action)
            is Action.SetValidationFailedAction -> handleOnlineResult(state, action)
            is Action.TransactionSignatureFailedAction -> applyTransactionSignatureFailed(state, action)
            is Action.TransactionSignatureCollectedAction -> applyTransactionSignatureCollected(state, action)
            is Action.TransactionRequireSignatureAction -> applyTransactionRequireSignature(state, action)
            is Action.RemoveCardAction -> onTransactionEnd(state, action)
            is Action.ShowRemoveCardMessageAction -> reduceTransactionMatch(state, action)
            is Action.ShowApprovedMessageAction -> handleVerification(state, action)
            is Action.SetApprovedMessageShownAction -> completeTransaction(state, action)
            is Action.ShowPaymentCanceledMessageAction -> handleOfflineResult(state, action)
            is Action.ShowThankYouMessageAction -> reduceStatusMismatch(state, action)
            is Action.CompleteTransactionAction -> applyCompleteTransaction(state, action)
            is Action.CancelTransaction -> reduceContinue(state, action)
            is Action.DisplayTextAction -> handleCardDetected(state, action)
            is Action.ShowTextAction -> handleCardRemoved(state, action)
            is Action.StopTransactionAction -> reduceFallback(state, action)
        }
    }

    /**
     * Returns the same flow object that holds the state, typed as read-only StateFlow.
     */
    override fun getState(): StateFlow<ScreenState> {
        return readOnlyState
    }
}
