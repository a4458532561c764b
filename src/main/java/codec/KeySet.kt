package codec

import tlv.TlvEntry

/**
 * Reads the BER-TLV entries of a frame's payload one by one; next() gives null after the last.
 */
class KeySet(private val data: ByteArray, private var position: Int, private val end: Int) {

    fun next(): TlvEntry? {
        if (position >= end) return null
        val first = data[position++].toInt() and 0xFF
        var emvTag = first.toLong()
        var tag = (first and 0x1F).toLong()
        if (first and 0x1F == 0x1F) {
            // Multi-byte tag: each further byte adds 7 bits while its top bit is set.
            tag = 0
            do {
                if (position >= end) return null
                val b = data[position++].toInt() and 0xFF
                emvTag = (emvTag shl 8) or b.toLong()
                tag = (tag shl 7) or (b and 0x7F).toLong()
            } while (b and 0x80 != 0)
        }
        if (position >= end) return null
        var size = data[position++].toInt() and 0xFF
        if (size and 0x80 != 0) {
            val count = size and 0x7F
            size = 0
            repeat(count) {
                if (position >= end) return null
                size = (size shl 8) or (data[position++].toInt() and 0xFF)
            }
        }
        if (position + size > end) return null
        val entry = TlvEntry(data, position, size, tag, emvTag)
        position += size
        return entry
    }
}
