package app.statemachine

import app.payment.TransactionEvent2
import app.platform.Logger2
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import card.reader.CardStatus
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.ReaderFlags
import card.reader.ScreenState
import emv.Frame
import emv.getPaymentMethod
import emv.parseCardData
import emv.parseTags
import payment.datecs.ReaderEvent

// Turns commands and actions coming from the reader into the next screen state.
class ReaderStateMachine2 : ReaderState {
    private val sessionId: String
    private val context2: DeviceColor
    private val clock: Scheduler
    private val effects: Store
    private val logger: Logger2
    private val context: EffectHandler
    private val stateHolder: MutableStateFlow<ScreenState>
    private val state: StateFlow<ScreenState>

    /**
     * Raised as AssertionError so an action or command in the wrong state is reported as a broken
     * invariant rather than a recoverable error.
     */
    class UnsupportedActionError(state: ScreenState, action: Action) : AssertionError("Action $action is not supported in state $state")
    class UnexpectedCommandError(state: ScreenState, frame: Frame) : AssertionError("Command $frame is not expected in state $state")

    private fun handleHandshake(state: ScreenState, frame: Frame): ScreenState {
        if (frame.status != 0) {
            return ReaderState.BaseState.Invalid
        }

        val connectionParams = frame.getPaymentMethod()
        val serialNumber = connectionParams.serialNumber
        val features = connectionParams.features
        val firmwareVersion = connectionParams.firmwareVersion
        // Any missing part of the connection parameters makes the reader Invalid rather than
        // building a Device with gaps.
        if (serialNumber == null || features == null || firmwareVersion == null) {
            return ReaderState.BaseState.Invalid
        }

        var screenState = state
        // Only the first handshake from Unknown builds a Device; a handshake in
        // FetchingBatteryStats just records the battery level, and in any other state leaves the
        // state unchanged.
        if (state is ReaderState.BaseState.Unknown) {
            // The third flag is always true and the fifth always false here; only contact,
            // contactless and magstripe come from the reader.
            val flags = ReaderFlags(features.contact, features.contactless, true, features.magstripe, false)
            val device = Device(DatecsVersion.DatecsV2, sessionId, context2, serialNumber, flags, firmwareVersion)
            screenState = ReaderState.BaseState.NotConfigured(device)
        } else if (state is ReaderState.BaseState.FetchingBatteryStats) {
            screenState = ReaderState.BaseState.FetchingCardPresenceStats(
                    state.device,
                    state.config,
                    state.info.copy(bt2Level = connectionParams.batteryLevel)
            )
        }

        return screenState
    }

