/*
 * Shared GATT helpers: the descriptor UUID used when switching notifications, readable
 * connection-state names for logs, and two loggers under the bluetooth tag.
 */
package ble.gatt

import android.bluetooth.BluetoothProfile
import app.bluetooth.bluetooth
import app.platform.Logger
import app.platform.Logger2
import java.util.UUID

object GattUtils {

    /**
     * Standard Bluetooth client characteristic configuration descriptor UUID.
     */
    val clientConfigUuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    fun stateToString(state: Int) =
        when (state) {
            BluetoothProfile.STATE_CONNECTED -> "STATE_CONNECTED "
            BluetoothProfile.STATE_CONNECTING -> "STATE_CONNECTING "
            BluetoothProfile.STATE_DISCONNECTED -> "STATE_DISCONNECTED "
            BluetoothProfile.STATE_DISCONNECTING -> "STATE_DISCONNECTING "
            else -> "STATE_UNKNOWN"
        }

    fun getGattLogger(): Logger2 = gattLogger.value

    fun getWrapperLogger(): Logger2 = wrapperLogger.value

    /**
     * Built on the first getGattLogger() call and reused afterwards.
     */
    private val gattLogger: Lazy<Logger2> = lazy {
        Logger.LogTags.bluetooth.withTag("Gatt")
    }

    private val wrapperLogger: Lazy<Logger2> = lazy {
        Logger.LogTags.bluetooth.withTag("GattWrapper")
    }
}
