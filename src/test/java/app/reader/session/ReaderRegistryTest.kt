/*
 * Tests ReaderRegistry's retry. Once a followed reader shows a ReaderConnectedScreen whose model
 * is ConfigurationFailed, the registry waits 30 s and then sends
 * ReaderConfigurationEvent.NotConfigured. onEvent starts following a reader and onError stops
 * following it. The first three tests use a fake StateMachine and a proxied NetworkMonitor, and
 * advance the main looper's clock with pass. The last test wires a real reader machine, the
 * session manager, the registry and ReaderManager to a local payment backend and a StandInReader.
 */
package app.reader.session

import android.os.Looper
import app.auth3.Account
import app.backend.ReaderManager
import app.bluetooth.Scanner
import app.core.StateHolder
import app.network2.NetworkMonitor
import app.payment.TestTexts
import app.platform.Platform
import app.reader.ConnectCommand
import app.reader.SetReadyCommand
import app.readermodel.createReaderStateMachine
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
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
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.payment.PaymentBackendStandIn
import standin.reader.StandInReader
import testing.backendNetworkMonitor
import testing.testAccount
import testing.testUserAgent
import testing.waitFor
import java.time.Duration

/**
 * A reader whose configuration failed is told it is not configured every 30 s, at most 10 times in a
 * row, so that its configuration is tried again; a ready reader is left alone.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderRegistryTest {

    /**
     * Stays disconnected throughout; the timed sends in the first three tests are expected
     * regardless.
     */
    private val network = MutableStateFlow.create<NetworkMonitor.ConnectionState>(NetworkMonitor.ConnectionState.DisconnectedState)
    /**
     * A proxy that answers getState with the flow above and returns null for every other method.
     */
    private val monitor = java.lang.reflect.Proxy.newProxyInstance(NetworkMonitor::class.java.classLoader, arrayOf(NetworkMonitor::class.java)) { _, method, _ ->
        if (method.name == "getState") network else null
    } as NetworkMonitor

    /**
     * A connected screen that carries ConfigurationFailed, the state from which the registry
     * retries.
     */
    private object Connected : ReaderConnectedScreen {
        override val model = ProcessingMode.ConfigurationFailed
    }
    /**
     * Any screen that is not a connected one.
     */
    private object Other : ScreenState

    /** A reader that goes back to its connected screen whenever it is told it is not configured. */
    private val screen = MutableStateFlow.create<ScreenState>(Other)
    private val accepted = mutableListOf<Command>()
    /**
     * accept records the command and moves the screen through Other and back to Connected, so
     * after every send the registry sees the reader return to its connected screen.
     */
    private val reader = object : StateMachine {
        override fun accept(command: Command): Boolean {
            accepted += command
            screen.update { Other }
            screen.update { Connected }
            return true
        }
        override fun getState(): StateFlow<ScreenState> = screen
    }

    /**
     * Advances the main looper's clock by the given number of seconds and runs everything that is
     * due by then.
     */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun aConnectedReaderIsToldItIsNotConfiguredEvery30SecondsAtMostTenTimes() {
        val registry = ReaderRegistry(monitor, Scheduler.create())
        registry.onEvent("r1", DatecsVersion.DatecsV2, reader)
        screen.update { Connected }
        // Nothing is sent 29 s after the screen appears; the 30th second sends the first
        // NotConfigured.
        pass(29)
        assertEquals(0, accepted.size)
        pass(1)
        assertEquals(listOf<Command>(ReaderConfigurationEvent.NotConfigured), accepted)

        // Twenty more 30 s periods would allow 21 sends in all, but the total stops at 10.
        repeat(20) { pass(30) }
        assertEquals(10, accepted.size)

        // Stops following r1, so no scheduled send outlives the test.
        registry.onError("r1")
    }

    @Test
    fun aReaderBackOnItsConnectedScreenLaterIsToldAgain30SecondsAfterItsReturn() {
        // Delegates getState to reader, but leaves the screen on Other after accepting, so the
        // reader does not come back on its own.
        val slow = object : StateMachine by reader {
            override fun accept(command: Command) = true.also { accepted += command; screen.update { Other } }
        }
        val registry = ReaderRegistry(monitor, Scheduler.create())
        registry.onEvent("r1", DatecsVersion.DatecsV2, slow)
        screen.update { Connected }
        pass(30)
        assertEquals(1, accepted.size)
        // The reader returns at 45 s, so the next send is due 30 s later, at 75 s, and none comes
        // at 60 s.
        pass(15)
        screen.update { Connected }
        pass(29)
        assertEquals(1, accepted.size)
        pass(1)
        assertEquals(2, accepted.size)

        registry.onError("r1")
    }

    @Test
    fun aReaderLeavingItsConnectedScreenStopsTheRefreshAndAForgottenOneIsNoLongerFollowed() {
        val registry = ReaderRegistry(monitor, Scheduler.create())
        registry.onEvent("r1", DatecsVersion.DatecsV2, reader)
        screen.update { Connected }
        pass(10)
        // Leaving the connected screen at 10 s cancels the send that was due at 30 s.
        screen.update { Other }
        pass(60)
        assertEquals(0, accepted.size)

        registry.onError("r1")
        // After onError, a return to the connected screen no longer schedules anything.
        screen.update { Connected }
        pass(60)
        assertEquals(0, accepted.size)
    }

    @Test
    fun aV1ReaderWhoseConfigurationFailedIsConfiguredAgainAndAReadyOneIsLeftAlone() {
        val context = RuntimeEnvironment.getApplication()
        val backend = PaymentBackendStandIn().start()   // no configuration for the reader yet: it answers 404
        val standIn = StandInReader()
        try {
            // Started and awaited until connected before any listener is attached.
            val network = backendNetworkMonitor(context, backend).also { it.start() }
            waitFor { network.state.value is NetworkMonitor.ConnectionState.ConnectedState }
            val address = "00:11:22:33:44:55"
            val scanner = Scanner.create(context)
            // Every session opened goes to the same reader's SPP device, whatever brand is asked
            // for.
            val bluetooth = object : Scanner by scanner {
                override fun openSession(brand: String?, model: Int) = standIn.sppDevice("Datecs V1")
            }
            val machine = createReaderStateMachine(StateMachine.COMPANION, null, bluetooth, address, Device(DatecsVersion.DatecsV1, address,
                DeviceColor.Unknown, "", ReaderFlags(true, true, true, false, false), ReaderSoftwareInfo(1, "1.0", "fw", null)))
            val states = mutableListOf<String>()
            // Waits until the last state seen equals name; states is shared with a listener on the
            // main thread, hence the lock.
            fun until(name: String) = waitFor { synchronized(states) { states.lastOrNull() == name } }
            val holder = object : StateHolder {
                override val state = MutableStateFlow.create<StateHolder.State>(StateHolder.State.Idle)
                override val config = null
            }
            // The reader store's listeners for configuration: the session manager, this registry and the update check
            listOf(ReaderSessionManager(Storage.schema.create(context, "test").configTable, network, testUserAgent(), Platform.DEFAULT, holder,
                    MutableStateFlow.create<Account?>(testAccount()), TestTexts(), Scheduler.main()),
                ReaderRegistry(network, Scheduler.main()), ReaderManager(network, TestTexts(), Scheduler.main())).forEach { it.onEvent(address, DatecsVersion.DatecsV1, machine) }
            // Followed on the main thread after them, so a state seen here has reached their listeners too.
            machine.state.addListener(StateListener { synchronized(states) { states += it.toString() } }, Scheduler.main())

            machine.accept(ConnectCommand)
            until("ConfigurationFailed(EmptyContext)")
            // The configuration is added only after the first attempt has failed, so only the
            // registry's 30 s send can make a later attempt succeed.
            backend.addConfiguration("0000012345", JSONObject().put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED")
                .put("EMV_COMMANDS", JSONArray(listOf("0A05000000010203"))).put("NAMED_COMMAND_BLOCKS", JSONObject()))
            // This period's NotConfigured has the reader configured again, and this time the
            // backend holds a configuration.
            pass(30)
            until("Configured")
            assertEquals(3, backend.configurationRequests.size)

            machine.accept(SetReadyCommand("Welcome"))
            until("Ready")
            // Two full retry periods pass while the reader is Ready.
            pass(60)
            assertEquals("Ready", machine.state.value.toString())
            // The request count is unchanged after 60 s on Ready, so the ready reader was left
            // alone.
            assertEquals(3, backend.configurationRequests.size)
        } finally {
            // Runs in finally, so a failed wait still closes the reader and shuts down the
            // backend.
            standIn.close(); backend.shutdown()
        }
    }
}
