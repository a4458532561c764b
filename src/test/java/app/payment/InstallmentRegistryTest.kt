/*
 * Checks how InstallmentReaderRegistry reacts to payment screens that FakeReader pushes on the
 * Robolectric main looper. Each test first calls start(), then pushes states and reads the last
 * command the reader received. A payment whose amount meets the plan minimum gets a batch of
 * installment tickets, and the chosen ticket leads to a confirm command. A payment below the
 * minimum, or one without a signature, is confirmed at once. Offline payments get credit tickets
 * plus one debit ticket. A TerminalMessage starts a five-minute timer that fails the payment
 * unless an Authorised state arrives first.
 */
package app.payment

import android.os.Looper
import app.payment3.PaymentConfig
import app.scheduler.Scheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Currency
import java.util.concurrent.TimeUnit

/** InstallmentReaderRegistry offers the merchant's installment plan on the reader and waits five minutes for a choice. */
@RunWith(RobolectricTestRunner::class)
class InstallmentRegistryTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own reader and its own
     * empty commands list.
     */
    private val reader = FakeReader()

    /**
     * Only the offline flag and the installment plan vary between tests; the currency is fixed to
     * BRL and the other two arguments stay empty or null.
     */
    private fun config(plan: PaymentConfig.Allocation?, offline: Boolean) =
        PaymentConfig(Currency.getInstance("BRL"), listOf(), offline, plan, null)

    private fun start() {
        // The registry is bound to "reader-1" with the main scheduler, and idling the looper runs
        // whatever it queued there before any state is shown.
        InstallmentReaderRegistry(TestTexts(), Scheduler.main()).onEvent("reader-1", card.reader.DatecsVersion.DatecsV2, reader)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A ClassCastException is thrown when the last command is not a batch, so the comparison fails
     * loudly instead of passing on an empty list.
     */
    private fun offered(): List<Pair<TransactionType, Int>> =
        (reader.commands.last() as Command.BatchCommand).tickets.map { it.plan to it.count }

    @Test
    fun thePlanIsOfferedAndTheChoiceConfirmsThePayment() {
        start()
        // An amount of 5,000 clears the 1,000 minimum, so each plan count (1, 3, 6) becomes one
        // ticket of type Any.
        val payment = FakeReader.payment(amount = 5_000L, config = config(PaymentConfig.Allocation(1_000L, intArrayOf(1, 3, 6)), offline = false))
        reader.show(FakeReader.state<Refund>(payment))
        assertEquals(listOf(TransactionType.Any to 1, TransactionType.Any to 3, TransactionType.Any to 6), offered())

        val choice = InstallmentOption(TransactionType.Any, 3)
        // The values pairs are keyed by getter name; here the selection state returns the
        // 3-installment option as the cardholder's choice.
        reader.show(FakeReader.state<InstallmentSelectionSource>(payment, values = arrayOf("getInstallmentOptions" to choice)))
        val confirm = reader.commands.last() as Command.ConfirmCommand
        assertEquals(payment.id, confirm.request.id)
    }

    @Test
    fun belowThePlanMinimumOrWithoutSignatureThePaymentIsConfirmedAtOnce() {
        start()
        val plan = PaymentConfig.Allocation(1_000L, intArrayOf(1, 3))
        // An amount of 999 is one below the 1,000 minimum, so no tickets are offered.
        reader.show(FakeReader.state<Refund>(FakeReader.payment(amount = 999L, config = config(plan, offline = false))))
        assertTrue(reader.commands.last() is Command.ConfirmCommand)

        // An amount of 5,000 is above the minimum, but signature = false still skips the offer.
        reader.show(FakeReader.state<Refund>(FakeReader.payment(amount = 5_000L, signature = false, config = config(plan, offline = false))))
        assertTrue(reader.commands.last() is Command.ConfirmCommand)
    }

    @Test
    fun withOfflineTheCardholderChoosesCreditOrDebit() {
        start()
        reader.show(FakeReader.state<Refund>(FakeReader.payment(config = config(null, offline = true))))
        // With no plan, the offline offer is one credit ticket and one debit ticket.
        assertEquals(listOf(TransactionType.Credit to 1, TransactionType.Debit to 1), offered())

        reader.show(FakeReader.state<Refund>(FakeReader.payment(amount = 5_000L, config = config(PaymentConfig.Allocation(1_000L, intArrayOf(2, 4)), offline = true))))
        // The plan counts 2 and 4 replace the single credit ticket, while debit stays at one.
        assertEquals(listOf(TransactionType.Credit to 2, TransactionType.Credit to 4, TransactionType.Debit to 1), offered())
    }

    @Test
    fun noChoiceWithinFiveMinutesFailsThePayment() {
        start()
        val payment = FakeReader.payment(config = config(null, offline = true))
        reader.show(FakeReader.state<TerminalMessage>(payment))

        // After four minutes nothing has been sent; one more minute reaches the five-minute mark
        // and exactly one result command appears.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.MINUTES)
        assertTrue(reader.commands.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES)
        val result = reader.commands.single() as Command.ResultCommand
        assertTrue(result.response is PaymentError.InstallmentsTimeoutError)
    }

    @Test
    fun anAuthorisedPaymentStopsTheTimeout() {
        start()
        val payment = FakeReader.payment(config = config(null, offline = true))
        reader.show(FakeReader.state<TerminalMessage>(payment))
        reader.show(FakeReader.state<TransactionEvent2.Authorised>(payment))

        // Six minutes is past the timeout, and still no command is sent once Authorised has been
        // seen.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.MINUTES)
        assertTrue(reader.commands.isEmpty())
    }
}
