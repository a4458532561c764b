/*
 * Shared 16-byte all-zero buffers, one wrapped as an IV spec and one as raw bytes, both built once
 * when the class loads.
 */
package app.storage2;

import javax.crypto.spec.IvParameterSpec;

public final class CipherConstants {

    private static final byte[] zeroBytes;
    private static final IvParameterSpec zeroIvSpec;

    public static final IvParameterSpec getZeroIvSpec() {
        return(zeroIvSpec);
    }

    public static final byte[] getZeroBytes() {
        // The same array goes to every caller, so writing into it changes it for all of them.
        return(zeroBytes);
    }

    static
    {
        zeroIvSpec = new IvParameterSpec(new byte[16]);
        zeroBytes = new byte[16];
    }
}
