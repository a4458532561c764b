package filtering

import java.util.UUID

/**
 * The service a V2 reader advertises and offers over GATT; the power-on scan filters by it.
 */
fun defaultPowerOnSettings(): UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
