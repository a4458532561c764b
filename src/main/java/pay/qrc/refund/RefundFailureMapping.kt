package pay.qrc.refund

import callbacks.RefundError

/** The reason the host gets for a failed refund. */
fun RefundError.toRefundFailure(): QrcRefundFailureReason = when (this) {
    is RefundError.CancelledRefundError -> QrcRefundFailureReason.NotAuthenticated()
    is RefundError.CancelledRefundResult -> QrcRefundFailureReason.NetworkError()
    is RefundError.PendingRefundResult -> QrcRefundFailureReason.TechnicalError()
    is RefundError.NotFoundRefundResult -> QrcRefundFailureReason.NotFound()
    is RefundError.AlreadyRefundedResult -> QrcRefundFailureReason.AlreadyRefunded()
    is RefundError.RefundDateExpiredResult -> QrcRefundFailureReason.RefundExpired()
    is RefundError.RefundAmountExceededResult -> QrcRefundFailureReason.AmountTooHigh()
    is RefundError.FullAmountOnlyResult -> QrcRefundFailureReason.PartialRefundNotSupported()
    is RefundError.InsufficientFundsResult -> QrcRefundFailureReason.InsufficientFunds()
    is RefundError.RefundFailedResult, is RefundError.UnknownRefundResult -> QrcRefundFailureReason.Failed()
}
