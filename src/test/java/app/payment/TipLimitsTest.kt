/*
 * Runs RoutingPolicy.route on configs built by ReaderProfiles.buildRequest for a 1,000 payment
 * with a 15 percentage gratuity setting. With Extra, the tip is added to the amount; with Total,
 * the entered value is the new total and its excess over 1,000 counts as the tip. Either way the
 * tip must not exceed 150. The accepted tip is stored as a LongSetting in readerMode. A null tip
 * is skipped and a config without gratuity routes as NoLimit.
 */
package app.payment

import app.payment3.PaymentConfig
import gratuity.GratuityCalculator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import java.util.Currency
import java.util.UUID

/** A tip is checked against the merchant's percentage limit before it is added to the payment. */
class TipLimitsTest {

    private val policy = RoutingPolicy.create()

    private fun config(gratuity: PaymentConfig.Gratuity?, offlineAllowed: Boolean = false): TransactionConfig {
        // Every config starts from amount 1,000 with readerMode BoolSetting(true); only
        // offlineAllowed varies.
        val transaction = Transaction.create(
            UUID.randomUUID(), 1_000L, PaymentReference.PaymentReferenceBuilder("order-1").build(),
            Setting.BoolSetting(true), true, false, offlineAllowed, CommandOutcome.NoOutcome,
        )
        return ReaderProfiles.buildRequest(transaction, PaymentConfig(Currency.getInstance("EUR"), listOf(), false, null, gratuity))
    }

    @Test
    fun tipWithinTheLimitIsAddedToTheAmount() {
        val config = config(PaymentConfig.Gratuity(AmountType.Extra, "1.2.3", 15, false), offlineAllowed = true)
        // 150 is exactly 15% of 1,000 and is accepted: the amount becomes 1,150, and the payment
        // stays offline because offline is allowed.
        val decision = policy.route(config, 150L) as RoutingPolicy.RouteDecision.Valid

        assertEquals(1_150L, decision.transaction.amount)
        assertEquals(150L, (decision.transaction.readerMode as Setting.LongSetting).value)
        assertFalse(decision.transaction.isOnline)
        assertSame(config, decision.target)
    }

    @Test
    fun tipAboveThePercentageIsTooHigh() {
        val decision = policy.route(config(PaymentConfig.Gratuity(AmountType.Extra, "1.2.3", 15, false)), 151L)
        // 151 is one over the 150 limit, and TooHigh reports the would-be total of 1,151.
        assertEquals(1_151L, (decision as RoutingPolicy.RouteDecision.TooHigh).amount)
    }

    @Test
    fun totalBelowTheAmountIsTooLow() {
        // A total of 900 is below the 1,000 amount, so there is no tip and the decision is TooLow.
        val decision = policy.route(config(PaymentConfig.Gratuity(AmountType.Total, "1.2.3", 15, false)), 900L)
        assertEquals(900L, (decision as RoutingPolicy.RouteDecision.TooLow).amount)
    }

    @Test
    fun aTotalIsCheckedByTheShareItAddsAndItsExtraIsTheTip() {
        val gratuity = PaymentConfig.Gratuity(AmountType.Total, "1.2.3", 15, false)
        // A total of 1,150 gives a tip of 150, which is allowed; a total of 1,151 gives 151, which
        // is too high.
        val valid = policy.route(config(gratuity), 1_150L) as RoutingPolicy.RouteDecision.Valid
        assertEquals(1_150L, valid.transaction.amount)
        assertEquals(150L, (valid.transaction.readerMode as Setting.LongSetting).value)
        assertEquals(1_151L, (policy.route(config(gratuity), 1_151L) as RoutingPolicy.RouteDecision.TooHigh).amount)
    }

    @Test
    fun noTipKeepsTheAmountAndNoGratuityConfigPassesUnchanged() {
        // A null tip leaves the amount at 1,000 and stores 0 in readerMode.
        val skipped = policy.route(config(PaymentConfig.Gratuity(AmountType.Extra, "1.2.3", 15, false)), null)
        assertEquals(1_000L, (skipped as RoutingPolicy.RouteDecision.Skipped).transaction.amount)
        assertEquals(0L, (skipped.transaction.readerMode as Setting.LongSetting).value)

        val config = config(null)
        // Without a gratuity setting, even a 500 tip returns the very same config object.
        assertSame(config, (policy.route(config, 500L) as RoutingPolicy.RouteDecision.NoLimit).transaction)
    }

    @Test(expected = AssertionError::class)
    fun negativeTipIsRefusedByTheCalculator() {
        // A tip of -1 makes the calculator raise an AssertionError.
        GratuityCalculator.FACTORY.create().calculate(gratuity.GratuityBase.Extra, -1L, 1_000L, 15)
    }
}
