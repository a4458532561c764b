package app.resources;

/**
 * Compile-time constants: a changed value reaches callers only after recompilation.
 */
public final class LayoutIds {
    public static final int layoutId1 = 2131165298;

    public static final int layoutId2 = 2131165441;

    public static final int layoutId3 = 2131165442;

    public static final int layoutId4 = 2131165739;
}
