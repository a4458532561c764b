/*
 * Decodes a range of hexadecimal characters into bytes. decodeHex and its default-argument bridge
 * both delegate to parseHex, which checks that the length is even and turns each character pair
 * into one value through hexDigitValue. It then copies those values into a byte array. A non-hex
 * character raises NumberFormatException in hexDigitValue, which parseHex rethrows as IOException
 * naming the whole input.
 */
package card.reader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.RangesKt;

public final class HexCodec {

    private static final byte[] parseHex(String hex, int offset, int length) throws IOException {
        // Length counts characters, so an odd count can't form whole bytes and fails before any
        // parsing.
        if (length % 2 != 0)
        {
            throw new IOException("Wrong amount of chars in command ["+hex+"]");
        } else
        {
            try
            {
                Iterable range = RangesKt.until(0, length / 2);
                Collection destination = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
                Iterator iterator = range.iterator();

                while (iterator.hasNext())
                {
                    int item = ((IntIterator) iterator).nextInt();
                    // Pair i starts at offset + 2i, and the first character is the high nibble, so
                    // "1F" gives 1*16 + 15 = 31. Offset and length must lie inside the string,
                    // because charAt outside it throws StringIndexOutOfBoundsException, which is
                    // not converted.
                    int pos = item * 2 + offset;
                    destination.add(hexDigitValue(hex.charAt(pos)) * 16 + hexDigitValue(hex.charAt(pos + 1)));

                }

                // The second pass copies the collected ints into bytes. Values above 127 wrap
                // under the cast, so 0xFF = 255 becomes -1.
                List<Integer> values = (List) destination;
                byte[] bytes = new byte[length / 2];
                int index = 0;

                Iterator<Integer> valueIterator = values.iterator();

                while (valueIterator.hasNext())
                {
                    int item = valueIterator.next();
                    int current = index;
                    index = index + 1;
                    // The index counts up from 0 once per item, and there are at most length/2
                    // items, so this overflow check never fires here.
                    if (current < 0)
                    {
                        CollectionsKt.throwIndexOverflow();
                    }

                    int value = item;
                    bytes[current] = (byte) value;
                }

                return bytes;
            } catch (NumberFormatException e)
            {
                throw new IOException("Command ["+hex+"] contains invalid character", e);
            }
        }
    }

    /**
     * Offset and length are both counted in characters, and the result holds length/2 bytes.
     */
    public static final byte[] decodeHex(String hex, int offset, int length) throws IOException {
        return parseHex(hex, offset, length);
    }

    // Default-argument bridge: bit 2 defaults the offset to 0, bit 4 defaults the length to the whole string
    public static byte[] decodeHex$default(String hex, int offset, int length, int mask, Object marker) throws IOException {
        // With both bits set the whole string is decoded, so "0A0B" becomes the two bytes 10 and
        // 11.
        return parseHex(hex, (mask & 2) != 0 ? 0 : offset, (mask & 4) != 0 ? hex.length() : length);
    }

    /**
     * Maps one hex character to a value from 0 to 15 and accepts both letter cases. Any other
     * character throws NumberFormatException, which parseHex turns into IOException.
     */
    private static final int hexDigitValue(char c) {
        int value;
        if ('0' <= c && '9' >= c)
        {
            // '0' is character code 48, so '7' (55) yields 7.
            value = c - 48;
        } else
        {
            int code = c;
            byte base;
            if ('A' <= code && 'F' >= code)
            {
                base = 65;
            } else
            {
                int lowerCode = c;
                if (!('a' <= lowerCode && 'f' >= lowerCode))
                {
                    throw new NumberFormatException("Character " + c + " is not a HEX digit");
                }

                base = 97;
            }

            // The letter branches subtract the start of their range and add 10. So 'C' (67) gives
            // 67 + 10 - 65 = 12, and 'c' (99) gives 99 + 10 - 97 = 12.
            value = base != 65 ? base != 97 ? 0 : c + 10 - 97 : c + 10 - 65;
        }

        return value;
    }

}
