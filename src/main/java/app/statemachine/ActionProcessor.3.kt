package app.statemachine

import app.backend.DescriptorUpdate
import app.bluetooth.Dispatcher
import app.payment.Outcome
import app.payment.TransactionEvent2
import app.platform.Logger2
import app.reader.ScreenCommand
import app.reader.session.ReaderConfigurationEvent
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import card.reader.CardStatus
import card.reader.ScreenState
import emv.Frame
import emv.buildReadRecord
import emv.parseAmount
import payment.datecs.Payload
import payment.datecs.ReaderEvent

// Applies incoming actions and reader commands to the current screen state.
class ActionProcessor(
    private val dispatcher: Dispatcher,
    private val clock: Scheduler,
    private val effects: Effects,
    private val initialState: InitialStateProvider,
    private val logger: Logger2,
    state: ScreenState
) : ReaderState {
    /**
     * Extends AssertionError, so it is an Error rather than an Exception and a `catch (e:
     * Exception)` block will not intercept it. It is thrown only from rejectUnsupportedAction, and
     * only while the state is strict.
     */
    class UnsupportedActionError(state: ScreenState, action: Action) : AssertionError(
        "Action $action is not supported in state $state"
    )

    /**
     * Thrown by applyCardInserted for any state it does not list. Unlike UnsupportedActionError,
     * this does not depend on isStrictState.
     */
    class UnexpectedCommandError(state: ScreenState, command: Frame) : AssertionError(
        "Command $command is not expected in state $state"
    )

    private val state = MutableStateFlow.create(state)
    /**
     * Read-only view of the same flow, so collectors see every transition but cannot set the state
     * themselves.
     */
    val stateFlow: StateFlow<ScreenState> = this.state

    /**
     * Only the two gratuity states react to a device-status response. Every other state is
     * returned unchanged.
     */
    private fun applyDeviceStatus(state: ScreenState, command: Frame): ScreenState = when (state) {
        is ReaderState.BaseState.CancelingGratuity -> ReaderState.BaseState.Declined(
            terminalInfo = state.terminalInfo,
            cardStatus = state.cardStatus,
            sessions = state.sessions,
            transaction = state.transaction,
            pinExists = null,
            declineStatus = state.declineStatus
        )
        is ReaderState.BaseState.WaitingForGratuity -> {

            // The tip is parsed only when totalLength is 0. Any other length gives a tip of 0, so
            // a non-Ok outcome never carries an amount.
            val tipAmount = when {
                command.totalLength == 0 -> parseAmount(command)
                else -> 0L
            }
            // totalLength selects the outcome: 0 gives Ok, 18 gives Canceled, 9 gives Timeout, and
            // any other value, for example 5, gives GeneralError.
            val status = when (command.totalLength) {
                0 -> Outcome.Ok
                18 -> Outcome.Canceled
                9 -> Outcome.Timeout
                else -> Outcome.GeneralError
            }

            ReaderState.BaseState.GratuityProvided(
                state.terminalInfo,
                state.cardStatus,
                state.sessions,
                state.transaction,
                state.gratuityOptions,
                state.gratuityPercent,
                state.canSkip,
                tipAmount,
                status,
            )
        }
        else -> state
    }



    /**
     * A mismatched transaction id is treated like a wrong state and goes through
     * rejectUnsupportedAction, so it can throw.
     */
    private fun applyTransactionStart(state: ScreenState, action: Action.WaitForInstallmentAction): ScreenState {
        return when (state) {
            is ReaderState.BaseState.HasGratuityValue -> {
                if (state.transaction.id == action.transactionId) {
                    ReaderState.BaseState.ShowingWaitingForInstallmentMessage(
                        state.terminalInfo,
                        state.cardStatus,
                        state.sessions,
                        state.transaction,
                        action.installment,
                        action.status,
                        null
                    )

                } else {
                    rejectUnsupportedAction(state, action)
                }
            }
            else -> rejectUnsupportedAction(state, action)
        }
    }

    /**
     * buildReadRecord reads the command counter at the moment of this transition, so the record is
     * tied to the counter value current when the action is applied.
     */
    private fun applyInitTransaction(
        state: ScreenState,
        action: Action.InitTransactionAction
    ): ScreenState {
        return when (state) {
            is ReaderState.BaseState.HasDescriptors -> ReaderState.BaseState.TransactionInitializing(
                state.terminalInfo,
                state.cardStatus,
                state.sessions,
                state.transaction,
                state.readerContext,
                action.context,
                buildReadRecord(action.request, effects.getCommandCounter())
            )
            else -> rejectUnsupportedAction(state, action)
        }
    }

    /**
     * The action is rejected by throwing in strict states. In the idle and connection states it is
     * a no-op that returns the state unchanged, so callers must not rely on an exception to detect
     * rejection.
     */
    private fun rejectUnsupportedAction(state: ScreenState, action: Action): ScreenState {
        if (isStrictState(state)) {
            throw UnsupportedActionError(state, action)
        }
        return state
    }

    // Outside the idle and connection states an unsupported action is an error rather than ignored.
    private fun isStrictState(state: ScreenState): Boolean {
        return state !is ReaderState.BaseState.Disconnecting &&
            state !is ReaderState.BaseState.Disconnected &&
            state !is ReaderState.BaseState.AttachedToTransport &&
            state !is ReaderState.BaseState.Initializing
    }

    /**
     * A mismatched transaction id is rejected here rather than ignored.
     */
    private fun applyVoidRequest(
        state: ScreenState,
        action: Action.SelectInstallmentAction
    ): ScreenState {
        return when (state) {
            is ReaderState.BaseState.WaitingForInstallment -> {
                val installmentSelected = if (state.transaction.id == action.transactionId) {
                    ReaderState.BaseState.InstallmentSelected(
                        state.terminalInfo,
                        state.cardStatus,
                        state.sessions,
                        state.transaction,
                        action.installment
                    )
                } else {
                    rejectUnsupportedAction(state, action)
                }
                installmentSelected
            }
            else -> rejectUnsupportedAction(state, action)
        }
    }

    /**
     * Both source states decline with pinExists set to null and the failure taken from the action.
     */
    private fun applyTransactionAbort(state: ScreenState, action: Action.InitTransactionFailedAction): ScreenState = when (state) {
        is ReaderState.BaseState.HasDescriptors -> ReaderState.BaseState.Declined(
            state.terminalInfo,
            state.cardStatus,
            state.sessions,
            state.transaction,
            null,
            action.failure
        )
         is ReaderState.BaseState.TransactionInitializationFailed -> ReaderState.BaseState.Declined(
             state.terminalInfo,
             state.cardStatus,
             state.sessions,
             state.transaction,
             null,
             action.failure
        )
        else -> rejectUnsupportedAction(state, action)
    }

    private fun applyReplyAck(
        state: ScreenState,
        action: Action.SetApprovedMessageShownAction
    ): ScreenState =  when (state) {
        is ReaderState.BaseState.ShowingApprovedMessage -> {
            val transaction = state.transaction
            when {
                // A mismatched transaction id leaves the state unchanged instead of rejecting it.
                // This handler never throws, including for unlisted states.
                transaction.id != action.transactionId -> state
                else -> ReaderState.BaseState.ApprovedMessageShown(
                    state.terminalInfo,
                    state.cardStatus,
                    state.sessions,
                    transaction,
                    state.pinExists,
                    state.cloudData
                )
            }
        }
        is TransactionEvent2.Authorised -> {
            val transaction = state.transaction
            when {
                transaction.id != action.transactionId -> state
                else -> ReaderState.BaseState.ApprovedMessageShown(
                    state.terminalInfo,
                    state.cardStatus,
                    state.sessions,
                    transaction,
                    state.pinExists,
                    state.cloudData
                )
            }
        }
        else -> state
    }

    /**
     * As in applyReplyAck, a stale transaction id or any other state is ignored without error.
     */
    private fun applyTransactionComplete(state: ScreenState, action: Action.GetCardStatusAction): ScreenState {
        return when (state) {
            is ReaderState.BaseState.ApprovedMessageShown -> {
                when {
                    state.transaction.id != action.transactionId -> state
                    else -> ReaderState.BaseState.WaitingCardStatus(
                        state.terminalInfo,
                        state.cardStatus,
                        state.sessions,
                        state.transaction,
                        state.isPinUsed,
                        state.cloudData
                    )
                }
            }
            else -> state
        }
    }

    // A command is only sent while the state it belongs to is active; otherwise it is dropped.
    private fun dispatchCommand(state: ScreenState, action: Action.RequestAction): ScreenState {
        val command = action.command
        // Used as a statement with no else, so command types not listed here are neither sent nor
        // logged. The state is returned unchanged in every case.
        when (command) {
            is ScreenCommand -> {
                if (state !is ScreenState.Active) {
                    logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                } else {
                    sendRequest(command)
                }
            }
            is ReaderConfigurationEvent.Request -> {
                if (state !is ReaderState.BaseState.ConfigurationBatch) {
                    logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                } else {
                    sendRequest(command)
                }
            }
            is DescriptorUpdate.Request -> {
                if (state !is ReaderState.BaseState.FetchUpdateDescriptorsBatch) {
                    logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                } else {
                    sendRequest(command)
                }
            }
            is Payload.Request -> {
                if (state !is ReaderState.BaseState.WaitingForPayload) {
                    logger.log("Command: ${command.javaClass.simpleName} was dropped. Condition is not met.")
                } else {
                    sendRequest(command)
                }
            }
        }
        return state
    }

    /**
     * A stale transaction id is rejected and can throw, unlike the approval and card-status
     * handlers.
     */
    private fun applyCardResult(state: ScreenState, action: Action.RequestAuthAction): ScreenState {
        return when (state) {
            is ReaderState.BaseState.TransactionConfirmedByReader -> {
                when {
                    state.transaction.id != action.transactionId -> rejectUnsupportedAction(state, action)
                    else -> ReaderState.BaseState.TransactionAuthRequired(
                        state.terminalInfo,
                        state.cardStatus,
                        state.sessions,
                        state.transaction,
                        action.authRequest,
                        action.authData
                    )
                }
            }
            else -> rejectUnsupportedAction(state, action)
        }
    }

    private fun applyTransactionFinish(state: ScreenState, action: Action.RemoveCardAction): ScreenState {
        return when (state) {
            is ReaderState.BaseState.CardPresentStatus -> {
                when {
                    // cardId is compared against the transaction id. On a mismatch the state is
                    // kept.
                    state.transaction.id != action.cardId -> state
                    else -> ReaderState.BaseState.CardIsRemoved(
                        state.terminalInfo,
                        state.cardStatus,
                        state.sessions,
                        state.transaction,
                        state.isPinUsed,
                        state.cloudData
                    )
                }
            }
            is ReaderState.BaseState.ApprovedMessageShown -> {
                when {
                    state.transaction.id != action.cardId -> state
                    else -> ReaderState.BaseState.CardIsRemoved(
                        state.terminalInfo,
                        state.cardStatus,
                        state.sessions,
                        state.transaction,
                        state.isPinUsed,
                        state.cloudData
                    )
                }
            }
            is ReaderState.BaseState.RemoveCardMessageShown -> {
                when {
                    state.transaction.id != action.cardId -> state
                    else -> ReaderState.BaseState.CardIsRemoved(
                        state.terminalInfo,
                        state.cardStatus,
                        state.sessions,
                        state.transaction,
                        state.isPinUsed,
                        state.cloudData
                    )
                }
            }
            else -> state
        }
    }

    private fun applyTransactionUpdate(state: ScreenState, action: Action.RequestGratuityAction): ScreenState {
        return when (state) {
            is TransactionEvent2 -> {
                when {
                    // The id check comes before the type checks, so a stale update is ignored even
                    // in states that would otherwise be rejected.
                    state.transaction.id != action.transaction.id -> state
                    // The new state takes action.transaction, not state.transaction, so the update
                    // replaces the stored transaction.
                    state is ReaderState.BaseState.TransactionStarted -> ReaderState.BaseState.WaitingForGratuity(
                        state.terminalInfo,
                        state.cardStatus,
                        state.sessions,
                        action.transaction,
                        action.gratuityOptions,
                        action.gratuityPercent,
                        action.canSkip,
                        buildReadRecord(action.request, effects.getCommandCounter())
                    )
                    state is ReaderState.BaseState.TransactionReady -> ReaderState.BaseState.WaitingForGratuity(
                        state.terminalInfo,
                        state.cardStatus,
                        state.sessions,
                        action.transaction,
                        action.gratuityOptions,
                        action.gratuityPercent,
                        action.canSkip,
                        buildReadRecord(action.request, effects.getCommandCounter())
                    )
                    // States in which the transaction is already declined or prompting keep their
                    // state instead of being rejected.
                    state is ReaderState.BaseState.Declined -> state
                    state is TransactionEvent2.Prompt -> state
                    state is TransactionEvent2.Declined -> state
                    else -> rejectUnsupportedAction(state, action)
                }
            }
            else -> state
        }
    }

    /**
     * A stale transaction id is rejected. The new validating state always starts with its last
     * flag set to false.
     */
    private fun applyTransactionResponse(state: ScreenState, action: Action.RequestValidationAction): ScreenState {
        return when (state) {
            is ReaderState.BaseState.TransactionCanceledByReader -> {
                when {
                    state.transaction.id != action.transactionId -> rejectUnsupportedAction(state, action)
                    else -> ReaderState.BaseState.TransactionValidating(
                        state.terminalInfo,
                        state.cardStatus,
                        state.sessions,
                        state.transaction,
                        action.validationRequest,
                        action.validationData,
                        false
                    )
                }
            }
            else -> rejectUnsupportedAction(state, action)
        }
    }

    // Batch states take every response; otherwise the response is dispatched by its command code.
    private fun processCommand(state: ScreenState, action: Action.ResponseAction): ScreenState {
        // The first matching branch wins, so the batch and ReaderEvent states take every response
        // before the signature check and before dispatch by code. Putting a new branch below
        // `else` or reordering these changes which handler sees a response.
        return when {
            state is ReaderState.BaseState.ConfigurationBatch -> mergeTags(state, action.request, action.response)
            state is ReaderState.BaseState.FetchUpdateDescriptorsBatch -> mergeCardTags(state, action.request, action.response)
            state is ReaderEvent -> applyTagUpdate(state, action.request, action.response)
            state is ReaderState.BaseState.TransactionAuthBatch -> appendResponse(state, action.request, action.response)
            state is ReaderState.BaseState.TransactionAuthBatchStandby -> appendStandbyResponse(state, action.request, action.response)
            state is ReaderState.BaseState.TransactionAuthBatchWaiting -> mergeAuthTags(state, action.request, action.response)
            state is ReaderState.BaseState.UpdateBatching -> applyStateUpdate(state, action.request, action.response)
            else -> {
                // An unsigned response outside the batch states drops the whole session to
                // Disconnecting instead of being ignored, and no code handler runs for it.
                if (action.response.isSigned.not()) {
                    logger.log("Not valid command received: ${action.response}")
                    return ReaderState.BaseState.Disconnecting
                }

                // Dispatch is by the response code. A code not listed here is logged and the state
                // is kept, so it never throws.
                when (action.response.code) {
                    257 -> applyCardData(state, action.response)
                    258 -> applyCardInserted(state, action.response)
                    1025 -> applyResponse(state, action.response)
                    1027 -> applyUseAnotherCardCommand(state, action.response)
                    1029 -> applyDeviceStatus(state, action.response)
                    1153 -> applyOnlineAuth(state, action.response)
                    1154 -> applyByteCommand(state, action.response)
                    1155 -> applyCommand2(state, action.response)
                    1178 -> applyCardCommand(state, action.response)
                    1180 -> applyCommand(state, action.response)
                    1183 -> applyResultCommand(state, action.response)
                    1281 -> advanceOnCommand(state, action.response)
                    33171 -> applyCardEvent(state, CardStatus.CardInserted)
                    33172 -> resetCardPresence(state, action.response)
                    33173 -> applyCardEvent(state, CardStatus.CardSwiped)
                    33174 -> applyCardEvent(state, CardStatus.CtlsCardRead)
                    33182 -> applyCvmRequired(state, action.response)
                    33185 -> applyReaderCommand(state, action.response)
                    33186 -> applyInsertCardCommand(state, action.response)
                    // This code and the next one differ only in the flag value passed.
                    33431 -> setFlag(state, true)
                    33432 -> setFlag(state, false)
                    else -> {
                        logger.log("Unknown command: ${action.response}")
                        state
                    }
                }
            }
        }
    }

    /**
     * Only the reader part of cardStatus is set to NotPresented, and every other field is copied
     * as is. States not listed keep their card status.
     */
    private fun resetCardPresence(state: ScreenState, command: Frame): ScreenState = when (state) {
        is ReaderState.BaseState.CardPresentStatus -> {
            ReaderState.BaseState.CardPresentStatus(
                state.terminalInfo,
                state.cardStatus.withReaderStatus(CardStatus.NotPresented),
                state.sessions,
                state.transaction,
                state.isPinUsed,
                state.cloudData
            )
        }
        is ReaderState.BaseState.Ready -> {
            ReaderState.BaseState.Ready(
                state.terminalInfo,
                state.cardStatus.withReaderStatus(CardStatus.NotPresented),
                state.sessions
            )
        }
        is ReaderState.BaseState.WaitingForAmount -> {
            ReaderState.BaseState.WaitingForAmount(
                state.terminalInfo,
                state.cardStatus.withReaderStatus(CardStatus.NotPresented),
                state.sessions
            )
        }
        is ReaderState.BaseState.TransactionInitializingWithReader -> {
            ReaderState.BaseState.TransactionInitializingWithReader(
                state.terminalInfo,
                state.cardStatus.withReaderStatus(CardStatus.NotPresented),
                state.sessions,
                state.transaction,
                state.readerContext,
                state.context,
                state.features,
                state.parameters
            )
        }
        is ReaderState.BaseState.ShowingRemoveCardMessage -> {
            ReaderState.BaseState.ShowingRemoveCardMessage(
                state.terminalInfo,
                state.cardStatus.withReaderStatus(CardStatus.NotPresented),
                state.sessions,
                state.transaction,
                state.isDeclined,
                state.pinExists,
                state.cloudData
            )
        }
        is ReaderState.BaseState.RemoveCardMessageShown -> {
            ReaderState.BaseState.RemoveCardMessageShown(
                state.terminalInfo,
                state.cardStatus.withReaderStatus(CardStatus.NotPresented),
                state.sessions,
                state.transaction,
                state.isPinUsed,
                state.cloudData
            )
        }
        is ReaderState.BaseState.TransactionMessageFromReader -> {
            ReaderState.BaseState.TransactionMessageFromReader(
                state.terminalInfo,
                state.cardStatus.withReaderStatus(CardStatus.NotPresented),
                state.sessions,
                state.transaction,
                state.statusMessage,
                state.readerContext,
                state.context
            )
        }
        is ReaderState.BaseState.TransactionProcessing -> {
            ReaderState.BaseState.TransactionProcessing(
                state.terminalInfo,
                state.cardStatus.withReaderStatus(CardStatus.NotPresented),
                state.sessions,
                state.transaction,
                state.processingStatus,
                state.readerContext,
                state.context
            )
        }
        else -> state
    }


    private fun applyCardInserted(state: ScreenState, command: Frame): ScreenState {
        // The frame shape is checked before the state. Anything but totalLength 0 and dataLength 1
        // disconnects, even in states that would otherwise throw, and indexing `command[0]` below
        // relies on this check.
        if ((command.totalLength != 0) || (command.dataLength != 1)) return ReaderState.BaseState.Disconnecting
        return when (state) {
            is ReaderState.BaseState.FetchingCardPresenceStats -> {
                val cardPresence = ReaderState.BaseState.Configured(
                    state.terminalInfo,
                    state.cardStatus.withReaderStatus(if (command[0] == 1.toByte()) {
                        CardStatus.CardInserted
                    } else {
                        CardStatus.NotPresented
                    }),
                    state.sessions
                )
                cardPresence
            }
            is ReaderState.BaseState.TransactionInitializing -> {
                val cardPresence = ReaderState.BaseState.TransactionInitializingWithReader(
                    state.terminalInfo,
                    state.cardStatus.withReaderStatus(if (command[0] == 1.toByte()) {
                        CardStatus.CardInserted
                    } else {
                        CardStatus.NotPresented
                    }),
                    state.sessions,
                    state.transaction,
                    state.readerContext,
                    state.context,
                    state.features,
                    state.parameters
                )
                cardPresence

            }
            is ReaderState.BaseState.WaitingCardStatus -> {
                val cardPresence = ReaderState.BaseState.CardPresentStatus(
                    state.terminalInfo,
                    state.cardStatus.withReaderStatus(if (command[0] == 1.toByte()) {
                        CardStatus.CardInserted
                    } else {
                        CardStatus.NotPresented
                    }),
                    state.sessions,
                    state.transaction,
                    state.isPinUsed,
                    state.cloudData
                )
                cardPresence
            }
            is ReaderState.BaseState.Disconnecting -> {
                state
            }
            else -> {
                // Reaching this branch means the reader answered in a state that never asked. This
                // throws whatever isStrictState would say.
                throw UnexpectedCommandError(state, command)
            }
        }
    }

    /**
     * Records the reader card status given by the caller in the listed states. Any other state
     * ignores the event.
     */
    private fun applyCardEvent(state: ScreenState, status: CardStatus): ScreenState = when (state) {
        is ReaderState.BaseState.Ready -> {
            ReaderState.BaseState.Ready(
                state.terminalInfo,
                state.cardStatus.withReaderStatus(status),
                state.sessions
            )
        }
        is ReaderState.BaseState.WaitingForAmount -> {
            ReaderState.BaseState.WaitingForAmount(
                state.terminalInfo,
                state.cardStatus.withReaderStatus(status),
                state.sessions
            )
        }
        is ReaderState.BaseState.TransactionInitializingWithReader -> {
            ReaderState.BaseState.TransactionInitializingWithReader(
                state.terminalInfo,
                state.cardStatus.withReaderStatus(status),
                state.sessions,
                state.transaction,
                state.readerContext,
                state.context,
                state.features,
                state.parameters
            )
        }
        is ReaderState.BaseState.TransactionInitialized -> {
            ReaderState.BaseState.TransactionInitialized(
                state.terminalInfo,
                state.cardStatus.withReaderStatus(status),
                state.sessions,
                state.transaction,
                state.readerContext,
                state.context
            )
        }
        is ReaderState.BaseState.TransactionMessageFromReader -> {
            ReaderState.BaseState.TransactionMessageFromReader(
                state.terminalInfo,
                state.cardStatus.withReaderStatus(status),
                state.sessions,
                state.transaction,
                state.statusMessage,
                state.readerContext,
                state.context
            )
        }
        else -> state
    }

}
