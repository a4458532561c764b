package app.reader.session

import android.content.Context
import android.os.Looper
import app.auth3.Account
import app.auth3.Address
import app.auth3.CurrencyCode
import app.auth3.MerchantSettings
import app.auth3.Region
import app.auth3.Timestamps
import app.auth3.TransactionConfig
import app.auth3.UserConfigImpl
import app.auth3.UserInfoData
import app.core.LocationFix
import app.core.StateHolder
import app.network2.NetworkMonitor
import app.payment.TestTexts
import app.platform.Platform
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.statemachine.ReaderState.BaseState
import app.storage2.Storage
import card.reader.Command
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.ReaderFlags
import card.reader.ReaderSoftwareInfo
import card.reader.ScreenState
import card.reader.StateMachine
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.payment.PaymentBackendStandIn
import java.util.Locale
import testing.backendNetworkMonitor
import testing.testUserAgent
import testing.waitFor

/**
 * J10 (reader configuration): a reader that is not configured gets its configuration from the
 * payment backend stand-in ("datecs/config"): the backend's commands go to the reader as a batch,
 * the reader's answers back in the conversation, the finished configuration to the reader and
 * into the config table, from which the next run takes it without asking the backend.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderSessionManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val backend = PaymentBackendStandIn().start()
    private val device = Device(DatecsVersion.DatecsV1, "AA:BB", DeviceColor.Ocean, "SN-1",
        ReaderFlags(true, true, true, false, false), ReaderSoftwareInfo(1, "1.0", "fw", null))
    private val reader = Reader()

    @After
    fun tearDown() = backend.shutdown()

    @Test
    fun theBackendsConfigurationIsRunOnTheReaderStoredAndThenTakenFromTheStore() {
        backend.addConfiguration("SN-1", JSONObject().put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED")
            .put("EMV_COMMANDS", JSONArray(listOf("9F0206"))).put("CONVERSATION_CONTEXT", "config-1")
            .put("READER_SOFTWARE_UPDATE", "AVAILABLE")
            .put("NAMED_COMMAND_BLOCKS", JSONObject().put("ctls", JSONObject().put("COMMANDS", JSONArray()))))
        val network = backendNetworkMonitor(context, backend)
        network.start()
        waitFor { network.state.value is NetworkMonitor.ConnectionState.ConnectedState }
        val manager = ReaderSessionManager(Storage.schema.create(context, "test").configTable, network, userAgent, Platform.DEFAULT,
            stateHolder, MutableStateFlow.create<Account?>(account()), TestTexts(), Scheduler.main())
        manager.onEvent("AA:BB", DatecsVersion.DatecsV1, reader)

        reader.show(BaseState.NotConfigured(device))
        val start = reader.next<ReaderConfigurationEvent.Start>()
        reader.show(BaseState.ConfigurationStarted(device, start.config))
        val batch = reader.next<ReaderConfigurationEvent.Batch>()
        assertEquals("config-1", batch.id)
        assertEquals(1, batch.commands.size)
        assertEquals("SN-1", backend.configurationRequests.single().getString("READER_SERIAL_NUMBER"))

        reader.show(BaseState.ConfigurationResult(device, start.config, listOf(byteArrayOf(0x90.toByte(), 0)), batch.id))
        val finish = reader.next<ReaderConfigurationEvent.Finish>()
        assertEquals(setOf("ctls"), finish.blocks.keys)
        val answer = backend.configurationRequests.last()
        assertEquals("RESPONSE_FROM_READER", answer.getString("EMV_PROTOCOL_STATE"))
        assertEquals("config-1", answer.getString("CONVERSATION_CONTEXT"))

        reader.show(BaseState.ConfigurationCommunicationFinished(device, finish.blocks, finish.state, finish.status))
        reader.next<ReaderConfigurationEvent.Done>()

        // The next run takes the stored configuration.
        reader.show(BaseState.NotConfigured(device))
        reader.show(BaseState.ConfigurationStarted(device, reader.next<ReaderConfigurationEvent.Start>().config))
        val stored = reader.next<ReaderConfigurationEvent.Done>().result
        assertEquals(setOf("ctls"), stored.snapshots.keys)
        assertEquals(2, backend.configurationRequests.size)
    }

    /** A batch from the backend goes to the reader one record at a time; with every record answered, the answers go back. */
    @Test
    fun aBatchGoesToTheReaderOneRecordAtATimeAndItsAnswersBack() {
        val manager = ReaderSessionManager(Storage.schema.create(context, "test").configTable, backendNetworkMonitor(context, backend), userAgent,
            Platform.DEFAULT, stateHolder, MutableStateFlow.create<Account?>(account()), TestTexts(), Scheduler.main())
        manager.onEvent("AA:BB", DatecsVersion.DatecsV1, reader)
        val records = listOf("0A05000000010203", "0A06000000010405").map { card.reader.Record.COMPANION.create(it, false) }
        val request = object : ConfigurationRequest {}

        reader.show(BaseState.ConfigurationBatch(device, request, records, emptyList(), "config-1"))
        assertEquals(records[0].builder.toBytes().toList(), reader.next<ReaderConfigurationEvent.BatchCommand>().command.toBytes().toList())
        reader.show(BaseState.ConfigurationBatch(device, request, records, listOf(byteArrayOf(1)), "config-1"))
        assertEquals(records[1].builder.toBytes().toList(), reader.next<ReaderConfigurationEvent.BatchCommand>().command.toBytes().toList())
        val answers = listOf(byteArrayOf(1), byteArrayOf(2))
        reader.show(BaseState.ConfigurationBatch(device, request, records, answers, "config-1"))
        val result = reader.next<ReaderConfigurationEvent.BatchResult>()
        assertEquals(answers, result.results)
        assertEquals("config-1", result.id)
    }

    /** The reader's machine as the manager sees it: the screens it shows and the commands it takes. */
    private inner class Reader : StateMachine {
        val screen = MutableStateFlow.create<ScreenState>(BaseState.Initial)
        val taken = mutableListOf<Command>()

        override fun getState() = screen

        override fun accept(command: Command): Boolean = taken.add(command)

        fun show(state: ScreenState) {
            screen.update { state }
            shadowOf(Looper.getMainLooper()).idle()
        }

        inline fun <reified T : Command> next(): T {
            waitFor { taken.isNotEmpty() }
            return taken.removeAt(0) as T
        }
    }

    private val userAgent = testUserAgent()

    private val stateHolder = object : StateHolder {
        override val state = MutableStateFlow.create<StateHolder.State>(StateHolder.State.Failed)
        override val config = LocationFix(13.4, 52.5, 10.0)
    }

    private fun account(): Account {
        val merchant = MerchantSettings(
            "u1", "Shop", "123", true, Region.EU, listOf(), CurrencyCode.EUR, false, false, false, null, "en", false,
            null, listOf(), listOf(), null, null, 0L, 1, "en_US", Address.DE, setOf(), setOf(), null, null, "u1", "org-1",
            false, false, true, listOf(), true, "a@shop.example", null, null, null,
        )
        val userInfo = UserInfoData(
            CurrencyCode.EUR, Locale.GERMANY, "Ann", "Shop", "a@shop.example", setOf(), setOf(), "u1", "", Address.DE, "de", Region.EU, merchant,
            "de_DE", mapOf(),
        )
        return UserConfigImpl(userInfo, "h1", "h2", TransactionConfig(mapOf(CurrencyCode.EUR to mapOf("A0000000031010" to Timestamps(50_000L, 100L, null))), 0L, setOf()))
    }
}
