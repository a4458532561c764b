/*
 * Checks that TransactionConfig keeps the payment's offline permission through its copy methods. A
 * config allowed offline reports not online after a new entry mode or verification method.
 * withForcedOnline turns it online and drops the permission.
 */
package app.payment

import app.payment3.PaymentConfig
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Currency
import java.util.UUID

/** The offline option of a payment survives every copy of its configuration, and a forced retry goes online. */
class TransactionOptionsTest {

    private fun config(offlineAllowed: Boolean): TransactionConfig {
        val transaction = Transaction.create(
            UUID.randomUUID(), 1_000L, PaymentReference.PaymentReferenceBuilder("order-1").build(),
            Setting.Unset, true, true, offlineAllowed, CommandOutcome.NoOutcome,
        )
        // buildRequest merges the transaction with a EUR PaymentConfig whose third argument is
        // true.
        return ReaderProfiles.buildRequest(transaction, PaymentConfig(Currency.getInstance("EUR"), listOf(), true, null, null))
    }

    @Test
    fun offlineAllowedPaymentStaysOfflineCapableUntilForcedOnline() {
        val config = config(offlineAllowed = true)
        assertFalse(config.isOnline)
        // Each with-method returns a config that still reports not online.
        assertFalse(config.withEntryMode(ReaderAction.PresentChip).isOnline)
        assertFalse(config.withVerificationMethod(VerificationMethod.Unknown).isOnline)

        val forced = config.withForcedOnline()
        assertTrue(forced.isOnline)
        // A forced-online copy no longer allows offline.
        assertFalse(forced.isOfflineAllowed)
    }

    @Test
    fun paymentWithoutOfflineIsOnline() {
        // Without offline permission the config is online from the start.
        assertTrue(config(offlineAllowed = false).isOnline)
    }
}
