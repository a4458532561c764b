package app.res;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class IntegerRes {
    public static final int animationDelay = R.integer.animationDelay;

    private IntegerRes() {
    }
}
