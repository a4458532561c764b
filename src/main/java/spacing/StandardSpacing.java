/*
 * A singleton SpacingProvider that pairs StringIds.STANDARD with FeedbackState.STANDARD.
 * SpacingResolver returns it for reader version ordinal 1 when the color ordinal is neither 2 nor
 * 3.
 */
package spacing;

import card.reader.FeedbackState;
import card.reader.StringIds;

public final class StandardSpacing implements SpacingProvider {
    public static final StandardSpacing INSTANCE;

    static {
        INSTANCE = new StandardSpacing();
    }

    private static final int INNER = StringIds.STANDARD;
    private static final int OUTER = FeedbackState.STANDARD;

    private StandardSpacing() {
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
