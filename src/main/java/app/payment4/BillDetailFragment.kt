/*
 * Shows a bill's total and its payment choices in a collapsing app bar above a grid list. The
 * enter transition waits until onBillLoaded receives a bill. That method picks one of three item
 * layouts from the distinct plans and installment counts, sets the formatted total and installs
 * SummaryAdapter with its own grid layout manager. Tapping a transaction or amount row dispatches
 * SelectInstallment with that option, and the close button dispatches Cancel. As the app bar
 * scrolls near collapse, the total's autosize ceiling shrinks, and a posted HeightRunnable sizes
 * the toolbar from the measured root view.
 */
package app.payment4

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.TextViewCompat
import androidx.interpolator.view.animation.FastOutLinearInInterpolator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.payment.InstallmentOption
import app.payment.TransactionConfig
import app.payment.TransactionType
import app.resources.R
import formatting.AmountFormatter
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import kotlin.math.abs
import payment.flow.PaymentContract
import java.util.concurrent.TimeUnit

internal class BillDetailFragment : BasePaymentFragment() {
    private lateinit var list: RecyclerView
    private lateinit var totalAmount: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Holds the enter transition until onBillLoaded starts it, or for at most one second if no
        // bill arrives.
        postponeEnterTransition(1L, TimeUnit.SECONDS)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        list = view.findViewById<RecyclerView>(R.id.list)
        totalAmount = view.findViewById<TextView>(R.id.total_amount)

        // Reads the value of R.integer.stateChangeableRatio as a float through TypedValue, since
        // getInteger cannot return a fraction; HeightRunnable scales the root height by it.
        val stateChangeableRatio = TypedValue().also {
            this.requireContext().resources.getValue(R.integer.stateChangeableRatio, it, true)
        }.float
        val expandedTextSize =
            requireContext().resources.getDimension(R.dimen.collapsing_toolbar_title_text_size2)
        val collapsedTextSize =
            requireContext().resources.getDimension(R.dimen.collapsing_toolbar_title_text_size)

