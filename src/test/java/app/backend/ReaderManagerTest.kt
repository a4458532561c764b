/*
 * Checks which single Command ReaderManager sends a reader for a given screen state. run builds a
 * Reader whose accept records every command and a NetworkMonitor proxy whose every method returns
 * null. It hands them, the fixed texts and the main scheduler to onEvent, then idles the main
 * looper so the scheduled work finishes before the sent commands are read. configuration and
 * softwareUpdate wrap an update status and named Snapshots into a SoftwareUpdateResponse, which is
 * passed as the reader's starting screen state.
 */
package app.backend

import android.os.Looper
import app.network2.NetworkMonitor
import app.reader.session.ErrorInfo
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.update.ConfigurationResult
import app.update.ReaderSoftwareUpdate
import app.update.UpdateResult
import card.reader.Command
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.PaymentRequestFactory
import card.reader.Record
import card.reader.ScreenState
import card.reader.Snapshot
import card.reader.StateMachine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The reader's update states become the commands it is sent next. */
@RunWith(RobolectricTestRunner::class)
class ReaderManagerTest {

    /**
     * flow starts at the given state. accept returns the result of add, which for a list is always
     * true, so every command counts as accepted.
     */
    private class Reader(state: ScreenState) : StateMachine {
        val flow = MutableStateFlow.create(state)
        val sent = mutableListOf<Command>()
        override fun accept(command: Command): Boolean = sent.add(command)
        override fun getState(): StateFlow<ScreenState> = flow
    }

    private val texts = object : PaymentRequestFactory {
        // Every resource id gives "update failed", so the ResponseOutcome check below can compare
        // its body against that text.
        override fun getString(category: PaymentRequestFactory.ResourceCategory, resId: Int, vararg args: Any) = "update failed"
        override fun getStringByKey(category: PaymentRequestFactory.ResourceCategory, key: String, vararg args: Any) = key
    }

    private fun configuration(update: ReaderSoftwareUpdate, snapshots: Map<String, Snapshot>) =
        ConfigurationResult(snapshots, 1000L, "1.0", "2.0", update)

    private fun softwareUpdate(configuration: ConfigurationResult) = object : BackendMessage.SoftwareUpdateResponse {
        override fun getProtocolState() = configuration
        // getConfig throws, so these tests pass only while the paths under test never read the
        // device config.
        override fun getConfig(): Device = throw UnsupportedOperationException()
    }

    private fun run(state: ScreenState): List<Command> {
        val reader = Reader(state)
        // The proxy returns null from every NetworkMonitor method. Scheduler.main() posts work to
        // the main looper, which is idled just below.
        ReaderManager(java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NetworkMonitor::class.java)) { _, _, _ -> null } as NetworkMonitor, texts, Scheduler.main())
            .onEvent("reader-1", DatecsVersion.DatecsV2, reader)
        shadowOf(Looper.getMainLooper()).idle()
        return reader.sent
    }

    @Test
    fun availableUpdateSendsTheNamedCommands() {
        val commands = listOf(Record.COMPANION.create("0102", false), Record.COMPANION.create("0304", false))
        // A Necessary update whose SOFTWARE_UPDATE snapshot holds two records, with "update-ctx"
        // as its context.
        val sent = run(softwareUpdate(configuration(ReaderSoftwareUpdate.Necessary,
            mapOf("SOFTWARE_UPDATE" to Snapshot.COMPANION.create(commands, "update-ctx")))))

        // The snapshot becomes a single CommandsOutcome that carries its context and both of its
        // records.
        val outcome = sent.single() as UpdateOutcome.CommandsOutcome
        assertEquals("update-ctx", outcome.context)
        assertEquals(2, outcome.commands.size)
    }

    @Test
    fun noUpdateAndMissingCommandsEndTheUpdate() {
        val upToDate = run(softwareUpdate(configuration(ReaderSoftwareUpdate.UpToDate, emptyMap())))
        // UpToDate ends the update with a FailureOutcome whose status is NoUpdate.
        assertSame(UpdateResult.NoUpdate, (upToDate.single() as UpdateOutcome.FailureOutcome).status)

        // Available, but with no SOFTWARE_UPDATE snapshot to send, so the update ends with an
        // error response instead of commands.
        val missing = run(softwareUpdate(configuration(ReaderSoftwareUpdate.Available, emptyMap())))
        val outcome = missing.single() as UpdateOutcome.ResponseOutcome
        assertEquals(ErrorInfo.EmptySoftwareUpdateCommand, outcome.response)
        assertEquals("update failed", outcome.body)
    }

    @Test
    fun resetSendsTheNextUnansweredCommand() {
        val commands = listOf(Record.COMPANION.create("0A", false), Record.COMPANION.create("0B", false))
        val reset = object : BackendMessage.ResetDeviceResponse {
            override fun getProtocolState() = configuration(ReaderSoftwareUpdate.UpToDate, emptyMap())
            override fun getConfig(): Device = throw UnsupportedOperationException()
            // There are two commands and one payload, so the first command counts as answered.
            override fun getCommands() = commands
            override fun getPayloads() = listOf(byteArrayOf(0x01))
            override fun getContext() = "reset-ctx"
        }
        val outcome = run(reset).single() as UpdateOutcome.CommandOutcome
        // The command sent is the second record, which is the one still unanswered; its bytes are
        // 0x0B, from the hex "0B".
        assertTrue(outcome.command.toBytes().contentEquals(byteArrayOf(0x0B)))
    }
}
