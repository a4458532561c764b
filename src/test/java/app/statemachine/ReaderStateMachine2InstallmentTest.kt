/*
 * Builds a ReaderStateMachine2 already in GratuityOption and sends it a BatchCommand carrying
 * installment options through accept. The new state is read straight from getState() after accept
 * returns, with no looper run in between. It must be ShowingWaitingForInstallmentMessage holding
 * the same transaction, the options and the prompt text, with no error.
 */
package app.statemachine

import app.bluetooth.Dispatcher
import app.environment.Environment
import app.payment.CommandOutcome
import app.payment.InstallmentOption
import app.payment.PaymentReference
import app.payment.ReaderProfiles
import app.payment.Setting
import app.payment.Transaction
import app.payment.TransactionConfig
import app.payment.TransactionType
import app.payment3.PaymentConfig
import app.scheduler.Scheduler
import app.update.ConfigurationResult
import app.update.UpdateResult
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.ReaderFlags
import card.reader.ReaderSoftwareInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import screen.DeviceDefaults
import java.util.Currency
import java.util.UUID

/** The V2 machine's transaction rules (ReaderStateMachine2), fed through its accept as the payment flow feeds it. */
@RunWith(RobolectricTestRunner::class)
class ReaderStateMachine2InstallmentTest {

    private val device = Device(DatecsVersion.DatecsV2, "00:11:22:33:44:55", DeviceColor.Ocean, "SN-0042",
        ReaderFlags.fromBitmask(0), ReaderSoftwareInfo(1, "1.0", "1.0"))

    private val transaction: TransactionConfig = ReaderProfiles.buildRequest(
        Transaction.create(
            UUID.randomUUID(), 1_000L, PaymentReference.PaymentReferenceBuilder("order-1").build(),
            Setting.BoolSetting(false), true, false, false, CommandOutcome.NoOutcome,
        ),
        PaymentConfig(Currency.getInstance("EUR"), listOf(), false, null, null),
    )

    /**
     * Each call builds its own machine starting in the given state. The Dispatcher has an empty
     * service list, and the test never connects it.
     */
    private fun machine(initial: ReaderState.BaseState): ReaderStateMachine2 {
        val gatt = object : Dispatcher {
            override val name = "V2-test"
            override val services = emptyList<Dispatcher.Service>()
        }
        val link = ReaderStateMachine("00:11:22:33:44:55", Scheduler.create("v2-link"))
        return ReaderStateMachine2(Environment(link, gatt), "v2-test", DeviceColor.Ocean, initialState = initial)
    }

    @Test
    fun installmentsAskedAtTheGratuityOptionShowTheWaitingMessage() {
        // The state the installment request arrives in. Its transaction is the same instance
        // expected back on the result.
        val option = ReaderState.BaseState.GratuityOption(
            device, DeviceDefaults.createDeviceInfo(UpdateResult.NoUpdate),
            ConfigurationResult(emptyMap(), 0L, "1.2.3.4", "2.0.0.1"), transaction, "gratuity", 1_000L, 0L,
        )
        val machine = machine(option)
        // One Credit option of 3 installments. The resulting state must hold a list equal to this
        // one.
        val installments = listOf(InstallmentOption(TransactionType.Credit, 3))

        machine.accept(app.payment.Command.BatchCommand(transaction.id, installments, "Choose the installments"))

        val shown = machine.getState().value as ReaderState.BaseState.ShowingWaitingForInstallmentMessage
        assertSame(transaction, shown.transaction)
        assertEquals(installments, shown.options)
        // The prompt passed as BatchCommand's third argument is kept in the state's cancelCommand
        // field.
        assertEquals("Choose the installments", shown.cancelCommand)
        assertNull(shown.error)
    }
}