    private fun reduceAction(state: ScreenState, action: Action.Response): ScreenState {

        // Batch states take every response here, before the validity check below, so an invalid
        // frame in a batch state never reaches CommandFailed from this method.
        when (state) {
            is ReaderState.BaseState.ConfigurationBatch -> return reduceConfigurationBatch(state, action.request, action.response)
            is ReaderState.BaseState.FetchUpdateDescriptorsBatch -> return updateContext(state, action.request, action.response)
            is ReaderEvent -> return applyPartialResponse(state, action.request, action.response)
            is ReaderState.BaseState.TransactionAuthBatch -> return queueCommandFromTransaction(state, action.request, action.response)
            is ReaderState.BaseState.TransactionAuthBatchStandby -> return queueCommandFromState(state, action.request, action.response)
            is ReaderState.BaseState.TransactionAuthBatchWaiting -> return updateAuthorization(state, action.request, action.response)
            is ReaderState.BaseState.UpdateBatching -> return reduceStatusUpdate(state, action.request, action.response)
        }

        // Only non-batch states reach this check; an invalid response replaces whatever state was
        // current with CommandFailed.
        if (!action.response.isValid) {
            logger.warn("Not valid command received: ${action.response}")
            return ReaderState.BaseState.CommandFailed
        }

        when (action.response.code) {
            257 -> return handleHandshake(state, action.response)
            258 -> return onFinish(state, action.response)
            1025 -> return handleTransactionInit(state, action.response)
            1027 -> return handleDisplayUpdate(state, action.response)
            1029 -> return handleApdu(state, action.response)
            1153 -> return handleCardData(state, action.response)
            1154 -> return handleCardDataUpdate(state, action.response)
            1155 -> return handleCardReset(state, action.response)
            1178 -> return handleCardOutput(state, action.response)
            1180 -> return handleDataResponse(state, action.response)
            1183 -> return handleSignatureRequest(state, action.response)
            1281 -> return onStateChange(state, action.response)
            2049 -> return applyResponseUpdate(state, action.response)
            2050 -> return parseRawData(state, action.response)
            2051 -> return handlePairingKey(state, action.response)
            2052 -> return onAbort(state, action.response)
            2053 -> return handleCheckValue(state, action.response)
            32932 -> return mapStatusWord(state, action.response)
            33171 -> return applyCardStatus(state, CardStatus.CardInserted)
            33172 -> return reduceInsertCard(state, action.response)
            33173 -> return applyCardStatus(state, CardStatus.CardSwiped)
            33174 -> return applyCardStatus(state, CardStatus.CtlsCardRead)
            33182 -> return onCardResponse(state, action.response)
            33185 -> return withCardPresence(state, action.response)
            33186 -> return clearCardPresence(state, action.response)
            33431 -> return withCvmFlag(state, true)
            33432 -> return withCvmFlag(state, false)

            else -> {
                logger.error("Unknown command received: ${action.response}")
                return state
            }
        }
    }

    private fun onAbort(state: ScreenState, frame: Frame): ScreenState {
        // Only a reply to a received pairing key counts; status 0 completes pairing, any other
        // status fails it.
        if (state !is ReaderState.BaseState.PairingKeyReceived) {
            return state
        }
        return if (frame.status == 0) {
            ReaderState.BaseState.PairingFinished
        } else {
            ReaderState.BaseState.PairingFailed
        }
    }

    private fun confirmTransaction(state: ScreenState, action: Action.SelectInstallmentAction): ScreenState {
        // The installment is applied only when the action names the transaction currently waiting;
        // any other id is unsupported.
        if (state is ReaderState.BaseState.WaitingForInstallment && state.transaction.id == action.transactionId) {
            return ReaderState.BaseState.InstallmentSelected(
                    state.device,
                    state.info,
                    state.config,
                    state.transaction,
                    action.installment
            )
        }
        return handleUnsupportedAction(state, action)
    }

