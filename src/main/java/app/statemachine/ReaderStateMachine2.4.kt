package app.statemachine

import app.bluetooth.Dispatcher
import app.configuration.Configurator
import app.display.ShowScreenCommand
import app.payment.TransactionEvent2
import app.platform.Logger2
import app.response.ResponseReader
import app.scheduler.Scheduler
import app.statemachine.ReaderStateMachine.BaseState
import card.reader.CardStatus
import card.reader.DeviceColor
import app.statemachine.ReaderState
import card.readerdetails.withCardStatus
import card.readerdetails.withCvmActive
import emv.Frame
import emv.buildReadRecord
import payment.kernel.CvmOutcome
import payment.kernel.Kernel

/** Reader statemachine handles [Action]. */
class ReaderStateMachine2(
  private val cardRepository: Dispatcher,
  private val context2: DeviceColor,
  private val clock: Scheduler,
  private val effects: Store,
  private val logger: Logger2,
  private val context: EffectHandler,
) : ReaderStateMachine {
  private val stateHolder: app.state2.MutableStateFlow<ReaderState>
  private val state: app.state2.StateFlow<ReaderState>

  class UnsupportedActionError(state: ReaderState, action: Action) :
    AssertionError("Action $action is not supported in state $state")

  class UnexpectedCommandError(state: ReaderState, frame: Frame) :
    AssertionError("Command $frame is not expected in state $state")

  /**
   * Only states that carry reader details get the new card status; every other state is returned
   * unchanged.
   */
  private fun withCardPresence(state: ReaderState, cardStatus: CardStatus): ReaderState = when (state) {
    is BaseState.Ready -> BaseState.Ready(state.config, state.reader.withCardStatus(cardStatus), state.session)
    is BaseState.WaitingForAmount -> BaseState.WaitingForAmount(
      state.config,
      state.reader.withCardStatus(cardStatus),
      state.session,
    )
    is BaseState.TransactionInitializingWithReader -> BaseState.TransactionInitializingWithReader(
      state.config,
      state.reader.withCardStatus(cardStatus),
      state.session,
      state.transaction,
      state.requestedAmount,
      state.context,
      state.readRecord,
      state.timeout,
    )
    is BaseState.TransactionAuthRequired -> BaseState.TransactionAuthRequired(
      state.config,
      state.reader.withCardStatus(cardStatus),
      state.session,
      state.transaction,
      state.requestedAmount,
      state.context,
    )
    is BaseState.TransactionValidating -> BaseState.TransactionValidating(
      state.config,
      state.reader.withCardStatus(cardStatus),
      state.session,
      state.transaction,
      state.cvm,
      state.requestedAmount,
      state.context,
    )
    else -> state
  }

  private fun onShowRemoveCardMessage(state: ReaderState, action: Action.ShowRemoveCardMessageAction): ReaderState {
    // A message for another transaction leaves the state unchanged instead of being rejected.
    if (state is BaseState.ApprovedMessageShown && state.transaction.id == action.transactionId) {
      return BaseState.ShowingRemoveCardMessage(
        state.config,
        state.reader,
        state.session,
        state.transaction,
        state.amount,
        state.cardData,
      )
    }
    return state
  }

  /**
   * This covers more states than withCardPresence, including completed and cancelled transactions,
   * because a card can be removed after the transaction has ended.
   */
  private fun clearCardPresence(state: ReaderState, frame: Frame): ReaderState = when (state) {
    is BaseState.CardPresentStatus -> BaseState.CardPresentStatus(
      state.config,
      state.reader.withCardStatus(CardStatus.NotPresented),
      state.session,
      state.transaction,
      state.amount,
      state.cardData,
    )
    is BaseState.Ready -> BaseState.Ready(
      state.config,
      state.reader.withCardStatus(CardStatus.NotPresented),
      state.session,
    )
    is BaseState.WaitingForAmount -> BaseState.WaitingForAmount(
      state.config,
      state.reader.withCardStatus(CardStatus.NotPresented),
      state.session,
    )
    is BaseState.TransactionInitializingWithReader -> BaseState.TransactionInitializingWithReader(
      state.config,
      state.reader.withCardStatus(CardStatus.NotPresented),
      state.session,
      state.transaction,
      state.requestedAmount,
      state.context,
      state.readRecord,
      state.timeout,
    )
    is BaseState.TransactionCompleted -> BaseState.TransactionCompleted(
      state.config,
      state.reader.withCardStatus(CardStatus.NotPresented),
      state.session,
      state.transaction,
      state.amount,
      state.cardData,
      state.readRecord,
    )
    is BaseState.TransactionCanceledByReader -> BaseState.TransactionCanceledByReader(
      state.config,
      state.reader.withCardStatus(CardStatus.NotPresented),
      state.session,
      state.transaction,
      state.amount,
      state.cardData,
    )
    is BaseState.TransactionValidating -> BaseState.TransactionValidating(
      state.config,
      state.reader.withCardStatus(CardStatus.NotPresented),
      state.session,
      state.transaction,
      state.cvm,
      state.requestedAmount,
      state.context,
    )
    is BaseState.TransactionAuthorizing -> BaseState.TransactionAuthorizing(
      state.config,
      state.reader.withCardStatus(CardStatus.NotPresented),
      state.session,
      state.transaction,
      state.authRequest,
      state.requestedAmount,
      state.context,
    )
    else -> state
  }

  private fun onPresentationStarted(state: ReaderState, action: Action.PresentationStarted): ReaderState {
    return if (state is BaseState.TransactionMessageFromReader) {
      // The read record takes the next record number from the effect handler, so every
      // presentation gets its own number.
      BaseState.TransactionInitializing(
        state.config,
        state.reader,
        state.session,
        state.transaction,
        state.requestedAmount,
        action.label,
        buildReadRecord(action.cardReading, context.recordNumber()),
      )
    } else {
      rejectAction(state, action)
    }
  }

  private fun onCardResponse(state: ReaderState, frame: Frame): ReaderState {
    // Only a frame with no total length and exactly one data byte is treated as a card-presence
    // report. A first byte of 1 means a card is inserted; any other value counts as not presented.
    if (frame.totalLength == 0 && frame.dataLength == 1) {
      val cardStatus = if (frame.get(0) == 1.toByte()) CardStatus.CardInserted else CardStatus.NotPresented
      // A presence report in a state not listed below throws, except in Disconnecting, where it is
      // ignored.
      return when (state) {
        is BaseState.ShowingRemoveCardMessage -> BaseState.CardPresentStatus(
          state.config,
          state.reader.withCardStatus(cardStatus),
          state.session,
          state.transaction,
          state.amount,
          state.cardData,
        )
        is BaseState.FetchingCardPresenceStats -> {
          // The presence query finishes here, so the reader moves to Configured with the card
          // status just reported.
          val reader = state.reader.withCardStatus(cardStatus)
          BaseState.Configured(state.config, reader, state.session)
        }
        is BaseState.TransactionInitializing -> BaseState.TransactionInitializingWithReader(
          state.config,
          state.reader.withCardStatus(cardStatus),
          state.session,
          state.transaction,
          state.requestedAmount,
          state.context,
          state.readRecord,
          state.timeout,
        )
        is BaseState.Disconnecting -> state
        else -> throw UnexpectedCommandError(state, frame)
      }
    }
    // Any frame that does not match that shape moves to Disconnecting, whatever the current state.
    return BaseState.Disconnecting
  }

  private fun onTransactionInitFailed(state: ReaderState, action: Action.InitTransactionFailedAction): ReaderState {
    // Init failure is accepted from both the message-from-reader and started states, and in each
    // case the fourth transaction field is left null.
    return when (state) {
      is BaseState.TransactionMessageFromReader -> BaseState.TransactionInitializationFailed(
        state.config,
        state.reader,
        state.session,
        state.transaction,
        null,
        action.error,
      )
      is BaseState.TransactionStarted -> BaseState.TransactionInitializationFailed(
        state.config,
        state.reader,
        state.session,
        state.transaction,
        null,
        action.error,
      )
      else -> rejectAction(state, action)
    }
  }

  /**
   * Actions that do not fit the state throw only in strict states. Otherwise the state is kept
   * unchanged.
   */
  private fun rejectAction(state: ReaderState, action: Action): ReaderState {
    if (isStrictState(state)) {
      throw UnsupportedActionError(state, action)
    }
    return state
  }

  /**
   * The CVM flag is only updated while idle-ready or waiting for an amount.
   */
  private fun withCvmFlag(state: ReaderState, active: Boolean): ReaderState = when (state) {
    is BaseState.Ready -> BaseState.Ready(state.config, state.reader.withCvmActive(active), state.session)
    is BaseState.WaitingForAmount -> BaseState.WaitingForAmount(
      state.config,
      state.reader.withCvmActive(active),
      state.session,
    )
    else -> state
  }

  /**
   * Card removal leads to fetching descriptors from any of three post-transaction states, but only
   * for the same transaction id. A mismatch is ignored silently.
   */
  private fun onRemoveCard(state: ReaderState, action: Action.RemoveCardAction): ReaderState {
    if (state is BaseState.CardPresentStatus) {
      if (state.transaction.id == action.transactionId) {
        return BaseState.FetchDescriptorsBatch(
          state.config,
          state.reader,
          state.session,
          state.transaction,
          state.amount,
          state.cardData,
        )
      }
    } else if (state is BaseState.ApprovedMessageShown) {
      if (state.transaction.id == action.transactionId) {
        return BaseState.FetchDescriptorsBatch(
          state.config,
          state.reader,
          state.session,
          state.transaction,
          state.amount,
          state.cardData,
        )
      }
    } else if (state is BaseState.TransactionCanceledByReader) {
      if (state.transaction.id == action.transactionId) {
        return BaseState.FetchDescriptorsBatch(
          state.config,
          state.reader,
          state.session,
          state.transaction,
          state.amount,
          state.cardData,
        )
      }
    }
    return state
  }

  private fun mapStatusWord(state: ReaderState, frame: Frame): ReaderState {
    if (state !is BaseState.AwaitingStatusWord) {
      return state
    }
    // Only the total lengths 0, 9 and 18 have their own states; any other value becomes
    // CommandFailed.
    return when (frame.totalLength) {
      0 -> BaseState.StatusAccepted
      9 -> BaseState.RejectedWithCode9
      18 -> BaseState.RejectedWithCode18
      else -> BaseState.CommandFailed
    }
  }

  private fun onSendCommand(state: ReaderState, action: Action.SendCommandAction): ReaderState {
    val command = action.command
    // Each command type may only be sent while the machine is in its matching state.
    val conditionMet = when (command) {
      is SetupCommand -> state is BaseState.AwaitingSetup
      is ReadDataCommand -> state is BaseState.AwaitingData
      is ProcessDataCommand -> state is BaseState.DataReceived
      is KeyCommand -> state is BaseState.AwaitingKeys
      is AcknowledgeCommand -> state is BaseState.StatusAccepted
      is ShowScreenCommand -> state is ReaderState.Idle
      is ResponseReader.ReadCommand -> state is BaseState.CollectingResponse
      is Configurator.ApplyCommand -> state is BaseState.AwaitingConfiguration
      is Kernel.StepCommand -> state is BaseState.AwaitingKernelCommand
      else -> return state
    }
    // Sending never changes the state. A command whose state condition fails is logged and
    // dropped, while an unrecognised command type is dropped without a log entry.
    if (conditionMet) {
      sendCommand(command)
    } else {
      logger.log("Command: " + command.javaClass.simpleName + " was dropped. Condition is not met.")
    }
    return state
  }

  private fun appendResponseFrame(
    state: BaseState.CollectingResponse,
    previous: Frame?,
    frame: Frame,
  ): ReaderState {
    // A response frame is appended only when it continues the previous frame's command id. With no
    // previous frame or a different id, the collected payloads stay as they are.
    return if (previous != null && previous.commandId == frame.commandId) {
      BaseState.CollectingResponse(
        state.config,
        state.request,
        state.handler,
        state.payloads + frame.payload,
        state.context,
      )
    } else {
      state
    }
  }

  private fun onAuthorizationResult(state: ReaderState, action: Action.AuthorizationResult): ReaderState {
    // A mismatched transaction id goes through rejectAction here, unlike card removal, so in
    // strict states it throws.
    if (state is BaseState.WaitingForAuthorization && state.transaction.id == action.transactionId) {
      return BaseState.AuthorizationReceived(
        state.config,
        state.reader,
        state.session,
        state.transaction,
        action.response,
        action.error,
      )
    }
    return rejectAction(state, action)
  }

  private fun onDataFrame(state: ReaderState, frame: Frame): ReaderState {
    if (state !is BaseState.AwaitingData) {
      return state
    }
    // A non-zero total length fails the command before any data is copied.
    if (frame.totalLength != 0) {
      return BaseState.CommandFailed
    }
    // The buffer is sized by dataLength and filled by position from frame.bytes.
    val bytes = ByteArray(frame.dataLength)
    frame.bytes.forEachIndexed { index, byte ->
      bytes[index] = byte
    }
    return BaseState.DataReceived(bytes)
  }

  private fun onTransactionResult(state: ReaderState, action: Action.TransactionResultAction): ReaderState {
    // A result for another transaction, or one arriving in a non-transaction state, is ignored
    // without rejection.
    if (state is TransactionEvent2 && state.transaction.id == action.transaction.id) {
      return when (state) {
        is BaseState.WaitingForResult -> BaseState.ResultReceived(
          state.config,
          state.reader,
          state.session,
          action.transaction,
          action.outcome,
          action.message,
          action.receipt,
          buildReadRecord(action.tlvData, context.recordNumber()),
        )
        is BaseState.WaitingForDeclineConfirmation -> BaseState.ResultReceived(
          state.config,
          state.reader,
          state.session,
          action.transaction,
          action.outcome,
          action.message,
          action.receipt,
          buildReadRecord(action.tlvData, context.recordNumber()),
        )
        is BaseState.TransactionInitializationFailed, is TransactionEvent2.Prompt, is TransactionEvent2.Declined -> state
        else -> rejectAction(state, action)
      }
    }
    return state
  }

  private fun applyCvmRequired(state: ReaderState, frame: Frame): ReaderState {
    // Only a frame with a zero total length marks on-device CVM as required.
    if (frame.totalLength != 0) {
      return state
    }
    return when (state) {
      is BaseState.TransactionAuthRequired -> BaseState.TransactionValidating(
        state.config,
        state.reader,
        state.session,
        state.transaction,
        CvmOutcome.Type.OnDeviceCVMRequired,
        state.requestedAmount,
        state.context,
      )
      is BaseState.TransactionValidating -> {
        val required = CvmOutcome.Type.OnDeviceCVMRequired
        // When CVM is already marked as required, the same instance is returned, so no new state
        // is built.
        if (state.cvm != required) {
          BaseState.TransactionValidating(
            state.config,
            state.reader,
            state.session,
            state.transaction,
            required,
            state.requestedAmount,
            state.context,
          )
        } else {
          state
        }
      }
      else -> state
    }
  }

  private fun onConfirmationResult(state: ReaderState, action: Action.ConfirmationResult): ReaderState {
    // The last argument is always false when a confirmation arrives.
    if (state is BaseState.WaitingForConfirmation && state.transaction.id == action.transactionId) {
      return BaseState.ConfirmationReceived(
        state.config,
        state.reader,
        state.session,
        state.transaction,
        action.response,
        action.error,
        false,
      )
    }
    return rejectAction(state, action)
  }
}
