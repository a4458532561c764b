/*
 * Tests CommandScanner against Robolectric's Bluetooth shadows: scanning, bonding and connection
 * locks. setUp enables the shadow adapter, then starts the scanner and waits for Working; tearDown
 * stops the scanner and the pool. Broadcasts and state changes reach the scanner through the main
 * looper, so each wait helper idles it in a loop with a deadline. Blocking calls such as bond and
 * lock run on the pool thread, so the test thread can keep idling the looper meanwhile. The tests
 * play the system by sending the broadcasts a real adapter would send, then check that the scanner
 * returns to Working.
 */
package app.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/** The scanner engine behind the card readers screen, under Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
class BluetoothScannerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private lateinit var scanner: CommandScanner
    /**
     * There is one worker thread, so the blocking bond and lock calls run one at a time.
     */
    private val pool = Executors.newSingleThreadExecutor()

    @Before
    fun setUp() {
        shadowOf(adapter).setEnabled(true)
        scanner = Scanner.create(context) as CommandScanner
        scanner.start()
        // start() does not wait for the scanner to get ready, so setUp waits for Working before
        // any test runs.
        awaitState { it is Scanner.State.Working }
    }

    @After
    fun tearDown() {
        scanner.stop()
        pool.shutdownNow()
    }

    private fun awaitState(check: (Scanner.State?) -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check(scanner.state.value)) {
            // On timeout the test fails with the last state seen, not with a plain false.
            if (System.currentTimeMillis() > end) fail("state stayed ${scanner.state.value}")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Runs a blocking call off the test thread while the main looper delivers broadcasts. */
    private fun <T> await(future: Future<T>): T {
        val end = System.currentTimeMillis() + 5000
        while (!future.isDone && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // After the loop, get waits one more second. A failure inside the task comes out as an
        // ExecutionException.
        return future.get(1, TimeUnit.SECONDS)
    }

    private fun assertBondFails(bond: Future<Boolean>) {
        try {
            await(bond)
            fail("bond succeeded")
        } catch (e: java.util.concurrent.ExecutionException) {
            // A failed bond must end in an IOException, which get wraps in an ExecutionException.
            assertTrue(e.cause is IOException)
        }
    }

    private fun reader(address: String, name: String): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        // The scan event's name is read from this shadow name.
        shadowOf(device).setName(name)
        return device
    }

    private fun broadcast(action: String, device: BluetoothDevice, extras: Intent.() -> Unit = {}) {
        // The device always goes in EXTRA_DEVICE, and the extras lambda adds the action's other
        // fields. Idling the looper then delivers the broadcast to the receivers.
        context.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device).apply(extras))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Scan: a classic scan starts discovery, hands on the device found, and ends when closed. */
    @Test
    fun classicScanFindsTheReader() {
        // startScan returns a nullable handle, and the test expects a classic scan to be accepted.
        val handle = scanner.startScan(ScanFilter2.Builder(ScanType.Classic).build())!!
        awaitState { it is Scanner.State.ClassicScanning }
        val end = System.currentTimeMillis() + 5000
        // Discovery starts off the test thread, so the test polls the adapter until it reports
        // discovering or five seconds pass.
        while (!adapter.isDiscovering && System.currentTimeMillis() < end) Thread.sleep(5)
        assertTrue(adapter.isDiscovering)

        broadcast(BluetoothDevice.ACTION_FOUND, reader("00:11:22:33:44:55", "zalsaVel 123")) {
            // RSSI goes in as a short, as the platform sends it, and is read back as -60.
            putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort())
        }
        // poll returns null after five seconds with no event, and the !! then fails the test.
        val event = handle.poll(5, TimeUnit.SECONDS)!!
        assertEquals(ScanEventType.DeviceFound, event.type)
        assertEquals("00:11:22:33:44:55", event.item!!.address)
        assertEquals("zalsaVel 123", event.item!!.name)
        assertEquals(-60, event.item!!.rssi.toInt())

        handle.close()
        // This reuses the earlier deadline end, so the scan, the event and the stop must all
        // happen within those five seconds.
        while (adapter.isDiscovering && System.currentTimeMillis() < end) Thread.sleep(5)
        assertTrue(!adapter.isDiscovering)
        // The system reports the cancelled discovery as finished.
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        awaitState { it is Scanner.State.Working }
    }

    /** Pairing: the bond goes through Bonding and ends when the system reports the device bonded. */
    @Test
    fun bondSucceedsWhenTheDeviceIsBonded() {
        val device = reader("00:11:22:33:44:56", "zalsaVel 456")
        // With setCreatedBond(true) the shadow accepts createBond, so the bond stays in Bonding
        // until a state broadcast arrives.
        shadowOf(device).setCreatedBond(true)
        // bond blocks for up to five seconds, so it runs on the pool while this thread idles the
        // looper.
        val bond = pool.submit<Boolean> { DeviceBonder(scanner, Scanner.tag, device).bond(5, TimeUnit.SECONDS) }
        awaitState { it is Scanner.State.Bonding }

        // The shadow's bond state is set before the broadcast, so a device that is queried again
        // agrees with the extra.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device) {
            putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
        }

        assertTrue(await(bond))
        awaitState { it is Scanner.State.Working }
    }

    /** A bond the system refuses to start fails, and the scanner is free again. */
    @Test
    fun bondFailsWhenCreateBondIsRefused() {
        val device = reader("00:11:22:33:44:57", "zalsaVel 789")
        // The shadow now refuses createBond, so the bond fails without any broadcast being sent.
        shadowOf(device).setCreatedBond(false)
        val bond = pool.submit<Boolean> { DeviceBonder(scanner, Scanner.tag, device).bond(5, TimeUnit.SECONDS) }
        assertBondFails(bond)
        awaitState { it is Scanner.State.Working }
    }

    /** A bond that the system ends with no bond (pairing failed) fails too. */
    @Test
    fun bondFailsWhenTheSystemReportsNoBond() {
        val device = reader("00:11:22:33:44:58", "zalsaVel 999")
        shadowOf(device).setCreatedBond(true)
        val bond = pool.submit<Boolean> { DeviceBonder(scanner, Scanner.tag, device).bond(5, TimeUnit.SECONDS) }
        awaitState { it is Scanner.State.Bonding }

        // BOND_NONE arriving while Bonding ends the bond with an IOException.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device) {
            putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
        }

        assertBondFails(bond)
    }

    /** Bluetooth turned off during a connection attempt fails the lock. */
    @Test
    fun bluetoothOffFailsTheConnectionLock() {
        val locker = ConnectionLocker("00:11:22:33:44:58", scanner, Scanner.tag)
        // Turning Bluetooth off takes the scanner to Disabled, so the lock below meets a disabled
        // adapter.
        scanner.sendCommand(CommandScanner.Command.TurnOff)
        awaitState { it is Scanner.State.Disabled }
        val lock = pool.submit<Boolean> { locker.lock("test", 5, TimeUnit.SECONDS) }
        try {
            await(lock)
            fail("locked")
        } catch (e: java.util.concurrent.ExecutionException) {
            assertTrue(e.cause is IOException)
        }
        // unlock is called even after the failed lock, before the same locker is used again.
        locker.unlock()

        scanner.sendCommand(CommandScanner.Command.TurnOn)
        awaitState { it is Scanner.State.Working }
        // Once the scanner is back in Working, the same locker succeeds, and the scanner stays in
        // Connecting while the lock is held.
        assertTrue(pool.submit<Boolean> { locker.lock("test", 5, TimeUnit.SECONDS) }.let { await(it) })
        assertTrue(scanner.state.value is Scanner.State.Connecting)
        // Releasing the lock takes the scanner from Connecting back to Working.
        locker.unlock()
        awaitState { it is Scanner.State.Working }
    }
}
