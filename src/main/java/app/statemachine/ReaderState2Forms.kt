package app.statemachine

import app.statemachine.ReaderState.BaseState
import app.config.withUploadState

// The names under which the V2 machine (ReaderStateMachine2) reads fields of the shared reader
// states: the PIN entry's tries left (limit) as its retry counter, its PIN blocks and the
// transaction's payloads as the options it carries on.

internal val BaseState.PinEntrance.options: List<ByteArray> get() = pin
internal val BaseState.PinEntrance.retryCounter: Int get() = limit
internal val BaseState.PinEntranceCanceledByApp.options: List<ByteArray> get() = pin
internal val BaseState.PinEntranceCanceledByApp.retryCounter: Int get() = limit
internal val BaseState.PinEntranceCanceledByReader.options: List<ByteArray> get() = pin
internal val BaseState.OnlinePinEntrance.retryCounter: Int get() = limit
internal val BaseState.OnlinePinEntrance.attempts: Int get() = limit
internal val BaseState.OnlinePinEntranceCanceledByApp.retryCounter: Int get() = limit
internal val BaseState.OnlinePinEntranceCanceledByReader.retryCounter: Int get() = limit
internal val BaseState.TransactionInitialized.options: List<ByteArray> get() = payloads
internal val BaseState.TransactionMessageFromReader.options: List<ByteArray> get() = payloads

// A gratuity step's option, percentage and whether it is on (the machine's RequestGratuity fields).
internal val BaseState.WaitingForGratuity.gratuity: app.payment.AmountType get() = amountType
internal val BaseState.WaitingForGratuity.percent: Int get() = count
internal val BaseState.WaitingForGratuity.enabled: Boolean get() = isCaptured()
internal val BaseState.ShowingGratuityErrorMessage.gratuity: app.payment.AmountType get() = amountType
internal val BaseState.ShowingGratuityErrorMessage.percent: Int get() = count
internal val BaseState.ShowingGratuityErrorMessage.enabled: Boolean get() = isCaptured()

// The installment options a waiting message offers.
internal val BaseState.ShowingWaitingForInstallmentMessage.installments: List<app.payment.InstallmentOption> get() = options

// smv2a: the names the V2 machine reads, from its top down to its signature, completion and
// configuration-batch steps (V1 gives the same values under the states' own names).
// The auth batch's records, gathered answers, queued frames and pending command.
internal val BaseState.TransactionAuthBatchWaiting.batch: List<card.reader.Record> get() = records
internal val BaseState.TransactionAuthBatchWaiting.chunks: List<ByteArray> get() = rawData
internal val BaseState.TransactionAuthBatchWaiting.queuedCommands: List<emv.Frame> get() = cardTypes
internal val BaseState.TransactionAuthBatchWaiting.timeout: card.reader.Record.RecordBuilder get() = builder
internal val BaseState.TransactionAuthBatch.frame: List<card.reader.Record> get() = records
internal val BaseState.TransactionAuthBatch.option: List<ByteArray> get() = rawData
internal val BaseState.TransactionAuthBatch.data: List<emv.Frame> get() = cardTypes
internal val BaseState.TransactionAuthBatchStandby.frame: List<card.reader.Record> get() = records
internal val BaseState.TransactionAuthBatchStandby.option: List<ByteArray> get() = rawData
internal val BaseState.TransactionAuthBatchStandby.data: List<emv.Frame> get() = cardTypes
// A cancelled authorisation asks again: it cancels when the batch said so.
internal val BaseState.TransactionAuthRequired.declineOnCancel: Boolean get() = isRequired
// The application a reader command selected (its first AID).
internal val app.payment.ReaderCommand.application: ByteArray get() = chunks.first()
// The card messages' transaction info, the failed session's id as the transaction's.
internal val app.payment.CardInsertedEvent.status: app.payment.TransactionInfo get() = transactionInfo
internal val BaseState.CardIsRemoved.status: app.payment.TransactionInfo get() = onlineRequest
internal val app.payment.SessionEvent.SessionFailed.transactionId: java.util.UUID get() = sessionId
// The reader's payloads as the frame it carries on.
internal val BaseState.TransactionInitialized.frame: List<ByteArray> get() = payloads
internal val BaseState.TransactionMessageFromReader.frame: List<ByteArray> get() = payloads
// A running update batch: its pending command, the reader with a new upload state.
internal val BaseState.UpdateBatching.frameResult: card.reader.Record.RecordBuilder get() = builder
internal fun card.reader.CardReader.copyDevice(state: app.backend.UploadState): card.reader.CardReader = withUploadState(state)
// The transaction's reader settings; a gratuity cancel's option, percentage and on-flag.
internal val app.payment.TransactionConfig.settings: app.payment.Setting get() = readerMode
internal val BaseState.CancelGratuityRequested.gratuity: app.payment.AmountType get() = amountType
internal val BaseState.CancelGratuityRequested.percent: Int get() = count
internal val BaseState.CancelGratuityRequested.enabled: Boolean get() = isCaptured()
internal val BaseState.ShowingGratuityErrorMessage.command: app.payment.DeviceInfo get() = cardType
internal val BaseState.ShowingGratuityErrorMessage.context: String get() = cancelCommand
// Signature and validation: context is the command, amount the application, signatureAmount the
// online request, backgroundUpdate the final (detached) flag.
internal val BaseState.TransactionValidated.context: app.payment.ReaderCommand get() = command
internal val BaseState.TransactionValidating.context: app.payment.ReaderCommand get() = command
internal val BaseState.TransactionValidating.backgroundUpdate: Boolean get() = isValid()
internal val app.payment.SignatureEvent.context: app.payment.ReaderCommand get() = command
internal val BaseState.SignatureCollecting.context: app.payment.ReaderCommand get() = command
internal val BaseState.SignatureCollecting.amount: app.payment.SelectedApplication get() = selectedApplication
internal val BaseState.SignatureCollecting.signatureAmount: app.payment.TransactionInfo get() = onlineRequest
// Configuration and descriptor batches: reader is the session context, session the protocol state.
internal val BaseState.ConfigurationStarted.reader: app.reader.session.ConfigurationRequest get() = sessionContext
internal val BaseState.ConfigurationBatch.reader: app.reader.session.ConfigurationRequest get() = sessionContext
internal val BaseState.ConfigurationResult.reader: app.reader.session.ConfigurationRequest get() = sessionContext
internal val BaseState.FetchUpdateDescriptors.session: app.update.ConfigurationResult get() = protocolState

