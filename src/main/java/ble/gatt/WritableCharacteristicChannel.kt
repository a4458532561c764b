/*
 * Adds an outgoing path to the characteristic channel. The factory writer calls writeValue for
 * each slice of a chunk, and that slice is sent to the characteristic. Sessions wrap the same
 * writer with the configured chunk size. Completion, failure and close reach the writer before the
 * base channel, so pending writes learn of the outcome first.
 */
package ble.gatt

import android.bluetooth.BluetoothGattCharacteristic
import app.bluetooth.ChannelFactory
import app.bluetooth.DataWriter
import app.bluetooth.WritableChannel
import app.bluetooth.CharacteristicStream as WriteSession
import app.core.ByteArrayView

class WritableCharacteristicChannel(
  private val gatt: GattConnection,
  private val characteristic: BluetoothGattCharacteristic,
  factory: ChannelFactory,
  private val chunkSize: Int
): CharacteristicChannel(gatt, characteristic, factory), WritableChannel {

  private val writer = factory.createWriter(this::writeValue)

  // The final part of a chunk is written with a response, earlier parts without one.
  private fun writeValue(dataWriter: DataWriter, chunk: ByteArrayView, from: Int, to: Int): Boolean {
    // For example, a 40-byte chunk sent as 0..20 and then 20..40 uses no-response for the first
    // slice and the default type for the second, since its end equals the chunk length.
    val writeType = if (to == chunk.length) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
    gatt.writeCharacteristic(characteristic, chunk.copyOfRange(from, to), writeType)
    return false
  }

  override fun createSession(): WriteSession {
    val session = OneShotSink(writer, chunkSize, gatt::releaseUsage)
    gatt.close()
    return session
  }

  override fun onComplete() {
    writer.complete()
  }

  override fun onError(e: Throwable) {
    writer.fail(e)
    // The failure goes to both the writer and the inherited read channel, so readers and writers
    // both see it.
    super.onError(e)
  }

  override fun close() {
    writer.close()
    super.close()
  }
}
