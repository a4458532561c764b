/*
 * Turns a Bluetooth connection state code into a lowercase word for tracking; an unlisted code
 * such as 7 gives "unknown(7)".
 */
package codec

import android.bluetooth.BluetoothProfile

/** Names a Bluetooth connection state (BluetoothProfile.STATE_*) for tracking. */
object StatusFormatter {
    @JvmStatic
    fun format(state: Int): String = when (state) {
        BluetoothProfile.STATE_DISCONNECTED -> "disconnected"
        BluetoothProfile.STATE_CONNECTING -> "connecting"
        BluetoothProfile.STATE_CONNECTED -> "connected"
        BluetoothProfile.STATE_DISCONNECTING -> "disconnecting"
        else -> "unknown($state)"
    }
}
