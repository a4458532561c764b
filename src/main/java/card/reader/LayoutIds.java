/*
 * Holds a fixed integer resource identifier for the main layout.
 */
package card.reader;

public final class LayoutIds {
    public static final int MAIN_LAYOUT = 2132213761;

    public LayoutIds() {
    }
}
