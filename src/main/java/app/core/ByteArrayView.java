/*
 * Read-only view over bytes offering length, indexed get and range copy, plus a companion that
 * creates ByteArraySlice views. The static helpers taking a mask and a marker resolve default
 * arguments. Each set bit in the mask replaces the matching argument with its default before
 * delegating.
 */
package app.core;

public interface ByteArrayView {
    int getLength();

    byte[] copyOfRange(int startIndex, int endIndex);

    byte get(int index);

    final class Companion {
        public static final Companion INSTANCE;

        private Companion() {

        }

        // Applies the default arguments whose bits are set in the mask.
        public static ByteArrayView createView(Companion companion, byte[] bytes, int start, int end, int mask, Object marker) {
            // Mask value 2 defaults start to 0 and value 4 defaults end to bytes.length; mask 6
            // therefore views the whole array.
            return companion.createView(bytes, (mask & 2) != 0 ? 0 : start, (mask & 4) != 0 ? bytes.length : end);
        }

        public final ByteArrayView createView(byte[] bytes, int start, int end) {
            // Turns the half-open range [start, end) into an offset and length; start 2 and end 5
            // give a 3-byte slice.
            return new ByteArraySlice(bytes, start, end - start);
        }

        static {
            INSTANCE = new Companion();
        }
    }

    final class ByteArrayViewDefaults {
        // Applies the default arguments whose bits are set in the mask.
        public static byte[] copyOfRange(ByteArrayView view, int startIndex, int endIndex, int mask, Object marker) {
            // A non-null marker is rejected with UnsupportedOperationException.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: copyOfRange");
            } else {
                // Here mask value 1 defaults the start to 0 and value 2 defaults the end to the
                // view's length, a different numbering from createView's.
                if ((mask & 1) != 0) {
                    startIndex = 0;
                }

                if ((mask & 2) != 0) {
                    endIndex = view.getLength();
                }

                return view.copyOfRange(startIndex, endIndex);
            }
        }
    }

    Companion Companion = ByteArrayView.Companion.INSTANCE;
}
