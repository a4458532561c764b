/*
 * Shares one SecureRandom among all callers and a per-thread slot for a MessageDigest, which
 * Message2 fills lazily on first use in each thread.
 */
package emv;

import java.security.MessageDigest;
import java.security.SecureRandom;

public final class CryptoUtils {

    private static final SecureRandom random = new SecureRandom();
    private static final ThreadLocal<MessageDigest> digestCache = new ThreadLocal<>();

    public static final SecureRandom getRandom() {
        return random;
    }

    public static final ThreadLocal getDigestCache() {
        return digestCache;
    }
}
