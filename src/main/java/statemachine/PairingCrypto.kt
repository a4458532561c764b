package statemachine

/**
 * This side's keys and nonces for one reader pairing (made by KeyStoreProvider.createStore, used
 * step by step by the reader bonder).
 */
interface PairingCrypto {
    /** This side's public key, sent first. */
    val publicKey: ByteArray

    /** Takes the reader's public key; false when it is no valid key. */
    fun verifyPublicKey(peerKey: ByteArray): Boolean

    /** This side's commitment to its nonce over both public keys. */
    val confirmationCode: ByteArray

    /** This side's nonce. */
    val nonce: ByteArray

    fun setPeerNonce(peerNonce: ByteArray)

    /** Whether the reader's confirmation matches its public key and nonce. */
    fun verifyNonce(peerConfirmation: ByteArray): Boolean

    /** Proof of the shared secret, sent once the user accepted the code. */
    val checkValue: ByteArray

    /** The six-digit code that the phone and the reader both show. */
    val displayCode: Int

    /** The AES-128 key that the link is encrypted with after pairing. */
    val sharedKey: ByteArray
}
