/*
 * Shows a confirmation screen for refunding an earlier card payment and returns the outcome to the
 * caller. IntentBuilder packs a RefundRequest and optional display values into the launch Intent,
 * and onCreate reads them back to fill in the amount, tax, date, card and receipt rows. The view
 * model is started in onStart and stopped in onStop. Each state it publishes drives the confirm
 * button, whether back navigation is allowed, and when the screen finishes. A cancelled result is
 * set up front and is replaced only when a completed or failed state arrives.
 */
package com.zalsavel.payments.android.ui.refunds

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer
import androidx.core.view.ViewCompat
import androidx.core.app.ActivityCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import feedback.Action
import feedback.FeedbackViewModel
import formatting.AmountFormatter
import formatting.CardBrandIcons
import java.text.DateFormat
import java.util.Currency
import java.util.Date
import app.payment.PaymentReference
import payments.refunds.PaymentRefundsViewModel
import payments.refunds.PaymentRefundsViewModel.Action.RefundsConfirmAction
import payments.refunds.PaymentRefundsViewModel.Action.RefundsStartAction
import payments.refunds.PaymentRefundsViewModel.Action.RefundsStopAction
import payments.refunds.PaymentRefundsViewModel.State.CompletedState
import payments.refunds.PaymentRefundsViewModel.State.FailedState
import payments.refunds.PaymentRefundsViewModel.State.RefundingState
import payments.refunds.PaymentRefundsViewModel.State.RefundsWaitingConfirmationState
import app.refund2.FeedbackViewModel as PaymentEntry
import app.refund2.RefundRequest
import res.R

class RefundsActivity : AppCompatActivity() {

    /**
     * Extra keys shared by IntentBuilder, which writes the launch Intent, and the activity, which
     * reads it back and builds the result Intent.
     */
    companion object {
        private const val CARD_PAYMENT_KEY = "RefundsActivity::Request::CardPayment"
        private const val TAX_AMOUNT_KEY = "RefundsActivity::Request::TaxAmount"
        private const val RECEIPT_NUMBER_KEY = "RefundsActivity::Request::ReceiptNumber"
        private const val VERIFY_TOOLBAR_COLOR = "RefundsActivity::Request::VerifyToolbarColor"
        private const val RESULT_PAYLOAD_REQUEST_KEY = "RefundsActivity::Result::Request"
        private const val RESULT_PAYLOAD_KEY = "RefundsActivity::Result::Payload"
    }

    /**
     * Collects the refund inputs through chained setters, each of which returns the builder
     * itself, and turns them into the Intent that launches this activity.
     */
    class IntentBuilder internal constructor(private val context: Context) {
        private var cardPayment: PaymentEntry? = null

        private var reference: PaymentReference? = null

        private var amount: Long? = null

        private var taxAmount: Long? = null

        private var receiptNumber: String? = null

        /**
         * Integer.MIN_VALUE means "not set", and readVerifyToolbarColorOrNull reads that value
         * back as null.
         */
        private var verifyToolbarColor: Int = Integer.MIN_VALUE

        /**
         * Required, the earlier card payment to refund.
         */
        fun setCardPayment(cardPayment: PaymentEntry) = apply { this.cardPayment = cardPayment }

        /**
         * Required, the transaction reference of the refund.
         */
        fun setReference(reference: PaymentReference) = apply { this.reference = reference }

        /**
         * Optional refund amount, defaults to the full amount of the card payment.
         */
        fun setAmount(amount: Long) = apply { this.amount = amount }

        /**
         * Optional refund tax amount, shown on the view if provided.
         */
        fun setTaxAmount(taxAmount: Long) = apply { this.taxAmount = taxAmount }

        /**
         * Optional receipt number, shown on the view if provided.
         */
        fun setReceiptNumber(receiptNumber: String) = apply { this.receiptNumber = receiptNumber }

