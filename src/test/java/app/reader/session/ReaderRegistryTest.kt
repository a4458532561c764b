package app.reader.session

import android.os.Looper
import app.network2.NetworkMonitor
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import card.reader.Command
import card.reader.DatecsVersion
import card.reader.ScreenState
import card.reader.StateMachine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J10: a connected reader's configuration is refreshed every 30 s, at most 10 times in a row. */
@RunWith(RobolectricTestRunner::class)
class ReaderRegistryTest {

    private val network = MutableStateFlow.create<NetworkMonitor.ConnectionState>(NetworkMonitor.ConnectionState.DisconnectedState)
    private val monitor = java.lang.reflect.Proxy.newProxyInstance(NetworkMonitor::class.java.classLoader, arrayOf(NetworkMonitor::class.java)) { _, method, _ ->
        if (method.name == "getState") network else null
    } as NetworkMonitor

    private object Connected : ReaderConnectedScreen {
        override val model = ProcessingMode.Ready
    }
    private object Other : ScreenState

    /** A reader that goes back to its connected screen whenever it is told it is not configured. */
    private val screen = MutableStateFlow.create<ScreenState>(Other)
    private val accepted = mutableListOf<Command>()
    private val reader = object : StateMachine {
        override fun accept(command: Command): Boolean {
            accepted += command
            screen.update { Other }
            screen.update { Connected }
            return true
        }
        override fun getState(): StateFlow<ScreenState> = screen
    }

    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun aConnectedReaderIsToldItIsNotConfiguredEvery30SecondsAtMostTenTimes() {
        val registry = ReaderRegistry(monitor, Scheduler.create())
        registry.onEvent("r1", DatecsVersion.DatecsV2, reader)
        screen.update { Connected }
        pass(29)
        assertEquals(0, accepted.size)
        pass(1)
        assertEquals(listOf<Command>(ReaderConfigurationEvent.NotConfigured), accepted)

        repeat(20) { pass(30) }
        assertEquals(10, accepted.size)

        registry.onError("r1")
    }

    @Test
    fun aReaderLeavingItsConnectedScreenStopsTheRefreshAndAForgottenOneIsNoLongerFollowed() {
        val registry = ReaderRegistry(monitor, Scheduler.create())
        registry.onEvent("r1", DatecsVersion.DatecsV2, reader)
        screen.update { Connected }
        pass(10)
        screen.update { Other }
        pass(60)
        assertEquals(0, accepted.size)

        registry.onError("r1")
        screen.update { Connected }
        pass(60)
        assertEquals(0, accepted.size)
    }
}
