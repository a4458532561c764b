package app.statemachine

import card.reader.DeviceColor

/**
 * The power state a V2 reader advertises (byte 3 of its scan record, see app.bluetooth.scanRecord).
 */
enum class PowerState(val code: Int) {
    PowerOff(0),
    PowerOn(1),
}

/**
 * The power state machine of an advertising reader as read from its scan record.
 */
interface StateMachine {
    fun getState(): PowerState

    companion object {
        /** Null for a record too short to hold a known power state. */
        fun forRecord(record: ByteArray?): StateMachine? {
            val code = record?.takeIf { it.size >= 4 }?.let { it[3].toInt() and 0xff } ?: return null
            val state = PowerState.values().firstOrNull { it.code == code } ?: return null
            return object : StateMachine {
                override fun getState(): PowerState = state
            }
        }
    }
}

/**
 * The reader models a V2 reader can advertise (byte 0 of its scan record), with their colour.
 */
object ModelCatalog {
    class Model(val id: Int, val color: DeviceColor)

    private val models = listOf(Model(1, DeviceColor.White), Model(2, DeviceColor.Black), Model(3, DeviceColor.Ocean))

    fun find(modelId: Int): Model? = models.firstOrNull { it.id == modelId }
}
