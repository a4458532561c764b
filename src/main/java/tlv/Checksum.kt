package tlv

/**
 * The check byte of the reader's frames and containers: the XOR of length bytes from offset.
 */
fun ByteArray.checksum(offset: Int = 0, length: Int = size - offset): Byte {
    var result = 0
    for (i in offset until offset + length) {
        result = result xor this[i].toInt()
    }
    return result.toByte()
}
