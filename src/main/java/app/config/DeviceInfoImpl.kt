package app.config

import android.content.Context
import android.provider.Settings

/**
 * The device id is the Android id of this app on this device.
 */
internal class DeviceInfoImpl(context: Context) : DeviceInfo {
    override val deviceId: String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
