/*
 * Block-cipher contract that encrypts or decrypts a slice of one array into another array at an
 * offset. A helper fills in omitted arguments and then calls encrypt.
 */
package app.storage2;

import java.io.IOException;

public interface CipherEngine {

    public byte[] getIv();

    public void encrypt (final byte[] input, final int inputOffset, final int inputLength, final byte[] output, final int outputOffset);

    public void decrypt(final byte[] input, final int inputOffset, final int inputLength, final byte[] output, final int outputOffset) throws IOException;

    public int getBlockSize();

    // Applies the default arguments selected by the bit mask, then delegates to encrypt.
    public static final class CipherDefaults {
        public static void encryptWithDefaults (final CipherEngine engine, final byte[] input, final int inputOffset , final int inputLength , final byte[] output, final int outputOffset , int default_bits, Object default_obj){
        if (default_obj != null) { throw(new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: encrypt") );}
        final byte[] source              = input;
		final int    sourceOffset        = ((default_bits & 0x00000002)              != 0 ? 0                            : inputOffset);
		// The length is computed from the offset already resolved above. With bits 0x6, a 32-byte
		// input gives offset 0 and length 32. With bit 0x4 alone and inputOffset 16, the length is
		// 16.
		final int    sourceLength        = ((default_bits & 0x00000004)              != 0 ? source.length - sourceOffset : inputLength);
		final byte[] target              = output;
		// Bit 0x10 starts writing at index 0 of output and ignores outputOffset.
		final int    targetOffset        = ((default_bits & 0x00000010)              != 0 ? 0                            : outputOffset);
        engine.encrypt(source, sourceOffset, sourceLength, target, targetOffset);
    }

    }

}
