/*
 * Holds animator id constants: one literal int and one copied from the payments R class.
 */
package app.resources;

public final class AnimatorIds {
    public static final int animatorId1 = 2131886081;
    public static final int overlayAnimator = app.payments.R.animator.readers_fade_in;
}
