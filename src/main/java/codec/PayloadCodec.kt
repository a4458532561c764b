package codec

import crypto.Digest

/**
 * Frames of the extended GATT profile: a two-byte big-endian length, then the payload. A secured
 * frame's payload is followed by its digest, which decoding checks.
 */
object PayloadCodec {
    private const val HEADER = 2
    private const val DIGEST_LENGTH = 32

    @JvmStatic
    fun encode(payload: ByteArray): ByteArray =
        byteArrayOf((payload.size shr 8).toByte(), payload.size.toByte()) + payload

    /** The payload of the frame, or null for a frame that is cut short or whose digest does not match. */
    @JvmStatic
    fun decode(frame: ByteArray, secured: Boolean): ByteArray? {
        if (frame.size < HEADER) return null
        val length = ((frame[0].toInt() and 0xFF) shl 8) or (frame[1].toInt() and 0xFF)
        val end = HEADER + length
        if (frame.size < end + if (secured) DIGEST_LENGTH else 0) return null
        val payload = frame.copyOfRange(HEADER, end)
        if (!secured) return payload
        val digest = Digest()
        digest.update(payload, 0, payload.size)
        return if (digest.digest().contentEquals(frame.copyOfRange(end, end + DIGEST_LENGTH))) payload else null
    }
}
