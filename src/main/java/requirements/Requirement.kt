package requirements

/**
 * What must hold before a flow may start. The declaration order is the order in which the
 * requirements are asked for (RequirementsStore keeps its list sorted by it).
 */
enum class Requirement {
    Authentication,
    FineLocationPermission,
    LocationEnabled,
    BluetoothEnabled
}
