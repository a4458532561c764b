package ble.gatt

import android.bluetooth.BluetoothGattCharacteristic
import app.bluetooth.ByteSource
import app.bluetooth.Channel
import app.bluetooth.ChannelFactory
import java.util.UUID

/**
 * A characteristic whose values are read as a stream: with notifying, notifications are switched on
 * once and each one arrives through write(); otherwise each read asks the connection for the value.
 */
internal open class CharacteristicStreamBase(
    private val connection: GattConnection,
    private val characteristic: BluetoothGattCharacteristic,
    writerFactory: ChannelFactory,
    private val notifying: Boolean
) : CharacteristicWriter, Channel {

    override val uuid: UUID = characteristic.uuid

    private val channel = writerFactory.create {
        if (!notifying) connection.readCharacteristic(characteristic)
    }

    init {
        if (notifying) connection.setCharacteristicNotification(characteristic, true)
    }

    override fun openReader(): ByteSource = channel.openReader()

    override fun write(bs: ByteArray) {
        channel.write(bs)
    }

    override fun onError(e: Throwable) {
        channel.onError(e)
    }

    /**
     * Only the writable subclass takes write acknowledgements.
     */
    override fun onComplete() {
        throw AssertionError("Should never be called")
    }

    override fun close() {
        channel.close()
    }
}
