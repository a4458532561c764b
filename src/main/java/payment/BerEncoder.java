package payment;

import java.util.Iterator;

/**
 * This class allows to encode fields (strings, long values and other messages) into
 * binary data blob compatible with the BER format. Multiple fields can be encoded and the result
 * of the encoding is a single binary blob where fields are prepended by a tag header. The
 * <code>toString()</code> method can be used to return the full blob in a single hex-encoded
 * string.
 */
public final class BerEncoder implements Iterable<Tlv> {
    public ByteArrayBuffer buffer;

    /**
     * Class constructor.
     */
    public BerEncoder() {
        buffer = new ByteArrayBuffer();
    }

    /**
     * Encode a single integer value into the binary blob.
     * 
     * @param ParamTag the field identifier tag (BER-TLV tag)
     * @param ParamValue the field value
     * @return 1 if encoded, -1 on error.
     */
    private int encodeNumber(final String ParamTag, long ParamValue) {
        String valueString;
        try {
            // The decimal digits are padded to even length and sent as hex, e.g. 123 becomes
            // "0123", bytes 0x01 0x23.
            valueString = ((Long) ParamValue).toString().replace(" ", "");
            // Astuce ! si la longueur de la chaine est impaire ---> on
            // compl&egrave;te le premier caract&egrave;re par 0
            if (valueString.length() % 2 != 0) {
                // La valeur HEXA compl&egrave;te est d'une longueur paire, on
                // peut donc la mettre en forme BCD/ASCII
                return encodeTlv(ParamTag, "0" + valueString);
            } else {
                // Ok pas de manipulations particuli&egrave;res donc elles sont
                // déjà pares !
                return encodeTlv(ParamTag, valueString);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Encode a single boolean value into the binary blob.
     * 
     * @param ParamTag the field identifier tag (BER-TLV tag)
     * @param Parambool the field value
     * @return 1 if encoded, -1 on error.
     */
    private int encodeBoolean(final String ParamTag, Boolean Parambool) {
        try {
            if (Parambool == null) {
                return -1;
            } else // Traitement sp&eacute;cial sur une bool&eacute;enne
            {
                // Unboxing is safe here because null was rejected above.
                if (Parambool == true) {
                    // Si c'est &agrave; TRUE alors on envoit 01 en donn&eacute;e
                    return encodeTlv(ParamTag, "01");
                } else {
                    // sinon c'est &agrave; FALSE donc on envoit 00 en donn&eacute;e
                    return encodeTlv(ParamTag, "00");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }

    }

    /**
     * Encode raw binary data into the binary blob.
     * 
     * @param hexTag the field identifier tag (BER-TLV tag)
     * @param hexValue the <i>string-encoded</i> field value
     * @return 1 if encoded, -1 on error.
     */
    private int encodeTlv(final String hexTag, final String hexValue) {
        int i;

        // Sanity checks: BER-TV length/value must be even. Tag cannot be null
        if ((hexValue == null) || ((hexValue.length() % 2) == 1) || (hexTag == null)
                || ((hexTag.length() % 2) == 1))
            return (-1);
        // Save the tag value
        buffer.append(CommonUtils.hexToBytes(hexTag));
        // Save the length value
        i = hexValue.length() / 2;
        // Lengths up to 0x7F take one byte. Longer ones take a 0x81/0x82/0x83 prefix plus 1 to 3
        // bytes, e.g. 200 gives 81 C8 and 300 gives 82 01 2C. Lengths of 0x1000000 or more return
        // -1.
        if(i >= 0x80) {
            if(i < 0x100)
                buffer.append((byte) 0x81);
            else if(i < 0x10000) {
                buffer.append((byte) 0x82);
                buffer.append((byte) (i >> 8));
            }
            else if(i < 0x1000000) {
                buffer.append((byte) 0x83);
                buffer.append((byte) (i >> 16));
                buffer.append((byte) (i >> 8));
            } else
                return -1;
        }
        // The cast keeps the low 8 bits, which is the last length byte in every case.
        buffer.append((byte) i);
        // Save the value
        buffer.append(CommonUtils.hexToBytes(hexValue));
        // Say we are good
        return (1);
    }

    /**
     * Encode a long integer into the binary blob.
     * @param ParamTag field identifier value
     * @param Fieldvalue the value to encode
     * @return 1 if encoded, -1 on error.
     */
    public final int encodeLongField(int ParamTag, long Fieldvalue) {
        // The tag is the hex form of ParamTag without leading zeros, e.g. 0x9F02 gives "9f02". A
        // tag like 0x5 gives "5", whose odd length makes encodeTlv return -1.
        final String TlvTag = Integer.toHexString(new Integer(ParamTag)).replace(" ", "");
        return encodeNumber(TlvTag, Fieldvalue);
    }

    /**
     * Encode a boolean into the binary blob.
     * @param ParamTag field identifier value
     * @param value the value to encode
     * @return 1 if encoded, -1 on error.
     */
    public final int encodeBooleanField(int ParamTag, Boolean value) {
        final String TlvTag = Integer.toHexString(new Integer(ParamTag)).replace(" ", "");
        return encodeBoolean(TlvTag, value);
    }

    /**
     * Encode a hex-encoded string into the binary blob.
     * @param ParamTag field identifier value
     * @param value the hex-encoded value
     * @return 1 if encoded, -1 on error.
     */
    public final int encodeStringField(int ParamTag, String value) {
        final String TlvTag = Integer.toHexString(new Integer(ParamTag)).replace(" ", "");
        return encodeTlv(TlvTag, value);
    }

    /**
     * Encode an embedded message into the binary blob.
     * 
     * @param ParamTag the field identifier tag (BER-TLV tag)
     * @param message message to nest
     * @return 1 if encoded, -1 on error.
     */
    public final int encodeNestedField(int ParamTag, BerEncoder message) {
        // Relies on toString returning the nested blob as hex, so the outer length counts its
        // bytes.
        return encodeStringField(ParamTag, message.toString());
    }

    /**
     * Defines an iterator to scan fields of the binary blob.
     * 
     * @return the iterator.
     */
    @Override
    public final Iterator<Tlv> iterator() {
        return new TlvIterator<Tlv>(this);
    }

    /**
     * Retrieves the content of the binary blob in string format.
     * 
     * @return the string representation of the binary blob.
     */
    @Override
    public final String toString() {
        // Only the first buffer.length bytes are used; the array can be larger than the data.
        return CommonUtils.bytesToString(buffer.data, 0, buffer.length);
    }

    /**
     * Encode a text string into the binary blob, one byte per character.
     * 
     * @param ParamTag field identifier value
     * @param value the text to encode
     * @return 1 if encoded, -1 on error.
     */
    public final int encodeTextField(final int ParamTag, final String value) {
        int i;
        final String TlvTag = Integer.toHexString(new Integer(ParamTag)).replace(" ", "");

        // Sanity checks: value cannot be null, tag length must be even
        if (value == null)
            return -1;

        if ((TlvTag == null) || ((TlvTag.length() % 2) == 1)) 
            return (-1);
        // Save the tag value
        buffer.append(CommonUtils.hexToBytes(TlvTag));
        // Save the length value
        i = value.length();
        if (i >= 0x80) {
            if (i < 0x100)
                buffer.append((byte) 0x81);
            else if (i < 0x10000) {
                buffer.append((byte) 0x82);
                buffer.append((byte) (i >> 8));
            } else if (i < 0x1000000) {
                buffer.append((byte) 0x83);
                buffer.append((byte) (i >> 16));
                buffer.append((byte) (i >> 8));
            } else
                return -1;
        }
        buffer.append((byte) i);
        ByteArrayBuffer buf = buffer;
        int length = buf.length;
        i = value.length();
        // The array is read only after ensureCapacity, because growing may replace it.
        buf.ensureCapacity(i);

        // Save the value
        byte[] bar = buf.data;
        // The cast keeps the low 8 bits of each char, e.g. 'é' (0xE9) stays 0xE9 but '€' (0x20AC)
        // becomes 0xAC.
        for (int n = 0; n < i; ++n)
            bar[length + n] = (byte) value.charAt(n);
        // Bytes were written straight into the array, so the length is advanced by hand.
        buf.length += i;

        // Say we are good
        return (1);
    }
}
