package app.bytes

import payment.CommonUtils

/** Hex and integer conversions for building reader messages. */
object ByteUtils {
    /** The bytes as one uppercase hex string. */
    fun bytesToHex(bytes: ByteArray): String = CommonUtils.toHex(bytes)

    /** "0A1B" gives {0x0A, 0x1B}. */
    fun stringToBytes(hex: String): ByteArray = CommonUtils.hexToBytes(hex)

    /**
     * An array of [size] bytes holding the low [count] bytes of [value], most significant first
     * and at the end of the array when [bigEndian], else least significant first at its start.
     */
    fun intToBytes(value: Int, size: Int, count: Int, bigEndian: Boolean): ByteArray {
        val bytes = ByteArray(size)
        for (i in 0 until count) {
            val b = (value shr (8 * i)).toByte()
            if (bigEndian) bytes[size - 1 - i] = b else bytes[i] = b
        }
        return bytes
    }
}
