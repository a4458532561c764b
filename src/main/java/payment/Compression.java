/*
 * Compresses and inflates byte arrays with java.util.zip in the zlib format, so compress2 output
 * is what decompress expects; both return null after a logged failure.
 */
package payment;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public abstract class Compression {

    /**
     * Deflates all of buffer at best compression, draining the deflater in 1 KB chunks until it
     * reports finished; end() then frees its native memory.
     */
    public static byte[] compress2(final byte[] buffer) {
        final  Deflater  deflater = new Deflater();
        deflater.setLevel(Deflater.BEST_COMPRESSION);
        deflater.setInput(buffer);
        deflater.finish();
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(buffer.length);
        final byte[] temp = new byte[1024];
        while (!deflater.finished()) {
            int size = deflater.deflate(temp);
            outputStream.write(temp, 0, size);
        }
        deflater.end();
        try {
            outputStream.close();
        } catch (Exception e) {
            DebugLogger.instance.severe("compress() " + e.getMessage());
            return null;
        }
        return outputStream.toByteArray();
    }


    /**
     * Inflates buffer in 1 KB chunks; malformed data is logged and returns null after the inflater
     * is freed.
     */
    public static byte[] decompress(final byte[] buffer) {
        final Inflater inflater = new Inflater();
        inflater.setInput(buffer);
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(buffer.length);
        final byte[] temp = new byte[1024];
        while (!inflater.finished()) {
            try {
                int count = inflater.inflate(temp);
                // inflate returns 0 when it needs more input or a preset dictionary, so truncated
                // data stops here and the bytes inflated so far are returned instead of the loop
                // spinning.
                if (count == 0) break;
                outputStream.write(temp, 0, count);
            } catch (DataFormatException e) {
                DebugLogger.instance.severe("deCompressAsArray() " + e.getMessage());
                inflater.end();
                return null;
            }
        }
        inflater.end();
        try {
            outputStream.close();
        } catch (Exception e) {
            DebugLogger.instance.severe("deCompressAsArray() " + e.getMessage());
            return null;
        }
        return outputStream.toByteArray();
    }




}
