/*
 * Exercises GratuityReaderRegistry attached to a FakeReader. Each test starts the registry for
 * reader-1 with one main-looper idle, then shows typed events and inspects the commands the
 * registry sends back. A Started event leads to a tip request on the reader when the session
 * carries CAPTURE_GRATUITY and the payment's setting is false. When the setting is true, it leads
 * to an in-app request. A Settlement event is checked against the gratuity rules and either sets a
 * new amount or answers with an error or a failure. A busy reader is asked again on a timer.
 */
package app.payment

import android.os.Looper
import app.payment3.PaymentConfig
import app.scheduler.Scheduler
import app.update.ConfigurationResult
import card.reader.Record
import card.reader.Snapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Currency
import java.util.concurrent.TimeUnit

/** GratuityReaderRegistry asks for a tip in the app or on the reader and checks what comes back. */
@RunWith(RobolectricTestRunner::class)
class GratuityRegistryTest {

    private val texts = TestTexts()
    private val reader = FakeReader()
    /**
     * The gratuity has amount type Extra, a version string, 15 and false; the 15 comes back as the
     * in-app request's amount.
     */
    private val gratuity = PaymentConfig.Gratuity(AmountType.Extra, "1.2.3", 15, false)

    private fun config(gratuity: PaymentConfig.Gratuity? = this.gratuity) =
        PaymentConfig(Currency.getInstance("EUR"), listOf(), false, null, gratuity)

    /**
     * The idle after onEvent lets any work the registry posted to the main looper run before a
     * test shows its first state.
     */
    private fun start(): GratuityReaderRegistry =
        GratuityReaderRegistry(RoutingPolicy.create(), texts, Scheduler.main()).also {
            it.onEvent("reader-1", card.reader.DatecsVersion.DatecsV2, reader)
            shadowOf(Looper.getMainLooper()).idle()
        }

    /**
     * A session configuration with one CAPTURE_GRATUITY snapshot of one record. Without that key,
     * a Started event fails the payment with NoCaptureGratuityCommandError, as the old-reader test
     * shows.
     */
    private val captureGratuity = ConfigurationResult(
        mapOf("CAPTURE_GRATUITY" to Snapshot.COMPANION.create(listOf(Record.COMPANION.create("A0B1", false)), "ctx")), 0L, null, null,
    )

    @Test
    fun aTipIsAskedOnTheReaderAndTheReturnedTipIsAddedToThePayment() {
        start()
        // BoolSetting(false) sends the tip request to the reader, whereas the default true used by
        // the in-app test makes the app ask.
        val payment = FakeReader.payment(setting = Setting.BoolSetting(false), config = config())
        reader.show(FakeReader.state<TransactionEvent2.Started>(payment, session = captureGratuity))

        val request = reader.commands.single() as GratuityCommand.RequestGratuity
        assertEquals(payment.id, request.transaction.id)

        reader.show(FakeReader.state<Settlement>(payment, values = arrayOf("getOutcome" to Outcome.Ok, "getAmount" to 150L, "getAmountType" to AmountType.Extra)))
        val set = reader.commands.last() as GratuityCommand.SetGratuityValue
        // The payment's 1_000 plus the Extra tip of 150 gives 1_150.
        assertEquals(1_150L, set.transaction.amount)
    }

    @Test
    fun theAppAsksForTheTipWhenTheMerchantTurnedItOn() {
        start()
        reader.show(FakeReader.state<TransactionEvent2.Started>(FakeReader.payment(config = config())))

        val request = reader.commands.single() as GratuityCommand.RequestInAppGratuity
        assertEquals(AmountType.Extra to 15, request.gratuityType to request.amount)
    }

    @Test
    fun aTipAboveTheLimitShowsTheErrorOnTheReader() {
        start()
        val payment = FakeReader.payment(setting = Setting.BoolSetting(false), config = config())
        // A tip of 400 on a 1_000 payment is refused while 150 was accepted, so the limit lies
        // between the two. No RequestGratuity comes first here, and the Settlement alone is
        // checked.
        reader.show(FakeReader.state<Settlement>(payment, values = arrayOf("getOutcome" to Outcome.Ok, "getAmount" to 400L, "getAmountType" to AmountType.Extra)))

        val error = reader.commands.single() as GratuityCommand.ShowErrorMessage
        assertEquals(payment.id, error.requestId)
    }

    @Test
    fun aTotalBelowTheAmountShowsTheTooLowError() {
        start()
        val payment = FakeReader.payment(setting = Setting.BoolSetting(false), config = config(PaymentConfig.Gratuity(AmountType.Total, "1.2.3", 15, false)))
        // With a Total gratuity the reader returns the whole amount, and 900 is below the 1_000
        // payment, so it counts as too low.
        reader.show(FakeReader.state<Settlement>(payment, values = arrayOf("getOutcome" to Outcome.Ok, "getAmount" to 900L, "getAmountType" to AmountType.Total)))

        val error = (reader.commands.single() as GratuityCommand.ShowErrorMessage).error
        assertEquals("TooLow", EnumNames.limitName(error))
        assertEquals("Device:${Resources.SUBTRACTION_ID}", error.deviceId)
    }

    @Test
    fun anOldReaderOrOneWithoutTheGratuityCommandFailsThePayment() {
        start()
        val payment = FakeReader.payment(setting = Setting.BoolSetting(false), config = config())
        // Version 10202, one below the default 10203, gives OutdatedSoftwareError even though the
        // capture command is present. The next Started lacks that session entry and fails for the
        // missing command instead.
        reader.show(FakeReader.state<TransactionEvent2.Started>(payment, device = FakeReader.device(softwareVersionCode = 10202), session = captureGratuity))
        assertTrue((reader.commands.last() as GratuityCommand.Failed).reason is PaymentError.OutdatedSoftwareError)

        reader.show(FakeReader.state<TransactionEvent2.Started>(payment))
        assertTrue((reader.commands.last() as GratuityCommand.Failed).reason is PaymentError.NoCaptureGratuityCommandError)
    }

    @Test
    fun aReaderTimeoutFailsAndACancelledTotalKeepsTheAmount() {
        start()
        val payment = FakeReader.payment(setting = Setting.BoolSetting(false), config = config())
        reader.show(FakeReader.state<Settlement>(payment, values = arrayOf("getOutcome" to Outcome.Timeout, "getAmount" to 0L, "getAmountType" to AmountType.Extra)))
        assertTrue((reader.commands.last() as GratuityCommand.Failed).reason is PaymentError.GratuityTimeoutError)

        // A cancelled Total request sets the amount back to the unchanged 1_000 instead of
        // failing.
        reader.show(FakeReader.state<Settlement>(payment, values = arrayOf("getOutcome" to Outcome.Canceled, "getAmount" to 0L, "getAmountType" to AmountType.Total)))
        val kept = reader.commands.last() as GratuityCommand.SetGratuityValue
        assertEquals(1_000L, kept.transaction.amount)
    }

    @Test
    fun aBusyReaderIsAskedAgainAfterThreeSeconds() {
        start()
        val payment = FakeReader.payment(setting = Setting.BoolSetting(false), config = config())
        // A PaymentStatus event leaves the reader without a command for now; the registry waits
        // instead of requesting the tip.
        reader.show(FakeReader.state<PaymentStatus>(payment, session = captureGratuity))
        assertTrue(reader.commands.isEmpty())

        // Advancing the main looper's clock by three seconds runs the delayed retry, which then
        // sends exactly one RequestGratuity.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        assertTrue(reader.commands.single() is GratuityCommand.RequestGratuity)
    }
}
