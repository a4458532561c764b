package app.reader2

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import app.bluetooth.CommandScanner
import app.bluetooth.Scanner
import app.state2.MutableStateFlow
import card.reader.Analytics
import card.reader.DatecsVersion
import card.reader.DeviceColor
import card.reader.Requirement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import standin.reader.StandInGattReader
import standin.reader.StandInReader
import standin.reader.advertise

/** Pairing scan: a V2 reader found by its advertising, its power state and model read from its scan record. */
@RunWith(RobolectricTestRunner::class)
class ReaderScannerTest {

    /**
     * This flow is mutable so a test can switch the requirements to failed partway through a scan.
     */
    private val requirements = MutableStateFlow.create<Analytics.Result>(Analytics.Result.Finished)
    private val checker = object : Analytics {
        override val state = requirements
    }
    private lateinit var bluetooth: CommandScanner
    /**
     * For this advertised name, the scan is expected to report serial "SN-0042".
     */
    private val standIn = StandInGattReader(StandInReader(), address = "00:11:22:33:44:66", name = "zalsaVel SN-0042")

    @Before
    fun setUp() {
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

    /** Waits for [value], while the reader advertises with [advertising] every few milliseconds, as a reader does. */
    private fun <T> await(what: String, advertising: (() -> Unit)? = null, value: () -> T?): T {
        // The deadline is wall time, because the shadow clock below is moved by hand.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // The scan tells events apart by their time, which stands still under Robolectric unless moved on.
            ShadowSystemClock.advanceBy(Duration.ofMillis(10))
            advertising?.invoke()
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            // The failure message includes the last scanner state and its devices, which shows how
            // far the scan got.
            if (System.currentTimeMillis() > end) fail("no $what: ${lastState()}")
            Thread.sleep(5)
        }
    }

    /**
     * This holds the scanner most recently passed to `devices`, so a timeout can report its state.
     */
    private var last: ReaderScanner? = null
    /**
     * Formats the state followed by each device's serial number joined to its `isPaired` flag, for
     * example "SN-0042true".
     */
    private fun lastState() = last?.getState()?.value.let { "$it ${(it as? ReaderScanner.ScanState.Scanning)?.devices?.map { d -> d.serialNumber + d.isPaired }}" }

    /**
     * Returns null unless the scanner is in `Scanning`, so `await` keeps polling until a scan is
     * running. An empty list is non-null and therefore counts as a result.
     */
    private fun devices(scanner: ReaderScanner) = (scanner.also { last = it }.getState().value as? ReaderScanner.ScanState.Scanning)?.devices

    @Test
    fun aPoweredOnV2ReaderIsFoundWithItsModelFromItsAdvertising() {
        val scanner = ReaderScanner.create(DatecsVersion.DatecsV2, bluetooth, checker)
        scanner.dispatch(ReaderScanner.ScanAction.Start)
        await("scan") { devices(scanner) }

        // The check passes only once exactly one device is listed. Its `modelCode` must equal the
        // advertised `productId` 0x0201 as a `Short`, and its color must be the one the
        // advertising's `modelId` yields.
        val found = await("reader", { standIn.advertise(powerOn = true, modelId = 3, productId = 0x0201) }) { devices(scanner)?.singleOrNull() }
        assertEquals("SN-0042", found.serialNumber)
        assertEquals("00:11:22:33:44:66", found.address)
        assertEquals(DeviceColor.Ocean, found.productColor)
        assertEquals(0x0201.toShort(), found.modelCode)
        // For these scanned devices, `isPaired` follows the power state in the advertising.
        assertTrue(found.isPaired)

        // Advertising the same reader as powered off must flip the single listed device to
        // `isPaired` false, without adding a second entry.
        assertFalse(await("powered off", { standIn.advertise(powerOn = false, modelId = 3) }) { devices(scanner)?.singleOrNull()?.takeIf { !it.isPaired } }.isPaired)
    }

    @Test
    fun aReaderThatStopsAdvertisingLeavesTheListAndDeniedRequirementsStopTheScan() {
        val scanner = ReaderScanner.create(DatecsVersion.DatecsV2, bluetooth, checker)
        scanner.dispatch(ReaderScanner.ScanAction.Start)
        await("scan") { devices(scanner) }
        await("reader", { standIn.advertise(powerOn = true) }) { devices(scanner)?.singleOrNull() }

        // Advertising with `lost` set must remove the reader, so the wait ends on an empty list.
        await("reader lost", { standIn.advertise(powerOn = true, lost = true) }) { devices(scanner)?.takeIf { it.isEmpty() } }

        // Failing requirements mid-scan must move the scanner to `RequirementsDenied`, carrying
        // exactly the failed requirements.
        requirements.update { Analytics.Result.Failed(listOf(Requirement.BluetoothEnabled)) }
        val denied = await("denial") { scanner.getState().value as? ReaderScanner.ScanState.RequirementsDenied }
        assertEquals(listOf(Requirement.BluetoothEnabled), denied.denials)
    }

    @Test(expected = IllegalArgumentException::class)
    fun theTouchReaderCannotBeScannedFor() {
        // `create` rejects the Touch model with `IllegalArgumentException` before any scanning
        // starts.
        ReaderScanner.create(DatecsVersion.DatecsTouchV1, bluetooth, checker)
    }
}
