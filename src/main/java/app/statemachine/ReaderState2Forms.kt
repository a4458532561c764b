package app.statemachine

import app.statemachine.ReaderState.BaseState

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

// The V2 machine's names for fields the transaction-end states hold (smv2b): a reader's upload
// state is its update result; the command a state holds is its context (or amount on the
// card-removal states, with the online request as cardData); raw data and payloads are the
// requested amount; an initializing state's reader frame is its read record and its error the timeout.
internal val card.reader.CardReader.uploadState: app.update.UpdateResult get() = result
internal val BaseState.TransactionValidating.context: app.payment.ReaderCommand get() = command
internal val BaseState.TransactionValidating.amount: List<ByteArray> get() = rawData
internal val BaseState.TransactionValidating.requestedAmount: List<ByteArray> get() = rawData
internal val BaseState.TransactionValidated.context: app.payment.ReaderCommand get() = command
internal val BaseState.TransactionValidated.amount: app.payment.TransactionInfo get() = onlineRequest
internal val BaseState.TransactionAuthRequired.context: app.payment.ReaderCommand get() = command
internal val BaseState.TransactionAuthRequired.requestedAmount: List<ByteArray> get() = rawData
internal val app.payment.SignatureEvent.context: app.payment.ReaderCommand get() = command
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
internal val BaseState.FetchUpdateDescriptors.session: app.update.ConfigurationResult get() = getProtocolState()
internal val BaseState.TransactionValidating.backgroundUpdate: Boolean get() = isValid()

/** The V2 machine's configuration batch and result are built without the request that started the run. */
internal object UnnamedSessionContext : app.reader.session.ConfigurationRequest {
    override fun toString(): String = "UnnamedSessionContext"
}
