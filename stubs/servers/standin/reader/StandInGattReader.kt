// Stand-in for a Datecs V2 card reader at the other end of its BLE GATT link, under Robolectric's
// Bluetooth shadows (ShadowBluetoothDevice, ShadowBluetoothGatt). The reader offers one service with
// a TX characteristic (write, read) that takes request frames and an RX characteristic (notify,
// read, with its client configuration descriptor) that notifies the answers in 20-byte pieces once
// notifications are switched on. The frames themselves are answered by a StandInReader: every piece
// written to TX goes to it, and what it answers comes back as RX notifications. It also has the V2
// reader's power characteristics: PW (notify, read) notifies '1' when the reader is switched on
// (powerOn) and CN (read, write) holds the wake-up value and takes the wake-up bytes. With
// containers, TX takes the V2 reader's plain containers (0x11, flags, two zero bytes, frame length,
// frame, XOR check byte): their frames go to the frame reader, and its answers come back wrapped the same way.
package standin.reader

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import app.bluetooth.SppCharacteristic
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import java.util.Collections
import java.util.UUID

@Suppress("DEPRECATION")
class StandInGattReader(
    val reader: StandInReader,
    address: String = "00:11:22:33:44:55",
    name: String = "zalsaVel V2",
    /** The status the reader's service discovery ends with. */
    private val discoveryStatus: Int = BluetoothGatt.GATT_SUCCESS,
    /** A GATT status to answer every TX write with instead of success. */
    private val writeStatus: Int = BluetoothGatt.GATT_SUCCESS,
    /** TX and RX carry V2 containers instead of bare frames. */
    private val containers: Boolean = false,
    /** The reader's pairing side: with containers, it answers the pairing and key messages and holds the link key. */
    val pairing: StandInPairing = StandInPairing(),
    /** The reader is switched on: it notifies PW '1' as soon as the phone listens to PW. */
    private val switchedOn: Boolean = false
) : AutoCloseable {

    // The adapter's own device for the address, so a scanner that opens the address reaches this reader.
    val device: BluetoothDevice = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val tx = BluetoothGattCharacteristic(
        TX,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_READ,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )
    private val rx = BluetoothGattCharacteristic(
        RX,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ,
        BluetoothGattCharacteristic.PERMISSION_READ
    )
    private val rxConfig = BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)
    private val pw = BluetoothGattCharacteristic(
        PW,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ,
        BluetoothGattCharacteristic.PERMISSION_READ
    )
    private val pwConfig = BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)
    private val cn = BluetoothGattCharacteristic(
        CN,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_READ,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )

    /** The wake-up bytes written to CN, in order. */
    val wakeUps: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf<ByteArray>())

    /** TX bytes not yet making a whole container. */
    private val txBuffer = java.io.ByteArrayOutputStream()

    /** The size of every piece written to TX, in order. */
    val writes: MutableList<Int> = Collections.synchronizedList(mutableListOf<Int>())

    @Volatile
    private var gatt: BluetoothGatt? = null

    private val link by lazy { reader.sppDevice(name).services[0].characteristics[0] as SppCharacteristic }

    init {
        rx.addDescriptor(rxConfig)
        pw.addDescriptor(pwConfig)
        pw.value = byteArrayOf('0'.code.toByte())
        cn.value = WAKE_VALUE
        service.addCharacteristic(tx)
        service.addCharacteristic(rx)
        service.addCharacteristic(pw)
        service.addCharacteristic(cn)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            this.gatt = gatt
            val shadow = shadowOf(gatt)
            shadow.addDiscoverableService(service)
            shadow.allowCharacteristicNotification(rx)
            shadow.allowCharacteristicNotification(pw)
            callback = shadow.gattCallback
            shadow.setGattCallback(Peripheral(shadow.gattCallback))
            shadow.notifyConnection(address)
        }
    }

    /** The GATT link as the reader sees it: TX writes go to the frame reader, its answers come back on RX. */
    private inner class Peripheral(private val sdk: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            sdk.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
            sdk.onServicesDiscovered(gatt, if (status == BluetoothGatt.GATT_SUCCESS) discoveryStatus else status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid == CCCD && descriptor.characteristic.uuid == RX) startAnswering(gatt)
            sdk.onDescriptorWrite(gatt, descriptor, status)
            if (switchedOn && descriptor.uuid == CCCD && descriptor.characteristic.uuid == PW) {
                // The reader that is on says so once the phone listens to PW.
                Thread({ Thread.sleep(100); powerOn() }, "standin-gatt-on").apply { isDaemon = true }.start()
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            sdk.onCharacteristicRead(gatt, characteristic, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (characteristic.uuid == TX && writeStatus == BluetoothGatt.GATT_SUCCESS) {
                val piece = characteristic.value.copyOf()
                writes.add(piece.size)
                if (containers) {
                    txBuffer.write(piece)
                    while (true) {
                        val container = takeWhole(txBuffer) ?: break
                        val frame = open(container)
                        val command = ((frame[1].toInt() and 0xFF) shl 8) or (frame[2].toInt() and 0xFF)
                        if (pairing.handles(command)) {
                            // The answer goes out wrapped with the key in force before this message.
                            val key = pairing.linkKey
                            notify(gatt, wrap(pairing.answer(frame), key))
                            continue
                        }
                        link.socket.write(app.core.ByteArrayView.Companion.INSTANCE.createView(frame, 0, frame.size))
                    }
                } else {
                    link.socket.write(app.core.ByteArrayView.Companion.INSTANCE.createView(piece, 0, piece.size))
                }
            }
            sdk.onCharacteristicWrite(gatt, characteristic, if (characteristic.uuid == TX) writeStatus else status)
            if (characteristic.uuid == CN) {
                // The reader wakes a moment after it took the wake-up bytes.
                wakeUps.add(characteristic.value.copyOf())
                Thread({ Thread.sleep(200); powerOn() }, "standin-gatt-wake").apply { isDaemon = true }.start()
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
            sdk.onCharacteristicChanged(gatt, characteristic)

        @Volatile
        private var answering = false

        /** Once RX notifications are on, every answer of the frame reader is notified in 20-byte pieces. */
        private fun startAnswering(gatt: BluetoothGatt) {
            if (answering) return
            answering = true
            Thread({
                while (true) {
                    val chunk = try { link.inputStream.read() } catch (e: Exception) { null } ?: break
                    val bytes = chunk.copyOfRange(0, chunk.length)
                    if (containers) {
                        answers.write(bytes)
                        while (true) notify(gatt, wrap(takeWhole(answers) ?: break))
                    } else {
                        notify(gatt, bytes)
                    }
                }
            }, "standin-gatt-reader").apply { isDaemon = true }.start()
        }
    }

    /** RX notifications of the bytes in 20-byte pieces, while notifications are on. */
    private fun notify(gatt: BluetoothGatt, bytes: ByteArray) {
        for (from in bytes.indices step 20) {
            if (!rxConfig.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) continue
            synchronized(rx) {
                rx.value = bytes.copyOfRange(from, minOf(from + 20, bytes.size))
                callback?.onCharacteristicChanged(gatt, rx)
            }
        }
    }

    /** Answers from the frame reader not yet making a whole frame. */
    private val answers = java.io.ByteArrayOutputStream()

    /** Takes the first whole frame or container (length in bytes 4-5, then the check byte) out of the buffer. */
    private fun takeWhole(buffer: java.io.ByteArrayOutputStream): ByteArray? {
        val bytes = buffer.toByteArray()
        if (bytes.size < 6) return null
        val size = (((bytes[4].toInt() and 0xFF) shl 8) or (bytes[5].toInt() and 0xFF)) + 7
        if (bytes.size < size) return null
        buffer.reset()
        buffer.write(bytes, size, bytes.size - size)
        return bytes.copyOf(size)
    }

    /** Sends the SDK the reader's answer to the code it shows: the person at the reader accepts or refuses it. */
    fun pressConfirm(accept: Boolean = true) {
        val gatt = gatt ?: return
        notify(gatt, wrap(pairing.codeAnswer(accept)))
    }

    /** A container's frame: an encrypted container (flag 0x80) is opened with the link key. */
    private fun open(container: ByteArray): ByteArray {
        if (container[1].toInt() and 0x80 == 0) return container.copyOfRange(6, container.size - 1)
        val key = pairing.linkKey ?: error("Encrypted container on a link without a key")
        val opened = emv.SignableResponse(container, 0, container.size).sign(app.storage2.KeyCipherEngine(javax.crypto.spec.SecretKeySpec(key, "AES")))
        return opened.frame.data
    }

    /** A frame in a container: encrypted with the link key (the one in force now unless given), plain before there is one. */
    private fun wrap(frame: ByteArray, linkKey: ByteArray? = pairing.linkKey): ByteArray {
        val key = linkKey ?: return container(frame)
        val out = java.io.ByteArrayOutputStream()
        emv.Message2.FACTORY.buildDigested(app.storage2.KeyCipherEngine(javax.crypto.spec.SecretKeySpec(key, "AES")), sequence++, 0, frame, 0, frame.size)
            .writeTo(object : app.bluetooth.ByteSink {
                override fun write(data: app.core.ByteArrayView) = out.write(data.copyOfRange(0, data.length))
            })
        return out.toByteArray()
    }

    private var sequence = 0

    /** The reader is switched on (or woken up through CN): PW notifies '1'. */
    fun powerOn() {
        val gatt = gatt ?: return
        if (!pwConfig.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return
        synchronized(pw) {
            pw.value = byteArrayOf('1'.code.toByte())
            callback?.onCharacteristicChanged(gatt, pw)
        }
    }

    /** The reader goes to sleep: PW notifies '0'. */
    fun sleep() {
        val gatt = gatt ?: return
        synchronized(pw) {
            pw.value = byteArrayOf('0'.code.toByte())
            callback?.onCharacteristicChanged(gatt, pw)
        }
    }

    @Volatile
    private var callback: BluetoothGattCallback? = null

    /** The reader drops the link, as a reader that is switched off does. */
    fun powerOff() {
        gatt?.let { shadowOf(it).notifyDisconnection(device.address) }
    }

    val shadowGatt: ShadowBluetoothGatt? get() = gatt?.let { shadowOf(it) }

    override fun close() {
        reader.close()
    }

    companion object {
        /** The value CN holds: what the reader takes back as its wake-up bytes. */
        val WAKE_VALUE = byteArrayOf(0x57, 0x41, 0x4B, 0x45)

        /** A frame in a plain container: 0x11, flags 0, two zero bytes, the frame length, the frame, the XOR check byte. */
        fun container(frame: ByteArray): ByteArray {
            val out = ByteArray(frame.size + 7)
            out[0] = 0x11
            out[4] = (frame.size shr 8).toByte()
            out[5] = frame.size.toByte()
            frame.copyInto(out, 6)
            var check = 0
            for (i in 0 until out.size - 1) check = check xor out[i].toInt()
            out[out.size - 1] = check.toByte()
            return out
        }

        val SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val TX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val RX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        val PW: UUID = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e")
        val CN: UUID = UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca9e")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
