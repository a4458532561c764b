package app.resources;

/**
 * Inlined into callers at compile time; recompile them after changing it.
 */
public final class AnimatorIds {
    public static final int animatorId1 = 2131886081;
}
