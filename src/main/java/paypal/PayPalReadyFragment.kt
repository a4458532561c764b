/*
 * Shows a QR-code payment's refund summary, taking the view model from the activity and listing
 * rows built from the payment.
 */
package paypal

import androidx.fragment.app.activityViewModels
import app.refund.QrcRefundViewModel
import app.refund.RefundSummaryFragment
import payments.model.PaymentResult
import ui.R

/** The refund summary of a PayPal or Venmo payment, with the refund screen's view model. */
internal class PayPalReadyFragment : RefundSummaryFragment() {
    /**
     * Scoped to the activity, so this fragment shares the PaymentViewModel that the host activity
     * holds.
     */
    private val viewModel: PaymentViewModel by activityViewModels()

    override fun getViewModel(): QrcRefundViewModel = viewModel

    /**
     * listOfNotNull drops the card row when the payment has no card details, which leaves only the
     * method and reference rows.
     */
    override fun buildSummaryItems(payment: PaymentResult) = listOfNotNull(
        SummaryItem(R.drawable.ic_refund_summary_item, getString(R.string.refund_summary_method), payment.type),
        payment.cardDetails?.let { SummaryItem(R.drawable.ic_refund_summary_item, getString(R.string.refund_summary_card), "•••• ${it.lastFour}") },
        SummaryItem(R.drawable.ic_refund_summary_item, getString(R.string.refund_summary_reference), viewModel.config.channel),
    )
}
