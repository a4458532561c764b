/*
 * Carries the pieces of a formatted money amount: the number text, the currency symbol, which side
 * the symbol sits on, and whether the amount is negative.
 */
package gravity

import app.widget.Position

public data class FormattedAmount(
    public val currencyPosition: Position,
    public val amountString: String,
    public val currencySymbol: String,
    public val isNegative: Boolean
) {
    override fun toString(): String =
        "OttoAmount(currencyPosition=" + currencyPosition + ", amountString=" + amountString +
            ", currencySymbol=" + currencySymbol + ", isNegative=" + isNegative + ")"
}
