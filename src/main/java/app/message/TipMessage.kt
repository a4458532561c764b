/*
 * Builds a Tip message's byte payload once, at construction. The amount and any values are
 * hex-encoded through ByteUtils and spliced into one of two fixed hex templates. The finished
 * string is then converted to bytes and stored in message.
 */
package app.message

import app.bytes.ByteUtils
import app.callback.MessageCallback
import app.protocol.MessageType

class TipMessage (
        amount: Int,
        private val values: IntArray?,
        callback: MessageCallback
): MessageBase(MessageType.Tip, callback) {

    val message: ByteArray

    init {
        // A null values array selects the shorter template. Otherwise exactly TOTAL_AMOUNT_FIELDS
        // entries are required, so a 2- or 4-element array throws.
        if (values != null && values.size != TOTAL_AMOUNT_FIELDS) {
            throw IllegalStateException("Only supporting fixed size of $TOTAL_AMOUNT_FIELDS. Code edition necessary for more flexibility.")
        }

        val mockHexString = ByteUtils.bytesToHex(ByteUtils.intToBytes(amount, 4, 4, true))

        message =
                ByteUtils.stringToBytes(
                        if(values == null)
                            "001E00011D001AC004$mockHexString" +
                            "E112C50400000064" +
                            "C504000000C8" +
                            "C5040000012C"
                        else
                            "002D00011D0029C004$mockHexString" +
                            "E021EA09C3010AC404${encodeValue(index = 0)}" +
                            "EA09C3010FC404${encodeValue(index = 1)}" +
                            "EA09C30114C404${encodeValue(index = 2)}")
    }

    /**
     * This is only reached when values is non-null and holds 3 entries, so indices 0 to 2 never go
     * out of bounds.
     */
    private fun encodeValue(index: Int) = ByteUtils.bytesToHex(ByteUtils.intToBytes(
            values?.get(index) ?: 0,
            4,
            4,
            true))

    companion object {
        const val TOTAL_AMOUNT_FIELDS = 3
    }
}
