/*
 * Checks AmountFormatter, built per currency and locale, in two forms. formatParts splits an
 * amount in minor units into a FormattedAmount of symbol position, grouped number, symbol and
 * negative flag, and format renders it as spannable text; US dollars put the symbol at the START
 * and euros in Germany at the END.
 */
package gravity

import android.text.style.RelativeSizeSpan
import app.widget.Position
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Currency
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SpannableAmountFormatterTest {
    private val usd = AmountFormatter.Builder().currency(Currency.getInstance("USD")).locale(Locale.US).build()
    private val eurDe = AmountFormatter.Builder().currency(Currency.getInstance("EUR")).locale(Locale.GERMANY).build()

    @Test
    fun amountInMinorUnitsSplitsIntoSymbolNumberAndSign() {
        // -123450 cents is 1,234.50 dollars; the sign is kept apart as the true flag, not in the
        // string.
        assertEquals(FormattedAmount(Position.START, "1,234.50", "$", true), usd.formatParts(-123450))
        assertEquals(FormattedAmount(Position.END, "1.234,50", "€", false), eurDe.formatParts(123450))
        // A currency without minor units is not divided.
        val yen = AmountFormatter.Builder().currency(Currency.getInstance("JPY")).locale(Locale.JAPAN).build()
        // JPY has no fraction digits, so 1500 is not divided and only gains a grouping separator.
        assertEquals("1,500", yen.formatParts(1500).amountString)
    }

    @Test
    fun spannableTextHasASmallSymbolAndMinus() {
        val text = usd.format(-500)
        assertEquals("- $ 5.00", text.toString())
        val symbolStart = text.indexOf("$")
        val sizes = text.getSpans(symbolStart, symbolStart + 1, RelativeSizeSpan::class.java)
        // Only the symbol is shrunk, to half size; the digits carry no RelativeSizeSpan.
        assertEquals(.5f, sizes.single().sizeChange)
        val numberStart = text.indexOf("5")
        assertEquals(0, text.getSpans(numberStart, numberStart + 4, RelativeSizeSpan::class.java).size)
        assertTrue(eurDe.format(100).endsWith("€"))
    }
}
