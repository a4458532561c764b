package card.reader

/**
 * A known card reader: its model, its name (the Bluetooth address or the terminal's name), its
 * colour, serial number, feature flags and software versions.
 */
class Device(
    val model: DatecsVersion,
    val version: String,
    val mode: DeviceColor,
    val serialNumber: String,
    val firmwareVersion: ReaderFlags,
    val connection: ReaderSoftwareInfo,
) {
    /** The reader's address or name, which tells readers apart. */
    val id: String get() = version

    override fun toString(): String = "Device($model, $version, $serialNumber)"
}
