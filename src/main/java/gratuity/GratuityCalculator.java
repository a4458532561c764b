/*
 * The contract for validating a tip against a bill and a percentage cap. It defines the four
 * possible outcomes and a singleton Factory whose create returns a new DefaultGratuityCalculator
 * on each call.
 */
package gratuity;

public interface GratuityCalculator {
    Factory FACTORY = Factory.INSTANCE;

    ValidationResult calculate(GratuityBase base, long gratuity, long amountToPayExclTip, int maxGratuityPercentage);

    enum ValidationResult {
        Valid,
        Skipped,
        TooHigh,
        TooLow
    }

    final class Factory {
        public static final Factory INSTANCE = new Factory();

        private Factory() {
        }

        public final GratuityCalculator create() {
            return new DefaultGratuityCalculator();
        }
    }
}
