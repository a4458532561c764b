/*
 * Holds one SHA-256 MessageDigest that update feeds; digest returns the hash and resets the
 * MessageDigest, so the same instance then starts a new hash.
 */
package crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 over the bytes given to update.
 */
public class Digest {
    private final MessageDigest digest;

    public Digest() {
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(byte[] buffer, int offset, int length) {
        digest.update(buffer, offset, length);
    }

    public byte[] digest() {
        return digest.digest();
    }
}
