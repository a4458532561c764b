package app.identity

import android.content.Context
import app.config.DeviceInfo

/**
 * Gives the identifier of this device that a payment carries as its client metadata id
 * (PaymentSession hands it to every scheduled payment's reference).
 */
class DeviceInfoProvider private constructor() {

    /** The device that [context] runs on. */
    fun forContext(context: Context): Device = Device(DeviceInfo.create(context.applicationContext))

    class Device internal constructor(private val info: DeviceInfo) {
        /** The app's Android id on this device. */
        fun identifier(): String = info.deviceId
    }

    companion object {
        private val instance = DeviceInfoProvider()

        @JvmStatic
        fun getInstance(): DeviceInfoProvider = instance
    }
}
