/*
 * Checks ScanConfigs.createScanFilter on low energy ScanFilter2 values. The service UUID carries
 * over, the name lands in deviceName with no address, and a builder with nothing set gives null.
 */
package ble.gatt

import app.bluetooth.ScanFilter2
import app.bluetooth.ScanType
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanConfigsTest {

    /** The low energy filter matches the reader's name as a name, not as an address. */
    @Test
    fun nameFilterBecomesDeviceName() {
        val service = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        val filter = ScanConfigs.createScanFilter(
            ScanFilter2.Builder(ScanType.LowEnergy).setServiceUuid(service).setName("zalsaVel 123").build())

        assertEquals("zalsaVel 123", filter.deviceName)
        assertNull(filter.deviceAddress)
        assertEquals(service, filter.serviceUuid?.uuid)
        assertNull(ScanConfigs.createScanFilter(ScanFilter2.Builder(ScanType.LowEnergy).build()))
    }
}
