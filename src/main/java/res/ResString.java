package res;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class ResString {
    public static final int text_field_error_icon_description = R.string.text_field_error_icon_description;
    public static final int text_field_sandbox_error = R.string.text_field_sandbox_error;

    private ResString() {
    }
}
