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
