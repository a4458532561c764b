package gravity

import android.text.SpannableString
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Formats amounts given in minor units: as parts (for the total-amount view) or as one text with
 * a small raised currency symbol.
 */
interface AmountFormatter {
    fun formatParts(amount: Long): FormattedAmount

    fun format(amount: Long): SpannableString

    /**
     * Builds a [SpannableAmountFormatter] from the locale's currency format for the currency;
     * without a locale the default one is used.
     */
    class Builder {
        private var currency: Currency? = null
        private var locale: Locale = Locale.getDefault()

        fun currency(currency: Currency) = apply { this.currency = currency }

        fun locale(locale: Locale) = apply { this.locale = locale }

        fun build(): AmountFormatter {
            val currency = checkNotNull(currency) { "currency not set" }
            val format = NumberFormat.getCurrencyInstance(locale) as DecimalFormat
            format.currency = currency
            return SpannableAmountFormatter(format, currency, SYMBOL_SHIFT)
        }
    }

    private companion object {
        /** The currency symbol is raised by half the ascent, like the minus sign. */
        const val SYMBOL_SHIFT = .5f
    }
}
