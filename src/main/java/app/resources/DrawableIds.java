package app.resources;

/**
 * Compile-time constants; readers embed the values, so changes need recompiling them.
 */
public final class DrawableIds {
    public static final int drawableId1 = 2130837536;

    public static final int drawableId2 = 2130837537;
}
