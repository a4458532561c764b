package app.resources;

/**
 * Callers inline these constants at compile time; recompile them after edits.
 */
public final class ColorIds {
    public static final int colorId1 = 2131034122;

    public static final int colorId2 = 2131034123;
}
