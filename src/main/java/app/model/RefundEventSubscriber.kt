package app.model

import callbacks.EventSubscriber
import callbacks.RefundAmount
import callbacks.RefundError
import callbacks.RefundFailure
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import payments.model.PaymentResult

/**
 * The QR-code service's side of a refund (EventSubscriber) over [service]: the payment is looked
 * up by the merchant's reference, then refunded by its id; with no amount given, the whole
 * payment amount is refunded (as RefundSummaryFragment shows it). A call that fails outright counts as Unknown.
 */
class RefundEventSubscriber(private val service: PaymentService) : EventSubscriber {

    override fun subscribe(paymentReference: String, onSuccess: (PaymentResult) -> Unit, onFailure: (RefundFailure) -> Unit) {
        service.getPayment(paymentReference) { result ->
            when (result) {
                is Success -> when (val command = result.value) {
                    is Command.Submit -> onSuccess(command.payload)
                    is Command.Navigate -> onFailure(command.destination)
                }
                is Failure -> onFailure(RefundFailure.Unknown())
            }
        }
    }

    override fun connect(
        paymentReference: String,
        refundReference: String,
        amount: RefundAmount,
        onSuccess: (PaymentResult) -> Unit,
        onFailure: (RefundError) -> Unit,
    ) {
        subscribe(paymentReference, { payment ->
            val total = if (amount is RefundAmount.Specified) amount.amount else payment.paymentAmount
            service.refundPayment(payment.id, total) { result ->
                when (result) {
                    is Success -> when (val event = result.value) {
                        is Event.Selection -> onSuccess(event.payload)
                        is Event.Navigation -> onFailure(event.destination)
                    }
                    is Failure -> onFailure(RefundError.UnknownRefundResult())
                }
            }
        }, { onFailure(it.toRefundDetail()) })
    }
}
