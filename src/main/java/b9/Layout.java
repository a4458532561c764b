package b9;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class Layout {
    public static final int list_item_component = R.layout.list_item_component;

    private Layout() {
    }
}
