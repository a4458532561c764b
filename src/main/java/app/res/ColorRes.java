package app.res;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class ColorRes {
    public static final int selectedDot = R.color.selectedDot;
    public static final int unselectedDot = R.color.unselectedDot;

    private ColorRes() {
    }
}
