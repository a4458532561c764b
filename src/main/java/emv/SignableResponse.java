/*
 * Decrypts an encrypted container. sign clones the backing array and decrypts the getTlvLength
 * bytes after the 6-byte header inside the clone. It then wraps the clone in a DecryptedContainer,
 * leaving the original bytes unchanged.
 */
package emv;

import app.storage2.CipherEngine;

public final class SignableResponse extends ApduView implements Signable {

    public SignableResponse(byte[] data, int offset, int length) {
        super(data, offset, length);
    }

    @Override
    public AuthorizedResponse sign(CipherEngine cipherEngine) {
        try {
            // Rejects containers shorter than the 6-byte header before any copying.
            if (getLength2() < 6) {
                throw new IllegalStateException("Buffer is smaller than container header size");
            }
            byte[] copy = getData().clone();
            cipherEngine.decrypt(copy, getOffset() + 6, getTlvLength(), copy, getOffset() + 6);
            return new DecryptedContainer(copy, getOffset(), getLength2());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
