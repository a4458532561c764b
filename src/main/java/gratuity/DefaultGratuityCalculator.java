/*
 * Checks an entered tip against a percentage ceiling and returns a ValidationResult. First it
 * works out the tip's share of the pre-tip amount. With the Total base, that share comes from the
 * entered amount minus the bill. With the Extra base, it comes from the entered amount itself. A
 * zero tip is Skipped, and a Total entry below the bill is TooLow. Otherwise the share is compared
 * with the ceiling, scaled to the same hundredths.
 */
package gratuity;

import kotlin.NoWhenBranchMatchedException;

public final class DefaultGratuityCalculator implements GratuityCalculator {
    @Override
    public ValidationResult calculate(GratuityBase base, long gratuity, long amountToPayExclTip, int maxGratuityPercentage) {
        // The branches depend on the enum order Total = 0 and Extra = 1, so reordering
        // GratuityBase would swap the two formulas.
        int ordinal = base.ordinal();
        // Gratuity share in hundredths of a percent of the amount
        long percentageGratuity;
        long maxPercentageGratuity;
        if (ordinal != 0) {
            if (ordinal == 1) {
                percentageGratuity = (10000 * gratuity) / amountToPayExclTip;
            } else {
                throw new NoWhenBranchMatchedException();
            }
        } else {
            // For example, with a bill of 1000 and an entered total of 1150, (150 * 10000) / 1000
            // = 1500, which is 15%.
            percentageGratuity = ((gratuity - amountToPayExclTip) * 10000) / amountToPayExclTip;
        }
        if (gratuity < 0L) {
            throw new AssertionError("Negative gratuity is not valid");
        } else if (gratuity == 0L) {
            return ValidationResult.Skipped;
        } else {
            if (gratuity < amountToPayExclTip && base == GratuityBase.Total) {
                return ValidationResult.TooLow;
            }
            // A ceiling of 20 becomes 2000, so the 1500 above is Valid; a share equal to the
            // ceiling also passes.
            maxPercentageGratuity = maxGratuityPercentage * 100;
            if (percentageGratuity <= maxPercentageGratuity) {
                return ValidationResult.Valid;
            }
            return ValidationResult.TooHigh;
        }
    }
}
