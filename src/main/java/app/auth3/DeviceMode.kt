package app.auth3

/**
 * How the device is used by the merchant.
 */
enum class DeviceMode {
    DEFAULT, KIOSK
}
