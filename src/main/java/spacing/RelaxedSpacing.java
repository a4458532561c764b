/*
 * A singleton SpacingProvider that pairs StringIds.STANDARD with FeedbackState.RELAXED.
 * SpacingResolver picks it for reader version ordinal 1 when the device color ordinal is 3.
 */
package spacing;

import card.reader.FeedbackState;
import card.reader.StringIds;

public final class RelaxedSpacing implements SpacingProvider {
    public static final RelaxedSpacing INSTANCE;

    static {
        INSTANCE = new RelaxedSpacing();
    }

    private static final int INNER = StringIds.STANDARD;
    private static final int OUTER = FeedbackState.RELAXED;

    private RelaxedSpacing() {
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
