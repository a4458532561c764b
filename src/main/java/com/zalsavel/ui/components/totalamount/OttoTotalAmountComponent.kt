package com.zalsavel.ui.components.totalamount

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import app.payments.R
import app.view.setSelectableItemBackground
import app.view.setVisibilityVisibleOrGone
import app.widget.InteractionMode
import app.widget.OttoTotalAmountAttributes
import app.widget.Position
import gravity.FormattedAmount

/**
 * A total amount in large type, with an optional title above it and a secondary text below it.
 * The currency symbol is drawn at half size on the side the amount's format puts it.
 */
class OttoTotalAmountComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    private val attributes = OttoTotalAmountAttributes(context.obtainStyledAttributes(attrs, R.styleable.OttoTotalAmountComponent))
    private val titleView: TextView
    private val amountGroup: View
    private val amountView: TextView
    private val secondaryBottomView: TextView

    /** What a screen reader reads for the amount instead of its digits. */
    var amountGroupContentDescription: String?
        get() = amountGroup.contentDescription?.toString()
        set(value) {
            amountGroup.contentDescription = value
        }

    init {
        orientation = VERTICAL
        inflate(context, R.layout.otto_total_amount_component, this)
        titleView = findViewById(R.id.total_amount_title)
        amountGroup = findViewById(R.id.total_amount_group)
        amountView = findViewById(R.id.total_amount_value)
        secondaryBottomView = findViewById(R.id.total_amount_secondary_bottom)

        val horizontal = if (attributes.position == Position.END) Gravity.END else Gravity.START
        gravity = horizontal
        titleView.gravity = horizontal
        amountView.gravity = horizontal
        secondaryBottomView.gravity = horizontal
        if (attributes.primaryColor != 0) amountView.setTextColor(attributes.primaryColor)
        if (attributes.secondaryColor != 0) secondaryBottomView.setTextColor(attributes.secondaryColor)
        if (attributes.interactionMode == InteractionMode.INTERACTIVE) setSelectableItemBackground()
        titleView.text = attributes.title
        titleView.setVisibilityVisibleOrGone(!attributes.title.isNullOrEmpty())
        setSecondaryTextBottom(attributes.subtitle)
    }

    /** What accessibility services read for the amount group (title and amount together). */
    fun setAmountGroupContentDescription(description: CharSequence) {
        amountGroup.contentDescription = description
    }

    /** Shows an amount already formatted as one text. */
    fun setOttoAmount(amount: CharSequence) {
        amountView.text = amount
    }

    /** Shows an amount from its parts: sign, number and a small currency symbol on its side. */
    fun setOttoAmount(amount: FormattedAmount) {
        val text = SpannableStringBuilder()
        if (amount.isNegative) text.append("-")
        fun appendSymbol() {
            val start = text.length
            text.append(amount.currencySymbol)
            text.setSpan(RelativeSizeSpan(.5f), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (amount.currencyPosition == Position.START) {
            appendSymbol()
            text.append(amount.amountString)
        } else {
            text.append(amount.amountString).append(" ")
            appendSymbol()
        }
        amountView.text = text
    }

    /** The text below the amount; null or empty hides it. */
    fun setSecondaryTextBottom(text: String?) {
        secondaryBottomView.text = text
        secondaryBottomView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
    }
}
