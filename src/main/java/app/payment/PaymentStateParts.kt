/*
 * Gives uniform access to the fields that PaymentFlow's states share, so callers need not know
 * which step is active. Each accessor is a when over the state subclasses that returns the field
 * if that state has it and null otherwise. The lists nest: every state with a card also has a
 * reader, and every state with a reader also has a session. payment() falls back on session(), and
 * the single-type accessors below just return one field of their state.
 */
package app.payment

import app.backend.Failure2
import app.payment.PaymentFlow.PaymentState

/**
 * What a PaymentFlow state carries, read without knowing which step is active (the analytics
 * reporter and the flow's reducer read the payment, reader, card and error this way).
 */
internal fun PaymentState.payment(): Transaction = when (this) {
    is PaymentState.CheckingRequirements -> transaction
    is PaymentState.RequirementsDeniedState -> transaction
    is PaymentState.LoadingPaymentInfo -> transaction
    is PaymentState.Failed -> transaction
    else -> session()!!
}

/**
 * Null for states without a reader configuration, such as Initial, CheckingRequirements,
 * LoadingPaymentInfo, RequirementsDeniedState and Failed. Every state from LoadingReaders on
 * carries one. payment() depends on this: for Initial, the !! there throws NullPointerException.
 */
internal fun PaymentState.session(): TransactionConfig? = when (this) {
    is PaymentState.LoadingReaders -> session
    is PaymentState.NoReaderAvailable -> session
    is PaymentState.SelectReaderState -> session
    is PaymentState.ReservingReader -> session
    is PaymentState.WaitingReaderConnected -> session
    is PaymentState.WaitingReaderTurnedOn -> session
    is PaymentState.WakingUpReader -> session
    is PaymentState.ReaderUpdating -> session
    is PaymentState.UpdateFailed -> session
    is PaymentState.ReaderRebooting -> session
    is PaymentState.Preparing -> session
    is PaymentState.WaitingForGratuity -> session
    is PaymentState.SelectingGratuity -> session
    is PaymentState.WrongGratuityValue -> session
    is PaymentState.SelectInstallmentState -> session
    is PaymentState.SelectingInstallment -> session
    is PaymentState.Initializing -> session
    is PaymentState.PresentCard -> session
    is PaymentState.PreparingAccessibilityConfiguration -> session
    is PaymentState.AccessibilityConfiguration -> session
    is PaymentState.AccessibilityConfigurationState -> session
    is PaymentState.CancelAccessibilityMode -> session
    is PaymentState.CardPresented -> session
    is PaymentState.PaymentAppList -> session
    is PaymentState.SelectingPaymentApp -> session
    is PaymentState.PinEntrance -> session
    is PaymentState.WrongPin -> session
    is PaymentState.Authorizing -> session
    is PaymentState.RequireSignature -> session
    is PaymentState.UploadingSignature -> session
    is PaymentState.Approved -> session
    is PaymentState.RemoveCard -> session
    is PaymentState.Canceling -> session
    is PaymentState.Completed -> session
    else -> null
}

/**
 * Present from ReservingReader onward, once a reader is chosen. LoadingReaders, NoReaderAvailable
 * and SelectReaderState have a session but give null here.
 */
internal fun PaymentState.terminal(): TerminalInfo? = when (this) {
    is PaymentState.ReservingReader -> reader
    is PaymentState.WaitingReaderConnected -> reader
    is PaymentState.WaitingReaderTurnedOn -> reader
    is PaymentState.WakingUpReader -> reader
    is PaymentState.ReaderUpdating -> reader
    is PaymentState.UpdateFailed -> reader
    is PaymentState.ReaderRebooting -> reader
    is PaymentState.Preparing -> reader
    is PaymentState.WaitingForGratuity -> reader
    is PaymentState.SelectingGratuity -> reader
    is PaymentState.WrongGratuityValue -> reader
    is PaymentState.SelectInstallmentState -> reader
    is PaymentState.SelectingInstallment -> reader
    is PaymentState.Initializing -> reader
    is PaymentState.PresentCard -> reader
    is PaymentState.PreparingAccessibilityConfiguration -> reader
    is PaymentState.AccessibilityConfiguration -> reader
    is PaymentState.AccessibilityConfigurationState -> reader
    is PaymentState.CancelAccessibilityMode -> reader
    is PaymentState.CardPresented -> reader
    is PaymentState.PaymentAppList -> reader
    is PaymentState.SelectingPaymentApp -> reader
    is PaymentState.PinEntrance -> reader
    is PaymentState.WrongPin -> reader
    is PaymentState.Authorizing -> reader
    is PaymentState.RequireSignature -> reader
    is PaymentState.UploadingSignature -> reader
    is PaymentState.Approved -> reader
    is PaymentState.RemoveCard -> reader
    is PaymentState.Canceling -> reader
    is PaymentState.Completed -> reader
    else -> null
}

/**
 * Only states from CardPresented on have a card, so PresentCard and Canceling give null.
 * TransactionStoreImpl.cardOf differs here, because it falls back to Chip.
 */
internal fun PaymentState.cardReadMethod(): CardReadMethod? = when (this) {
    is PaymentState.CardPresented -> card
    is PaymentState.PaymentAppList -> card
    is PaymentState.SelectingPaymentApp -> card
    is PaymentState.PinEntrance -> card
    is PaymentState.WrongPin -> card
    is PaymentState.Authorizing -> card
    is PaymentState.RequireSignature -> card
    is PaymentState.UploadingSignature -> card
    is PaymentState.Approved -> card
    is PaymentState.RemoveCard -> card
    is PaymentState.Completed -> card
    else -> null
}

/**
 * Only UpdateFailed carries a Failure2, so this takes that type directly and needs no nullable
 * result.
 */
internal fun PaymentState.UpdateFailed.failure(): Failure2 = failure

/**
 * Returns the PaymentError that reduce stored, such as CanceledByUserError after a cancel.
 */
internal fun PaymentState.Failed.paymentError(): PaymentError = error

/**
 * Returns PinEntrance's enabled field unchanged.
 */
internal fun PaymentState.PinEntrance.canBypass(): Boolean = enabled

/**
 * Returns PinEntrance's attempts field unchanged.
 */
internal fun PaymentState.PinEntrance.pinDigits(): Int = attempts

internal fun PaymentState.SelectingInstallment.installment(): InstallmentOption = option

internal fun PaymentState.WrongGratuityValue.deviceInfo(): DeviceInfo = deviceInfo

/**
 * Only Approved, RemoveCard and Completed carry the authorised TransactionInfo, so earlier states
 * give null. The store needs that info in Approved or RemoveCard to build Completed when a
 * Finished screen arrives.
 */
internal fun PaymentState.transaction(): TransactionInfo? = when (this) {
    is PaymentState.Approved -> transactionInfo
    is PaymentState.RemoveCard -> transactionInfo
    is PaymentState.Completed -> transactionInfo
    else -> null
}
