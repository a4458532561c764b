/*
 * Value holder for a reader's software, firmware and Bluetooth versions, with field-by-field
 * equality and a matching hash.
 */
package card.reader

class ReaderSoftwareInfo(val softwareVersionCode: Long, val softwareVersionName: String?, val firmwareVersion: String?, val bluetoothVersion: String? = null) {

    override operator fun equals(other: Any?) : Boolean {
        return  when {
            this === other -> true

            other is ReaderSoftwareInfo -> softwareVersionCode == other.softwareVersionCode
                    && softwareVersionName == other.softwareVersionName
                    && firmwareVersion == other.firmwareVersion
                    && bluetoothVersion == other.bluetoothVersion

            else -> false
        }
    }

    /**
     * Folds the four fields with multiplier 31 in the same order equals compares them. A null name
     * or firmware contributes 0 through Kotlin's nullable hashCode, just as bluetoothVersion falls
     * back to 0, so equal objects hash equally.
     */
    override fun hashCode(): Int {
        return  31 * (
                31 * (
                31 * softwareVersionCode.hashCode()
                        + softwareVersionName.hashCode()
                )
                        + firmwareVersion.hashCode()
                ) +
                (bluetoothVersion?.hashCode() ?: 0)
    }


    override fun toString(): String{
        return "ReaderSoftwareInfo(softwareVersionCode=${softwareVersionCode}, softwareVersionName=${softwareVersionName}, firmwareVersion=${firmwareVersion}, bluetoothVersion=${bluetoothVersion})"
    }
}