        val collapsedTotalAmount = view.findViewById<TextView>(R.id.collapsed_total_amount)
        val appBarLayout = view.findViewById<AppBarLayout>(R.id.app_bar)
        val collapsingToolbar =
            view.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar_layout)
        val cancelButton = view.findViewById<View>(R.id.ibClose)

        val changeableFactor = FastOutLinearInInterpolator()
        appBarLayout.addOnOffsetChangedListener(object :
            AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(layout: AppBarLayout?, verticalOffset: Int) {
                // Despite its name, totalScrollRange below is the distance left before the bar
                // fully collapses, and the shrink zone is 1.25 times the close button's height.
                // Example: scroll range 300, offset -250 and a 48px button leave 50 against a 60px
                // zone, so the collapsed amount is hidden and the interpolated fraction of 50/60
                // scales the expanded size.
                val y = abs(verticalOffset.toFloat())
                val totalScrollRange = appBarLayout.totalScrollRange - y
                val fullChangeableMaxDistance = cancelButton.height * 1.25f

                if (totalScrollRange >= fullChangeableMaxDistance) {
                    collapsedTotalAmount.visibility = View.VISIBLE
                    totalAmount.autoSizeTotal(collapsedTextSize, expandedTextSize, expandedTextSize)
                } else {
                    collapsedTotalAmount.visibility = View.INVISIBLE

                    // The interpolator shapes the fraction non-linearly before it scales the text
                    // size; autoSizeTotal then clamps the product into the allowed range.
                    val currentPercentage =
                        changeableFactor.getInterpolation(totalScrollRange / fullChangeableMaxDistance)
                    totalAmount.autoSizeTotal(
                        collapsedTextSize,
                        expandedTextSize,
                        currentPercentage * expandedTextSize
                    )
                }
            }
        })

        cancelButton.setOnClickListener {
            dispatchAction(PaymentContract.Action.Cancel)
        }

        // Update toolbar height after first measurement, as it depends on the measured view height
        view.post(HeightRunnable(collapsingToolbar, view, stateChangeableRatio))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bill_detail_fragment, container, false)
    }

    override fun onBillLoaded(event: PaymentContract.Event.BillLoaded) {
        // Distinct plans and counts choose the layout. Example: Debit×1, Credit×1, Credit×3 and
        // Credit×6 give two plans and three counts, so the full summary is built. One plan with
        // one count matches no branch and throws.
        val plans = event.installments.map { it.plan }.distinct()
        val counts = event.installments.map { it.count }.distinct()
        val items = when {
            plans.size > 1 && counts.size > 1 -> buildFullSummaryItems(event.config, event.installments)
            plans.size == 1 && counts.size > 1 -> buildPartialItems(event.config, event.installments)
            plans.size > 1 && counts.size == 1 -> buildDebitCreditItems(event.installments)
            else -> throw AssertionError("Not supported state")
        }

        totalAmount.text = AmountFormatter.format(event.config.currency, event.config.amount)
        // Each tap on a transaction or amount row dispatches SelectInstallment with that row's
        // option.
        val adapter = SummaryAdapter(requireContext(), items, { dispatchAction(PaymentContract.Action.SelectInstallment(it)) })
        // The adapter's GridLayoutManager reads the adapter's view types for span sizes, so both
        // are set on the same list.
        list.layoutManager = adapter.layoutManager
        list.adapter = adapter

        // Bill content is bound, so the transition postponed in onCreate can run.
        startPostponedEnterTransition()
    }

    /**
     * Requires a count-1 Debit option and a count-1 Credit option; first throws
     * NoSuchElementException if either is absent. Produces a Total header, the two single-payment
     * rows, an Installment header, then one half-width amount cell per option with a count above
     * 1, in input order.
     */
    private fun buildFullSummaryItems(
        config: TransactionConfig,
        installments: List<InstallmentOption>
    ): List<SummaryAdapter.SummaryItem> {
        val debitInstallment = installments.first { it.plan == TransactionType.Debit && it.count == 1 }
        val creditInstallment = installments.first { it.plan == TransactionType.Credit && it.count == 1 }
        val extra = installments.filter { it.count > 1 }
        return buildList {
            add(SummaryAdapter.SummaryItem.HeaderItem(getString(R.string.total)))
            add(SummaryAdapter.SummaryItem.TransactionItem(debitInstallment, getString(R.string.debit)))
            add(SummaryAdapter.SummaryItem.TransactionItem(creditInstallment, getString(R.string.credit)))
            add(SummaryAdapter.SummaryItem.HeaderItem(getString(R.string.installment)))
            addAll(extra.map {
                // Each cell reads as count x amount, where amount is config.amount divided by the
                // count and then formatted; the span colors everything after the count prefix with
                // gray_38.
                val amount = AmountFormatter.format(config.currency, config.amount / it.count)
                val text = "${it.count} x $amount"
                val spannable = SpannableStringBuilder(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY))
                spannable.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.gray_38)),
                    "${it.count} x ".length,
                    text.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                SummaryAdapter.SummaryItem.AmountItem(it, spannable, TextView.BufferType.SPANNABLE)
            })
        }
    }

    /**
     * Used when every option has the same count across several plans: shows the first Debit and
     * first Credit options under a Total header, with no installment section.
     */
    private fun buildDebitCreditItems(installments: List<InstallmentOption>): List<SummaryAdapter.SummaryItem> {
        val debitInstallment = installments.first { it.plan == TransactionType.Debit }
        val creditInstallment = installments.first { it.plan == TransactionType.Credit }
        return buildList {
            add(SummaryAdapter.SummaryItem.HeaderItem(getString(R.string.total)))
            add(SummaryAdapter.SummaryItem.TransactionItem(debitInstallment, getString(R.string.debit)))
            add(SummaryAdapter.SummaryItem.TransactionItem(creditInstallment, getString(R.string.credit)))
        }
    }

    /**
     * Used for a single plan with several counts: the first count-1 option becomes a full-width
     * row labelled Total, followed by installment cells built the same way as in
     * buildFullSummaryItems.
     */
    private fun buildPartialItems(
        config: TransactionConfig,
        installments: List<InstallmentOption>
    ): List<SummaryAdapter.SummaryItem> {
        val cashInstallment = installments.first { it.count == 1 }
        val extra = installments.filter { it.count > 1 }
        return buildList {
            add(SummaryAdapter.SummaryItem.TransactionItem(cashInstallment, getString(R.string.total)))
            add(SummaryAdapter.SummaryItem.HeaderItem(getString(R.string.installment)))
            addAll(extra.map {
                val amount = AmountFormatter.format(config.currency, config.amount / it.count)
                val text = "${it.count} x $amount"
                val spannable = SpannableStringBuilder(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY))
                spannable.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.gray_38)),
                    "${it.count} x ".length,
                    text.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                SummaryAdapter.SummaryItem.AmountItem(it, spannable, TextView.BufferType.SPANNABLE)
            })
        }
    }

    /**
     * Binds summary items into one text view per row; headers are plain text, while transaction
     * and amount rows pass their option to onItemClick.
     */
    class SummaryAdapter(
        private val context: Context,
        private val items: List<SummaryItem>,
        val onItemClick: (InstallmentOption) -> Unit
    ) : RecyclerView.Adapter<SummaryAdapter.ItemViewHolder>() {

        @Suppress("UnnecessaryVariable")
        val layoutManager: RecyclerView.LayoutManager

        init {
            // With two spans, headers and transaction rows take both and fill a row, while amount
            // cells take one, so installment amounts sit two per row.
            layoutManager = GridLayoutManager(context, 2).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return when (val viewType = getItemViewType(position)) {
                            TYPE_TRANSACTION_TEXT_ITEM, TYPE_HEADER_TEXT_ITEM -> 2
                            TYPE_AMOUNT_TEXT_ITEM -> 1
                            else -> throw AssertionError("Unknown viewType $viewType")
                        }
                    }
                }
            }
        }

        sealed class SummaryItem(val viewType: Int) {
            class HeaderItem(val text: CharSequence, val bufferType: TextView.BufferType = TextView.BufferType.NORMAL)
                : SummaryItem(TYPE_HEADER_TEXT_ITEM)

            class TransactionItem(val transaction: InstallmentOption, val text: CharSequence, val bufferType: TextView.BufferType = TextView.BufferType.NORMAL)
                : SummaryItem(TYPE_TRANSACTION_TEXT_ITEM)

            class AmountItem(val transaction: InstallmentOption, val text: CharSequence, val bufferType: TextView.BufferType)
                : SummaryItem(TYPE_AMOUNT_TEXT_ITEM)
        }

        /**
         * Both summary_item and summary_header are expected to contain a tvText view, since every
         * holder looks it up by that id.
         */
        class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView = itemView.findViewById<TextView>(R.id.tvText)
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].viewType
        }

        private fun bindClickableText(
            view: TextView,
            text: CharSequence,
            bufferType: TextView.BufferType,
            transaction: InstallmentOption
        ) {
            // The listener is set again on every bind, so a recycled view reports the option of
            // its current row.
            view.setOnClickListener { onItemClick(transaction) }
            view.setText(text, bufferType)
        }

        private fun bindText(
            view: TextView,
            text: CharSequence,
            bufferType: TextView.BufferType
        ) {
            // Headers get no listener; they have their own view type, so RecyclerView never hands
            // them a holder that was bound as a clickable row.
            view.setText(text, bufferType)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            when (val item = items[position]) {
                is SummaryItem.TransactionItem -> bindClickableText(holder.textView, item.text, item.bufferType, item.transaction)
                is SummaryItem.AmountItem -> bindClickableText(holder.textView, item.text, item.bufferType, item.transaction)
                is SummaryItem.HeaderItem -> bindText(holder.textView, item.text, item.bufferType)
            }
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val resId = when (viewType) {
                TYPE_TRANSACTION_TEXT_ITEM, TYPE_AMOUNT_TEXT_ITEM -> R.layout.summary_item
                TYPE_HEADER_TEXT_ITEM -> R.layout.summary_header
                else -> throw AssertionError("Unknown viewType $viewType")
            }
            val view = View.inflate(context, resId, null)
            return ItemViewHolder(view)
        }

        private companion object {
            const val TYPE_TRANSACTION_TEXT_ITEM = 0
            const val TYPE_AMOUNT_TEXT_ITEM = 1
            const val TYPE_HEADER_TEXT_ITEM = 2
        }
    }

    /**
     * Sets the collapsing toolbar height to anchorView's height times heightRatio, truncated to
     * whole pixels; a 1600px view and a ratio of 0.4 give 640. It is posted so that the anchor has
     * already been measured when it runs.
     */
    class HeightRunnable(
        private val collapsingToolbar: CollapsingToolbarLayout,
        private val anchorView: View,
        private val heightRatio: Float
    ) : Runnable {
        override fun run() {
            collapsingToolbar.layoutParams =
                (collapsingToolbar.layoutParams).apply { height = (anchorView.height * heightRatio).toInt() }
            collapsingToolbar.requestLayout()
        }
    }

    /**
     * The companion is itself a factory function, so it can be passed wherever a () ->
     * BillDetailFragment is expected, and each call creates a new fragment.
     */
    companion object : () -> BillDetailFragment {
        override fun invoke(): BillDetailFragment = BillDetailFragment()
    }

    /**
     * Sets uniform autosize in pixels with a 1px step. The minimum is the collapsed size, and the
     * maximum is currentPercentage, already a pixel size, clamped between one above that minimum
     * and fontMax. Example: collapsed 20, expanded 32 and a scaled 16 give a range of 20 to 21.
     */
    private fun TextView.autoSizeTotal(
        originalTextSize: Float,
        fontMax: Float,
        currentPercentage: Float
    ) {
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            this,
            originalTextSize.toInt(),
            currentPercentage.toInt().coerceIn(originalTextSize.toInt() + 1, fontMax.toInt()),
            1,
            TypedValue.COMPLEX_UNIT_PX
        )
    }
}
