package formatting

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency

/**
 * Formats an amount in minor units (cents) as money in its currency, in the default locale.
 */
object AmountFormatter {
    fun format(currency: Currency, amount: Long): String =
        NumberFormat.getCurrencyInstance().apply { this.currency = currency }
            .format(BigDecimal.valueOf(amount, maxOf(currency.defaultFractionDigits, 0)))
}
