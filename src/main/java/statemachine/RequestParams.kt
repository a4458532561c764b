/*
 * Holds one pairing's elliptic-curve keys and derives the pairing values from them.
 * verifyPublicKey computes the ECDH secret and setPeerNonce stores the reader's nonce. Each
 * derived getter throws until the inputs it needs exist.
 */
package statemachine

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * [PairingCrypto] on P-256 ECDH with HMAC-SHA256 commitments: keys are sent as X||Y (32 bytes
 * each), nonces are 16 random bytes, the confirmation is HMAC(nonce, own key || peer key) cut to 16
 * bytes, and the check value (3 bytes, as the check value message carries), shown code and link key are derived
 * from the shared secret and both nonces, the same on both sides.
 */
class RequestParams : PairingCrypto {
    /**
     * Each instance makes a new key pair, so one object serves one pairing.
     */
    private val keyPair: KeyPair = KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"))
    }.generateKeyPair()
    private var peerKey: ByteArray? = null
    private var peerNonce: ByteArray? = null
    private var secret: ByteArray? = null

    /**
     * Always 64 bytes, because unsigned pads or trims each coordinate to 32 bytes.
     */
    override val publicKey: ByteArray = (keyPair.public as ECPublicKey).w.let { unsigned(it.affineX) + unsigned(it.affineY) }

    /**
     * Drawn once at construction, so every getter uses the same nonce.
     */
    override val nonce: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }

    override fun verifyPublicKey(peerKey: ByteArray): Boolean {
        // Any length other than 32 + 32 coordinate bytes is rejected before parsing.
        if (peerKey.size != 64) return false
        // Any exception from parsing the point or computing the secret returns false and leaves
        // both secret and peerKey unset.
        return try {
            val params = (keyPair.public as ECPublicKey).params
            // BigInteger(1, ...) reads each half as an unsigned big-endian number.
            val point = ECPoint(BigInteger(1, peerKey.copyOfRange(0, 32)), BigInteger(1, peerKey.copyOfRange(32, 64)))
            val key = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
            secret = KeyAgreement.getInstance("ECDH").apply {
                init(keyPair.private)
                doPhase(key, true)
            }.generateSecret()
            // Set only after the secret exists, so once requirePeerKey passes, requireSecret
            // passes too.
            this.peerKey = peerKey
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Own key first, then peer key. verifyNonce uses the reverse order when it checks the peer's
     * code.
     */
    override val confirmationCode: ByteArray
        get() = hmac(nonce, publicKey + requirePeerKey()).copyOf(16)

    override fun setPeerNonce(peerNonce: ByteArray) {
        this.peerNonce = peerNonce
    }

    override fun verifyNonce(peerConfirmation: ByteArray): Boolean {
        // Before setPeerNonce has run, this returns false instead of throwing.
        val peerNonce = peerNonce ?: return false
        // Recomputes the peer's commitment as HMAC(peer nonce, peer key || own key) and compares
        // the 16 bytes with MessageDigest.isEqual.
        return MessageDigest.isEqual(hmac(peerNonce, requirePeerKey() + publicKey).copyOf(16), peerConfirmation)
    }

    override val checkValue: ByteArray
        get() = hmac(requireSecret(), "check".toByteArray() + sorted(nonce, requirePeerNonce())).copyOf(3)

    override val displayCode: Int
        get() {
            val digest = MessageDigest.getInstance("SHA-256").digest(sorted(publicKey, requirePeerKey()) + sorted(nonce, requirePeerNonce()))
            // Reads the first four digest bytes as an unsigned number from 0 to 4294967295 and
            // reduces it to six digits. For example, bytes 00 0F 42 41 are 1000001, which gives 1.
            return (BigInteger(1, digest.copyOf(4)).toLong() % 1_000_000L).toInt()
        }

    override val sharedKey: ByteArray
        get() = hmac(requireSecret(), "key".toByteArray() + sorted(nonce, requirePeerNonce())).copyOf(16)

    /**
     * Each throws IllegalStateException when its step has not run yet.
     */
    private fun requirePeerKey() = checkNotNull(peerKey) { "No peer public key yet" }
    private fun requirePeerNonce() = checkNotNull(peerNonce) { "No peer nonce yet" }
    private fun requireSecret() = checkNotNull(secret) { "No shared secret yet" }

    private companion object {
        fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

        /** Both sides get the same bytes whatever their role. */
        fun sorted(a: ByteArray, b: ByteArray): ByteArray =
            if (BigInteger(1, a) <= BigInteger(1, b)) a + b else b + a

        /**
         * toByteArray returns 33 bytes when the top bit is set; the leading sign zero is dropped
         * here. It returns fewer than 32 bytes when the high bytes are zero; those are padded with
         * zeros in front.
         */
        fun unsigned(value: BigInteger): ByteArray {
            val bytes = value.toByteArray()
            return when {
                bytes.size == 32 -> bytes
                bytes.size > 32 -> bytes.copyOfRange(bytes.size - 32, bytes.size)
                else -> ByteArray(32 - bytes.size) + bytes
            }
        }
    }
}