    private fun onStateChange(state: ScreenState, frame: Frame): ScreenState {
        // A non-zero status fails the command in every state, before the state is looked at.
        if (frame.status != 0) {
            return ReaderState.BaseState.CommandFailed
        }

        // Each "switching" or "showing" state moves to its settled counterpart once the reader
        // confirms the screen change; states not listed stay as they are.
        return when (state) {
            is ReaderState.BaseState.PinEntrance ->
                ReaderState.BaseState.PinEntranceCanceledByReader(state.device, state.pinEntry)

            is ReaderState.BaseState.TransactionMessageFromReader ->
                ReaderState.BaseState.ReaderMessageShown(state.device, state.message)

            is ReaderState.BaseState.SwitchingToReady ->
                ReaderState.BaseState.Ready(state.device, state.info, state.config)

            is ReaderState.BaseState.SwitchingToWaitingForAmount ->
                ReaderState.BaseState.WaitingForAmount(state.device, state.info, state.config)

            is ReaderState.BaseState.ShowingPaymentCanceledMessage ->
                ReaderState.BaseState.PaymentCanceledMessageShown(
                        state.device,
                        state.info,
                        state.config,
                        state.transaction,
                        state.reason
                )

            is ReaderState.BaseState.DisplayApprovedMessage ->
                ReaderState.BaseState.ShowingApprovedMessage(
                        state.device,
                        state.info,
                        state.config,
                        state.transaction,
                        state.cardData,
                        state.verification
                )

            is ReaderState.BaseState.ShowingThankYouMessage ->
                ReaderState.BaseState.ShowingThankYouMessageWithoutCard(
                        state.device,
                        state.info,
                        state.config,
                        state.transaction,
                        state.cardData,
                        state.verification
                )

            is ReaderState.BaseState.SwitchingToUpdating ->
                ReaderState.BaseState.UpdateStarted(state.device, state.info, state.config)

            is ReaderState.BaseState.ShowingGratuityErrorMessage ->
                if (state.declineReason != null) {
                    ReaderState.BaseState.Declined(
                            state.device,
                            state.info,
                            state.config,
                            state.transaction,
                            null,
                            state.declineReason
                    )
                } else {
                    ReaderState.BaseState.GratuityErrorMessageShown(
                            state.device,
                            state.info,
                            state.config,
                            state.transaction,
                            state.setGratuity,
                            state.availableGratuity
                    )
                }

            is ReaderState.BaseState.ShowingWaitingForInstallmentMessage ->
                if (state.declineReason == null) {
                    ReaderState.BaseState.WaitingForInstallment(
                            state.device,
                            state.info,
                            state.config,
                            state.transaction,
                            state.installments
                    )
                } else {
                    ReaderState.BaseState.Declined(
                            state.device,
                            state.info,
                            state.config,
                            state.transaction,
                            null,
                            state.declineReason
                    )
                }

            is ReaderState.BaseState.RemoveCardMessageShown ->
                ReaderState.BaseState.ShowingRemoveCardMessage(
                        state.device,
                        state.info,
                        state.config,
                        state.transaction,
                        state.cardData,
                        state.verification
                )

            else -> state
        }
    }

    private fun rejectAction(state: ScreenState, action: Action.WakeUpFailedAction): ScreenState {
        // A wake-up failure is only valid while waking up; the reason is kept and device data is
        // dropped.
        return if (state is ReaderState.BaseState.WakingUp) {
            ReaderState.BaseState.WakeUpFailed(action.reason)
        } else {
            handleUnsupportedAction(state, action)
        }
    }

    private fun applyPartialResponse(state: ReaderEvent, request: Frame?, response: Frame): ScreenState {
        // Starts as the incoming state so any other ReaderEvent, or a mismatched frame, passes
        // through as is.
        var result: TransactionEvent2 = state

        // A response counts only when its sequence matches the pending request; a stray or late
        // frame, or a null request, leaves the state unchanged.
        if (request != null && request.sequence == response.sequence) {

            if (state is ReaderState.BaseState.ReadingCardData) {
                result = ReaderState.BaseState.ReadingCardData(
                        state.device,
                        state.info,
                        state.config,
                        state.transaction,
                        state.method,
                        state.responses + response.data
                )
            } else if (state is ReaderState.BaseState.DeclineRequested) {
                // A decline requested while reading ends the read on the first matching response,
                // dropping the partial data collected so far.
                result = ReaderState.BaseState.Declined(state.device, state.info, state.config, state.transaction, null, state.reason)
            }
        }
        return result
    }

    private fun completeTransaction(state: ScreenState, action: Action.CompleteTransactionAction): ScreenState {
        if (state is ReaderState.BaseState.ShowingApprovedMessage && state.transaction.id == action.transactionId) {
            return ReaderState.BaseState.AwaitingAwake(
                    state.device,
                    state.info,
                    state.config,
                    state.transaction,
                    state.cardData,
                    state.verification
            )
        }

        // Authorised transactions go to the same state as a shown approval, so completion works
        // whether or not the approval screen was displayed.
        if (state is TransactionEvent2.Authorised && state.transaction.id == action.transactionId) {
            return ReaderState.BaseState.AwaitingAwake(
                    state.device,
                    state.info,
                    state.config,
                    state.transaction,
                    state.cardData,
                    state.verification
            )
        }

        // A mismatched state or transaction id is ignored here instead of raising
        // UnsupportedActionError.
        return state
    }

