package app.statemachine

import app.statemachine.ReaderModel.BaseState
import app.statemachine.ReaderModel.BaseState.*
import app.statemachine.ReaderState
import app.bluetooth.Dispatcher
import firmware.FirmwareUpdate
import info.withUpdate
import logging.Log
import messages.ReaderMessage
import observable.MutableState
import observable.Observer
import observable.State
import app.payment.CardInputMode
import payment.Gratuity
import app.payment.ReadResult
import app.payment.SignatureEvent
import card.reader.Command
import protocol.toCardInfo
import app.scheduler.Scheduler
import update.UpdateState

internal class ActionProcessor(
    dispatcher: Dispatcher,
    deviceName: String,
    clock: Scheduler,
    transport: Transport,
    state: BaseState,
) : ReaderModel {
    /**
     * AssertionError is an Error, not an Exception, so catch (e: Exception) will not intercept it.
     */
    class UnsupportedActionError(state: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    class UnexpectedCommandError(state: ReaderState, command: Command) :
        AssertionError("Command $command is not expected in state $state")

    private val dispatcher = dispatcher
    private val deviceName = deviceName
    private val clock = clock
    private val transport = transport
    /**
     * Logger chosen by the dispatcher's name, so log lines can be told apart per reader.
     */
    private val logger = Log.readers().get(dispatcher.name)
    private val mutableState: MutableState<ReaderState> = MutableState.create(state, ::mutate)
    private val sequenceCounter = SequenceCounter()
    /**
     * Read-only view of the same object as mutableState.
     */
    private val state: State<ReaderState> = mutableState

    // Turns every transport state change into the matching action.
    private val transportObserver = object : Observer<Transport.State> {
        // Transport states other than the six listed produce no action.
        override fun onNext(transportState: Transport.State) {
            logger.debug("New transport state: " + transportState.javaClass.simpleName)
            when (transportState) {
                is Transport.State.Connected -> processAction(Action.TransportConnectedAction)
                is Transport.State.Disconnected -> processAction(Action.TransportDisconnectedAction)
                is Transport.State.Ready -> processAction(Action.TransportReadyAction)
                is Transport.State.Failed ->
                    processAction(Action.TransportFailedAction(transportState.reason, transportState.error))
                is Transport.State.Connecting -> processAction(Action.TransportConnectingAction)
                is Transport.State.Disconnecting -> processAction(Action.TransportDisconnectingAction)
                else -> Unit
            }
        }
    }

    private fun applyCommand(state: ReaderState, cmd: Command): ReaderState {
        when {
            // A nonzero totalLength always ends in Disconnecting, whatever the current state. Only
            // a zero-length command counts as the reader cancelling PIN entry.
            cmd.totalLength != 0 -> return Disconnecting
            else -> return when (state) {
                is PinEntrance ->
                    PinEntranceCanceledByReader(state.config, state.reader,
                        state.session, state.transaction, state.attempts, state.pin,
                        state.context)

                is OnlinePinEntrance ->
                    OnlinePinEntranceCanceledByReader(state.config, state.reader,
                        state.session, state.transaction, state.attempts, state.cardData)

                is PinEntranceCanceledByApp -> state

                else -> state
            }
        }
    }

    /**
     * Only TransactionPreparing can be aborted; the result drops the transaction.
     */
    private fun applyAbortAction(state: ReaderState, cmd: Action.StopTransactionAction): ReaderState {
        when (state) {
            is TransactionPreparing ->
                return TransactionAborted(state.config, state.session,
                    state.reader)

            else -> return rejectUnsupportedAction(state, cmd)
        }
    }

    private fun applyCardCommand(state: ReaderState, cmd: Command): ReaderState {
        when {
            // A nonzero totalLength disconnects. Otherwise PIN entry starts, or restarts from
            // PinEntrance, with attempts reset to 0.
            cmd.totalLength != 0 ->
                return Disconnecting

            else -> return when (state) {
                is TransactionInitialized ->
                    PinEntrance(state.config, state.reader,
                        state.session, state.transaction, 0, state.pin, state.context)

                is TransactionMessageFromReader ->
                    PinEntrance(state.config, state.reader,
                        state.session, state.transaction, 0, state.pin, state.context)

                is TransactionAuthBatchDone ->
                    OnlinePinEntrance(state.config, state.reader,
                        state.session, state.transaction, 0, state.cardData)

                is PinEntrance ->
                    PinEntrance(state.config, state.reader,
                        state.session, state.transaction, 0, state.pin, state.context)

                else -> throw UnexpectedCommandError(state, cmd)
            }
        }
    }

    private fun applyTransactionAction(
        state: ReaderState,
        cmd: Action.TransactionApprovedAction,
    ): ReaderState {
        val newState: ReaderState = when (state) {
            is TransactionValidated -> when (state.transaction.id) {
                // A result for another transaction id is ignored here, but any other state is
                // rejected.
                cmd.transactionId ->
                    Approved(state.config, state.reader,
                        state.session, state.transaction, state.cardData, cmd.approval,
                        state.pin)

                else -> state
            }

            is SignatureCollected -> when (state.transaction.id) {
                cmd.transactionId ->
                    Approved(state.config, state.reader,
                        state.session, state.transaction, state.cardData, cmd.approval,
                        state.pin)

                else -> state
            }

            else -> rejectUnsupportedAction(state, cmd)
        }
        return newState
    }

    /**
     * Acknowledging an app-side cancel resumes PIN entry with the same attempts count. From
     * TransactionCanceling it records the acknowledgement.
     */
    private fun applyAcknowledgeCommand(state: ReaderState, cmd: Command): ReaderState {
        return when (state) {
            is PinEntranceCanceledByApp ->
                PinEntrance(state.config, state.reader,
                    state.session, state.transaction, state.attempts, state.pin,
                    state.context)

            is OnlinePinEntranceCanceledByApp ->
                OnlinePinEntrance(state.config, state.reader,
                    state.session, state.transaction, state.attempts, state.cardData)

            is TransactionCanceling ->
                TransactionCancelAcknowledged(state.config, state.reader,
                    state.session, state.transaction, state.failure, state.notifyReader)

            else -> throw UnexpectedCommandError(state, cmd)
        }
    }

    private fun applyTransactionResultAction(
        state: ReaderState,
        cmd: Action.TransactionResultAction,
    ): ReaderState {
        // Only these two state and id pairs advance. Anything else, including a mismatched id, is
        // returned unchanged rather than rejected.
        if (state is TransactionAuthCanceled && state.transaction.id == cmd.transactionId) {
            // Validation reuses the data of the command stored when auth was cancelled. The final
            // flag starts as false.
            return TransactionValidating(state.config, state.reader,
                state.session, state.transaction, cmd.cardData,
                state.command.data.toList(), false)
        }

        if (state is TransactionAuthRequired && state.transaction.id == cmd.transactionId) {
            // The auth batch starts with empty command and response lists.
            return TransactionAuthBatch(state.config, state.reader,
                state.session, state.transaction, cmd.cardData, cmd.authRequest,
                emptyList(), emptyList())
        }

        return state
    }

    /**
     * Fresh card reads (Initialized, MessageFromReader) force CardInputMode.Chip, while the
     * PIN-entry states use the default toCardInfo(). The transaction is refreshed except from
     * OnlinePinEntrance and TransactionAuthBatchDone. Validating and Validated ignore repeats.
     */
    private fun applyChipCardCommand(state: ReaderState, cmd: Command): ReaderState = when (state) {
        is TransactionInitialized ->
            TransactionStarted(
                state.config,
                state.reader,
                state.session,
                state.transaction.refreshed(),
                state.pin,
                cmd.toCardInfo(CardInputMode.Chip), cmd.data.toList(),
                state.context)

        is TransactionMessageFromReader ->
            TransactionStarted(
                state.config,
                state.reader,
                state.session,
                state.transaction.refreshed(),
                state.pin,
                cmd.toCardInfo(CardInputMode.Chip), cmd.data.toList(),
                state.context)

        is PinEntrance ->
            TransactionStarted(
                state.config,
                state.reader,
                state.session,
                state.transaction.refreshed(),
                state.pin,
                cmd.toCardInfo(),
                cmd.data.toList(),
                state.context)

        is PinEntranceCanceledByReader ->
            TransactionStarted(
                state.config,
                state.reader,
                state.session,
                state.transaction.refreshed(),
                state.pin,
                cmd.toCardInfo(),
                cmd.data.toList(),
                state.context)

        is OnlinePinEntrance ->
            TransactionValidating(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                state.cardData,
                cmd.data.toList(),
                false)

        is OnlinePinEntranceCanceledByReader ->
            TransactionValidating(state.config,
                state.reader,
                state.session,
                state.transaction.refreshed(),
                state.cardData,
                cmd.data.toList(),
                false)

        is TransactionAuthBatchDone ->
            TransactionValidating(state.config,
                state.reader,
                state.session,
                state.transaction,
                state.cardData,
                cmd.data.toList(),
                false)

        is TransactionCanceling ->
            TransactionCanceling(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                state.failure,
                state.notifyReader,
                cmd)

        is TransactionCancelAcknowledged ->
            TransactionCanceled(
                state.config,
                state.reader,
                state.session,
                state.transaction,
                null,
                state.failure,
                state.notifyReader)

        is TransactionValidating -> state
        is TransactionValidated -> state

        is TransactionAuthRequired ->
            when {
                // In TransactionAuthRequired only a nonzero-length command is accepted. It is kept
                // in TransactionAuthCanceled so its data can feed validation later. A zero-length
                // one throws.
                cmd.totalLength != 0 ->
                    TransactionAuthCanceled(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction.refreshed(),
                        state.cardData,
                        cmd)

                else -> throw UnexpectedCommandError(state, cmd)
            }

        else -> throw UnexpectedCommandError(state, cmd)
    }

    /**
     * Batch and standby move to TransactionAuthBatchDone. A repeat request in OnlinePinEntrance or
     * TransactionAuthBatchDone is tolerated unchanged.
     */
    private fun applyRequestOnlinePinAction(
        state: ReaderState,
        cmd: Action.RequestOnlinePinAction,
    ): ReaderState {
        return when (state) {
            is TransactionAuthBatch ->
                TransactionAuthBatchDone(state.config, state.reader, state.session,
                    state.transaction, state.cardData)

            is TransactionAuthBatchStandby ->
                TransactionAuthBatchDone(state.config, state.reader, state.session,
                    state.transaction, state.cardData)

            is OnlinePinEntrance -> state
            is TransactionAuthBatchDone -> state

            else -> rejectUnsupportedAction(state, cmd)
        }
    }

    private fun applyUseAnotherCardCommand(state: ReaderState, cmd: Command): ReaderState {
        when {
            // A nonzero-length command is ignored. Only TransactionInitialized shows the
            // use-another-card message.
            cmd.totalLength != 0 ->
                return state

            else -> return when (state) {
                is TransactionInitialized ->
                    TransactionMessageFromReader(
                        state.config, state.reader, state.session, state.transaction,
                        ReaderMessage.CardInteractionStep.UseAnotherCard, state.pin, state.context)

                else -> state
            }
        }
    }

    private fun applyCancelTransactionAction(
        state: ReaderState,
        cmd: Action.TransactionCanceledAction,
    ): ReaderState {
        return when {
            // Cancellation never rejects. A state that is not a ReadResult, or one for another
            // transaction id, is returned unchanged.
            state is ReadResult -> when (state.transaction.id) {
                cmd.transactionId -> {
                    when {
                        // && binds tighter than ||, so this reads (TransactionAuthRequired with
                        // attempts set) or TransactionAuthCanceled. Those two cancel at once and
                        // keep their cardData. Every other ReadResult goes through
                        // TransactionCanceling with notifyReader true and no pending command.
                        state is TransactionAuthRequired && state.attempts ||
                                state is TransactionAuthCanceled -> TransactionCanceled(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            state.cardData,
                            cmd.failure)

                        else -> TransactionCanceling(
                            state.config,
                            state.reader,
                            state.session,
                            state.transaction,
                            cmd.failure,
                            true,
                            null)
                    }
                }

                else -> state
            }

            else -> state
        }
    }

    private fun applyInsertCardCommand(state: ReaderState, cmd: Command): ReaderState {
        when {
            // A nonzero-length command is ignored. Repeated insert-card prompts keep the state in
            // TransactionMessageFromReader.
            cmd.totalLength != 0 ->
                return state

            else -> return when (state) {
                is TransactionInitialized ->
                    TransactionMessageFromReader(
                        state.config, state.reader,
                        state.session, state.transaction, ReaderMessage.CardInteractionStep.InsertCard,
                        state.pin, state.context)

                is TransactionMessageFromReader ->
                    TransactionMessageFromReader(
                        state.config, state.reader,
                        state.session, state.transaction, ReaderMessage.CardInteractionStep.InsertCard,
                        state.pin, state.context)

                else -> state
            }
        }
    }

    private fun applyFinishAction(state: ReaderState, cmd: Action.RunCommandAction):
            ReaderState {
        // The command from the action becomes the pending command while the batch waits. Commands
        // and responses collected so far are kept.
        return when (state) {
            is TransactionAuthBatch ->
                TransactionAuthBatchWaiting(state.config, state.reader, state.session,
                state.transaction, state.cardData, state.authRequest, state.commands,
                state.responses, cmd.command
            )
            is TransactionAuthBatchStandby ->
                TransactionAuthBatchWaiting(state.config, state.reader, state.session,
                state.transaction, state.cardData, state.authRequest, state.commands,
                state.responses, cmd.command
            )
            else -> rejectUnsupportedAction(state, cmd)
        }
    }

    // Appends the data of a command that continues the previous one to the running update.
    private fun applyStateUpdate(state: UpdateBatching, cmd: Command?,
        newCommand: Command): ReaderState {
        var result: ReaderState = state
        if (cmd != null) {
            when {
                // Data is appended only when the new command has the same classByte as the
                // previous one. A null previous command, or a different class, leaves the state
                // unchanged.
                cmd.classByte == newCommand.classByte -> {
                    val updateState: UpdateState = state.reader.updateState
                    when (updateState) {
                        is FirmwareUpdate.InProgress -> {
                            // Only progress grows, by the new command's data; count and total are
                            // carried over. Any update state other than InProgress is treated as
                            // an assertion failure.
                            val newResult = FirmwareUpdate.InProgress(
                                updateState.progress + newCommand.data, updateState.count,
                                updateState.total)
                            val updatedReader = state.reader.withUpdate(updateState = newResult)
                            // The result narrows to UpdateBatchWithTransaction or UpdateBatch,
                            // chosen by whether a transaction is attached.
                            result = when {
                                state.transaction != null -> {
                                    UpdateBatchWithTransaction(state.config,
                                        updatedReader, state.session, state.transaction)
                                }

                                else -> {
                                    UpdateBatch(state.config, updatedReader, state.session)
                                }
                            }
                        }

                        else -> throw AssertionError(
                            "Not expected update state [$updateState] for current state [$state]")
                    }
                }
            }
        }
        return result
    }

    private fun applyDisplayAction(state: ReaderState,
        cmd: Action.TransactionRequireSignatureAction): ReaderState {
        // A signature can be required only once the transaction is TransactionValidated.
        return when (state) {
            is TransactionValidated ->
                SignatureCollecting(
                    state.config, state.reader, state.session, state.transaction,
                    state.cardData, cmd.prompt, cmd.validation, cmd.signatureRequest)

            else -> rejectUnsupportedAction(state, cmd)
        }
    }

    private fun applyConfirmAction(state: ReaderState, cmd: Action.TransactionSignatureCollectedAction):
            ReaderState {
        return when (state) {
            is SignatureCollecting -> when (state.transaction.id) {
                // A signature for another transaction, or outside SignatureCollecting, is ignored.
                // The final flag of SignatureCollected starts as false.
                cmd.transactionId ->
                    SignatureCollected(
                        state.config, state.reader, state.session,
                        state.transaction, state.cardData, state.prompt,
                        state.validation, cmd.signature, false)

                else -> state
            }

            else -> state
        }
    }

    private fun applyAcceptAction(state: ReaderState, cmd: Action.CancelGratuityAction): ReaderState = when (state) {
        is CancelGratuityRequested -> when (state.transaction.id) {
            // Unlike signature and approval actions, a mismatched transaction id is rejected here,
            // not ignored.
            cmd.transactionId -> {
                val gratuity = state.transaction.gratuity
                // An enabled UnitRequest gratuity cancels straight away without card data.
                // Otherwise the gratuity is cancelled first, keeping attempts, pin and cardData.
                if (gratuity is Gratuity.UnitRequest && gratuity.enabled) {
                    TransactionCanceled(state.config, state.reader,
                        state.session, state.transaction, null, cmd.failure)
                } else {
                    CancelingGratuity(
                        state.config,
                        state.reader,
                        state.session,
                        state.transaction,
                        state.attempts,
                        state.pin,
                        state.cardData,
                        cmd.failure)
                }
            }

            else -> rejectUnsupportedAction(state, cmd)
        }

        else -> rejectUnsupportedAction(state, cmd)
    }

    private fun applyRetryAction(state: ReaderState, cmd: Action.TransactionSignatureFailedAction) :
            ReaderState = when (state) {
        is SignatureEvent -> when (state.transaction.id) {
            cmd.transactionId ->
                TransactionCanceled(state.config, state.reader,
                    state.session, state.transaction, state.cardData, cmd.failure)

            else -> state
        }

        else -> state
    }

}
