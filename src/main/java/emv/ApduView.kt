/*
 * Decodes a framed message from a slice of a byte array. Bytes 2–3 and 4–5 of the slice are
 * big-endian lengths, and validity is checked lazily from a 0x11 lead byte and a checksum byte
 * that follows the body.
 */
package emv

import tlv.checksum

open class ApduView(
    val data: ByteArray,
    val offset: Int,
    length: Int
) : Response {
    val length2 = length
    override fun getLength(): Int = headerLength

    /**
     * Slices shorter than 6 bytes give -1 here and 0 for tlvLength. For example, bytes 0x01 0x2C
     * at offsets 2–3 give 300.
     */
    private val headerLength = if (length2 >= 6)
        ((data[offset + 2].toInt() and 0xFF) shl 8) +
                (data[offset + 3].toInt() and 0xFF)
    else -1

    open val tlvLength = if (length2 >= 6)
        ((data[offset + 4].toInt() and 0xFF) shl 8) +
                (data[offset + 5].toInt() and 0xFF)
    else 0

    // Starts with 0x11 and ends with a checksum over header and body
    private val checkSum = lazy {
        // Checking the length first keeps the checksum byte at offset + 6 + tlvLength inside the
        // slice.
        length2 >= 6 && length2 >= tlvLength + 7 &&
        data[offset].toInt() == 0x11 &&
        data.checksum(offset, tlvLength + 6) ==
                data[offset + 6 + tlvLength]
    }

    override fun isValid(): Boolean = checkSum.value
}