    private fun updateContext(state: ReaderState.BaseState.FetchUpdateDescriptorsBatch, request: Frame?, response: Frame): ScreenState {
        // Same sequence rule as for partial responses: each matching frame appends its data, so
        // three responses give a list of three entries.
        if (request != null && request.sequence == response.sequence) {
            return ReaderState.BaseState.FetchUpdateDescriptorsBatch(
                    state.device,
                    state.config,
                    state.descriptors,
                    state.responses + response.data,
                    state.context
            )
        }
        return state
    }

    private fun reportFailure(state: ScreenState, action: Action.SetEncryption): ScreenState {
        // In VerifyingKey the supplied key is accepted as the encryption configuration.
        if (state is ReaderState.BaseState.VerifyingKey) {
            return ReaderState.BaseState.EncryptionConfigured(action.key)
        }

        // The failure is dispatched before resetting to Unknown so the key is still reported with
        // the error.
        if (state is ReaderState.BaseState.CheckValueConfirmed) {
            effects.dispatch(Store.Error.Failed(action.key))
            return ReaderState.BaseState.Unknown
        }

        return state
    }

    private fun handleCheckValue(state: ScreenState, frame: Frame): ScreenState {
        // The check value frame is ignored unless one is being displayed; a non-zero status fails
        // pairing.
        if (state !is ReaderState.BaseState.DisplayingCheckValue) {
            return state
        }
        if (frame.status != 0) {
            return ReaderState.BaseState.PairingFailed
        }
        return ReaderState.BaseState.CheckValueConfirmed
    }

    private fun onPostAction(state: ScreenState, action: Action.SetHasDescriptorsAction): ScreenState {
        // Descriptors follow either the gratuity step or the installment step, and the action's
        // transaction replaces the stored one.
        if (state is ReaderState.BaseState.HasGratuityValue && state.transaction.id == action.transaction.id) {
            return ReaderState.BaseState.HasDescriptors(
                    state.device,
                    state.info,
                    state.config,
                    action.transaction
            )
        }

        if (state is ReaderState.BaseState.InstallmentSelected && state.transaction.id == action.transaction.id) {
            return ReaderState.BaseState.HasDescriptors(
                    state.device,
                    state.info,
                    state.config,
                    action.transaction
            )
        }

        return handleUnsupportedAction(state, action)
    }

    private fun handleTransactionInit(state: ScreenState, frame: Frame): ScreenState {
        // Unlike the pairing handlers, this response outside TransactionInitializingWithReader is
        // treated as a protocol error and thrown.
        if (state !is ReaderState.BaseState.TransactionInitializingWithReader) {
            throw UnexpectedCommandError(state, frame)
        }
        if (frame.status != 0) {
            return ReaderState.BaseState.TransactionInitializationFailed(state.device, state.info, state.config, state.transaction)
        }
        // A confirmation already held skips TransactionInitialized; the false flag is passed
        // unchanged for this path.
        if (state.confirmation != null) {
            return ReaderState.BaseState.TransactionConfirmedByReader(
                    state.device,
                    state.info,
                    state.config,
                    state.transaction,
                    state.confirmation,
                    false
            )
        }
        return ReaderState.BaseState.TransactionInitialized(
                state.device,
                state.info,
                state.config,
                state.transaction,
                state.amount,
                state.context
        )
    }

