// Stand-in for a Datecs V2 card reader's BLE advertising, under Robolectric's Bluetooth shadows
// (ShadowBluetoothLeScanner): the reader's service UUID, its name, and its manufacturer-specific
// data as the SDK's reader scan reads it (app.bluetooth.AdvertisedReader): model id, product id
// (big-endian), power state (1 = on). Every LE scan running on the default adapter sees it.
package standin.reader

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Advertises [reader] once, powered on or not, as model [modelId] with product id [productId]. */
@Suppress("DEPRECATION")
fun StandInGattReader.advertise(powerOn: Boolean, modelId: Int = 3, productId: Int = 0x0201, lost: Boolean = false) {
    val name = (device.name ?: "").toByteArray()
    val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(StandInGattReader.SERVICE.leastSignificantBits).putLong(StandInGattReader.SERVICE.mostSignificantBits).array()
    val manufacturer = byteArrayOf(0xff.toByte(), 0xff.toByte(), modelId.toByte(), (productId shr 8).toByte(), productId.toByte(), if (powerOn) 1 else 0)
    val bytes = byteArrayOf(2, 0x01, 0x06) +
        byteArrayOf(17, 0x07) + uuid +
        byteArrayOf((manufacturer.size + 1).toByte(), 0xff.toByte()) + manufacturer +
        byteArrayOf((name.size + 1).toByte(), 0x09) + name
    val result = ScanResult(device, ScanRecord.parseFromBytes(bytes), -60, System.nanoTime())
    val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
    // Each callback is told one match type at a time, as the platform does (the shadow's addScanResult
    // would pass the scan's whole callback-type mask).
    val type = if (lost) ScanSettings.CALLBACK_TYPE_MATCH_LOST else ScanSettings.CALLBACK_TYPE_FIRST_MATCH
    scanner.scanCallbacks.forEach { it.onScanResult(type, result) }
}
