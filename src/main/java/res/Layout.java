package res;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class Layout {
    public static final int otto_text_field = R.layout.otto_text_field;
    public static final int otto_text_field_meta = R.layout.otto_text_field_meta;

    private Layout() {
    }
}
