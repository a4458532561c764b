/*
 * Immutable scan filter built through its Builder, which pairs a scan type with an optional
 * service UUID and an optional exact name. matches() applies only the criteria that are set and
 * does not look at the type. equals and hashCode cover all three fields, so equal filters compare
 * and hash alike.
 */
package app.bluetooth

import java.util.UUID

class ScanFilter2 private constructor(
    val type: ScanType,
    val serviceUuid: UUID?,
    val name: String?
) {
    /**
     * Criteria left null are skipped. A filter with only the name "X" accepts any device named
     * exactly "X", whatever its UUIDs; a filter with neither criterion accepts every device.
     */
    fun matches(result: DiscoveredDevice): Boolean {
        if (serviceUuid != null && !result.serviceUuids.contains(serviceUuid)) {
            return false
        }
        val filterName = name
        if (filterName != null && !filterName.equals(result.name)) {
            return false
        }
        return true
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is ScanFilter2) {
            return false
        }
        // The type is compared by reference, not by equals.
        if (type !== other.type) {
            return false
        }
        return if (serviceUuid != other.serviceUuid) {
            false
        } else if (name != other.name) {
            false
        } else {
            true
        }
    }

    override fun hashCode(): Int {
        var result: Int
        result = type.hashCode()
        // A null field adds 0, so null UUIDs or names still hash consistently with equals.
        result = 31 * result + if (serviceUuid != null) serviceUuid.hashCode() else 0
        result = 31 * result + if (name != null) name.hashCode() else 0
        return result
    }

    class Builder(private val type: ScanType) {
        private var serviceUuid: UUID? = null
        private var name: String? = null
        fun setServiceUuid(serviceUuid: UUID?): Builder {
            this.serviceUuid = serviceUuid
            return this
        }

        fun setName(name: String?): Builder {
            this.name = name
            return this
        }

        fun build(): ScanFilter2 {
            return ScanFilter2(type, serviceUuid, name)
        }
    }
}
