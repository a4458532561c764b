/*
 * Builds outgoing messages in two forms. buildPlain wraps data in a 6-byte header plus a trailing
 * check byte. buildDigested starts from a random-filled buffer and writes an inner header with
 * type, sequence number and data length. It places a SHA-256 digest of everything before the
 * digest, encrypts the region after the outer header in place, then adds the check byte. Both
 * forms return a ByteArrayPayload over the full array.
 */
package emv;

import app.bluetooth.ByteSink;
import app.storage2.CipherEngine;
import kotlin.collections.ArraysKt;
import tlv.ChecksumKt;
import java.io.IOException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public interface Message2 {

    MessageFactory FACTORY = MessageFactory.INSTANCE;

    void writeTo(ByteSink sink) throws IOException;

    final class MessageFactory {

        public static final MessageFactory INSTANCE = new MessageFactory();

        public final Message2 buildPlain(byte[] data, int offset, int length) {
            byte[] result = new byte[length + 6 + 1];
            // Byte 1 has bit 0x80 clear here, unlike buildDigested, which sets it. Bytes 2 and 3
            // stay zero.
            result[0] = 0x11;
            result[1] = 0;
            result[4] = (byte) ((length >> 8) & 0xFF);
            result[5] = (byte) (length & 0xFF);
            System.arraycopy(data, offset, result, 6, length);
            int checkIndex = ArraysKt.getLastIndex(result);
            result[checkIndex] = ChecksumKt.checksum(result, 0, checkIndex);
            return new ByteArrayPayload(result, 0, result.length);
        }

        public final Message2 buildDigested(
                CipherEngine cipherEngine, int sequenceNumber, int type,
                byte[] data, int offset, int length)
                throws DigestException, NoSuchAlgorithmException {

            // inner header (8 bytes) + data + SHA-256 digest, padded to the cipher block size
            int innerSize = 8 + length + 32;
            // Padding is always at least one byte, and a whole block when the size is already
            // aligned. For example, with length 10 and block 16, innerSize is 50, padding is
            // 14, encryptedLength is 64 and totalLength is 71.
            int paddingNeeded = cipherEngine.getBlockSize() - (innerSize % cipherEngine.getBlockSize());
            int encryptedLength = innerSize + paddingNeeded;
            int totalLength = encryptedLength + 6 + 1;
            byte[] result = new byte[totalLength];

            // Random pre-fill leaves random bytes in the padding gap; every other byte is
            // overwritten below.
            for (int i = 0; i < result.length; i++) {
                result[i] = (byte) (CryptoUtils.getRandom().nextInt() & 0xFF);
            }

            // Outer header: the same first byte as buildPlain, byte 1 with bit 0x80 set, and the
            // encrypted length in bytes 4–5.
            result[0] = 17;
            result[1] = (byte) 128;
            result[2] = 0;
            result[3] = 0;
            result[4] = (byte) ((encryptedLength >> 8) & 0xFF);
            result[5] = (byte) (encryptedLength & 0xFF);
            // Inner header: a two-byte type, a four-byte big-endian sequence number and a two-byte
            // data length, followed by the data at index 14.
            result[6] = (byte) (type >> 8);
            result[7] = (byte) (type & 0xFF);
            result[8] = (byte) (sequenceNumber >> 24);
            result[9] = (byte) ((sequenceNumber >> 16) & 0xFF);
            result[10] = (byte) ((sequenceNumber >> 8) & 0xFF);
            result[11] = (byte) (sequenceNumber & 0xFF);
            result[12] = (byte) (length >> 8);
            result[13] = (byte) (length & 0xFF);
            System.arraycopy(data, offset, result, 14, length);

            MessageDigest digest = getDigest();
            // The digest sits just before the check byte, so the padding falls between the data
            // and the digest. In the length-10 example, data fills 14..23, padding 24..37, the
            // digest 38..69, and the check byte is at 70.
            int digestOffset = result.length - 32 - 1;
            // Hashes the outer header, inner header, data and padding, that is, everything before
            // the digest.
            digest.update(result, 0, digestOffset);
            digest.digest(result, digestOffset, 32);

            // Encrypts encryptedLength bytes from index 6 in place, leaving the outer header in
            // clear. The check byte is computed afterwards, over the ciphertext.
            cipherEngine.encrypt(result, 6, encryptedLength, result, 6);

            int checkIndex = ArraysKt.getLastIndex(result);
            result[checkIndex] = ChecksumKt.checksum(result, 0, checkIndex);
            return new ByteArrayPayload(result, 0, result.length);
        }

        private MessageFactory() {}

        /**
         * Reuses one SHA-256 instance per thread through the CryptoUtils ThreadLocal.
         * MessageDigest.digest resets the instance after each use, so the next message starts from
         * a fresh state.
         */
        private final MessageDigest getDigest() throws NoSuchAlgorithmException {
            MessageDigest digest = (MessageDigest) CryptoUtils.getDigestCache().get();
            if (digest == null) {
                digest = MessageDigest.getInstance("SHA-256");
                CryptoUtils.getDigestCache().set(digest);
            }
            return digest;
        }
    }
}
