/*
 * Wraps a container's bytes. getFrame builds a frame from the getTlvLength bytes after the 6-byte
 * header and passes it through correctCheckDigit.
 */
package emv;

public final class ParsedRequest extends ApduView implements RequestFrame {

    public ParsedRequest(byte[] data, int offset, int length) {
        super(data, offset, length);
    }

    @Override
    public Frame getFrame() {
        return CommandCodecKtKt.correctCheckDigit(
                Frame.FrameFactory.INSTANCE.create(getData(), getOffset() + 6, getTlvLength()));
    }
}
