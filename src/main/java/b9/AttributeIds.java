package b9;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class AttributeIds {
    public static final int[] OttoListItemComponent = R.styleable.OttoListItemComponent;

    private AttributeIds() {
    }
}