        /**
         * Fails fast with IllegalArgumentException when the card payment or the reference is
         * missing; both checks throw that same exception type.
         */
        fun build(): Intent {
            val cardPaymentNonNull = cardPayment
                ?: throw IllegalArgumentException("Card payment must be specified")

            val referenceNonNull = requireNotNull(reference) { "Reference must be specified" }

            // When no amount was set, the card payment's full amount is used, so the request
            // always carries a refund amount.
            val request = RefundRequest.Builder(cardPaymentNonNull)
                .setTransactionRef(referenceNonNull)
                .setTimestamp(amount ?: cardPaymentNonNull.amount())
                .build()

            return Intent(context, RefundsActivity::class.java).apply {
                putExtra(CARD_PAYMENT_KEY, request)
                // A missing tax amount is stored as -1 because a Long extra cannot hold null;
                // getTaxAmountOrNull turns -1 back into null, so a real tax of -1 would be hidden.
                putExtra(TAX_AMOUNT_KEY, taxAmount ?: -1L)
                putExtra(RECEIPT_NUMBER_KEY, receiptNumber)
                putExtra(VERIFY_TOOLBAR_COLOR, verifyToolbarColor)
            }
        }
    }

    /**
     * Pairs an optional icon with the text announced for it, for the second icon in an info row.
     */
    data class DrawableWithDescription(val contentDescription: String?, val icon: Drawable?)

    private lateinit var taxDescTextView: TextView
    private lateinit var taxAmountTextView: TextView
    private lateinit var amountTextView: TextView
    private lateinit var amountDescTextView: TextView
    private lateinit var confirmRefundButton: Button
    private lateinit var dateInfoContainer: View
    private lateinit var cardInfoContainer: View
    private lateinit var receiptInfoContainer: View
    private lateinit var toolbar: Toolbar

    /**
     * Starts as false, so back presses are ignored until the view model publishes its first state.
     * After that it is true for every state except RefundingState.
     */
    private var backAllowed: Boolean = false

    private val viewModel by viewModels<Action>()

