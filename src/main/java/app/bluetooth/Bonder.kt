package app.bluetooth

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Bonds one device through the scanner (DeviceBonder); the scanner hands it the device's bond
 * state changes.
 */
interface Bonder {
    @Throws(IOException::class)
    fun bond(timeout: Long, unit: TimeUnit?): Boolean

    fun onBondStateChanged(bondState: Int)
}
