package payment;

import java.util.Locale;

/**
 * Helpers shared by the NEP library: hex conversions, the frame CRC (CRC-16, polynomial 0x1021,
 * seeded 0xFFFF), sleeps and time-out checks.
 */
public final class CommonUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private CommonUtils() {
    }

    /** "0A1B" gives {0x0A, 0x1B}. */
    public static byte[] hexToBytes(final String hex) {
        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The bytes from offset, length of them, as one hex string. */
    public static String bytesToString(final byte[] data, final int offset, final int length) {
        final char[] chars = new char[2 * length];
        for (int i = 0; i < length; i++) {
            final int b = data[offset + i] & 0xFF;
            chars[2 * i] = HEX[b >> 4];
            chars[2 * i + 1] = HEX[b & 0x0F];
        }
        return new String(chars);
    }

    public static String toHex(final byte[] data) {
        return bytesToString(data, 0, data.length);
    }

    /** Continues the CRC from seed over the first length bytes of data. */
    public static int updateCrc(final byte[] data, final int length, final int seed) {
        int crc = seed & 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    public static int computeCrc(final byte[] data, final int length) {
        return updateCrc(data, length, 0xFFFF);
    }

    public static boolean checkCrc(final byte[] data, final int length, final int crc) {
        return computeCrc(data, length) == crc;
    }

    public static void sleep(final int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void pause(final int ms) {
        sleep(ms);
    }

    /** Sleeps ms milliseconds; returns -1 if interrupted, else 0. */
    public static int sleepInterruptibly(final int ms) {
        try {
            Thread.sleep(ms);
            return 0;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    /** True once ms milliseconds have passed since start (System.currentTimeMillis()). */
    public static boolean hasElapsed(final long start, final int ms) {
        return System.currentTimeMillis() - start >= ms;
    }

    public static boolean isTimedOut(final long start, final int ms) {
        return hasElapsed(start, ms);
    }

    public static boolean isTimeoutElapsed(final long start, final int ms) {
        return hasElapsed(start, ms);
    }

    public static boolean hasTimedOut(final long start, final int ms) {
        return hasElapsed(start, ms);
    }

    /** A trace of bytes sent (direction 1) or received (direction 0). */
    public static String hexDump(final int direction, final byte[] data, final int offset, final int length) {
        return String.format(Locale.ROOT, "%s %d bytes: %s", direction == 1 ? ">>" : "<<", length,
                bytesToString(data, offset, length));
    }

    public static String toHexTrace(final int direction, final byte[] data, final int offset, final int length) {
        return hexDump(direction, data, offset, length);
    }
}