// The V2 machine's names for fields the transaction-end states hold (smv2b): a reader's upload
// state is its update result; the command a state holds is its context (or amount on the
// card-removal states, with the online request as cardData); raw data and payloads are the
// requested amount; an initializing state's reader frame is its read record and its error the timeout.
internal val card.reader.CardReader.uploadState: app.update.UpdateResult get() = result
internal val BaseState.TransactionValidating.amount: List<ByteArray> get() = rawData
internal val BaseState.TransactionValidating.requestedAmount: List<ByteArray> get() = rawData
internal val BaseState.TransactionValidated.amount: app.payment.TransactionInfo get() = onlineRequest
internal val BaseState.TransactionAuthRequired.context: app.payment.ReaderCommand get() = command
internal val BaseState.TransactionAuthRequired.requestedAmount: List<ByteArray> get() = rawData
internal val BaseState.SignatureCollected.amount: app.payment.SelectedApplication get() = selectedApplication
internal val BaseState.SignatureCollected.signatureAmount: app.payment.TransactionInfo get() = onlineRequest
internal val BaseState.TransactionInitializing.requestedAmount: List<ByteArray> get() = payloads
internal val BaseState.TransactionInitializing.readRecord: emv.Frame get() = cardType
internal val BaseState.TransactionInitializing.timeout: app.payment.PaymentError? get() = error
internal val BaseState.TransactionInitializingWithReader.requestedAmount: List<ByteArray> get() = payloads
internal val BaseState.TransactionInitializingWithReader.readRecord: emv.Frame get() = cardType
internal val BaseState.TransactionInitializingWithReader.timeout: app.payment.PaymentError? get() = error
internal val BaseState.TransactionMessageFromReader.requestedAmount: List<ByteArray> get() = payloads
internal val BaseState.ApprovedMessageShown.amount: app.payment.ReaderCommand get() = command
internal val BaseState.ApprovedMessageShown.cardData: app.payment.TransactionInfo get() = onlineRequest
internal val BaseState.ShowingRemoveCardMessage.amount: app.payment.ReaderCommand get() = command
internal val BaseState.ShowingRemoveCardMessage.cardData: app.payment.TransactionInfo get() = onlineRequest
internal val BaseState.CardPresentStatus.amount: app.payment.ReaderCommand get() = command
internal val BaseState.CardPresentStatus.cardData: app.payment.TransactionInfo get() = onlineRequest
internal val BaseState.TransactionCanceledByReader.amount: List<ByteArray> get() = payloads
internal val BaseState.TransactionCanceledByReader.cardData: app.payment.CardInputMode get() = cardInputMode

internal val BaseState.CancelingGratuity.amount: app.payment.PaymentError get() = error
