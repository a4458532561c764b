package app.res;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class DimenRes {
    public static final int unselectedDotDiameter = R.dimen.unselectedDotDiameter;

    private DimenRes() {
    }
}
