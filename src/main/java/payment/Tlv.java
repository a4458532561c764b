/*
 * Plain holder for a byte array, a start offset and a length.
 */
package payment;

public final class Tlv {
    public byte[] data;
    public int start;
    public int length;
}
