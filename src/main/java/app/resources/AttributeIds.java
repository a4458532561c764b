package app.resources;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class AttributeIds {
    public static final int illustrationType = R.styleable.OttoIllustration_illustrationType;
    public static final int illustrationColor = R.styleable.OttoIllustration_illustrationColor;

    private AttributeIds() {
    }
}
