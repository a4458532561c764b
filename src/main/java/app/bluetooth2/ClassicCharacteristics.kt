package app.bluetooth2

import app.bluetooth.BluetoothLogProvider
import app.platform.Logger2

/**
 * The tagged logger is built on first use and then shared by every later call.
 */
private val lazyInstance = lazy { BluetoothLogProvider.getLogger(Logger2.LogTags).withTag("ClassicCharacteristic") }

fun Logger2.LogTags.getClassicCharacteristic(): Logger2 = lazyInstance.value
