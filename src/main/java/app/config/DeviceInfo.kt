/*
 * Exposes a device id, with a factory that returns a DeviceInfoImpl.
 */
package app.config

import android.content.Context

interface DeviceInfo {
    val deviceId: String

    companion object Factory {
        fun create(context: Context): DeviceInfo = DeviceInfoImpl(context)
    }
}
