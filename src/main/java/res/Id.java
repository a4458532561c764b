package res;

import app.payments.R;

// Names under which the design-system code reads its resources; each points at the resource in R.
public final class Id {
    public static final int text_field_layout = R.id.text_field_layout;
    public static final int text_field_edit_text = R.id.text_field_edit_text;
    public static final int text_input_helper_text = R.id.textinput_helper_text;
    public static final int text_input_error_text = R.id.textinput_error;
    public static final int text_input_error_icon = R.id.text_input_error_icon;

    private Id() {
    }
}
