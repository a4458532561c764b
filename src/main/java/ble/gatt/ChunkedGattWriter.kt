/*
 * Streams values to one GATT characteristic by splitting them into chunks, 20 bytes by default,
 * and writing each chunk through the connection. The DataWriter made by writerFactory drives
 * writeChunk. Completion, errors and close are passed to that writer, and errors and close also
 * reach the CharacteristicStreamBase parent.
 */
package ble.gatt

import android.bluetooth.BluetoothGattCharacteristic
import app.bluetooth.CharacteristicSource
import app.bluetooth.CharacteristicStream
import app.bluetooth.DataWriter
import app.bluetooth.ChannelFactory as WriterFactory
import app.core.ByteArrayView

internal class ChunkedGattWriter(
    private val connection: GattConnection,
    private val characteristic: BluetoothGattCharacteristic,
    writerFactory: WriterFactory,
    notifying: Boolean,
    private val chunkSize: Int = 20
) : CharacteristicStreamBase(connection, characteristic, writerFactory, notifying),
    CharacteristicSource
{
    private val writer: DataWriter = writerFactory.createWriter { dataWriter, chunk, start, end -> writeChunk(dataWriter, chunk, start, end) }

    private fun writeChunk(dataWriter: DataWriter, chunk: ByteArrayView, start: Int, end: Int): Boolean {
        // The last chunk of a value is written with a response, the others without
        val writeType = if (end == chunk.length) 2 else 1
        connection.writeCharacteristic(characteristic, chunk.copyOfRange(start, end), writeType)
        return false
    }

    override fun onError(e: Throwable) {
        writer.fail(e)
        super.onError(e)
    }

    override fun close() {
        writer.close()
        super.close()
    }

    override fun openStream(): CharacteristicStream {
        // The sink gets the shared writer, chunkSize and the connection's releaseUsage; the
        // connection is closed right after the sink is made.
        val sink = OneShotSink(writer, chunkSize, connection::releaseUsage)
        connection.close()
        return sink
    }

    override fun onComplete() {
        writer.complete()
    }
}
