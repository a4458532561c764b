package card.reader

/**
 * What must hold before a reader may be used: a signed-in user, the location permission, location
 * and Bluetooth switched on, and the Bluetooth permission.
 */
enum class Requirement {
    Authentication,
    FineLocationPermission,
    LocationEnabled,
    BluetoothEnabled,
    BluetoothPermission
}
