package app.statemachine

import app.bluetooth.Dispatcher
import app.logging.Log
import app.payments.CardEntryMode
import app.payments.PaymentFlow
import card.reader.Command
import app.protocol.toCardReading
import card.reader.DeviceColor
import app.statemachine.ReaderState
import app.scheduler.Scheduler
import app.state.MutableState
import app.state.State
import app.state2.StateListener
import app.statemachine.ReaderStateMachine.BaseState

/**
 * Each handler takes the current state and returns the next one. Returning the same state means
 * the input had no effect, and rejectAction marks it as refused.
 */
internal class ReaderStateMachine2(
    private val dispatcher: Dispatcher,
    private val sessionId: String,
    private val context: DeviceColor,
    private val scheduler: Scheduler,
    private val store: Store,
    initialState: BaseState
) : ReaderStateMachine {
    /**
     * This extends AssertionError, so it is an Error rather than an Exception, and a catch of
     * Exception does not stop it.
     */
    class UnexpectedCommandError(state: ReaderState, command: Command) :
        AssertionError("Command $command is not expected in state $state")

    private val logger: Log = Log.forStateMachine().forDevice(dispatcher.getTag())
    private val effects = EffectHandler()
    private val stateHolder: MutableState<ReaderState> = MutableState.create(initialState, ::mutate)
    /**
     * Both fields hold the same object; this one is the read-only view.
     */
    private val state: State<ReaderState> = stateHolder

    /**
     * Every store event is turned into exactly one Action and fed to process, so all transport
     * input goes through the same path.
     */
    private val stateListener = object : StateListener<Store.Event> {
        override fun onChanged(event: Store.Event) {
            when (event) {
                is Store.Event.Connected -> process(Action.Connected)
                is Store.Event.Data -> process(Action.AwaitingRx(event.data))
                is Store.Event.Disconnected -> process(Action.DisconnectTransport)
                is Store.Event.Response -> process(Action.Response(event.request, event.response))
                is Store.Event.CommandTimeout -> process(Action.CommandTimeout)
                is Store.Event.CommandNotSent -> process(Action.CommandNotSent)
            }
        }
    }

    /**
     * Only a failed configuration can fall back to NotConfigured, and it keeps the device info.
     */
    private fun handleCardRead(state: ReaderState, action: Action.SetNotConfiguredStateAction): ReaderState {
        return if (state is BaseState.ConfigurationFailed) {
            BaseState.NotConfigured(state.getInfo())
        } else rejectAction(state, action)
    }

    /**
     * Only the Configured path sends the switching notice, and WaitingForAmount switches silently.
     * If either switch is already in flight, the state is returned unchanged, so a second request
     * does not override the first.
     */
    private fun handleCardDetected(state: ReaderState, action: Action.SwitchToReady): ReaderState {
        return when {
            state is BaseState.Configured -> {
                TransactionParams.notifySwitchingToReady(dispatcher.getTag())
                BaseState.SwitchingToReady(state.getInfo(), state.getModel(), state.getCapabilities(), action.getRequest())
            }
            state is BaseState.WaitingForAmount -> {
                BaseState.SwitchingToReady(state.getInfo(), state.getModel(), state.getCapabilities(), action.getRequest())
            }
            state is BaseState.SwitchingToReady ||
                state is BaseState.SwitchingToWaitingForAmount -> state
            else -> {
                rejectAction(state, action)
            }
        }
    }

    // A command with the same class byte as the previous one completes the batch;
    // otherwise the command is queued and the batch keeps waiting.
    private fun updateAuthorization(
        state: BaseState.TransactionAuthBatchWaiting,
        prevCommand: Command?,
        command: Command
    ): ReaderState = if (prevCommand != null &&
        prevCommand.classByte == command.classByte
    ) {
        // The new chunk is appended and the queued commands are carried over unchanged. The
        // waiting timeout is not passed on.
        BaseState.TransactionAuthBatch(
            state.getInfo(),
            state.getModel(),
            state.getCapabilities(),
            state.getTransaction(),
            state.getCard(),
            state.getBatch(),
            state.getChunks() + command.data,
            state.getQueuedCommands()
        )
    } else {
        // The command is queued without its data becoming a chunk, and the existing timeout is
        // kept. A null prevCommand always lands here.
        BaseState.TransactionAuthBatchWaiting(
            state.getInfo(),
            state.getModel(),
            state.getCapabilities(),
            state.getTransaction(),
            state.getCard(),
            state.getBatch(),
            state.getChunks(),
            state.getQueuedCommands() + command,
            state.getTimeout())
    }

    /**
     * A result for another transaction id, or one that arrives outside TransactionValidating, is
     * ignored rather than rejected.
     */
    private fun handleTransactionReady(state: ReaderState, action: Action.Validated): ReaderState {
        return if (state is BaseState.TransactionValidating) {
            if (state.getTransaction().getId() == action.getTransactionId()) {
                BaseState.TransactionValidated(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction(),
                    state.getCard(),
                    action.getResult(),
                    state.isDetachedFromReader())
            } else state
        } else state
    }

    /**
     * A request that interrupts online PIN entry completes it with this command's data as the
     * single chunk. The trailing true marks the reader-cancelled path.
     */
    private fun handleSignatureRequest(state: ReaderState, command: Command): ReaderState {
        return when {
            state is BaseState.OnlinePinEntrance -> {
                BaseState.OnlinePinCompleted(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction(),
                    state.getCard(),
                    listOf(command.data)
                )
            }
            state is BaseState.OnlinePinEntranceCanceledByReader -> {
                BaseState.OnlinePinCompleted(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction(),
                    state.getCard(),
                    listOf(command.data),
                    true
                )
            }
            // Requests arriving once validation has started are ignored.
            state is BaseState.TransactionValidating ||
                state is BaseState.TransactionValidated -> state
            else -> {
                throw UnexpectedCommandError(state, command)
            }
        }
    }

    private fun handlePinRequest(state: ReaderState, action: Action.RequestPin): ReaderState {
        return if (state is BaseState.Configured) {
            BaseState.PinRequested(state.getInfo(), state.getModel(), state.getCapabilities(), action.getRequest())
        } else rejectAction(state, action)
    }

    /**
     * Only a command with totalLength 0 and exactly one data byte carries a retry counter.
     * Anything else yields Unknown before the state is looked at.
     */
    private fun handleApdu(state: ReaderState, command: Command): ReaderState {
        if (
            command.totalLength == 0 &&
            command.dataLength == 1
        ) {
            // The byte is stored as is, with no range check. Each branch below rebuilds the same
            // state type and changes only the retry counter.
            val retryCounter = command[0]
            return when (state) {
                is BaseState.PinEntrance -> {
                    BaseState.PinEntrance(
                        state.getInfo(),
                        state.getModel(),
                        state.getCapabilities(),
                        state.getTransaction(),
                        retryCounter,
                        state.getOptions(),
                        state.getContext()
                    )
                }
                is BaseState.PinEntranceCanceledByApp -> {
                    BaseState.PinEntranceCanceledByApp(
                        state.getInfo(),
                        state.getModel(),
                        state.getCapabilities(),
                        state.getTransaction(),
                        retryCounter,
                        state.getOptions(),
                        state.getContext()
                    )
                }
                is BaseState.OnlinePinEntrance -> {
                    BaseState.OnlinePinEntrance(
                        state.getInfo(),
                        state.getModel(),
                        state.getCapabilities(),
                        state.getTransaction(),
                        retryCounter,
                        state.getCard()
                    )
                }
                is BaseState.OnlinePinEntranceCanceledByApp -> {
                    BaseState.OnlinePinEntranceCanceledByApp(
                        state.getInfo(),
                        state.getModel(),
                        state.getCapabilities(),
                        state.getTransaction(),
                        retryCounter,
                        state.getCard()
                    )
                }
                else -> {
                    throw UnexpectedCommandError(state, command)
                }
            }
        } else return BaseState.Unknown
    }

    /**
     * A detached transaction fails as detached rather than declined. A mismatched id or state
     * leaves the state unchanged.
     */
    private fun handleOnlineResult(state: ReaderState, action: Action.ValidationFailed): ReaderState {
        return if (state is BaseState.TransactionValidating) {
            if (state.getTransaction().getId() == action.getTransactionId()) {
                if (state.isDetachedFromReader()) {
                    BaseState.TransactionFailedDetachedFromReader(
                        state.getInfo(),
                        state.getModel(),
                        state.getCapabilities(),
                        state.getTransaction(),
                        state.getCard(),
                        action.getResult())
                } else {
                    BaseState.Declined(
                        state.getInfo(),
                        state.getModel(),
                        state.getCapabilities(),
                        state.getTransaction(),
                        state.getCard(),
                        action.getResult())
                }
            } else state
        } else state
    }

    /**
     * Only PIN entry that is still in progress becomes reader-cancelled, keeping its retry
     * counter. States already cancelled by the app stay as they are.
     */
    private fun handleCardOutput(state: ReaderState, command: Command): ReaderState {
        return if (command.totalLength != 0) {
            BaseState.Unknown
        } else when (state) {
            is BaseState.PinEntrance -> {
                BaseState.PinEntranceCanceledByReader(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction(),
                    state.getRetryCounter(),
                    state.getOptions(),
                    state.getContext()
                )
            }
            is BaseState.OnlinePinEntrance -> {
                BaseState.OnlinePinEntranceCanceledByReader(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction(),
                    state.getRetryCounter(),
                    state.getCard()
                )
            }
            is BaseState.OnlinePinEntranceCanceledByApp -> state
            is BaseState.PinEntranceCanceledByApp -> state
            else -> state
        }
    }

    /**
     * Both Configured and Idle can start the switch, and a switch already in flight is left alone.
     */
    private fun handleCardRemoved(state: ReaderState, action: Action.SwitchToWaitingForAmount): ReaderState {
        return when {
            state is BaseState.Configured -> BaseState.SwitchingToWaitingForAmount(
                state.getInfo(),
                state.getModel(),
                state.getCapabilities(),
                action.getRequest()
            )
            state is BaseState.Idle -> BaseState.SwitchingToWaitingForAmount(
                state.getInfo(),
                state.getModel(),
                state.getCapabilities(),
                action.getRequest()
            )
            state is BaseState.SwitchingToReady ||
                state is BaseState.SwitchingToWaitingForAmount -> state
            else -> rejectAction(state, action)
        }
    }

    /**
     * Starting or restarting PIN entry always resets the retry counter to 0. A nonzero totalLength
     * gives Unknown.
     */
    private fun handleCardReset(state: ReaderState, command: Command): ReaderState {
        return if (command.totalLength != 0) {
            BaseState.Unknown
        } else when (state) {
            is BaseState.TransactionInitialized -> {
                BaseState.PinEntrance(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction(),
                    0,
                    state.getOptions(),
                    state.getContext()
                )
            }
            is BaseState.TransactionMessageFromReader -> {
                BaseState.PinEntrance(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction(),
                    0,
                    state.getOptions(),
                    state.getContext()
                )
            }
            is BaseState.AwaitingOnlinePin -> {
                BaseState.OnlinePinEntrance(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction(),
                    0,
                    state.getCard()
                )
            }
            is BaseState.PinEntrance -> {
                BaseState.PinEntrance(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction(),
                    0,
                    state.getOptions(),
                    state.getContext()
                )
            }
            else -> {
                throw UnexpectedCommandError(state, command)
            }
        }
    }

    /**
     * A mismatched transaction id, or a state that is not Pending, leaves the state unchanged.
     */
    private fun handlePendingResolved(state: ReaderState, action: Action.ResolvePending): ReaderState {
        if (state is PaymentFlow.Pending) {
            if (state.getTransaction().getId() == action.getTransactionId()) {
                return BaseState.PendingResolved(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction(),
                    state.getCard(),
                    state.getDetails(),
                    action.getResolution()
                )
            }
        }
        return state
    }

    /**
     * In Unauthorized the payload is byte 0 the pairing type, byte 1 the PIN length, then the PIN.
     * For bytes [t, 4, a, b, c, d], size 6 leaves 4 bytes after the header, so length 4 passes and
     * 5 fails. Bytes are signed, so a length byte above 127 reads as negative and fails. A length
     * of 0 gives an empty PIN.
     */
    private fun handleDataResponse(state: ReaderState, command: Command): ReaderState {
        when {
            state is BaseState.Unauthorized -> {
                // The size check comes first so that command[1] is never read from a payload
                // shorter than the two header bytes.
                return if (command.totalLength != 0 || command.byteList.size < 2) {
                    BaseState.PairingFailed
                } else {
                    val pinLength = command[1]
                    if (pinLength.toInt() < 0 || pinLength.toInt() > command.byteList.size - 2) {
                        return BaseState.PairingFailed
                    }
                    // The PIN follows the two header bytes; the array always has the announced length.
                    val pinBytes = command.byteList.drop(2).take(pinLength.toInt())
                    val pinCode = ByteArray(pinLength.toInt())
                    pinBytes.forEachIndexed { index, value -> pinCode[index] = value }
                    val pairingType = command[0]
                    BaseState.PairingStarted(pairingType, pinCode)
                }
            }
            // In VerifyKey any nonzero totalLength means InvalidKey. Every state other than these
            // two is returned unchanged.
            state is BaseState.VerifyKey -> {
                return if (command.totalLength != 0) {
                    BaseState.InvalidKey
                } else BaseState.KeyVerified
            }
        }
        return state
    }

    /**
     * Unlike the validation handlers, a wrong state or a mismatched transaction id is rejected,
     * not silently ignored.
     */
    private fun handleCardAccepted(state: ReaderState, action: Action.AcceptCard): ReaderState {
        if (state is BaseState.CardPresented) {
            if (state.getTransaction().getId() == action.getTransactionId()) {
                return BaseState.CardAccepted(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction(),
                    state.getCardData(),
                    state.getEntryMode(),
                    state.getApplication(),
                    action.getSelection(),
                    action.getExtras()
                )
            }
        }
        return rejectAction(state, action)
    }

    /**
     * Resuming an app-cancelled PIN entry keeps its retry counter. The command is used only to
     * report an unexpected state.
     */
    private fun handleResume(state: ReaderState, command: Command): ReaderState {
        return when (state) {
            is BaseState.PinEntranceCanceledByApp -> {
                BaseState.PinEntrance(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction(),
                    state.getRetryCounter(),
                    state.getOptions(),
                    state.getContext()
                )
            }
            is BaseState.OnlinePinEntranceCanceledByApp -> {
                BaseState.OnlinePinEntrance(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction(),
                    state.getRetryCounter(),
                    state.getCard()
                )
            }
            is BaseState.AwaitingDeclineConfirmation -> {
                BaseState.Declining(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction(),
                    state.getOutcome(),
                    state.isFollowUpRequired()
                )
            }
            else -> {
                throw UnexpectedCommandError(state, command)
            }
        }
    }

    /**
     * Only a decline that needs follow-up keeps the action's result, and otherwise the result is
     * dropped.
     */
    private fun handleDeclineCompleted(state: ReaderState, action: Action.CompleteDecline): ReaderState {
        if (state is BaseState.Declined) {
            if (state.getTransaction().getId() == action.getTransactionId()) {
                if (state.isFollowUpRequired()) {
                    return BaseState.DeclinedWithFollowUp(
                        state.getInfo(),
                        state.getModel(),
                        state.getCapabilities(),
                        state.getTransaction(),
                        state.getOutcome(),
                        action.getResult()
                    )
                }
                return BaseState.DeclineFinished(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction(),
                    state.getOutcome()
                )
            }
        }
        return state
    }

    /**
     * Entry from TransactionInitialized or TransactionMessageFromReader forces CardEntryMode.Chip,
     * while the PIN states use the reading's default mode. The OnlinePin states go to
     * TransactionValidating with the detached flag false.
     */
    private fun handleTransactionDataResponse(state: ReaderState, command: Command): ReaderState {
        return when (state) {
            is BaseState.TransactionInitialized -> {
                BaseState.CardDataReceived(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction().toSnapshot(),
                    state.getOptions(),
                    command.toCardReading(CardEntryMode.Chip),
                    listOf(command.data),
                    state.getContext()
                )
            }
            is BaseState.TransactionMessageFromReader -> {
                BaseState.CardDataReceived(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction().toSnapshot(),
                    state.getOptions(),
                    command.toCardReading(CardEntryMode.Chip),
                    listOf(command.data),
                    state.getContext()
                )
            }
            is BaseState.PinEntrance -> {
                BaseState.CardDataReceived(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction().toSnapshot(),
                    state.getOptions(),
                    command.toCardReading(),
                    listOf(command.data),
                    state.getContext()
                )
            }
            is BaseState.PinEntranceCanceledByReader -> {
                BaseState.CardDataReceived(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction().toSnapshot(),
                    state.getOptions(),
                    command.toCardReading(),
                    listOf(command.data),
                    state.getContext()
                )
            }
            is BaseState.OnlinePinEntrance -> {
                BaseState.TransactionValidating(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction(),
                    state.getCard(),
                    listOf(command.data),
                    false
                )
            }
            is BaseState.OnlinePinEntranceCanceledByReader -> {
                // Unlike the other two TransactionValidating branches, this one passes a snapshot
                // of the transaction.
                BaseState.TransactionValidating(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction().toSnapshot(),
                    state.getCard(),
                    listOf(command.data),
                    false
                )
            }
            is BaseState.AwaitingOnlinePin -> {
                BaseState.TransactionValidating(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction(),
                    state.getCard(),
                    listOf(command.data),
                    false
                )
            }
            is BaseState.AwaitingDeclineConfirmation -> {
                // The command is stored so that confirmation can be completed later. Outcome and
                // follow-up are kept as they were.
                BaseState.AwaitingDeclineConfirmation(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction(),
                    state.getOutcome(),
                    state.isFollowUpRequired(),
                    command
                )
            }
            is BaseState.Declining -> {
                // The Declining response carries no card, so null is passed in the card position.
                BaseState.Declined(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction(),
                    null,
                    state.getOutcome(),
                    state.isFollowUpRequired()
                )
            }
            is BaseState.TransactionValidating -> state
            is BaseState.TransactionValidated -> state
            is BaseState.OnlinePinCompleted -> {
                // Completed online PIN must be followed by a nonzero totalLength, which is then
                // kept as the failure command.
                if (command.totalLength == 0) {
                    throw UnexpectedCommandError(state, command)
                }
                BaseState.OnlinePinFailed(
                    state.getInfo(),
                    state.getModel(),
                    state.getCapabilities(),
                    state.getTransaction().toSnapshot(),
                    state.getCard(),
                    command
                )
            }
            else -> {
                throw UnexpectedCommandError(state, command)
            }
        }
    }
}
