/*
 * A singleton SpacingProvider that returns StringIds.COMPACT as the model name and
 * FeedbackState.COMPACT as the reader image. SpacingResolver picks it for reader version ordinal
 * 0.
 */
package spacing;

import card.reader.FeedbackState;
import card.reader.StringIds;

public final class CompactSpacing implements SpacingProvider {
    public static final CompactSpacing INSTANCE;

    static {
        INSTANCE = new CompactSpacing();
    }

    private static final int INNER = StringIds.COMPACT;
    private static final int OUTER = FeedbackState.COMPACT;

    private CompactSpacing() {
    }

    @Override
    public int getReaderImage() {
        return OUTER;
    }

    @Override
    public int getModelName() {
        return INNER;
    }
}
