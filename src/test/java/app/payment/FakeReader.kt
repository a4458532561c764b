/*
 * Test double for a reader StateMachine. It records each command it is given, in order, and
 * exposes a mutable screen state that tests replace through show. show then drains the main
 * looper, so listeners react before the test inspects commands. The companion builds a default
 * device, a payment request from a fresh transaction, and typed screen-state events. Those events
 * are dynamic proxies whose getters answer from a name-keyed map: the payment, device and session
 * by default, overridden by any extra values.
 */
package app.payment

import android.os.Looper
import app.payment3.PaymentConfig
import app.state2.MutableStateFlow
import app.update.ConfigurationResult
import card.reader.CardReader
import card.reader.Command
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.ReaderFlags
import card.reader.ReaderSoftwareInfo
import card.reader.ScreenState
import card.reader.StateMachine
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.Currency
import java.util.UUID

/** A reader state machine as the payment listeners see it: its screen state and the commands it is given. */
internal class FakeReader : StateMachine {
    val screen = MutableStateFlow.create<ScreenState>(object : ScreenState.IdleState {})
    val commands = mutableListOf<Command>()

    /**
     * The result is that of adding to a MutableList, which is true, so every command counts as
     * accepted.
     */
    override fun accept(command: Command): Boolean = commands.add(command)

    override fun getState() = screen

    fun show(state: ScreenState) {
        screen.update { state }
        // Idling synchronously runs what was posted to the main looper, so commands produced in
        // reaction to the new state are in commands when show returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        /**
         * The software version and the gratuity-on-reader flag are the values tests vary. The
         * gratuity tests pass 10202, one below the default, for a reader that counts as outdated.
         */
        fun device(softwareVersionCode: Long = 10203, gratuityOnReader: Boolean = true) = Device(
            DatecsVersion.DatecsV2, "reader-1", DeviceColor.Black, "SN1",
            ReaderFlags(true, true, gratuityOnReader, true, false), ReaderSoftwareInfo(softwareVersionCode, "1.2.3", "fw"),
        )

        fun payment(
            amount: Long = 1_000L, setting: Setting = Setting.BoolSetting(true), signature: Boolean = true,
            config: PaymentConfig = PaymentConfig(Currency.getInstance("EUR"), listOf(), false, null, null),
        ): TransactionConfig {
            val transaction = Transaction.create(
                UUID.randomUUID(), amount, PaymentReference.PaymentReferenceBuilder("order-1").build(),
                setting, true, signature, false, CommandOutcome.NoOutcome,
            )
            // The default config is EUR with no applications and no gratuity.
            return ReaderProfiles.buildRequest(transaction, config)
        }

        /** A screen state of the given type: its getters answer from [values] (by getter name), the rest from the payment. */
        inline fun <reified T : TransactionEvent2> state(
            transaction: TransactionConfig, device: Device = device(),
            session: ConfigurationResult = ConfigurationResult(mapOf(), 0L, null, null), vararg values: Pair<String, Any?>,
        ): T {
            // In Map plus, later pairs win, so a value given for getTransaction, getConfig or
            // getSession replaces the default.
            val map = mapOf("getTransaction" to transaction, "getConfig" to device, "getSession" to session) + values
            // The card reader proxy reports CardInserted for getStatus and null for every other
            // method.
            val reader = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(CardReader::class.java)) { _, m, _ ->
                if (m.name == "getStatus") card.reader.CardStatus.CardInserted else null
            }
            // hashCode and equals use identity, so each proxy acts as a distinct object. A getter
            // in the map, even one mapped to null, returns its value; any other method throws
            // UnsupportedOperationException with its name, which shows what a listener tried to
            // read.
            return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, m, args ->
                when (m.name) {
                    "getReader" -> reader
                    "toString" -> T::class.java.simpleName
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args!![0]
                    else -> if (m.name in map) map[m.name] else throw UnsupportedOperationException(m.name)
                }
            } as T
        }
    }
}
