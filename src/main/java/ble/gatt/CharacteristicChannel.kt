/*
 * Adapts one GATT characteristic to a byte channel made by the supplied factory. The factory
 * channel pulls data by calling fetchData, which asks the connection to read the characteristic.
 * Writes, errors, close and reader requests go straight to that channel, and onComplete is
 * rejected here because only the writable subclass supports completion.
 */
package ble.gatt

import android.bluetooth.BluetoothGattCharacteristic
import app.bluetooth.Channel
import app.bluetooth.ChannelFactory
import app.bluetooth.ByteSource
import app.bluetooth.PacketBuffer as DataBuffer
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

open class CharacteristicChannel(
  private val gatt: GattConnection,
  private val characteristic: BluetoothGattCharacteristic,
  factory: ChannelFactory
): Channel, CharacteristicWriter {

  /**
   * The factory gets fetchData as its pull callback, so each request for more data turns into one
   * characteristic read on the connection.
   */
  private val channel = factory.create(this::fetchData)
  final override val uuid: UUID = characteristic.uuid
  private val counter = AtomicInteger()

  // Asks the connection to read the characteristic whenever the buffer wants more data.
  private fun fetchData(buffer: DataBuffer) {
    gatt.readCharacteristic(characteristic)
  }

  override fun onError(e: Throwable) {
    channel.onError(e)
  }

  override fun onComplete() {
    throw AssertionError("Should never be called")
  }

  final override fun write(bs: ByteArray) {
    channel.write(bs)
  }

  override fun close() {
    channel.close()
  }

  override fun openReader(): ByteSource = channel.openReader()
}
