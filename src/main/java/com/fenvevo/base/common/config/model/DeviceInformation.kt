package com.fenvevo.base.common.config.model

import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * The device's id and names as the system reports them.
 */
open class DeviceInformation(private val context: Context) {

    open val deviceId: String
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    /**
     * The name the user gave the device, empty when there is none.
     */
    open fun getUserDefinedDeviceName(): String =
        Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME).orEmpty()

    open fun getDeviceName(): String = Build.MODEL.orEmpty()
}
