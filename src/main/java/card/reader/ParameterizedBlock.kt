/*
 * Represents a command template made of literal byte runs and named fixed-width parameter slots.
 * It can be built from a JSON HEX pattern, from a plain hex string, or from a binary stream.
 * totalLength fixes the output size once, at construction. getBuilder hands out a ParamBuilder
 * that collects parameter values by name; its toBytes walks the commands in order, copying literal
 * bytes and encoding each parameter into its slot. write and readFrom share one binary layout: the
 * encrypted flag, a one-byte command count, and then each command tagged 1 for bytes or 2 for a
 * parameter.
 */
package card.reader

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import org.json.JSONObject

internal class ParameterizedBlock private constructor(private val commands: List<Command>,
                                                      val encrypted: Boolean) : Record {

    companion object Factory {
        @Throws(IOException::class)
        fun readFrom(input: DataInputStream): ParameterizedBlock {
            val encrypted = input.readBoolean()
            var count = input.readUnsignedByte()
            val commands = ArrayList<Command>()
            // Pre-decrementing runs the loop exactly count times. A count of 0 gives a block with
            // no commands and a totalLength of 0.
            while (--count >= 0) {
                val tag = input.readUnsignedByte()
                val command = when (tag) {
                    1 -> {
                        // Read as an unsigned 16-bit value to match writeShort in write. readFully
                        // fails if the stream ends before length bytes arrive.
                        val length = input.readUnsignedShort()
                        val bytes = ByteArray(length)
                        input.readFully(bytes)
                        BytesCommand(bytes)
                    }

                    2 -> {
                        val name = input.readUTF()
                        val length = input.readInt()
                        ParamCommand(name, length)
                    }

                    else -> throw IOException("Unsupported command tag $tag")
                }
                commands.add(command)
            }

            return ParameterizedBlock(commands, encrypted)
        }

        @Throws(IOException::class)
        fun fromJson(json: JSONObject): Record {
            // HEX must be present and non-null, while PARAMETERS is optional.
            if (!json.has("HEX") || json.isNull("HEX")) {
                throw IOException("Mandatory field HEX does not exist in the command block")
            }

            val commands = ArrayList<Command>()

            val hex = json.getString("HEX")
            val params = json.optJSONObject("PARAMETERS")

            val encrypted = json.optBoolean("HAS_CHECKSUM", false)

            // State 0 scans literal hex and state 1 scans a parameter name after '['; offset marks
            // where the pending text starts. For example, '0A[AMT]FF' yields bytes 0A, then
            // parameter AMT, then bytes FF.
            var offset = 0
            var state = 0

            for (i in hex.indices) {
                when (state) {
                    0 -> {
                        if (hex[i] == '[') {
                            // Literal text is decoded only when non-empty, so '[A][B]' gives two
                            // parameters with no empty byte command between them.
                            if (offset < i) {
                                commands.add(BytesCommand(HexCodec.decodeHex(hex, offset, i - offset)))
                            }
                            offset = i + 1
                            state = 1
                        }
                    }

                    1 -> {
                        if (hex[i] == ']') {
                            // An empty name, as in '[]', is rejected.
                            if (offset >= i) {
                                throw IOException("Syntax error in parametrized command")
                            }
                            val name = hex.substring(offset, i)
                            val parameter = params?.optJSONObject(name)
                            // FIXED_LENGTH is halved into a byte count, so 6 gives a 3-byte slot
                            // and 5 gives 2. A name absent from PARAMETERS, or lacking
                            // FIXED_LENGTH, gets length 0.
                            val length = parameter?.optInt("FIXED_LENGTH") ?: 0
                            commands.add(ParamCommand(name, length / 2))
                            offset = i + 1
                            state = 0
                        }
                    }
                }
            }
            // Decodes any literal text left after the last closing bracket.
            if (0 == state && offset < hex.length) {
                commands.add(BytesCommand(HexCodec.decodeHex(hex, offset, hex.length - offset)))
            }

            return ParameterizedBlock(commands, encrypted)
        }

        @Throws(IOException::class)
        fun fromHex(hex: String, encrypted: Boolean): ParameterizedBlock {
            // The whole string becomes one literal command, and brackets get no placeholder
            // handling.
            val commands = listOf(BytesCommand(HexCodec.decodeHex(hex, 0, hex.length)))
            return ParameterizedBlock(commands, encrypted)
        }
    }

    interface Command

    class ParamCommand(val name: String, val length: Int) : Command

    class BytesCommand(val bytes: ByteArray) : Command

    /**
     * Computed once from the command list. toBytes allocates exactly this many bytes.
     */
    private val totalLength: Int = commands.map { command ->
        when (command) {
            is BytesCommand -> command.bytes.size
            is ParamCommand -> command.length
            else -> throw AssertionError("Unsupported command block ${command.javaClass.simpleName}")
        }
    }.sum()


    inner class ParamBuilder(private val encrypted: Boolean) : Record.RecordBuilder {

        // Insertion-ordered and keyed by parameter name. Setting the same name twice overwrites
        // the earlier value, and every ParamCommand with that name reads the same value.
        private val values = LinkedHashMap<String, Any>()

        override fun isValid(): Boolean = encrypted

        override fun setTag(name: String, value: Int) = apply { values[name] = value }

        override fun addField(name: String, value: ByteEncoder): ParamBuilder {
            return apply { values[name] = value }
        }

        override fun toBytes(): ByteArray {
            val bytes = ByteArray(totalLength)
            var offset = 0
            // Each command writes at the running offset and advances it by its own length, so the
            // slots line up with totalLength.
            for (command in commands) {
                val length = when (command) {
                    is BytesCommand -> {
                        command.bytes.copyInto(bytes, offset)
                        command.bytes.size
                    }

                    is ParamCommand -> {
                        writeParameter(command.name, bytes, offset, command.length)
                        command.length
                    }

                    else -> throw AssertionError("Unsupported command block ${command.javaClass.simpleName}")
                }
                offset += length
            }
            return bytes
        }

        private fun writeParameter(name: String, bytes: ByteArray, offset: Int, length: Int) {
            // A parameter with no assigned value makes the whole toBytes call fail.
            val value = values[name] ?: throw IOException("Value for $name parameter was not assigned")
            when (value) {
                is Byte -> writeByte(value, bytes, offset)
                is Int -> writeInt(value, bytes, offset, length)
                is Long -> writeLong(value, bytes, offset, length)
                is ByteEncoder -> value.encode(bytes, offset, length)
                else -> throw AssertionError("Unsupported type ${value.javaClass.simpleName} for parameter value")
            }
        }

        private fun writeByte(value: Byte, output: ByteArray, offset: Int) {
            // Writes only the slot's first byte; any further bytes of a longer slot stay zero from
            // allocation.
            output[offset] = value
        }

        // Writes big-endian and right-aligned in the slot, with the low byte in the slot's last
        // position. For value 0x012345, length 3 gives 01 23 45, length 2 drops the top byte to
        // give 23 45, and length 6 leaves the first three bytes zero.
        private fun writeInt(value: Int, output: ByteArray, offset: Int, length: Int) {
            var v = value
            var i = offset + length - 1
            for (j in 0..3) {
                if (i < offset) {
                    return // already truncated so no use to continue
                }
                output[i] = (v and 0xff).toByte()
                v = v shr 8
                --i
            }
        }

        // Same right-aligned big-endian layout as writeInt, covering up to eight bytes before
        // truncating.
        private fun writeLong(value: Long, output: ByteArray, offset: Int, length: Int) {
            var v = value
            var i = offset + length - 1
            for (j in 0..7) {
                if (i < offset) {
                    return // already truncated so no use to continue
                }
                output[i] = (v and 0xff).toByte()
                v = v shr 8
                --i
            }
        }
    }

    /**
     * Each call returns a fresh builder with no values, carrying this block's encrypted flag.
     */
    override fun getBuilder(): Record.RecordBuilder = ParamBuilder(encrypted)

    @Throws(IOException::class)
    override fun write(output: DataOutputStream) {
        // The field order here must match readFrom exactly; the byte length is written as 16 bits
        // for readUnsignedShort.
        output.writeBoolean(encrypted)
        output.writeByte(commands.size)
        for (command in commands) {
            if (command is BytesCommand) {
                output.writeByte(1)
                output.writeShort(command.bytes.size);
                output.write(command.bytes)
            } else if (command is ParamCommand) {
                output.writeByte(2);
                output.writeUTF(command.name)
                output.writeInt(command.length)
            } else {
                throw AssertionError("Unsupported command block ${command.javaClass.simpleName}")
            }
        }
    }
}