    /**
     * Maps each published state to a UI change. A failed or completed state also sets the result
     * and finishes the activity.
     */
    private val resultObserver = Observer<PaymentRefundsViewModel.State> { state ->
        when {
            state is RefundsWaitingConfirmationState -> showRefundReady()
            state is RefundingState -> showRefundInProgress()
            state is FailedState -> finishWithError(state)
            state is CompletedState -> finishWithSuccess(state)
        }
        // Updated after the state is handled, so a refund that is in progress cannot be abandoned
        // with the back button or the toolbar arrow.
        backAllowed = state !is RefundingState
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if(resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Sets a cancelled payload before anything else, so leaving the screen before a final
        // state still returns RESULT_OK with a Cancelled payload.
        setResultPayload(FeedbackViewModel.Cancelled())
        setContentView(R.layout.activity_refunds)
        taxDescTextView = ActivityCompat.requireViewById<TextView>(this, R.id.taxDescTextView)
        taxAmountTextView = ActivityCompat.requireViewById<TextView>(this, R.id.taxAmountTextView)
        amountTextView = ActivityCompat.requireViewById<TextView>(this, R.id.amountTextView)
        amountDescTextView = ActivityCompat.requireViewById<TextView>(this, R.id.amountDescTextView)
        confirmRefundButton = ActivityCompat.requireViewById<Button>(this, R.id.confirmRefundButton)
        dateInfoContainer = ActivityCompat.requireViewById<View>(this, R.id.dateInfoContainer)
        cardInfoContainer = ActivityCompat.requireViewById<View>(this, R.id.cardInfoContainer)
        receiptInfoContainer = ActivityCompat.requireViewById<View>(this, R.id.receiptInfoContainer)
        toolbar = ActivityCompat.requireViewById<Toolbar>(this, R.id.toolbar)
        // Each requireCardPayment call reads the request from the Intent again. If the extra is
        // missing, creating the screen fails with IllegalArgumentException.
        bindAmounts(
            requireCardPayment().payment.currency(),
            requireCardPayment().timestamp,
            requireCardPayment().payment.amount(),
            getTaxAmountOrNull()
        )

        bindDetails(
            requireCardPayment().payment.date(),
            requireCardPayment().payment.cardLast4(),
            requireCardPayment().payment.cardBrand(),
            getReceiptNumber()
        )

        confirmRefundButton.isEnabled = false // Enabled once the refund waits for confirmation
        // Passes the optional verify value, or null when it was not set, along with this activity
        // to the view model's confirm action.
        confirmRefundButton.setOnClickListener {
            viewModel.dispatch(
                RefundsConfirmAction(
                    activity = this,
                    code = readVerifyToolbarColorOrNull()
                )
            )
        }
        // Goes through onBackPressed, so the toolbar arrow follows the same backAllowed rule as
        // the system back button.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // Registered after every view is bound, so the observer never touches a view before it is
        // initialised. It is tied to this activity's lifecycle.
        viewModel.stateLiveData().observe(this, resultObserver)
    }

    /**
     * Dispatched on every start, so returning to the screen after onStop restarts the view model
     * with the same request.
     */
    override fun onStart() {
        super.onStart()
        viewModel.dispatch(
            RefundsStartAction(
                requireCardPayment()
            )
        )
    }

    override fun onStop() {
        super.onStop()
        viewModel.dispatch(RefundsStopAction)
    }

    /**
     * Throws IllegalArgumentException instead of returning null, so each caller can use the
     * request directly.
     */
    private fun requireCardPayment(): RefundRequest =
        intent.getParcelableExtra<RefundRequest>(CARD_PAYMENT_KEY) ?: throw IllegalArgumentException("Card payment must be specified")

    private fun getReceiptNumber(): String? = intent.getStringExtra(RECEIPT_NUMBER_KEY)

    /**
     * Treats -1, the value build stores when no tax was given, as absent. Any other value,
     * including 0, is shown.
     */
    private fun getTaxAmountOrNull(): Long? {
        val taxAmount = intent.getLongExtra(TAX_AMOUNT_KEY, -1)
        return if(taxAmount != -1L){
            taxAmount
        } else null
    }

    /**
     * Returns null when the extra is missing or equals Integer.MIN_VALUE, the value build writes
     * when nothing was set.
     */
    private fun readVerifyToolbarColorOrNull(): Int? {
        val retrievedValue = intent.getIntExtra(VERIFY_TOOLBAR_COLOR, Integer.MIN_VALUE)
        return if(retrievedValue != Integer.MIN_VALUE){
            retrievedValue
        } else null
    }

    /**
     * Back presses are ignored while backAllowed is false instead of closing the screen.
     */
    override fun onBackPressed() {
        if (backAllowed) {
            super.onBackPressed()
        }
    }

    /**
     * Replaces the cancelled payload with the success payload before finishing, so the caller
     * receives the view model's result.
     */
    private fun finishWithSuccess(state: CompletedState) {
        setResultPayload(FeedbackViewModel.Success(state.result))
        finish()
    }

    private fun finishWithError(state: FailedState) {
        setResultPayload(FeedbackViewModel.Failure(state.error))
        finish()
    }

    private fun showRefundInProgress() {
        confirmRefundButton.setText(R.string.refunding_label)
        confirmRefundButton.isEnabled = false
    }

    private fun showRefundReady() {
        confirmRefundButton.setText(R.string.confirm_refund_label)
        confirmRefundButton.isEnabled = true
    }

    /**
     * Fills one info row container: its icon, title, value and an optional second icon that has
     * its own content description.
     */
    private fun bindInfoRow(
        view: View,
        iconDrawable: Drawable?,
        description: DrawableWithDescription?,
        title: String,
        value: String
    ) = with(view) {
        val iconView = ViewCompat.requireViewById<ImageView>(this, R.id.infoIconView)
        val descriptionIconView = ViewCompat.requireViewById<ImageView>(this, R.id.infoDescriptionIconView)
        val titleTextView = ViewCompat.requireViewById<TextView>(this, R.id.infoTitleTextView)
        val valueTextView = ViewCompat.requireViewById<TextView>(this, R.id.infoValueTextView)
        // Makes the row visible because bindDetails hides the container when its value is missing.
        visibility = View.VISIBLE

        titleTextView.text = title
        valueTextView.text = value

        iconView.setImageDrawable(iconDrawable)
        descriptionIconView.setImageDrawable(description?.icon)
        descriptionIconView.contentDescription = description?.contentDescription
        // Without a description the second icon is hidden entirely instead of showing an empty
        // image.
        descriptionIconView.visibility = if (description == null) View.GONE else View.VISIBLE
    }

    private fun bindDetails(
        date: Date?,
        cardLast4: String?,
        cardBrand: String,
        receiptNumber: String?
    ) {
        // A null date hides the date row. Otherwise the date is shown with a long date style and a
        // short time style in the default locale.
        when (date) {
            null -> {
                dateInfoContainer.visibility = View.GONE
            }
            else -> {
                val dateFormatter = DateFormat.getDateTimeInstance(
                    DateFormat.LONG,
                    DateFormat.SHORT
                )
                bindInfoRow(
                    dateInfoContainer,
                    VectorDrawableCompat.create(resources, R.drawable.ic_calendar, theme),
                    null,
                    getString(R.string.date_label),
                    dateFormatter.format(date)
                )
            }
        }

        when (cardLast4) {
            null -> {
                cardInfoContainer.visibility = View.GONE
            }
            else -> {
                // The card row shows the last four digits after masking dots, for example "••••
                // 1234". It uses the brand's icon, with the brand name as its content description.
                bindInfoRow(
                    cardInfoContainer,
                    VectorDrawableCompat.create(resources, R.drawable.ic_card, theme),
                    DrawableWithDescription(
                        cardBrand,
                        VectorDrawableCompat.create(
                            resources,
                            CardBrandIcons.iconFor(cardBrand),
                            theme
                        )
                    ),
                    getString(R.string.card_label),
                    "••••\u0020$cardLast4"
                )
            }
        }

        // The receipt row appears only when a receipt number was passed to the builder.
        when (receiptNumber) {
            null -> {
                receiptInfoContainer.visibility = View.GONE
            }
            else -> {
                bindInfoRow(
                    receiptInfoContainer,
                    VectorDrawableCompat.create(resources, R.drawable.ic_receipt, theme),
                    null,
                    getString(R.string.receipt_label),
                    receiptNumber
                )
            }
        }
    }

    /**
     * amount is the refund amount and totalAmount is the original payment's amount. Both are
     * formatted in the payment's currency.
     */
    private fun bindAmounts(currency: Currency, amount: Long, totalAmount: Long, taxAmount: Long?) {
        val amountStr = AmountFormatter.format(currency, amount)
        val totalAmountStr = AmountFormatter.format(currency, totalAmount)
        amountTextView.text = amountStr
        // The description string carries two "%@" markers. The first becomes the bold refund
        // amount and the second the bold total. With a template like "Refund %@ of %@" and amounts
        // "5.00" and "20.00", the HTML is "Refund <b>5.00</b> of <b>20.00</b>".
        amountDescTextView.text = HtmlCompat.fromHtml(
            getString(R.string.refund_amount_description).replaceFirst("%@", "<b>$amountStr</b>")
                .replaceFirst("%@", "<b>$totalAmountStr</b>"),
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )

        // The tax value and its label are shown or hidden together, so the label never appears
        // without an amount.
        when (taxAmount) {
            null -> {
                taxAmountTextView.visibility = View.GONE
                taxDescTextView.visibility = View.GONE
            }
            else -> {
                taxAmountTextView.text = AmountFormatter.format(currency, taxAmount)
                taxAmountTextView.visibility = View.VISIBLE
                taxDescTextView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Every result uses RESULT_OK. The outcome (Cancelled, Success or Failure) is told apart only
     * by the payload, and setting a new payload replaces the earlier one.
     */
    private fun setResultPayload(payload: FeedbackViewModel) {
        val resultIntent = Intent().apply {
            // Echoes all launch extras back under one key, so the caller can match the result to
            // the request it sent.
            putExtra(RESULT_PAYLOAD_REQUEST_KEY, intent.extras)
            putExtra(RESULT_PAYLOAD_KEY, payload)
        }
        setResult(RESULT_OK, resultIntent)
    }
}
