package app.reader.session

import android.content.Context
import android.os.Looper
import app.auth3.Account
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
import testing.backendNetworkMonitor
import testing.testAccount
import testing.testUserAgent
import testing.waitFor

/**
 * Reader configuration: a reader that is not configured gets its configuration from the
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
        startManager()

        reader.show(BaseState.NotConfigured(device))
        val start = reader.next<ReaderConfigurationEvent.Start>()
        reader.show(BaseState.ConfigurationStarted(device, start.config))
        val batch = reader.next<ReaderConfigurationEvent.Batch>()
        assertEquals("config-1", batch.id)
        assertEquals(1, batch.commands.size)
        assertEquals("SN-1", backend.configurationRequests.single().getString("READER_SERIAL_NUMBER"))
        // The batch's command goes to the reader; once answered, the answer goes back.
        reader.show(BaseState.ConfigurationBatch(device, start.config, batch.commands, emptyList(), batch.id))
        reader.next<ReaderConfigurationEvent.BatchCommand>()
        reader.show(BaseState.ConfigurationBatch(device, start.config, batch.commands, listOf(byteArrayOf(0x90.toByte(), 0)), batch.id))
        assertEquals("config-1", reader.next<ReaderConfigurationEvent.BatchResult>().id)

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

    @Test
    fun aReaderTheBackendKnowsNoConfigurationForFailsAndNothingIsStored() {
        startManager()

        // The backend answers 404: it holds no configuration for this reader.
        reader.show(BaseState.NotConfigured(device))
        reader.show(BaseState.ConfigurationStarted(device, reader.next<ReaderConfigurationEvent.Start>().config))
        assertEquals(ErrorInfo.EmptyContext, reader.next<ReaderConfigurationEvent.Failed>().error)

        // Nothing was stored, so the next run asks the backend again.
        reader.show(BaseState.NotConfigured(device))
        reader.show(BaseState.ConfigurationStarted(device, reader.next<ReaderConfigurationEvent.Start>().config))
        reader.next<ReaderConfigurationEvent.Failed>()
        assertEquals(2, backend.configurationRequests.size)
    }

    /** The manager over the network layer (connected to the backend stand-in), following the fake reader. */
    private fun startManager() {
        val network = backendNetworkMonitor(context, backend)
        network.start()
        waitFor { network.state.value is NetworkMonitor.ConnectionState.ConnectedState }
        ReaderSessionManager(Storage.schema.create(context, "test").configTable, network, userAgent, Platform.DEFAULT,
            stateHolder, MutableStateFlow.create<Account?>(testAccount()), TestTexts(), Scheduler.main())
            .onEvent("AA:BB", DatecsVersion.DatecsV1, reader)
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
}
