package app.bluetooth

import java.io.Closeable
import java.util.concurrent.TimeUnit

/**
 * An open scan: next() waits for the next event, poll() waits at most the given time; both give
 * null once the scan has ended. close() releases this use of the scan.
 */
interface ScanHandle : Closeable {
    fun next(): ScanEvent?

    fun poll(timeMs: Long, timeUnit: TimeUnit): ScanEvent?

    override fun close()
}

/**
 * One radio's scan (ClassicScanner, the LE scanners): opens scans and takes the devices the
 * system reports.
 */
interface ScanSource {
    fun startScan(filter: ScanFilter2): ScanHandle

    fun onDeviceFound(device: android.bluetooth.BluetoothDevice, rssi: Short)

    fun onScanStopped()
}
