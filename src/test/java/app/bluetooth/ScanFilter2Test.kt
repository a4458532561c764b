/*
 * Checks that a ScanFilter2 accepts a found device only when it matches every criterion the
 * builder set, and accepts any device when none was set. The helper builds each device through
 * Robolectric's Bluetooth shadows with a name and advertised service UUIDs, and wraps it in a
 * ScanResult2 with a signal of -60.
 */
package app.bluetooth

import android.bluetooth.BluetoothAdapter
import android.os.ParcelUuid
import java.util.UUID
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanFilter2Test {

    private val service = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")

    private fun found(address: String, name: String, vararg uuids: UUID): ScanResult2 {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setUuids(uuids.map { ParcelUuid(it) }.toTypedArray())
        return ScanResult2(device, -60)
    }

    /** Scanning: a reader is taken only with the filter's service and its exact name. */
    @Test
    fun serviceAndExactNameMustMatch() {
        val filter = ScanFilter2.Builder(ScanType.Classic).setServiceUuid(service).setName("zalsaVel 123").build()

        assertTrue(filter.matches(found("00:11:22:33:44:55", "zalsaVel 123", service)))
        // This name differs only in letter case and is refused, so name matching is
        // case-sensitive.
        assertFalse(filter.matches(found("00:11:22:33:44:56", "zalsavel 123", service)))
        assertFalse(filter.matches(found("00:11:22:33:44:57", "zalsaVel 123")))
        assertTrue(ScanFilter2.Builder(ScanType.LowEnergy).build().matches(found("00:11:22:33:44:58", "other")))
    }
}
