/*
 * Collects integer string resource identifiers. Three are fixed constants for title, body and
 * button text, and three reader-model names come from the app's R class.
 */
package card.reader;

import app.payments.R;

public final class StringIds {
    public static final int TITLE_TEXT = 2131951684;
    public static final int BODY_TEXT = 2131951685;
    public static final int BUTTON_TEXT = 2131951686;
    // Reader model names (spacing.SpacingResolver)
    public static final int COMPACT = R.string.reader_model_v1;
    public static final int STANDARD = R.string.reader_model_v2;
    public static final int WIDE = R.string.reader_model_touch;

    public StringIds() {
    }
}
