package card.reader;

/**
 * Compile-time constants are inlined into callers, so changing a value requires recompiling every
 * user.
 */
public final class StringIds {
    public static final int TITLE_TEXT = 2131951684;
    public static final int BODY_TEXT = 2131951685;
    public static final int BUTTON_TEXT = 2131951686;

    public StringIds() {
    }
}