    private fun declineTransaction(state: ScreenState, action: Action.SetGratuityValueAction): ScreenState {
        // The gratuity is accepted while waiting for it or after one was provided; the action's
        // transaction replaces the one held by the state.
        if (state is ReaderState.BaseState.WaitingForGratuity && state.transaction.id == action.transaction.id) {
            return ReaderState.BaseState.HasGratuityValue(
                    state.device,
                    state.info,
                    state.config,
                    action.transaction
            )
        }
        if (state is ReaderState.BaseState.GratuityProvided && state.transaction.id == action.transaction.id) {
            return ReaderState.BaseState.HasGratuityValue(
                    state.device,
                    state.info,
                    state.config,
                    action.transaction
            )
        }
        return handleUnsupportedAction(state, action)
    }

    private fun handlePairingKey(state: ScreenState, frame: Frame): ScreenState {
        // Pairing responses outside the expected step are ignored rather than thrown.
        if (state !is ReaderState.BaseState.PairingKeyRequested) {
            return state
        }
        if (frame.status != 0) {
            return ReaderState.BaseState.PairingFailed
        }
        // The copy is sized by the frame length so the stored key holds exactly that many bytes.
        val bytes = ByteArray(frame.length)
        frame.bytes.forEachIndexed { index, value -> bytes[index] = value }
        return ReaderState.BaseState.PairingKeyReceived(bytes)
    }

    private fun finishCardRead(state: ScreenState, action: Action.CardReadFinishedAction): ScreenState {
        return when (state) {
            is ReaderState.BaseState.DeclineRequested -> ReaderState.BaseState.Declined(
                    state.device,
                    state.info,
                    state.config,
                    state.transaction,
                    null,
                    state.reason
            )
            is ReaderState.BaseState.ReadingCardData -> ReaderState.BaseState.CardDataRead(
                    state.device,
                    state.info,
                    state.config,
                    state.transaction,
                    action.result
            )
            else -> handleUnsupportedAction(state, action)
        }
    }

    private fun handleCardData(state: ScreenState, frame: Frame): ScreenState {
        if (frame.status != 0) {
            return ReaderState.BaseState.CommandFailed
        }

        // Four waiting states lead to the same CardDataReceived: card data merged into the
        // transaction, parsed tags, and the raw frame data as the first entry of the response
        // list.
        return when (state) {
            is ReaderState.BaseState.TransactionInitialized -> ReaderState.BaseState.CardDataReceived(
                    state.device,
                    state.info,
                    state.config,
                    state.transaction.withCardData(frame.parseCardData()),
                    state.amount,
                    frame.parseTags(),
                    listOf(frame.data),
                    state.context
            )
            is ReaderState.BaseState.TransactionStarted -> ReaderState.BaseState.CardDataReceived(
                    state.device,
                    state.info,
                    state.config,
                    state.transaction.withCardData(frame.parseCardData()),
                    state.amount,
                    frame.parseTags(),
                    listOf(frame.data),
                    state.context
            )
            is ReaderState.BaseState.WaitingForCard -> ReaderState.BaseState.CardDataReceived(
                    state.device,
                    state.info,
                    state.config,
                    state.transaction.withCardData(frame.parseCardData()),
                    state.amount,
                    frame.parseTags(),
                    listOf(frame.data),
                    state.context
            )
            is ReaderState.BaseState.WaitingForCardRetry -> ReaderState.BaseState.CardDataReceived(
                    state.device,
                    state.info,
                    state.config,
                    state.transaction.withCardData(frame.parseCardData()),
                    state.amount,
                    frame.parseTags(),
                    listOf(frame.data),
                    state.context
            )
            is ReaderState.BaseState.TransactionConfirmedByReader -> {
                state.transaction.withCardData(frame.parseCardData())
                state
            }
            else -> throw UnexpectedCommandError(state, frame)
        }
    }

    private fun cancelPendingTransaction(state: ScreenState, action: Action.SetKeyIsInvalid): ScreenState {
        // An invalid key during verification makes the whole reader Invalid; in any other state
        // the action is unsupported.
        return if (state is ReaderState.BaseState.VerifyingKey) {
            ReaderState.BaseState.Invalid
        } else {
            handleUnsupportedAction(state, action)
        }
    }
}
