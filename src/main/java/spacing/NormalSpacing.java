/*
 * A singleton SpacingProvider that pairs StringIds.STANDARD with FeedbackState.NORMAL.
 * SpacingResolver picks it for reader version ordinal 1 when the device color ordinal is 2.
 */
package spacing;

import card.reader.FeedbackState;
import card.reader.StringIds;

public final class NormalSpacing implements SpacingProvider {
    public static final NormalSpacing INSTANCE;

    static {
        INSTANCE = new NormalSpacing();
    }

    private static final int INNER = StringIds.STANDARD;
    private static final int OUTER = FeedbackState.NORMAL;

    private NormalSpacing() {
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
