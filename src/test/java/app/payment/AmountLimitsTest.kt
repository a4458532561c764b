/*
 * Checks that EmvApplicationSelector accepts or rejects an amount against the single EUR EMV
 * application built from the merchant's transaction configuration, and that it rejects another
 * currency. Each select call builds a PaymentConfig with the requested currency and the shared
 * application list. It wraps a fresh transaction for the amount in a reader request and asks the
 * selector using the same list. Both limits are inclusive: 100 and 50,000 pass, 99 and 50,001
 * fail.
 */
package app.payment

import app.auth3.CurrencyCode
import app.auth3.Timestamps
import app.auth3.TransactionConfig as AccountTransactionConfig
import app.payment3.PaymentConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Currency
import java.util.UUID

/** The currency and the EMV amount limits of the merchant's configuration are checked before charging. */
@RunWith(RobolectricTestRunner::class)
class AmountLimitsTest {

    private val texts = TestTexts()

    // EUR, EMV, from 1.00 to 500.00 (Timestamps holds end first, then start).
    private val applications = ByteUtils.toApplicationInfos(
        AccountTransactionConfig(mapOf(CurrencyCode.EUR to mapOf("EMV" to Timestamps(50_000L, 100L, null))), 0L, setOf())
    )

    /**
     * The currency changes only the PaymentConfig, while the applications stay EUR, which is the
     * mismatch the USD case relies on.
     */
    private fun select(amount: Long, currency: String = "EUR"): ApplicationSelector.SelectionResult {
        val config = PaymentConfig(Currency.getInstance(currency), applications, false, null, null)
        val transaction = Transaction.create(
            UUID.randomUUID(), amount, PaymentReference.PaymentReferenceBuilder("order-1").build(),
            Setting.Unset, true, false, false, CommandOutcome.NoOutcome,
        )
        return EmvApplicationSelector(texts).select(ReaderProfiles.buildRequest(transaction, config), applications)
    }

    @Test
    fun amountWithinTheLimitsIsAccepted() {
        assertEquals(100L, applications.single().minAmount)
        assertEquals(50_000L, applications.single().maxAmount)
        // 50_000 equals maxAmount and is accepted, so the upper bound is inclusive; 1_000 lies
        // well inside.
        assertSame(ApplicationSelector.SelectionResult.Accepted, select(1_000L))
        assertSame(ApplicationSelector.SelectionResult.Accepted, select(50_000L))
    }

    @Test
    fun amountAboveTheMaximumOrBelowTheMinimumIsRejected() {
        val above = (select(50_001L) as ApplicationSelector.SelectionResult.Rejected).error
        assertTrue(above is PaymentError.AboveMaximumError)
        // The expected strings are the text key prefixed by "Device:". The above-maximum error is
        // checked through its code, the below-minimum one through its message.
        assertEquals("Device:${PaymentErrorStrings.common_payment_error_purchase_denied}", above.errorCode)

        val below = (select(99L) as ApplicationSelector.SelectionResult.Rejected).error
        // 99 is one below minAmount 100, so the lower bound is inclusive as well.
        assertTrue(below is PaymentError.BelowMinimumError)
        assertEquals("Device:${PaymentErrorStrings.common_payment_error_amount_minimum_limit}", below.errorMessage)
    }

    @Test
    fun otherCurrencyIsNotSupported() {
        val result = select(1_000L, "USD") as ApplicationSelector.SelectionResult.Rejected
        assertTrue(result.error is PaymentError.CurrencyNotSupportedError)
    }
}
