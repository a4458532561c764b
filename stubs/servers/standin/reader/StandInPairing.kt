// Stand-in for the pairing side of a Datecs V2 card reader (StandInGattReader): it answers the
// SDK's pairing and key messages with its own half of the pairing crypto (statemachine.RequestParams,
// the same P-256 key agreement, commitments and derivations the phone uses), each with a reply frame
// of the request's class byte and command:
//  1180 (the stored key's check value): status 0 when it matches the key this reader holds, else 1;
//  2049 (the phone's public key): the reader's public key (status 1 for no valid key);
//  2051 (the phone's confirmation): the reader's nonce;
//  2050 (the phone's nonce): the reader's confirmation, status 1 when the phone's confirmation does
//       not match its key and nonce;
//  2052 (nonce request): the reader shows the six-digit code both sides derive (shownCode); a person
//       at the reader then accepts or refuses it (pressConfirm), which the reader sends as 2053;
//  2053 (the phone's check value): status 0 when it is the reader's own, and the link key is the
//       shared key from then on.
package standin.reader

import emv.FrameBuilder
import statemachine.PairingCrypto
import statemachine.RequestParams
import tlv.checksum
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class StandInPairing(
    /** The key this reader was paired with before, if any. */
    @Volatile var key: ByteArray? = null
) {
    private var crypto: PairingCrypto = RequestParams()
    private var phoneConfirmation: ByteArray? = null

    /** The code the reader shows while the phone shows its own; null until it is derived. */
    @Volatile
    var shownCode: Int? = null
        private set

    /** The key the link is encrypted with; set once the phone has proved the same check value. */
    @Volatile
    var linkKey: ByteArray? = null
        private set

    /** The commands of the pairing and key messages this side answers. */
    fun handles(command: Int): Boolean = command == 1180 || command in 2049..2053

    /** The reply frame to a pairing or key request frame (class byte, command, status, length, payload, check byte). */
    fun answer(request: ByteArray): ByteArray {
        val classByte = request[0]
        val command = ((request[1].toInt() and 0xFF) shl 8) or (request[2].toInt() and 0xFF)
        val length = ((request[4].toInt() and 0xFF) shl 8) or (request[5].toInt() and 0xFF)
        val payload = request.copyOfRange(6, 6 + length)
        return when (command) {
            1180 -> {
                val known = key
                val matches = known != null && payload.contentEquals(checkValueOf(known))
                if (matches) linkKey = known
                reply(classByte, command, if (matches) 0 else 1)
            }
            2049 -> {
                // A new pairing starts: new keys and nonces for this side.
                crypto = RequestParams()
                shownCode = null
                val size = if (payload.size >= 3) payload[2].toInt() and 0xFF else 0
                val peerKey = if (payload.size >= 3 + size) payload.copyOfRange(3, 3 + size) else ByteArray(0)
                if (crypto.verifyPublicKey(peerKey)) reply(classByte, command, 0, crypto.publicKey) else reply(classByte, command, 1)
            }
            2051 -> {
                phoneConfirmation = payload
                reply(classByte, command, 0, crypto.nonce)
            }
            2050 -> {
                crypto.setPeerNonce(payload)
                val confirmation = phoneConfirmation
                if (confirmation != null && crypto.verifyNonce(confirmation)) {
                    reply(classByte, command, 0, crypto.confirmationCode)
                } else {
                    reply(classByte, command, 1)
                }
            }
            2052 -> {
                shownCode = crypto.displayCode
                reply(classByte, command, 0)
            }
            else -> {
                // 2053: key type, length 3, the check value.
                val value = if (payload.size >= 5) payload.copyOfRange(2, 5) else ByteArray(0)
                val proved = shownCode != null && MessageDigest.isEqual(value, crypto.checkValue)
                if (proved) {
                    key = crypto.sharedKey
                    linkKey = key
                }
                reply(classByte, command, if (proved) 0 else 1)
            }
        }
    }

    /** What the reader sends when the person at it accepts (status 0) or refuses (status 1) the code it shows. */
    fun codeAnswer(accept: Boolean): ByteArray = reply(0, 2053, if (accept) 0 else 1)

    private fun reply(classByte: Byte, command: Int, status: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        val frame = FrameBuilder((classByte.toInt() and 0xFF).toShort(), command).setPayload(payload).build().data
        frame[3] = status.toByte()
        frame[frame.size - 1] = frame.checksum(0, frame.size - 1)
        return frame
    }

    companion object {
        /** A key's check value: its first AES block over zeros, 3 bytes. */
        fun checkValueOf(key: ByteArray): ByteArray =
            Cipher.getInstance("AES/CBC/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16)))
            }.doFinal(ByteArray(16)).copyOf(3)
    }
}
