package app.res;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class AnimatorRes {
    public static final int slide = R.animator.ui_dot_slide;
    public static final int select = R.animator.ui_dot_select;
    public static final int edge = R.animator.ui_dot_edge;

    private AnimatorRes() {
    }
}
