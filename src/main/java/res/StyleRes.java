package res;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class StyleRes {
    public static final int text_field_default_style = R.style.text_field_default_style;
    public static final int text_field_hint_default = R.style.text_field_hint_default;
    public static final int text_field_hint_success = R.style.text_field_hint_success;
    public static final int text_field_helper_default = R.style.text_field_helper_default;
    public static final int text_field_helper_success = R.style.text_field_helper_success;

    private StyleRes() {
    }
}
