package app.connection

import app.timing.Scheduler

/**
 * The failure for a payment that the amount check (app.timing.Scheduler) does not let start.
 */
internal object OutcomeMapper {
    fun map(outcome: Scheduler.Outcome): PaymentFailure = when (outcome) {
        is Scheduler.Outcome.Timeout -> PaymentFailure.AboveMaximum(outcome.delayMs)
        is Scheduler.Outcome.Delayed -> PaymentFailure.BelowMinimum(outcome.delayMs)
        is Scheduler.Outcome.Empty -> PaymentFailure.FeatureNotEnabled
        is Scheduler.Outcome.Loading -> PaymentFailure.ActivationNotCompleted
        is Scheduler.Outcome.Cancelled -> PaymentFailure.CancelledByMerchant
        else -> PaymentFailure.TechnicalError
    }
}
