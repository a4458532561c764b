/*
 * Turns an amount in minor currency units into either styled text or separate parts. Both paths
 * first build AmountParts, which formats the amount with the given DecimalFormat, keeps only the
 * digits and works out which side the symbol is on. format appends each piece to a StringBuilder
 * while queueing span actions, then applies them all once the SpannableString exists. The minus
 * sign and currency symbol come out bold, half size and raised, separated from the digits by
 * quarter-size spaces.
 */
package gravity

import android.graphics.Typeface.BOLD
import android.text.Spannable
import android.text.SpannableString
import android.text.style.MetricAffectingSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import app.widget.Position
import java.text.DecimalFormat
import java.util.Currency
import kotlin.math.pow

public class SpannableAmountFormatter(
    private val formatter: DecimalFormat,
    private val currency: Currency,
    private val shiftFactor: Float
) : AmountFormatter {

    /**
     * Negativity is taken from the raw amount because numberText carries no sign.
     */
    override fun formatParts(amount: Long): FormattedAmount {
        val amountParts = AmountParts(amount, currency, formatter)
        return FormattedAmount(
            amountParts.position,
            amountParts.numberText,
            amountParts.currencySymbol,
            amount < 0L
        )
    }

    override fun format(amount: Long): SpannableString {
        val amountParts = AmountParts(amount, currency, formatter)
        val sb = StringBuilder()
        // Span setters are queued because each range is known while appending, but the
        // SpannableString can only be created from the finished text.
        val ranges = mutableListOf<(SpannableString) -> Unit>()
        if (amount < 0) {
            ranges.addSpans(sb.appendRange("-"), StyleSpan(BOLD), RelativeSizeSpan(.5f), BaselineShiftSpan(.5f))
            ranges.addSpans(sb.appendRange(" "), RelativeSizeSpan(.25f))
        }
        if (amountParts.isSymbolAtStart) {
            ranges.addSpans(
                sb.appendRange(amountParts.currencySymbol),
                StyleSpan(BOLD), RelativeSizeSpan(.5f), BaselineShiftSpan(shiftFactor)
            )
            ranges.addSpans(sb.appendRange(" "), RelativeSizeSpan(.25f))
        }
        // The digits get an entry with no spans and keep their default styling.
        ranges.addSpans(sb.appendRange(amountParts.numberText))
        if (!amountParts.isSymbolAtStart) {
            ranges.addSpans(sb.appendRange(" "), RelativeSizeSpan(.25f))
            ranges.addSpans(
                sb.appendRange(amountParts.currencySymbol),
                StyleSpan(BOLD), RelativeSizeSpan(.5f), BaselineShiftSpan(shiftFactor)
            )
        }

        val str = SpannableString(sb.toString())

        // Each queued action sets its spans with exclusive-exclusive flags on the finished string.
        ranges.forEach { it.invoke(str) }

        return str
    }

    /**
     * Returns the half-open range of the appended text; for example, appending "12.34" after "- "
     * gives (2, 7).
     */
    private fun StringBuilder.appendRange(string: String): Pair<Int, Int> {
        val start = length
        append(string)
        val end = length
        return Pair(start, end)
    }

    private fun MutableList<(SpannableString) -> Unit>.addSpans(range: Pair<Int, Int>, vararg spans: MetricAffectingSpan) {
        this.add { str ->
            spans.forEach { span ->
                str.setSpan(span, range.first, range.second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    internal class AmountParts(
        amount: Long,
        currency: Currency,
        formatter: DecimalFormat,
    ) {
        /**
         * Converts minor units to major ones: 1234 with 2 default fraction digits becomes 12.34.
         */
        private val doubleAmount = amount / 10.0.pow(currency.defaultFractionDigits)
        val currencySymbol = formatter.decimalFormatSymbols.currencySymbol
        private val formattedText = formatter.format(doubleAmount)
        private val numberStart = formattedText.indexOfFirst { it.isDigit() }
        private val numberEnd = formattedText.indexOfLast { it.isDigit() }
        /**
         * Keeps only the text from the first digit to the last, dropping the sign and symbol:
         * "-$12.34" gives "12.34".
         */
        val numberText = formattedText.substring(numberStart, numberEnd + 1)
        /**
         * Treats the symbol as leading when it is found in the first half of the text: in "12,34
         * €" it sits at index 6 of length 7, and 6 < 3 fails, so the position is END.
         */
        val isSymbolAtStart = formattedText.indexOf(currencySymbol) < formattedText.length / 2
        val position = if (isSymbolAtStart) {
            Position.START
        } else {
            Position.END
        }
    }
}
