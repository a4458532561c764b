package paypal

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The receipt of a completed QR-code refund, returned to the host in PayPalNortaDexResult.Completed:
 * the wallet that paid (type), the amount refunded and the amount of the payment in minor units,
 * the refund's reference and the last four digits of the card behind the wallet, if any.
 */
@Parcelize
class PayPalResult(
    val type: String,
    val refundedAmount: Long,
    val paymentAmount: Long,
    val reference: String?,
    val lastFour: String?,
) : Parcelable {
    override fun toString() = "PayPalResult($type, refunded $refundedAmount of $paymentAmount, $reference)"
}

/** The receipt the host gets for a completed refund. */
internal fun app.refund.RefundRecord.toRefundReceipt() = PayPalResult(type, amount, paymentAmount, reference, lastFour)
