package app.reader2

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import app.analytics.Analytics
import app.auth3.Account
import app.auth3.TransactionConfig
import app.bluetooth.CommandScanner
import app.bluetooth.Scanner
import app.reader.ReaderStore
import app.reader2.ReaderSession.ReaderEvent
import app.reader2.ReaderSession.ReaderState
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.storage2.CipherEngine
import app.storage2.KeyCipherEngine
import app.storage2.KeyStoreProvider
import card.reader.Analytics as CardReaderAnalytics
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.ReaderFlags
import card.reader.ReaderSoftwareInfo
import java.lang.reflect.Proxy
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import readers.ReaderSummary
import java.time.Duration
import standin.reader.StandInGattReader
import standin.reader.StandInReader
import standin.reader.advertise
import statemachine.PairingCrypto
import statemachine.RequestParams

/**
 * Pairing run: the pairing session that ScannerFactory makes loads the stored readers, picks the
 * account's one model, scans for it, and takes the reader the user picks from the scan to bonded.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderPairingTest {

    /**
     * The requirement checker always reports `Finished`, so the session never stops on a missing
     * permission or disabled adapter.
     */
    private val checker = object : CardReaderAnalytics {
        override val state = MutableStateFlow.create<CardReaderAnalytics.Result>(CardReaderAnalytics.Result.Finished)
    }
    /**
     * The config lists exactly one supported reader entry, so the session has a single model to
     * pick, and the tests expect that model to be `DatecsV2`.
     */
    private val config = TransactionConfig(emptyMap(), 0, setOf("com.example.reader.datecs.2"))
    /**
     * This dynamic proxy answers `getTransactionConfig` with `config`, and every other `Account`
     * method returns null.
     */
    private val account = Proxy.newProxyInstance(Account::class.java.classLoader, arrayOf(Account::class.java)) { _, method, _ ->
        if (method.name == "getTransactionConfig") config else null
    } as Account
    /**
     * The store starts in `Loading`, so the session first shows `Loading`. The tests then push
     * later store states with `update`.
     */
    private val storeState = MutableStateFlow.create<ReaderStore.State>(ReaderStore.State.Loading(account))
    /**
     * This list collects every action the session dispatches to the store.
     */
    private val sent = mutableListOf<ReaderStore.Action>()
    private val store = object : ReaderStore {
        override val state = storeState
        // Any access to these three members throws, so the test fails if the session reaches for
        // them.
        override val readerRepo get() = throw UnsupportedOperationException()
        override val preferences get() = throw UnsupportedOperationException()
        override val syncController get() = throw UnsupportedOperationException()
        override fun dispatch(action: ReaderStore.Action) {
            sent += action
        }
    }
    /**
     * Keys are held only in memory, keyed by card id. `createCipher` returns null for an id that
     * `storeKey` never saw.
     */
    private val keys = mutableMapOf<String, ByteArray>()
    private val keyStore = object : KeyStoreProvider {
        override fun storeKey(cardId: String, key: ByteArray) {
            keys[cardId] = key
        }

        override fun createCipher(cardId: String): CipherEngine? = keys[cardId]?.let { KeyCipherEngine(SecretKeySpec(it, "AES")) }
        override fun createStore(): PairingCrypto = RequestParams()
    }
    private lateinit var bluetooth: CommandScanner
    /**
     * The scan reports serial "SN-0077" for this advertised name, and `scanned` and the bond test
     * both depend on that serial and on this address.
     */
    private val standIn = StandInGattReader(StandInReader(), address = "00:11:22:33:44:77", name = "zalsaVel SN-0077", containers = true)

    @Before
    fun setUp() {
        // Robolectric's default adapter starts disabled. It is enabled here so the scanner can
        // start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        bluetooth = Scanner.create(RuntimeEnvironment.getApplication()) as CommandScanner
        bluetooth.start()
        await("Bluetooth") { bluetooth.state.value as? Scanner.State.Working }
    }

    @After
    fun tearDown() {
        bluetooth.stop()
        standIn.close()
    }

    /**
     * Polls up to 5 seconds of wall time. Each round moves the shadow clock, optionally
     * re-advertises, runs the main looper and checks `value`. A non-null result ends the loop, and
     * running past the deadline fails the test with the label `what`.
     */
    private fun <T> await(what: String, advertising: (() -> Unit)? = null, value: () -> T?): T {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10))
            advertising?.invoke()
            // Session and scanner callbacks are posted to the main looper, so nothing changes
            // until it is idled.
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            if (System.currentTimeMillis() > end) fail("no $what")
            // The short sleep gives the scanner's background threads time between rounds.
            Thread.sleep(5)
        }
    }

    private fun session(): ReaderSession {
        val analytics = Analytics.Builder(RuntimeEnvironment.getApplication()).build()
        // `Scheduler.main()` puts the session's work on the main looper, which lets `await` drive
        // it. The account is a flow fixed to the proxy above.
        val pairing = ScannerFactory.FACTORY.create(store, analytics, checker, keyStore, bluetooth, MutableStateFlow.create(account), Scheduler.main())
        return pairing.createScanner()
    }

    /**
     * The state type is reified so each call waits for one `ReaderState` subclass and returns it
     * already cast.
     */
    private inline fun <reified S : ReaderState> ReaderSession.await(what: String, noinline advertising: (() -> Unit)? = null): S =
        await(what, advertising) { state.value as? S }

    /** Start to a scanned V2 reader: no reader stored, the account's only model picked, the reader found advertising. */
    private fun scanned(session: ReaderSession): ReaderState.Scanning {
        session.dispatch(ReaderEvent.Start)
        session.await<ReaderState.Loading>("loading")
        // Going from `Loading` to `Empty` means nothing is stored, which moves the session on to
        // scanning for a new reader.
        storeState.update { ReaderStore.State.Empty(account) }
        session.await<ReaderState.Scanning>("scanning")
        return await("reader", { standIn.advertise(powerOn = true) }) {
            (session.state.value as? ReaderState.Scanning)?.takeIf { it.devices.isNotEmpty() }
        }
    }

    @Test
    fun aScannedReaderThatTheStoreHoldsIsPickedAndEndsBonded() {
        val session = session()
        val scanning = scanned(session)
        assertEquals(DatecsVersion.DatecsV2, scanning.reader)
        val found = scanning.devices.single()
        assertEquals("SN-0077", found.serialNumber)

        // The store already holds the picked reader (by its serial number), under its address.
        val device = Device(DatecsVersion.DatecsV2, "00:11:22:33:44:77", DeviceColor.Ocean, "SN-0077", ReaderFlags.fromBitmask(0), ReaderSoftwareInfo(1, null, null))
        // A `Found` summary for the picked address is put in the store after scanning, so bonding
        // can match the scanned reader to the stored `Device`.
        storeState.update { ReaderStore.State.HasReaders(account, listOf(ReaderSummary.Found("00:11:22:33:44:77", device)), emptyMap()) }
        session.dispatch(ReaderEvent.BondDevice("00:11:22:33:44:77"))

        val bonded = session.await<ReaderState.BondSuccess>("bonded")
        assertEquals("00:11:22:33:44:77", bonded.address)
        // `assertSame` checks that the session returns the store's own `Device` instance rather
        // than a copy.
        assertSame(device, bonded.bondedDevice)
    }

    @Test
    fun stoppingWhileScanningEndsTheSessionAndTheScan() {
        val session = session()
        scanned(session)
        // The test waits for an active low-energy scan, so that `Stop` is shown to end a scan that
        // is actually running.
        await("LE scan") { bluetooth.state.value as? Scanner.State.LowEnergyScanning }

        session.dispatch(ReaderEvent.Stop)
        // `Invalid` is compared by identity, so the session must end in that exact object.
        assertSame(ReaderState.Invalid, session.await<ReaderState.Invalid>("stop"))
        // The scanner is told to stop, so Bluetooth goes back to idle.
        await("scan stopped") { bluetooth.state.value as? Scanner.State.Working }
    }
}
