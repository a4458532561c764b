/*
 * Writes values to one GATT characteristic in chunkSize pieces through a DataWriter, like
 * ChunkedGattWriter but without a CharacteristicStreamBase parent, and exposes the
 * characteristic's UUID.
 */
package ble.gatt

import android.bluetooth.BluetoothGattCharacteristic
import app.bluetooth.CharacteristicSource
import app.bluetooth.CharacteristicStream
import ble.gatt.CharacteristicWriter
import app.bluetooth.DataWriter
import app.bluetooth.ChannelFactory as WriterFactory
import app.core.ByteArrayView
import java.util.UUID

internal class GattCharacteristicWriter(
    private val connection: GattConnection,
    private val characteristic: BluetoothGattCharacteristic,
    writerFactory: WriterFactory,
    private val chunkSize: Int
) : CharacteristicSource, CharacteristicWriter {

    override val uuid: UUID = characteristic.uuid

    private val writer: DataWriter = writerFactory.createWriter { dataWriter, chunk, start, end -> writeChunk(dataWriter, chunk, start, end) }

    private fun writeChunk(dataWriter: DataWriter, chunk: ByteArrayView, start: Int, end: Int): Boolean {
        // The last chunk of a value is written with a response, the others without
        val writeType = if (end == chunk.length) 2 else 1
        connection.writeCharacteristic(characteristic, chunk.copyOfRange(start, end), writeType)
        return false
    }

    override fun openStream(): CharacteristicStream {
        // The sink gets the shared writer, chunkSize and the connection's releaseUsage; the
        // connection is closed right after the sink is made.
        val sink = OneShotSink(writer, chunkSize, connection::releaseUsage)
        connection.close()
        return sink
    }

    /**
     * Errors, completion and close go to the writer alone, since there is no parent stream to
     * notify.
     */
    override fun onError(e: Throwable) {
        writer.fail(e)
    }

    override fun close() {
        writer.close()
    }

    override fun onComplete() {
        writer.complete()
    }

    /**
     * Data reaches the characteristic only through the stream from openStream, not through this
     * method.
     */
    override fun write(bs: ByteArray?) {
        throw AssertionError("Should never be called")
    }
}
