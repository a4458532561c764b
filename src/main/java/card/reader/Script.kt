/*
 * Writes an ordered list of records plus an optional context string to a data stream and reads
 * them back. readFrom and write must keep the same layout: a 16-bit record count, each record's
 * own encoding, then a length byte and the context bytes.
 */
package card.reader

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

internal class Script(private val blocks: List<Record>, private val context: String?) : Snapshot {

    companion object Factory {
        @Throws(IOException::class)
        fun readFrom(input: DataInputStream): Script {
            val blocks = ArrayList<Record>()
            var count = input.readUnsignedShort()
            while (--count >= 0) {
                // Each record decodes itself through Record.COMPANION.read, which must consume
                // exactly what Record.write produced.
                blocks.add(Record.COMPANION.read(input))
            }

            val length = input.readUnsignedByte()
            val context = when {
                // A length byte of 255 marks a null context, so stored contexts are limited to 254
                // bytes; a length of 0 reads back as an empty string.
                length != 255 -> {
                    val bytes = ByteArray(length)
                    input.readFully(bytes)
                    String(bytes)
                }

                else -> null
            }
            return Script(blocks, context)
        }
    }

    override fun getContext(): String? = context

    override fun getEntries(): List<Record> = blocks

    @Throws(IOException::class)
    override fun write(output: DataOutputStream) {
        output.writeShort(blocks.size)
        for (block in blocks) {
            block.write(output)
        }
        if (context == null) {
            output.writeByte(255)
        } else {
            // Kotlin encodes and decodes as UTF-8 on both sides, so the 254 limit counts encoded
            // bytes, not characters.
            val bytes = context.toByteArray()
            if (bytes.size > 254) {
                throw IOException("Context is ${bytes.size} bytes; at most 254 can be stored")
            }
            output.writeByte(bytes.size)
            output.write(bytes)
        }
    }
}
