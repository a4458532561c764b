package emv

import app.bluetooth.ByteSink
import app.core.ByteArrayView
import app.storage2.CipherEngine
import bytes.ByteList
import codec.KeySet
import tlv.checksum

/**
 * A frame over a range of bytes: class byte, command number (2 bytes), status, payload length
 * (2 bytes), the payload, then the check byte.
 */
class RawContainer(private val bytes: ByteArray, private val offset: Int, private val length: Int) : Frame {

    override fun isSigned(): Boolean =
        length >= 7 && dataLength + 7 <= length &&
            bytes.checksum(offset, dataLength + 6) == bytes[offset + dataLength + 6]

    override fun writeTo(sink: ByteSink) {
        sink.write(ByteArrayView.Companion.INSTANCE.createView(bytes, offset, offset + length))
    }

    override fun getByteList(): ByteList<Byte> = ByteList(bytes.copyOfRange(offset + 6, offset + 6 + dataLength).toList())

    override fun getCode(): Int = ((bytes[offset + 1].toInt() and 0xFF) shl 8) or (bytes[offset + 2].toInt() and 0xFF)

    /** A copy of the whole frame. */
    override fun getData(): ByteArray = bytes.copyOfRange(offset, offset + length)

    override fun getDataLength(): Int =
        if (length >= 6) ((bytes[offset + 4].toInt() and 0xFF) shl 8) or (bytes[offset + 5].toInt() and 0xFF) else 0

    /** A frame the reader sends of its own (an event), not a reply: class byte 0, which no request carries. */
    override fun isEmpty(): Boolean = classByte.toInt() == 0

    override fun get(index: Int): Byte = bytes[offset + 6 + index]

    /** The reply status in header byte 3; 0 when the reader reports success. */
    override fun getTotalLength(): Int = bytes[offset + 3].toInt() and 0xFF

    override fun getClassByte(): Short = (bytes[offset].toInt() and 0xFF).toShort()

    override fun protect(cipherEngine: CipherEngine?, sequenceNumber: Int): Message2 =
        if (cipherEngine == null) Message2.FACTORY.buildPlain(bytes, offset, length)
        else Message2.FACTORY.buildDigested(cipherEngine, sequenceNumber, 0, data, 0, length)

    override fun getKeys(): KeySet = KeySet(bytes, offset + 6, offset + 6 + dataLength)

    override fun toString(): String = "Frame(${code}, status=${totalLength}, ${dataLength} bytes)"
}
