/*
 * Produces a random verifier from 32 SecureRandom bytes and a challenge from the SHA-256 digest of
 * that verifier's bytes, both encoded through ConfigSource.encode. The same verifier gives the
 * same challenge, so a caller must keep the verifier.
 */
package app.auth

import java.security.MessageDigest
import java.security.SecureRandom

object PkceUtils {

    fun newCodeVerifier(): String {
        return randomEncoded()
    }

    fun codeChallenge(
        codeVerifier: String
    ): String = sha256Encoded(codeVerifier)

    // Encoded SHA-256 digest of the verifier's bytes
    private fun sha256Encoded(codeVerifier: String): String {
        // Kotlin's toByteArray uses UTF-8, so the digest covers the verifier's UTF-8 bytes.
        return codeVerifier.toByteArray().let { byteArray ->
            MessageDigest.getInstance("SHA-256")
                .apply {
                    update(byteArray, 0, byteArray.size)
                }
                .digest()
        }.let { bytes -> ConfigSource.encode(bytes) }
    }

    // 32 secure random bytes, encoded
    private fun randomEncoded(): String {
        return SecureRandom().run {
            ByteArray(32).let { byteArray ->
                nextBytes(byteArray)
                byteArray
            }
        }.let { byteArray -> ConfigSource.encode(byteArray) }
    }
}
