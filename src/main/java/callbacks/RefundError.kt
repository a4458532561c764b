package callbacks

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Why the QR-code service refused or could not make a refund (the cases payment.tracking's
 * dispatchRefundEvent names); CancelledRefundError is a refund whose authentication failed.
 */
sealed class RefundError : Parcelable {
    @Parcelize class UnknownRefundResult : RefundError()
    @Parcelize class NotFoundRefundResult : RefundError()
    @Parcelize class PendingRefundResult : RefundError()
    @Parcelize class CancelledRefundResult : RefundError()
    @Parcelize class CancelledRefundError : RefundError()
    @Parcelize class AlreadyRefundedResult : RefundError()
    @Parcelize class RefundDateExpiredResult : RefundError()
    @Parcelize class RefundAmountExceededResult : RefundError()
    @Parcelize class FullAmountOnlyResult : RefundError()
    @Parcelize class RefundFailedResult : RefundError()
    @Parcelize class InsufficientFundsResult : RefundError()

    override fun toString(): String = javaClass.simpleName
}
