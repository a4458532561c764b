package app.network

import app.core.LocationFix
import app.core.UserAgentInfo
import app.platform.DeviceInfo
import org.json.JSONObject

/**
 * Writes the fields that every payment backend request carries: who sends it (the app and SDK),
 * the device, and where it is (when known).
 */
object JsonFields {
    @JvmStatic
    fun addUserAgent(json: JSONObject, userAgent: UserAgentInfo) {
        json.put("USER_AGENT", userAgent.userAgent)
        json.put("APP_VERSION", userAgent.appVersion)
        json.put("SDK_VERSION", userAgent.sdkVersion)
        json.put("APP_PACKAGE", userAgent.appPackage)
    }

    @JvmStatic
    fun addDeviceInfo(json: JSONObject, deviceInfo: DeviceInfo) {
        json.put("DEVICE_MANUFACTURER", deviceInfo.manufacturer)
        json.put("DEVICE_MODEL", deviceInfo.model)
        json.put("DEVICE_OS_VERSION", deviceInfo.apiLevelText)
        json.put("DEVICE_LOCALE", deviceInfo.locale)
    }

    @JvmStatic
    fun addLocation(json: JSONObject, location: LocationFix?) {
        if (location == null) return
        json.put("LOCATION", JSONObject().put("LATITUDE", location.latitude).put("LONGITUDE", location.longitude).put("ACCURACY", location.accuracy))
    }

    /** The byte arrays as a JSON array of hex strings (a reader's answers to the backend). */
    @JvmStatic
    fun putByteList(json: JSONObject, key: String, values: List<ByteArray>) {
        json.put(key, org.json.JSONArray(values.map { app.core.toHexString(it) }))
    }
}
