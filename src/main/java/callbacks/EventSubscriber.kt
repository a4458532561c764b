package callbacks

import payments.model.PaymentResult

/**
 * The QR-code service's side of one refund (QrcRefundViewModel's repository), bound per payment
 * method and resolved with the checkout id.
 */
interface EventSubscriber {
    /** Looks up the payment made under the merchant's [paymentReference]. */
    fun subscribe(paymentReference: String, onSuccess: (PaymentResult) -> Unit, onFailure: (RefundFailure) -> Unit)

    /** Refunds [amount] of the payment made under [paymentReference]; [onSuccess] gets the payment as it stands after. */
    fun connect(
        paymentReference: String,
        refundReference: String,
        amount: RefundAmount,
        onSuccess: (PaymentResult) -> Unit,
        onFailure: (RefundError) -> Unit,
    )
}
