package card.reader;

import app.payments.R;

// Reader pictures by model and colour (spacing.SpacingResolver); each points at the drawable in R.
public final class FeedbackState {
    public static final int COMPACT = R.drawable.reader_v1;
    public static final int NORMAL = R.drawable.reader_v2_black;
    public static final int RELAXED = R.drawable.reader_v2_ocean;
    public static final int STANDARD = R.drawable.reader_v2_white;
    public static final int WIDE = R.drawable.reader_touch;

    private FeedbackState() {
    }
}
