package app.components;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class AttributeIds {
    public static final int[] ottoIllustration = R.styleable.OttoIllustration;

    private AttributeIds() {
    }
}
