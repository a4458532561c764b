package app.resources;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class IdRes {
    public static final int defaultColor = R.style.IllustrationColor_Default;
    public static final int magneticColor = R.style.IllustrationColor_Magnetic;
    public static final int lilacColor = R.style.IllustrationColor_Lilac;
    public static final int turmericColor = R.style.IllustrationColor_Turmeric;
    public static final int mintColor = R.style.IllustrationColor_Mint;
    public static final int salmonColor = R.style.IllustrationColor_Salmon;

    private IdRes() {
    }
}
