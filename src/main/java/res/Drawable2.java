package res;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class Drawable2 {
    public static final int ic_text_field_clear = R.drawable.ic_text_field_clear;
    public static final int ic_text_field_error = R.drawable.ic_text_field_error;
    public static final int ic_text_field_success = R.drawable.ic_text_field_success;
    public static final int ic_text_field_password_hidden = R.drawable.ic_text_field_password_hidden;
    public static final int ic_text_field_password_visible = R.drawable.ic_text_field_password_visible;

    private Drawable2() {
    }
}
