package emv

import java.security.MessageDigest

/**
 * An encrypted container after decryption: the 6-byte outer header, an inner header (type in 2
 * bytes, sequence number in 4, frame length in 2), the frame, padding, then the SHA-256 digest of
 * everything before it, and the check byte (Message2.buildDigested builds the other way round).
 */
class DecryptedContainer(data: ByteArray, offset: Int, length: Int) : ApduView(data, offset, length), AuthorizedResponse {

    private val frameLength = if (length2 >= 14)
        ((data[offset + 12].toInt() and 0xFF) shl 8) or (data[offset + 13].toInt() and 0xFF)
    else 0

    override fun getFrame(): Frame = Frame.FACTORY.create(data, offset + 14, frameLength)

    /** The digest must match the decrypted bytes; the check byte was made over the encrypted ones. */
    override fun isValid(): Boolean {
        if (length2 < 14 + 32 + 1 || 14 + frameLength > length2 - 33) return false
        val digestOffset = offset + length2 - 33
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(data, offset, length2 - 33)
        return digest.digest().contentEquals(data.copyOfRange(digestOffset, digestOffset + 32))
    }
}
