/*
 * A singleton SpacingProvider that pairs StringIds.WIDE with FeedbackState.WIDE. SpacingResolver
 * picks it for reader version ordinal 2.
 */
package spacing;

import card.reader.FeedbackState;
import card.reader.StringIds;

public final class WideSpacing implements SpacingProvider {
    public static final WideSpacing INSTANCE;

    static {
        INSTANCE = new WideSpacing();
    }

    private static final int INNER = StringIds.WIDE;
    private static final int OUTER = FeedbackState.WIDE;

    private WideSpacing() {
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
