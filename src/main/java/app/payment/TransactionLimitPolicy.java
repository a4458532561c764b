/*
 * Builds a RouteDecision from the transaction's gratuity config, the entered value and the
 * GratuityCalculator's verdict. The Extra and Total config types differ in how the new total and
 * the gratuity part are derived from the entry. Valid and Skipped return a copy of the transaction
 * with updated amounts together with the original. TooHigh and TooLow carry only the computed
 * total and the original.
 */
package app.payment;

import app.payment3.PaymentConfig;
import gratuity.GratuityBase;
import gratuity.GratuityCalculator;
import kotlin.NoWhenBranchMatchedException;

/**
 * Checks an entered gratuity against the configured limits and decides how the transaction continues.
 */
public final class TransactionLimitPolicy implements RoutingPolicy {
    private final GratuityCalculator limitChecker;

    public TransactionLimitPolicy(GratuityCalculator limitChecker) {
        this.limitChecker = limitChecker;
    }

    @Override
    public RouteDecision route(TransactionConfig transaction, Long newAmount) {
        PaymentConfig.Gratuity config = transaction.getReaderConfig().getGratuity();
        if (config == null) {
            // NoLimit carries the transaction unchanged, with no amounts rewritten.
            return new RouteDecision.NoLimit(transaction);
        }

        // no gratuity entered: continue with a zero extra amount
        if (newAmount == null) {
            var copy = transaction.withAmount(transaction.getAmount(), new Setting.LongSetting(0));
            return new RouteDecision.Skipped(copy, transaction);
        }

        // Example with base 1000: an Extra entry of 150 gives a total of 1150, and a Total entry
        // of 1150 also gives 1150.
        long amount = switch (config.getType()) {
            case Extra -> transaction.getAmount() + newAmount;
            case Total -> newAmount;
        };

        // For Total, the gratuity part is the entry minus the base, so an entry of 900 on a base
        // of 1000 gives -100.
        long mainAmount = switch (config.getType()) {
            case Extra -> newAmount;
            case Total -> newAmount - transaction.getAmount();
        };
        
        GratuityBase base = switch (config.getType()) {
            case Extra -> GratuityBase.Extra;
            case Total -> GratuityBase.Total;
        };
        // The raw entry is passed, not the derived total, together with the base amount and the
        // configured percent.
        GratuityCalculator.ValidationResult result = limitChecker.calculate(base, newAmount, transaction.getAmount(), config.getPercent());
        if (result == null) {
            // A null verdict is handled like a missing config, so the transaction passes
            // unchanged.
            return new RouteDecision.NoLimit(transaction);
        }
        switch (result) {
            case Valid -> {
                var copy = transaction.withAmount(amount, new Setting.LongSetting(mainAmount));
                return new RouteDecision.Valid(copy, transaction);
            }
            case TooHigh -> {
                // TooHigh and TooLow return the computed total alongside the original transaction
                // rather than an updated copy.
                return new RouteDecision.TooHigh(amount, transaction);
            }
            case TooLow -> {
                return new RouteDecision.TooLow(amount, transaction);
            }
            case Skipped -> {
                // Skipped keeps the base amount and sets the gratuity to 0, the same result as an
                // empty entry.
                var copy = transaction.withAmount(transaction.getAmount(), new Setting.LongSetting(0));
                return new RouteDecision.Skipped(copy, transaction);
            }
            default -> throw new NoWhenBranchMatchedException();
        }
    }
}
