/*
 * Encrypts and decrypts with AES in CBC mode with no padding under one SecretKey. Each call builds
 * a fresh Cipher, so every message starts again from the zero IV and no cipher state carries over
 * between calls.
 */
package app.storage2;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * AES/CBC/NoPadding with the stored reader key and a zero IV (CipherConstants); each call is one
 * whole message, and input and output may be the same array.
 */
public final class KeyCipherEngine implements CipherEngine {

    private final SecretKey key;

    @Override
    public byte[] getIv() {
        // Returns a copy, so callers cannot change the shared zero bytes.
        return(CipherConstants.getZeroBytes().clone());
    }

    @Override
    public void encrypt(final byte[] input, final int inputOffset, final int inputLength, final byte[] output, final int outputOffset) {
        try {
            // With no padding the length must be a multiple of 16 bytes; 20 bytes makes doFinal
            // throw, which surfaces here as IllegalStateException and in decrypt as IOException.
            cipher(Cipher.ENCRYPT_MODE).doFinal(input, inputOffset, inputLength, output, outputOffset);
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void decrypt(final byte[] input, final int inputOffset, final int inputLength, final byte[] output, final int outputOffset) throws IOException {
        try {
            cipher(Cipher.DECRYPT_MODE).doFinal(input, inputOffset, inputLength, output, outputOffset);
        } catch (final GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    public int getBlockSize() {
        return(16);
    }

    private Cipher cipher(final int mode) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, this.key, CipherConstants.getZeroIvSpec());
        return(cipher);
    }

    public KeyCipherEngine(final SecretKey key) {
        super();
        this.key = key;
    }
}
