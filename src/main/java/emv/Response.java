/*
 * Declares parsed responses and a factory that picks the concrete class from the second header
 * byte.
 */
package emv;

public interface Response {

    ResponseFactory FACTORY = ResponseFactory.INSTANCE;

    boolean isValid();

    int getLength();

    final class ResponseFactory {

        public static final ResponseFactory INSTANCE = new ResponseFactory();

        /**
         * Arrays of two bytes or fewer always become ParsedRequest. The size test uses the whole
         * array, not the length argument.
         */
        public final Response create(byte[] data, int offset, int length) {
            // bit 0x80 of the second header byte marks an encrypted container
            return (data.length > 2 && (data[offset + 1] & 128) == 128)
                    ? new SignableResponse(data, offset, length)
                    : new ParsedRequest(data, offset, length);
        }

        private ResponseFactory() {}

        /**
         * Flag 2 resets offset to 0 and flag 4 sets length to data.length - offset.
         * ResponseAccumulator passes 6, which selects the whole buffer.
         */
        public static Response createDefault(
                ResponseFactory factory, byte[] data, int offset, int length,
                int flags, Object unused) {
            if ((flags & 2) != 0) {
                offset = 0;
            }
            if ((flags & 4) != 0) {
                length = data.length - offset;
            }
            return factory.create(data, offset, length);
        }
    }
}
