/*
 * Shows a refund summary screen that subclasses complete by supplying the view model and the
 * footer rows. Once the view exists, it observes the view model's state. A ready state enables the
 * confirm button, and an awaiting-confirmation state disables it and shows a progress label. Both
 * states redraw the amount header, the description and the footer list from the state's payment.
 * The lateinit views are assigned in onViewCreated, so state callbacks must not arrive before it
 * runs.
 */
package app.refund

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import gravity.AmountFormatter
import java.util.Currency
import java.util.Locale
import payments.model.PaymentResult
import callbacks.RefundAmount
import ui.R

abstract class RefundSummaryFragment : Fragment() {

    private lateinit var amountTextView: OttoTotalAmountComponent
    private lateinit var amountDescTextView: TextView
    private lateinit var confirmRefundButton: Button
    private lateinit var footerContainer: RecyclerView
    private lateinit var toolbar: Toolbar

    private lateinit var adapter: SummaryAdapter

    /**
     * Built on the first updateAmounts call and then reused, so the currency of the first payment
     * shown stays in effect for later payments.
     */
    private var formatter: AmountFormatter? = null

    /**
     * Called on every button press, navigation press and amount update, and once in onViewCreated
     * to register the state observer.
     */
    abstract fun getViewModel(): QrcRefundViewModel

    /**
     * The returned list replaces the whole footer list on each ready or awaiting-confirmation
     * state.
     */
    abstract fun buildSummaryItems(payment: PaymentResult): List<SummaryItem>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_refund_summary, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        amountTextView = view.findViewById(R.id.refund_amount)
        amountDescTextView = view.findViewById(R.id.refund_amount_description)
        confirmRefundButton = view.findViewById(R.id.confirm_refund_button)
        footerContainer = view.findViewById(R.id.refund_footer)
        toolbar = view.findViewById(R.id.toolbar)

        toolbar.setTitle(R.string.refund_title)

        adapter = SummaryAdapter(layoutInflater)
        footerContainer.adapter = adapter
        footerContainer.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        // Stays disabled until a ready state arrives, so a refund cannot start before the summary
        // is filled in.
        confirmRefundButton.isEnabled = false
        confirmRefundButton.setOnClickListener {
            getViewModel().startRefundFlow(requireActivity())
        }

        toolbar.setNavigationOnClickListener {
            getViewModel().reset()
        }

        // Bound to the view lifecycle so updates stop when the view is destroyed; any other state
        // leaves the screen as it is.
        getViewModel().state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is QrcRefundViewModel.RefundState.ReadyState -> showReady(state)
                is QrcRefundViewModel.RefundState.AwaitingConfirmationState -> showProcessing(state)
                else -> {}
            }
        }
    }

    private fun showReady(state: QrcRefundViewModel.RefundState.ReadyState) {
        updateAmounts(state.payload)
        updateItems(state.payload)
        confirmRefundButton.isEnabled = true
        confirmRefundButton.text = getString(R.string.refund_confirm)
    }

    private fun showProcessing(state: QrcRefundViewModel.RefundState.AwaitingConfirmationState) {
        updateAmounts(state.payload)
        updateItems(state.payload)
        confirmRefundButton.isEnabled = false
        confirmRefundButton.text = getString(R.string.refund_in_progress)
    }

    private fun updateAmounts(payment: PaymentResult) {
        val config = getViewModel().config
        // Builds a formatter only when none is cached, and stores it through also so later calls
        // skip the builder.
        val amountFormatter = formatter ?: AmountFormatter.Builder()
            .currency(safeCurrency(payment.currency))
            .locale(Locale.getDefault())
            .build()
            .also { formatter = it }

        // NotSpecified refunds the whole payment amount; Specified refunds only its own amount.
        val refundAmount = when (val amount = config.options) {
            is RefundAmount.NotSpecified -> payment.paymentAmount
            is RefundAmount.Specified -> amount.amount
        }
        // The amount is negated so the header shows it as money going out; for example, a refund
        // of 500 is passed to formatParts as -500.
        amountTextView.setOttoAmount(amountFormatter.formatParts(-1 * refundAmount))

        val tip = payment.tip
        val tipAmount = tip?.amount
        // The tip line is set only for a present, non-zero tip and is never cleared here, so a tip
        // shown once remains on later updates.
        if (tipAmount != null && tipAmount != 0L) {
            amountTextView.setSecondaryTextBottom(getString(R.string.refund_tip, amountFormatter.format(tipAmount)))
        }

        // Each "%@" placeholder is filled in turn: the refunded amount, then the original amount.
        amountDescTextView.text = HtmlCompat.fromHtml(
            getString(R.string.refund_description)
                .replaceFirst(
                    "%@",
                    "<b>" + amountFormatter.format(refundAmount) + "</b>"
                )
                .replaceFirst(
                    "%@",
                    "<b>" + amountFormatter.format(payment.paymentAmount) + "</b>"
                ),
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )
    }

    private fun updateItems(payment: PaymentResult) {
        adapter.setItems(buildSummaryItems(payment))
    }

    /**
     * Falls back to the default locale's currency when the payment's code is not a valid currency
     * code.
     */
    private fun safeCurrency(code: String): Currency {
        return try {
            Currency.getInstance(code)
        } catch (_: Exception) {
            Currency.getInstance(Locale.getDefault())
        }
    }

    /**
     * One footer row: an icon drawable, a title and a value, all shown as given.
     */
    class SummaryItem(
        @DrawableRes val iconRes: Int,
        val title: String,
        val value: String
    )

    class SummaryAdapter(
        private val inflater: LayoutInflater
    ) : RecyclerView.Adapter<SummaryViewHolder>() {

        private var items: List<SummaryItem> = emptyList()

        /**
         * The list is swapped wholesale and every row is rebound, since no per-item difference is
         * computed.
         */
        fun setItems(newItems: List<SummaryItem>) {
            items = newItems
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SummaryViewHolder {
            val view = inflater.inflate(R.layout.item_refund_summary, parent, false)
            return SummaryViewHolder(view)
        }

        override fun getItemCount(): Int = items.size

        /**
         * Rows are bound purely by position in the current list, which setItems has already
         * replaced.
         */
        override fun onBindViewHolder(holder: SummaryViewHolder, position: Int) {
            val item = items[position]
            holder.iconView.setImageResource(item.iconRes)
            holder.titleView.text = item.title
            holder.valueView.text = item.value
        }
    }

    /**
     * View lookups run once per holder when it is created, not on each bind, and they expect the
     * row layout to contain all three ids.
     */
    class SummaryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iconView: ImageView = itemView.findViewById(R.id.item_icon)
        val titleView: TextView = itemView.findViewById(R.id.item_title)
        val valueView: TextView = itemView.findViewById(R.id.item_value)
    }
}
