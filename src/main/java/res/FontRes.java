package res;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class FontRes {
    public static final int text_field_font = R.font.text_field_font;

    private FontRes() {
    }
}
