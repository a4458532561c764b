package tlv

import codec.KeySet
import java.nio.charset.Charset

/**
 * One TLV entry over its value bytes: tag is the tag number (0xC3 gives 3), emvTag the tag bytes
 * as written (0x9F12).
 */
class TlvEntry(
    private val data: ByteArray,
    private val offset: Int,
    val size: Int,
    val tag: Long,
    val emvTag: Long,
) : Iterable<Byte> {

    operator fun get(index: Int): Byte = data[offset + index]

    /** The entries nested in this one's value. */
    fun read(): KeySet = KeySet(data, offset, offset + size)

    fun toString(charset: Charset): String = String(data, offset, size, charset)

    override fun iterator(): Iterator<Byte> = (offset until offset + size).map { data[it] }.iterator()
}
