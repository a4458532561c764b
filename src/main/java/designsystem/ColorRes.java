package designsystem;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class ColorRes {
    public static final int styleDefault = R.color.styleDefault;
    public static final int styleInfo = R.color.styleInfo;
    public static final int styleSuccess = R.color.styleSuccess;
    public static final int styleHighlight = R.color.styleHighlight;
    public static final int styleWarning = R.color.styleWarning;
    public static final int styleError = R.color.styleError;

    private ColorRes() {
    }
}
