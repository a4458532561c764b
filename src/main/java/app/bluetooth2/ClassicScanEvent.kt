/*
 * Holds either a scan event or the exception a scan raised.
 */
package app.bluetooth2

import app.bluetooth.ScanEvent

data class ClassicScanEvent(val event: ScanEvent? = null, val exception: Exception? = null)
