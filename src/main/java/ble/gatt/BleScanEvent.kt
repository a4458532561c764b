/*
 * One buffered scan entry: a timestamped event, or an error.
 */
package ble.gatt

import app.bluetooth.ScanEvent

internal data class BleScanEvent(
    val timestamp: Long,
    val event: ScanEvent? = null,
    val exception: Exception? = null
)
