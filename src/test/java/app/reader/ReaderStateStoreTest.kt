/*
 * Drives ReaderStateStore directly, with a real reader table, an account flow the test controls, a
 * recording listener, and a connection factory that returns FakeEntry objects keyed by reader.
 * Each test first dispatches Start, then signs in by updating the account, then idles the main
 * looper so the queued work runs. It then checks the store's state, the table and the recorded
 * events. The cases are: restoring only readers of a supported model, saving and forgetting a
 * reader, the touch reader surviving Forget, Stop keeping readers stored, and a reader that
 * reports itself removed.
 */
package app.reader

import android.os.Looper
import app.payment.PaymentSession
import app.payment2.PaymentPresenter
import app.reader2.ScannerFactory
import app.auth3.Account
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.storage2.Storage
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.ReaderFlags
import card.reader.ReaderListener
import card.reader.ReaderSoftwareInfo
import card.reader.StateMachine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import readers.ReaderSummary
import testing.testAccount

/**
 * Waits here (src/test/pending, outside the test sources) until ReaderStore.kt and ReaderStateStore.kt leave
 * build/excluded-sources.txt; then it moves to src/test/java/app/reader. Passed against the store with
 * createStore's body left out and its interface's other types as empty stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderStateStoreTest {

    /**
     * Keyed by "device-1"; its readerTable goes to the store, and the tests also write to it and
     * read it directly.
     */
    private val storage = Storage.schema.create(RuntimeEnvironment.getApplication(), "device-1")
    /**
     * Starts signed out as null; the tests sign in by updating it after Start.
     */
    private val account = MutableStateFlow.create<Account?>(null)
    /**
     * Listener output in order, as "event <key> <version>" or "error <key>".
     */
    private val events = mutableListOf<String>()
    /**
     * The toString of each state the store emits, so the last entry names the current state.
     */
    private val emitted = mutableListOf<String>()
    private val entries = mutableMapOf<String, FakeEntry>()

    private val listener = object : ReaderListener {
        override fun onEvent(eventId: String, version: DatecsVersion?, stateMachine: StateMachine?) { events += "event $eventId $version" }
        override fun onError(error: String) { events += "error $error" }
    }

    /**
     * The positional collaborators are proxies that return null for every call, and the reader
     * factory always hands back a new proxy machine. The parts the tests observe are the table,
     * the emit lambda, the connection factory's entries and the account flow.
     */
    private val store = ReaderStateStore(
        listOf(listener), proxy(PaymentSession::class.java), { emitted += it.toString() }, proxy(PaymentPresenter::class.java),
        storage.readerTable,
        readerFactory = { _, _ -> machine() },
        connectionFactory = { key, device, machine -> FakeEntry(key, device, machine).also { entries[key] = it } },
        scannerFactoryProvider = { proxy(ScannerFactory::class.java) },
        accountFlow = account,
        dispatchQueue = Scheduler.create(),
    )

    @Test
    fun signingInRestoresTheStoredReadersOfTheAccountsModels() {
        // Two stored readers of different models; with only the V2 model supported, the V1 reader
        // is expected to stay out of the state and get no event.
        storage.readerTable.put("v2", device(DatecsVersion.DatecsV2))
        storage.readerTable.put("v1", device(DatecsVersion.DatecsV1))

        store.dispatch(ReaderStore.Action.Start)
        account.update { testAccount(supportedReaders = setOf("com.example.reader.datecs.2")) }
        idle()

        val state = store.state.value as ReaderStore.State.HasReaders
        assertEquals(listOf("v2"), state.readers.map { it.key })
        assertEquals(listOf("event v2 DatecsV2"), events)
        assertEquals("HasReaders", emitted.last())
    }

    @Test
    fun aPairedReaderIsStoredAndAForgottenOneRemovedFromStorage() {
        store.dispatch(ReaderStore.Action.Start)
        account.update { testAccount(supportedReaders = setOf("com.example.reader.datecs.2")) }
        idle()
        assertTrue(store.state.value is ReaderStore.State.Empty)

        // Save is expected both to store the reader and to report it to the listeners.
        store.dispatch(ReaderStore.Action.Save("v2", device(DatecsVersion.DatecsV2), machine()))
        idle()
        assertTrue(storage.readerTable.contains("v2"))
        assertEquals(listOf("event v2 DatecsV2"), events)

        store.dispatch(ReaderStore.Action.Forget("v2"))
        idle()
        assertTrue(store.state.value is ReaderStore.State.Empty)
        assertFalse(storage.readerTable.contains("v2"))
        // Forgetting reports an error for the key to the listeners and sends the entry exactly one
        // Stop event.
        assertEquals(listOf("event v2 DatecsV2", "error v2"), events)
        assertEquals(listOf<ReaderEntry.Event>(ReaderEntry.Event.Stop), entries.getValue("v2").sent)
    }

    @Test
    fun theTouchReaderIsNotForgottenAndStoppingKeepsReadersStored() {
        storage.readerTable.put("touch", device(DatecsVersion.DatecsTouchV1))
        store.dispatch(ReaderStore.Action.Start)
        account.update { testAccount(supportedReaders = setOf("com.example.reader.datecs.touch.1")) }
        idle()

        // Forget on the touch reader is expected to leave it in the state.
        store.dispatch(ReaderStore.Action.Forget("touch"))
        idle()
        assertEquals(listOf("touch"), (store.state.value as ReaderStore.State.HasReaders).readers.map { it.key })

        // Stop pauses the store and stops the entry, but the table keeps the reader.
        store.dispatch(ReaderStore.Action.Stop)
        idle()
        assertTrue(store.state.value is ReaderStore.State.Paused)
        assertTrue(storage.readerTable.contains("touch"))
        assertEquals(listOf<ReaderEntry.Event>(ReaderEntry.Event.Stop), entries.getValue("touch").sent)
    }

    @Test
    fun aReaderReportedRemovedLeavesTheStore() {
        storage.readerTable.put("v2", device(DatecsVersion.DatecsV2))
        store.dispatch(ReaderStore.Action.Start)
        account.update { testAccount(supportedReaders = setOf("com.example.reader.datecs.2")) }
        idle()

        // The entry's own summary flags removal; the store is expected to drop the reader from
        // both the state and the table.
        entries.getValue("v2").state.update { ReaderSummary.Found("v2", device(DatecsVersion.DatecsV2), isRemoved = true) }
        idle()
        assertTrue(store.state.value is ReaderStore.State.Empty)
        assertFalse(storage.readerTable.contains("v2"))
    }

    /**
     * Three passes, so that work posted during one pass also gets a chance to run.
     */
    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Records every event sent to it; its state starts as Found for its key and device, and tests
     * update it to simulate the reader's reports.
     */
    private class FakeEntry(key: String, device: Device, override val stateMachine: StateMachine) : ReaderEntry {
        override val state = MutableStateFlow.create<ReaderSummary>(ReaderSummary.Found(key, device))
        val sent = mutableListOf<ReaderEntry.Event>()
        override fun send(event: ReaderEntry.Event) { sent += event }
    }

    private fun machine(): StateMachine = proxy(StateMachine::class.java)

    /**
     * The handler returns null for every method, so a method with a primitive return type would
     * fail on unboxing.
     */
    private fun <T> proxy(type: Class<T>): T = type.cast(java.lang.reflect.Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, _ -> null })

    /**
     * The address and the serial end with the model's code, so devices of different models differ.
     */
    private fun device(model: DatecsVersion) = Device(model, "AA:BB:CC:DD:EE:0${model.code}", DeviceColor.Ocean, "SN-${model.code}",
        ReaderFlags(false, true, false, false, false), ReaderSoftwareInfo(1, "1.0", "fw", null))
}
