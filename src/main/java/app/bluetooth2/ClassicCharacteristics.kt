/*
 * Supplies one shared logger, built on first use from the bluetooth tag with the tag
 * ClassicCharacteristic.
 */
package app.bluetooth2

import app.bluetooth.bluetooth
import app.platform.Logger
import app.platform.Logger2

private val lazyInstance = lazy { Logger.LogTags.bluetooth.withTag("ClassicCharacteristic") }

fun Logger2.LogTags.getClassicCharacteristic(): Logger2 = lazyInstance.value
